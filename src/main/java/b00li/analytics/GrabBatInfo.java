/*
 * Battery status object with presence, charging and power-save flags and a numeric level, each an
 * optional property registered by key.
 */
package b00li.analytics;

public class GrabBatInfo extends GrabObject {
    public final GrabBoolean exists = (GrabBoolean)defineProperty("exists", new GrabBoolean(false));
    public final GrabBoolean charging = (GrabBoolean)defineProperty("charging", new GrabBoolean(false));
    public final GrabBoolean powerSave = (GrabBoolean)defineProperty("powerSave", new GrabBoolean(false));
    public final GrabNumber level = (GrabNumber)defineProperty("level", new GrabNumber(false));

    GrabBatInfo() {
        super(false);
    }
}
