/*
 * Wraps one P2PSMgr file record as a download entry that screens query for sizes, percent, speed,
 * play path, thumbnail and status. The constructor copies the ids, the name and the finished and
 * paused flags from the record, and reads playPath from its extra JSON. updateFromInfo swaps in
 * each fresher record, rederives those flags and keeps a smoothed speed.
 */
package b00li.tv;

import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import welbetor.P2PSMgr;

public class Download {

    DownloadManager _mgr;
    String _name = "";
    String _eventId = "";
    String _failedCode = "";
    String _failedMsg = "";
    P2PSMgr.P2PSFileInfo _info;
    String _videoId = "";
    String _vsid = "";
    String _playPath = "";
    int _index;
    int _speed;
    boolean _pending;
    boolean _failed;
    boolean _finished;
    boolean _inFinishQueue;
    boolean _pauzing;
    long _updateTime;
    JSONObject _extra = new JSONObject();

    Download(DownloadManager mgr, P2PSMgr.P2PSFileInfo info) {
        _mgr = mgr;
        _videoId = info.vid;
        _vsid = info.vsid;
        _finished = (info.percent == 100);
        _inFinishQueue = _finished;
        _info = info;
        _name = info.name;
        // downloadPolicy 1 marks the download paused; any other value counts as active.
        _pauzing = info.downloadPolicy == 1;
        try {
            _extra = new JSONObject(info.extra);
            _playPath = _extra.optString("playPath");
        } catch (JSONException e) {
            if (_extra == null) {
                _extra = new JSONObject();
            }
        }
    }


    public String getVideoId() {
        return _videoId;
    }

    public String getVSID() {
        return _vsid;
    }

    public String getName() {
        return _name;
    }

    public boolean pending() {
        return _pending;
    }

    public boolean failed() {
        return _failed;
    }

    public boolean downloading() {
        // Without a vsid the entry never counts as downloading.
        if (_vsid.isEmpty()) return false;
        if (_finished) return false;
        if (_pauzing) return false;
        return true;
    }

    public boolean pauzing() {
        return _pauzing;
    }

    public boolean waiting() {
        // Pending wins over failed; a finished entry that is neither pending nor failed also
        // returns true, since downloading() is false for it.
        if (_pending) return true;
        if (_failed) return false;
        if (downloading()) return false;
        return true;
    }

    public boolean finished() {
        return _finished;
    }

    public String getFailedCode() {
        return _failedCode;
    }

    public String getFailedMsg() {
        return _failedMsg;
    }

    public int getIndex() {
        return _index;
    }


    public int getDownloadSpeed() {
        return _speed;
    }

    public long getSize() {
        // -1 marks an unknown total size; on-disk size and percent fall back to 0.
        if (_info == null) return -1;
        return _info.totalFileSize;
    }

    public long getOnDiskSize() {
        if (_info == null) return 0;
        return _info.onDiskSize;
    }

    public int getDownloadPercent() {
        if (_info == null) return 0;
        return _info.percent;
    }

    public String getPlayPath() {
        return _playPath;
    }

    public String getThumbnailUrl() {
        if (_info == null) return "";
        String url = "";
        // With a local root, root/thumbnail.jpg is used only if that file exists; otherwise the
        // record's thumbnail value gets a thumbnail.jpg query appended.
        if (_info.root.isEmpty()) {
            url = _info.thumbnail + "&thumbnail=thumbnail.jpg";
        } else {
            url = _info.root + "/thumbnail.jpg";
            if (!new File(url).exists())
                url = _info.thumbnail + "&thumbnail=thumbnail.jpg";
        }
        return url;
    }

    public P2PSMgr.P2PSFileInfo getInfo() {
        return _info;
    }

    public void dump() {
        String status;
        if (pending()) status = "PENDING";
        else if (failed()) status = "FAILED [" + _failedCode + "," + _failedMsg + "]";
        else if (finished()) status = "FINISHED";
        else if (downloading()) status = "DOWNLOADING";
        else status = "WAITING";
        Log.v("Download", "Index: " + _index + "\tName: " + _name + "\tStatus: " + status + "\n");
    }

    boolean updateFromInfo(P2PSMgr.P2PSFileInfo info) {
        // Only size, percent or policy changes count; a new name or vsid alone returns false.
        boolean updated = info.onDiskSize != _info.onDiskSize ||
                info.totalFileSize != _info.totalFileSize ||
                info.percent != _info.percent ||
                info.downloadPolicy != _info.downloadPolicy;
        long now = System.currentTimeMillis();
        // Speed is onDiskSize growth per elapsed millisecond, blended as three quarters old plus
        // one quarter new. Gaps under 800 ms change nothing here, and gaps of 5000 ms or more only
        // reset the clock. Example: speed 20, with 40000 more on disk after 1000 ms, gives a
        // reading of 40, so the new speed is 15 + 10 = 25.
        if (_updateTime == 0 || _info.totalFileSize == 0) {
            _updateTime = now;
        } else if (now - _updateTime >= 800) {
            if (now - _updateTime < 5000) {
                int tmpSpeed = (int) ((info.onDiskSize - _info.onDiskSize) / (now - _updateTime));
                _speed = _speed * 3 / 4 + tmpSpeed / 4;
                _updateTime = now;
            } else {
                _updateTime = now;
            }
        }

        // Replaced only after the speed step, which needs the previous onDiskSize.
        _info = info;
        _videoId= info.vid;
        _vsid = info.vsid;
        _finished = info.percent == 100;
        _name = info.name;
        _pauzing = info.downloadPolicy == 1;
        return updated;
    }
}
