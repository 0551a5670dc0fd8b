/*
 * Cellular status object with presence, roaming and data flags plus provider and type strings,
 * each registered under its key through defineProperty as an optional property.
 */
package b00li.analytics;

public class GrabCellInfo extends GrabObject {
    public final GrabBoolean exists = (GrabBoolean)defineProperty("exists", new GrabBoolean(false));
    public final GrabBoolean roaming = (GrabBoolean)defineProperty("roaming", new GrabBoolean(false));
    public final GrabBoolean data = (GrabBoolean)defineProperty("data", new GrabBoolean(false));
    public final GrabString provider = (GrabString)defineProperty("provider", new GrabString(false));
    public final GrabString type = (GrabString)defineProperty("type", new GrabString(false));

    GrabCellInfo() {
        super(false);
    }
}
