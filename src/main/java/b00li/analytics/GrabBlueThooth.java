/*
 * Bluetooth status object holding presence and connection flags and a device name, each an
 * optional keyed property.
 */
package b00li.analytics;

public class GrabBlueThooth extends GrabObject {
    public final GrabBoolean exists = (GrabBoolean)defineProperty("exists", new GrabBoolean(false));
    public final GrabBoolean connected = (GrabBoolean)defineProperty("connected", new GrabBoolean(false));
    public final GrabString name = (GrabString)defineProperty("name", new GrabString(false));

    GrabBlueThooth() {
        super(false);
    }
}
