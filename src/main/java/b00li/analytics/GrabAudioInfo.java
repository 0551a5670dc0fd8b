/*
 * Groups audio properties into one object: a presence flag, volume, state, bits, sample rate,
 * channel count and name, each optional and registered under its key through defineProperty.
 */
package b00li.analytics;

public class GrabAudioInfo extends GrabObject {
    public final GrabBoolean exists = (GrabBoolean)defineProperty("exists", new GrabBoolean(false));
    public final GrabNumber volume = (GrabNumber)defineProperty("volume", new GrabNumber(false));
    public final GrabNumber state = (GrabNumber)defineProperty("state", new GrabNumber(false));
    public final GrabNumber bits = (GrabNumber)defineProperty("bits", new GrabNumber(false));
    public final GrabNumber samplerate = (GrabNumber)defineProperty("samplerate", new GrabNumber(false));
    public final GrabNumber channels = (GrabNumber)defineProperty("channels", new GrabNumber(false));
    public final GrabString name = (GrabString)defineProperty("name", new GrabString(false));

    /**
     * Package-private, so only classes in this package construct it.
     */
    GrabAudioInfo() {
        super(false);
    }
}
