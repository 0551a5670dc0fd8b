/*
 * Holds one viewing-history entry: item id and name, channel id and name, playback position and
 * duration, an ended flag, a number, a watch time and an index. All of them are set once through
 * the constructor and read back through getters.
 */
package b00li.tv;

public class ViewingHistory {
    String _id;
    String _name;
    String _channelId;
    String _channelName;
    int _pos;
    int _duration;
    boolean _ended;
    int _no;
    long _watchTime;
    int _index;

    /**
     * Stores every argument exactly as given, with no validation, so null strings are kept.
     */
    public ViewingHistory(String id, String name, String channelId, String channelName, int pos, int duration, boolean ended, int no, long watchTime, int index) {
        _id = id;
        _name = name;
        _channelId = channelId;
        _channelName = channelName;
        _pos = pos;
        _duration = duration;
        _ended = ended;
        _no = no;
        _watchTime = watchTime;
        _index = index;
    }

    @Override
    public String toString() {
        // Lists all ten fields, with the string fields in single quotes; a null string prints as
        // null.
        return "ViewingHistory{" +
                "_id='" + _id + '\'' +
                ", _name='" + _name + '\'' +
                ", _channelId='" + _channelId + '\'' +
                ", _channelName='" + _channelName + '\'' +
                ", _pos=" + _pos +
                ", _duration=" + _duration +
                ", _ended=" + _ended +
                ", _no=" + _no +
                ", _watchTime=" + _watchTime +
                ", _index=" + _index +
                '}';
    }

    public int getIndex() {
        return _index;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getChannelId() {
        return _channelId;
    }

    public String getChannelName() {
        return _channelName;
    }

    public int getDuration() {
        return _duration;
    }

    public int getPosition() {
        return _pos;
    }

    public boolean getEnded() {
        return _ended;
    }

    public int getNo() {
        return _no;
    }

    public long getWatchTime() {
        return _watchTime;
    }
}
