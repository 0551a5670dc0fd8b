/*
 * Represents one entry in a channel's recorded-program list, built from a JSON object by streaming
 * JsonReader or from a parsed JSONObject. Title, start time, play path and date-separator flag
 * come from that object, and a video id is derived from the play path. Neighbour lookups and the
 * current and future checks go through the owning Channel's _programs list and its live manager's
 * clock. Play, streamer and thumbnail addresses join the product config's record play host with
 * the play path, and an empty path yields an empty string instead.
 */
package b00li.tv;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.JsonReader;

import b00li.util.JsonReaderUtil;

import java.io.IOException;

import org.json.JSONObject;

public class RecordedProgram implements Comparable<RecordedProgram> {
    Channel _channel;
    String _channelId;
    String _channelName;
    String _name;
    String _id;
    long _startTime;
    long _duration;
    String _playPath;
    int _hour;
    int _min;
    int _index;
    int _dateIndex;
    boolean _isSeperator;

    /**
     * Copies every field, including the channel reference, which disAssociate can then drop from
     * the copy.
     */
    public RecordedProgram(RecordedProgram org) {
        _channel = org._channel;
        _name = org._name;
        _id = org._id;
        _startTime = org._startTime;
        _duration = org._duration;
        _playPath = org._playPath;
        _hour = org._hour;
        _min = org._min;
        _index = org._index;
        _dateIndex = org._dateIndex;
        _isSeperator = org._isSeperator;

        _channelId = org._channelId;
        _channelName = org._channelName;
    }

    /**
     * Clears only the channel reference and returns this for chaining. The copied channel name and
     * id stay readable, but current, future, getNext, getPre and the URL getters for a non-empty
     * path all reach _channel and need it non-null.
     */
    public RecordedProgram disAssociate() {
        _channel = null;
        return this;
    }

