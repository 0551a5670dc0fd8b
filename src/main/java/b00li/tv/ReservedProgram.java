/*
 * Turns a favourite program into a reservation that registers itself with the manager under its
 * channel id and channel name and persists a notified flag. Both lookups are kept in step when the
 * reservation is dropped or its channel is re-identified or renamed.
 */
package b00li.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservedProgram extends FavoriteProgram {
    boolean _notified;
    boolean _notifiedThisRun;

    ReservedProgram(CollectedProgramManager mgr, String name, String channelId, String channelName, long programTime, int index) {
        super(mgr, "", name, channelId, channelName, programTime, index, true);

        // Registration happens on construction, and put replaces any earlier reservation stored
        // under the same channel key.
        _mgr._reservedByChannelId.put(_channelId, this);
        _mgr._reservedByChannelName.put(_channelName, this);
    }

    ReservedProgram(CollectedProgramManager mgr, JSONObject jp, int index) {
        super(mgr, jp, index, true);
        _notified = jp.optBoolean("notified");

        _mgr._reservedByChannelId.put(_channelId, this);
        _mgr._reservedByChannelName.put(_channelName, this);
    }

    @Override
    JSONObject toJSON() {
        JSONObject jp = super.toJSON();

        try {
            jp.put("notified", _notified);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jp;
    }

    @Override
    void drop() {
        // The two-argument remove drops an entry only while it still maps to this object, so a
        // newer reservation under the same key survives.
        _mgr._reservedByChannelId.remove(_channelId, this);
        _mgr._reservedByChannelName.remove(_channelName, this);
    }

    public boolean isNotified() {
        return _notified;
    }

    public void setNotified()
    {
        // Saves only on the first change to true, so repeated calls do nothing.
        if (!_notified) {
            _notified = true;
            _mgr._saveReserved();
        }
    }

    public boolean nearToPlay() {
        long nowS = _mgr.getCurrentTime();
        // Both bounds are exclusive: with program time 1000, current times 941 to 1059 count as
        // near.
        if (nowS > _programTime - 60 && nowS < _programTime + 60)  {
           return true;
        }

        return false;
    }

    @Override
    boolean _updateChannelId(String newId) {
        // The old id is captured before super changes it, since it is the key to remove; nothing
        // is re-keyed when super reports no change.
        String oldId = _channelId;

        if (!super._updateChannelId(newId)) {
            return false;
        }

        _mgr._reservedByChannelId.remove(oldId, this);
        _mgr._reservedByChannelId.put(newId, this);

        return true;
    }

    @Override
    boolean _updateChannelName(String newName) {
        String oldName = _channelName;

        if (!super._updateChannelName(newName)) {
            return false;
        }

        _mgr._reservedByChannelName.remove(oldName, this);
        _mgr._reservedByChannelName.put(newName, this);

        return true;
    }
}
