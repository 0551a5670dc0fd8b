/*
 * Location object holding a presence flag, tz, city, state and country strings, and a pt array,
 * all optional properties registered by key.
 */
package b00li.analytics;

public class GrabGeoInfo extends GrabObject {
    public final GrabBoolean exists = (GrabBoolean)defineProperty("exists", new GrabBoolean(false));
    public final GrabString tz = (GrabString)defineProperty("tz", new GrabString(false));
    public final GrabString city = (GrabString)defineProperty("city", new GrabString(false));
    public final GrabString state = (GrabString)defineProperty("state", new GrabString(false));
    public final GrabString country = (GrabString)defineProperty("country", new GrabString(false));
    /**
     * pt is a GrabArray, so its entries are added with push rather than setValue.
     */
    public final GrabArray pt = (GrabArray)defineProperty("pt", new GrabArray(false));

    GrabGeoInfo() {
        super(false);
    }
}
