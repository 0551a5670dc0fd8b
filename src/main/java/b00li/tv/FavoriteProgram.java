/*
 * Represents one collected program with its channel id, channel name, airing time and chosen
 * episode vid. Non-reserved instances register themselves in the manager's two lookups, keyed by
 * channel id and channel name, during construction. drop() and the _update methods keep those
 * lookups in step when the program leaves or its channel changes; reserved instances stay out of
 * them. toJSON and the JSON constructor round-trip the fields for storage, toItem and the item
 * constructor move them to and from FavoriteProgramItem, and compareTo orders programs by time.
 */
package b00li.tv;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteProgram implements Comparable<FavoriteProgram> {

    CollectedProgramManager _mgr;

    int       _index;
    String    _id;
    String    _name;
    String    _dupVid;
    String    _channelId;
    String    _channelName;
    long      _programTime;
    boolean   _isReserved;


    public FavoriteProgram(CollectedProgramManager mgr, String id, String name, String channelId, String channelName, long programTime, int index, boolean reserved) {
        _mgr         = mgr;
        _id          = id;
        _name        = name;
        _channelId   = channelId;
        _channelName = channelName;
        _programTime = programTime;
        _index       = index;
        _isReserved  = reserved;

        if (_isReserved) return;

        // Registering here lets the manager look the program up by channel as soon as it exists;
        // reserved programs return above and stay unregistered.
        _mgr._programsByChannelId.put(_channelId, this);
        _mgr._programsByChannelName.put(_channelName, this);
    }

    public FavoriteProgram(CollectedProgramManager mgr, JSONObject json, int index, boolean reserved) {
        _mgr         = mgr;
        _index       = index;
        // optString yields an empty string and optLong 0 for missing keys, so an incomplete record
        // still builds and, if not reserved, registers under empty channel keys.
        _id          = json.optString("id");
        _name        = json.optString("name");
        _channelId   = json.optString("channelId");
        _channelName = json.optString("channelName");
        _programTime = json.optLong("programTime");
        _dupVid      = json.optString("dupVid");
        _isReserved  = reserved;

        if (_isReserved) return;

        _mgr._programsByChannelId.put(_channelId, this);
        _mgr._programsByChannelName.put(_channelName, this);
    }

    public FavoriteProgram(CollectedProgramManager mgr, FavoriteProgramItem item) {
        _mgr         = mgr;
        // Item-built programs are never reserved and always register; _index keeps its default 0
        // since the item carries no index.
        _isReserved  = false;

        _id          = item.id;
        _name        = item.name;
        _channelId   = item.channelId;
        _channelName = item.channelName;
        _programTime = item.programTime;
        _dupVid      = item.dupVid;

        if (_isReserved) return;

        _mgr._programsByChannelId.put(_channelId, this);
        _mgr._programsByChannelName.put(_channelName, this);
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // The index and reserved flag are not written; callers pass them back to the JSON
            // constructor. A null _dupVid, as left by the first constructor, drops the key because
            // org.json's put removes null values, and it reads back as an empty string.
            json.put("id", _id);
            json.put("name", _name);
            json.put("channelId", _channelId);
            json.put("channelName", _channelName) ;
            json.put("programTime", _programTime);
            json.put("dupVid", _dupVid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "FavoriteProgram{" +
                "_index=" + _index +
                ", _id='" + _id + '\'' +
                ", _name='" + _name + '\'' +
                ", _dupVid='" + _dupVid + '\'' +
                ", _channelId='" + _channelId + '\'' +
                ", _channelName='" + _channelName + '\'' +
                ", _programTime=" + _programTime +
                ", _isReserved=" + _isReserved +
                '}';
    }

    /***
     * 取得收藏節目ID
     *
     * @return _id
     */
    public String getId() {
        return _id;
    }


    /***
     * 取得收藏節目名稱
     *
     * @return _name
     */
    public String getName() {
        return _name;
    }


    /***
     * 取得頻道ID
     *
     * @return _channelId
     */
    public String getChannelId() {
        return _channelId;
    }


    /***
     * 取得使用者頻道名稱
     *
     * @return _channelName
     */
    public String getChannelName() {
        return _channelName;
    }

    /***
     * 取得節目時間
     *
     * @return _programTime
     */
    public long getProgramTime() {
        return _programTime;
    }


    /***
     * 取得選擇定版分集 vid
     *
     * @return _dupVid
     */
    public String getDupVid() { return _dupVid; }

    /***
     * 取得索引
     *
     * @return _index
     */
    public int getIndex() {
        return _index;
    }


    void toItem(FavoriteProgramItem item) {
        item.id          = _id;
        item.name        = _name;
        item.dupVid      = _dupVid;
        item.channelId   = _channelId;
        item.channelName = _channelName;
        item.programTime = _programTime;
    }

    void drop() {
        // Must run before a non-reserved program is discarded, or the lookups keep pointing at it;
        // only the pairing with this object is removed.
        if (_isReserved) return;
        _mgr._programsByChannelId.remove(_channelId, this);
        _mgr._programsByChannelName.remove(_channelName, this);
    }

    boolean _updateChannelId(String id) {
        // Returns false when nothing changed. The old key is removed before _channelId is
        // overwritten, since afterwards it could no longer be found, and the program is then
        // re-added under the new id.
        if (_channelId.equals(id)) return false;
        if (_isReserved) {
            _channelId = id;
            return true;
        }
        _mgr._programsByChannelId.remove(_channelId, this);
        _channelId = id;
        _mgr._programsByChannelId.put(_channelId, this);
        return true;
    }

    boolean _updateChannelName(String name) {
        // Same rekeying as _updateChannelId, applied to the channel-name lookup.
        if (_channelName.equals(name)) return false;
        if (_isReserved) {
            _channelName = name;
            return true;
        }
        _mgr._programsByChannelName.remove(_channelName, this);
        _channelName = name;
        _mgr._programsByChannelName.put(_channelName, this);
        return true;
    }

    @Override
    public int compareTo(@NonNull FavoriteProgram m) {
        // Orders by _programTime, earliest first, from the sign of the difference: 100 against 160
        // gives -60, so the first sorts ahead.
        if (m._id.equals(_id)) return (int)(_programTime-m._programTime);
        return (int)(_programTime-m._programTime);
    }
}
