/*
 * Network details object with a local IP, proxy and VPN flags, and as and isp strings, each an
 * optional property registered under a key equal to its field name.
 */
package b00li.analytics;

public class GrabNetInfo extends GrabObject {
    public final GrabString localIP = (GrabString)defineProperty("localIP", new GrabString(false));
    public final GrabBoolean proxy = (GrabBoolean)defineProperty("proxy", new GrabBoolean(false));
    public final GrabBoolean vpn = (GrabBoolean)defineProperty("vpn", new GrabBoolean(false));
    public final GrabString as = (GrabString)defineProperty("as", new GrabString(false));
    public final GrabString isp = (GrabString)defineProperty("isp", new GrabString(false));

    GrabNetInfo() {
        super(false);
    }
}
