/*
 * Device profile object. Its optional keyed properties cover the model, cpu and cpuHZ, screen
 * width, height, density and font scale, disk, memory and external card sizes, and ethernet,
 * cellular and wifi flags. It also holds OS name and version, language, and two GrabArray
 * containers for video and audio codecs.
 */
package b00li.analytics;

public class GrabDeviceInfo extends GrabObject {
    /**
     * Each field is created with mustHasValue false and registered under the string key shown,
     * which matches its field name.
     */
    public final GrabString model = (GrabString)defineProperty("model", new GrabString(false));
    public final GrabNumber cpu = (GrabNumber)defineProperty("cpu", new GrabNumber(false));
    public final GrabNumber cpuHZ = (GrabNumber)defineProperty("cpuHZ", new GrabNumber(false));
    public final GrabNumber screenWidth = (GrabNumber)defineProperty("screenWidth", new GrabNumber(false));
    public final GrabNumber screenHeight = (GrabNumber)defineProperty("screenHeight", new GrabNumber(false));
    public final GrabNumber density = (GrabNumber)defineProperty("density", new GrabNumber(false));
    public final GrabNumber fontScale = (GrabNumber)defineProperty("fontScale", new GrabNumber(false));
    /**
     * Sizes are plain doubles; the unit depends on whatever code fills them in.
     */
    public final GrabNumber diskFree = (GrabNumber)defineProperty("diskFree", new GrabNumber(false));
    public final GrabNumber diskSize = (GrabNumber)defineProperty("diskSize", new GrabNumber(false));
    public final GrabNumber memSize = (GrabNumber)defineProperty("memSize", new GrabNumber(false));
    public final GrabNumber extCardSize = (GrabNumber)defineProperty("extCardSize", new GrabNumber(false));
    public final GrabNumber extCardFree = (GrabNumber)defineProperty("extCardFree", new GrabNumber(false));
    public final GrabBoolean eth = (GrabBoolean)defineProperty("eth", new GrabBoolean(false));
    public final GrabBoolean cell = (GrabBoolean)defineProperty("cell", new GrabBoolean(false));
    public final GrabBoolean wifi = (GrabBoolean)defineProperty("wifi", new GrabBoolean(false));
    public final GrabString os = (GrabString)defineProperty("os", new GrabString(false));
    public final GrabString osv = (GrabString)defineProperty("osv", new GrabString(false));
    public final GrabString lang = (GrabString)defineProperty("lang", new GrabString(false));
    /**
     * The codec lists are filled with push rather than setValue, and each pushed entry can belong
     * to only that one array.
     */
    public final GrabArray videoCodecs = (GrabArray)defineProperty("videoCodecs", new GrabArray(false));
    public final GrabArray audioCodecs = (GrabArray)defineProperty("audioCodecs", new GrabArray(false));

    /**
     * Package-private, and the object itself is optional (mustHasValue false).
     */
    GrabDeviceInfo() {
        super(false);
    }
}
