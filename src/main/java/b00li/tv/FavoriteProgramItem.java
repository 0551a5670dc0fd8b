/*
 * Plain mutable holder of a favorite program's fields, exchanged with FavoriteProgram.
 */
package b00li.tv;

public class FavoriteProgramItem {
    public String id;
    public String name;
    public String dupVid;
    public String channelId;
    public String channelName;
    public long   programTime;
}
