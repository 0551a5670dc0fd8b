package b00li.analytics;

public class GrabAppInfo extends GrabObject {
	public final GrabString id = defineProperty("id", new GrabString(true));
	public final GrabString ver = defineProperty("ver", new GrabString(true));
	public final GrabString from = defineProperty("from", new GrabString(false));

	GrabAppInfo() {
		super(true);
	}
}