    /**
     * Reads the keys of an object whose beginObject the caller has already consumed, and stops at
     * its end without calling endObject. Unknown keys are skipped, and absent ones keep the values
     * set above or the field defaults (time 0, not a separator).
     */
    public RecordedProgram(Channel channel, int index, JsonReader reader) throws IOException {
        _channel = channel;
        _channelName = _channel.getName();
        _channelId = _channel.getId();
        _index = index;
        _name = "";
        _playPath = "";

        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case "date_sep":
                    _isSeperator = JsonReaderUtil.optBoolean(reader);
                    break;
                case "time":
                    _startTime = JsonReaderUtil.optLong(reader);
                    break;
                case "title":
                    _name = JsonReaderUtil.optString(reader);
                    break;
                case "path":
                    _playPath = JsonReaderUtil.optString(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        if (!_playPath.isEmpty()) {
            _id = decodeVideoId(_playPath);
        } else {
            _id = "";
        }
    }

    /**
     * The org.json opt getters give an empty string, 0 or false for a missing key, so a bare
     * object becomes an unrecorded, non-separator entry at time 0 with an empty id.
     */
    public RecordedProgram(Channel channel, int index, JSONObject jp) {
        _channel = channel;
        _index = index;

        _channelName = _channel.getName();
        _channelId = _channel.getId();

        _name = jp.optString("title");
        _startTime = jp.optLong("time");
        _playPath = jp.optString("path");
        _isSeperator = jp.optBoolean("date_sep");

        if (!_playPath.isEmpty()) {
            _id = decodeVideoId(_playPath);
        } else {
            _id = "";
        }
    }

    public long getDuration() {
        return _duration;
    }

    public Channel getChannel() {
        return _channel;
    }

    public String getChannelId() {
        return _channelId;
    }

    public String getChannelName() {
        return _channelName;
    }

    public String getName() {
        return _name;
    }

    public long getProgramTime() {
        return _startTime;
    }

    public int getHour() {
        return _hour;
    }

    public int getMin() {
        return _min;
    }

    public boolean recorded() {
        return !_playPath.isEmpty();
    }

    /**
     * True from the start time until the next non-separator entry starts. With start 100 and next
     * start 200, now 150 gives true and now 200 gives false; the last entry stays current
     * indefinitely once started.
     */
    public boolean current() {
        long now = _channel.getLiveManager().getCurrentTime();
        if (now < _startTime) {
            return false;
        }
        RecordedProgram np = getNext();
        if (np == null) {
            return true;
        }
        return now < np._startTime;
    }

    public boolean future() {
        return _channel.getLiveManager().getCurrentTime() < _startTime;
    }

    public boolean seperator() {
        return _isSeperator;
    }

    public String getId() {
        return _id;
    }

    public String getPlayUrl() {
        if (_playPath.isEmpty()) {
            return _playPath;
        }
        return _channel.getLiveManager().getProductConfig().getRecordPlayHost(true) + _playPath + ".json?type=vod";
    }

    public String getPlayPath() {
        return _playPath;
    }

    public String getStreamer() {
        if (_playPath.isEmpty()) {
            return _playPath;
        }
        return _channel.getLiveManager().getProductConfig().getRecordPlayHost(false);
    }

    public String getLogoUrl() {
        if (_playPath.isEmpty()) {
            return _playPath;
        }
        return _channel.getLiveManager().getProductConfig().getRecordPlayHost(true) + _playPath + ".jpg?type=vod&thumbnail=thumbnail_small.jpg";
    }

    public int getDateIndex() {
        return _dateIndex;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * Scans forward from _index + 1 and skips date separators, so _index must equal this entry's
     * position in the channel's _programs list; returns null past the end.
     */
    public RecordedProgram getNext() {
        int i, N = _channel._programs.size();
        for (i = _index + 1; i < N; ++i) {
            RecordedProgram p = _channel._programs.get(i);
            if (!p.seperator()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Mirrors getNext, scanning backward and returning null before the first entry.
     */
    public RecordedProgram getPre() {
        for (int i = _index - 1; i >= 0; --i) {
            RecordedProgram p = _channel._programs.get(i);
            if (!p.seperator()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    final static char HEX_CHARS_U[] = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Writes two upper-case hex digits per byte, high nibble first, for bytes s to s+len-1. The &
     * 0x0F removes the sign bits that >>> keeps after byte promotion, so byte -85 (0xAB) gives
     * "AB".
     */
    static String bin2hex_u(byte[] binary, int s, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = s; i < s + len; ++i) {
            byte b = binary[i];
            sb.append(HEX_CHARS_U[(b >>> 4) & 0x0F]);
            sb.append(HEX_CHARS_U[b & 0x0F]);
        }

        return sb.toString();
    }

    // The video id is the upper-case hex of the last 16 bytes of the
    // URL-safe base64 token that follows "/query/" in the play path.
    static String decodeVideoId(String playPath) {
        String value, query_prefix = "/query/";
        int p, idx;

        p = playPath.indexOf(query_prefix);
        if (p == -1) {
            return "";
        }
        p += query_prefix.length();

        // The token ends at the next slash or at the end of the path, so "/x/query/T/y" and
        // "/x/query/T" both yield "T".
        idx = playPath.indexOf("/", p);
        if (idx == -1) {
            value = playPath.substring(p);
        } else {
            value = playPath.substring(p, idx);
        }

        // Maps the URL-safe alphabet back to the standard one that Base64.DEFAULT expects.
        value = value.replace("_", "/");
        value = value.replace("-", "+");

        // Malformed input makes Base64.decode throw, and that case returns an empty id, the same
        // as a missing prefix or a decoded length other than 32.
        try {
            byte[] decoded = Base64.decode(value, Base64.DEFAULT);
            if (decoded.length == 32) {
                return bin2hex_u(decoded, 16, 16);
            }
        } catch(Throwable e){
            return "";
        }

        return "";
    }

     @Override
     public int compareTo(@NonNull RecordedProgram p) {
        // Orders by start time. At equal times a separator on this side sorts first, so a date
        // separator comes before the programs at that time; any other tie falls back to title
        // order.
        if (_startTime < p._startTime) {
            return -1;
        } else if (_startTime > p._startTime) {
            return 1;
        } else if (_isSeperator) {
            return -1;
        } else {
            return _name.compareTo(p._name);
        }
    }
}
