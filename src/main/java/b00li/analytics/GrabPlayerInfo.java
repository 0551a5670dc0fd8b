/*
 * Holds a player name and version as two required string properties, kept in fields for direct
 * access.
 */
package b00li.analytics;

public class GrabPlayerInfo extends GrabObject {

	public final GrabString name;
	public final GrabString ver;
	
	GrabPlayerInfo()
	{
		super(false);
		
		name = (GrabString)defineProperty("name", new GrabString(true));
		ver = (GrabString)defineProperty("ver", new GrabString(true));
	}
}
