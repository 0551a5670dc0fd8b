/*
 * Mutable public-field holder with the same data as ViewingHistory except the index, plus a
 * toString that prints every field.
 */
package b00li.tv;

public class ViewingHistoryItem {
    public String id;
    public String name;
    public String channelId;
    public String channelName;
    public int pos;
    public int duration;
    public boolean ended;
    public int no;
    public long watchTime;

    @Override
    public String toString() {
        // Wraps the string fields in single quotes; a null field prints as null inside them.
        return "ViewingHistoryItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", pos=" + pos +
                ", duration=" + duration +
                ", ended=" + ended +
                ", no=" + no +
                ", watchTime=" + watchTime +
                '}';
    }
}
