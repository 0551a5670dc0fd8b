/*
 * Keeps a per-customer ordered list of favorite channels, backed by a JSON file under the data
 * directory, and reports changes to two kinds of listeners. start selects the customer and loads
 * or clears the list; until a non-empty customer id is given, every mutator except resetChannels
 * returns early. Each channel is held in three views that the mutators keep in step: the ordered
 * list, whose positions match each channel's _index, a map by id, and a multimap by name.
 * Mutations record insert, update or delete entries in a pending change set and call _save.
 * Outside a transaction both take effect at once; between beginTransaction and commit they are
 * held and released together by commit.
 */
package b00li.tv;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.FS;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectedChannelManager {
    /**
     * True only while a non-empty customer id is active.
     */
    private boolean _started;
    /**
     * 0 means no open transaction and 1 an open transaction with nothing to write yet; each
     * deferred _save adds one, so 2 or more tells commit that the file must be written.
     */
    private int _transaction;
    /**
     * Plain listeners, called with no arguments after each successful load, each unload and each
     * file write.
     */
    private ListenerHelper _changedListeners = new ListenerHelper();
    private ListenerHelper1<ChangedChannels> _changedChannelsListeners = new ListenerHelper1<>();
    /**
     * Pending change entries; replaced by a fresh set each time one is handed to listeners.
     */
    private ChangedChannels _changedChannels = new ChangedChannels();
    /**
     * Each channel's _index must equal its position here, which removals keep by decrementing the
     * indices of later channels.
     */
    private ArrayList<FavoriteChannel> _channels = new ArrayList<FavoriteChannel>();
    private HashMap<String, FavoriteChannel> _channelsById = new HashMap<String, FavoriteChannel>();
    /**
     * Names may repeat, so one name can map to several channels; entries are removed by (name,
     * channel) pair so only the right one goes.
     */
    private HashMultimap<String, FavoriteChannel> _channelsByName = HashMultimap.create();
    private String _collectedRoot;
    private String _customerId = "";


    /**
     * The collected subdirectory is created up front; construction fails with a RuntimeException
     * if it can't be made.
     */
    public CollectedChannelManager(String dataDirectory) {
        dataDirectory += "/collected";
        if (!FS.mkdirs(dataDirectory))
            throw new RuntimeException("Can't make collected root");
        _collectedRoot = dataDirectory;
    }

    /**
     * Null is treated as the empty id. Calling again with the current id does nothing, so a first
     * call with null or empty clears nothing because the id already starts empty. Switching to
     * another non-empty id reloads from that customer's file.
     */
    public void start(String customerId) {
        if (customerId == null) {
            customerId = "";
        }
        if (customerId.equals(_customerId)) {
            return;
        }
        _customerId = customerId;
        if (customerId.isEmpty()) {
            _started = false;
            _unload();
        } else {
            _started = true;
            _load();
        }
    }

    /**
     * Calling this while a transaction is open leaves the counter alone, so nesting is not counted
     * and the first commit closes the transaction.
     */
    public void beginTransaction() {
        if (!_started) {
            return;
        }
        if (_transaction == 0)
            _transaction = 1;
    }

    public boolean inTransaction() {
        return _transaction != 0;
    }

    /**
     * Pending changes reach listeners before the file is written. The counter is reset to 0 before
     * _save so that _save writes instead of counting again.
     */
    public void commit() {
        if (!_started) {
            return;
        }
        if (_transaction == 0)
            return;
        if (!_changedChannels.isEmpty()) {
            ChangedChannels changedChannels = _changedChannels;
            _changedChannels = new ChangedChannels();
            _changedChannelsListeners.call(changedChannels);
        }

        if (_transaction < 2) {
            _transaction = 0;
            return;
        }

        _transaction = 0;
        _save();
    }

    /**
     * With a known id this is a rename: the same name is a no-op, otherwise the name index is
     * rebuilt and an update is sent. A new id is appended at the end with the next index.
     */
    public void addFavorChannel(String id, String name) {
        if (!_started) {
            return;
        }
        FavoriteChannel favorChannel = _channelsById.get(id);
        if (favorChannel != null) {
            if (favorChannel._name.equals(name)) {
                return;
            }
            _channelsByName.remove(favorChannel._name, favorChannel);
            favorChannel._name = name;

            _channelsByName.put(name, favorChannel);

            _sendUpdate(favorChannel);
            _save();
            return;
        }
        favorChannel = new FavoriteChannel(id, name, _channels.size());

        _channels.add(favorChannel);
        _channelsById.put(favorChannel.getId(), favorChannel);
        _channelsByName.put(favorChannel.getName(), favorChannel);
        _sendInsert(favorChannel);
        _save();
    }

    /**
     * Later channels have their _index lowered before the removal so each still matches its list
     * position; removing b from [a,b,c] leaves c at index 1.
     */
    public void removeFavorChannel(String id) {
        if (!_started) {
            return;
        }
        FavoriteChannel channel = _channelsById.get(id);
        if (channel == null) {
            return;
        }
        _channelsById.remove(id);
        _channelsByName.remove(channel.getName(), channel);

        for (int i = channel._index + 1; i < _channels.size(); ++i) {
            _channels.get(i)._index--;
        }
        _channels.remove(channel._index);
        _sendDelete(channel);
        _save();
    }

    /**
     * Out-of-range positions are ignored.
     */
    public void removeFavorChannel(int index) {
        if (!_started) {
            return;
        }
        if (index >= 0 && index < _channels.size()) {
            removeFavorChannel(_channels.get(index).getId());
        }
    }

    /**
     * One delete entry per channel is recorded before the views are cleared; outside a transaction
     * each is delivered to listeners as its own set.
     */
    public void clearFavorChannels() {
        if (!_started) {
            return;
        }
        if (_channels.isEmpty()) {
            return;
        }
        for (FavoriteChannel channel : _channels) {
            _sendDelete(channel);
        }
        _channels.clear();
        _channelsById.clear();
        _channelsByName.clear();
        _save();
    }

    public int getFavorChannelsCount() {
        return _channels.size();
    }

    public FavoriteChannel getFavorChannel(int index) {
        if (index >= 0 && index < _channels.size())
            return _channels.get(index);

        return null;
    }

    public FavoriteChannel findFavorChannelById(String id) {
        return _channelsById.get(id);
    }

    /**
     * Returns one of the channels with that name, taken from the multimap's set, whose iteration
     * order is not defined; null when no channel has that name.
     */
    public FavoriteChannel findFavorChannelByName(String name) {
        for (FavoriteChannel channel : _channelsByName.get(name)) {
            return channel;
        }
        return null;
    }

    /**
     * The id lookup wins; the name is only used when no channel has that id.
     */
    public FavoriteChannel findFavorChannel(String id, String name) {
        FavoriteChannel channel = findFavorChannelById(id);
        if (channel != null) {
            return channel;
        }
        return findFavorChannelByName(name);
    }

    public int addFavorChannelsUpdateListener(IListener l) {
        return _changedListeners.addHandler(l);
    }

    public void removeFavorCahnnelsUpdateListener(int id) {
        _changedListeners.removeHandler(id);
    }

    public void destroy() {
        _changedListeners.removeHandler(-1);
    }

    /**
     * The callback may edit the ChannelInfo it receives, and returns false to stop the walk.
     */
    interface IValidateChannelCallBack {
        boolean onCallBack(ChannelInfo channelInfo);
    }

    public static class ChannelInfo {
        public ChannelInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String id;
        public String name;
    }

    /**
     * Opens a transaction only if none is open, so the walk's entries are delivered together and
     * the file is written once; inside a caller's transaction both wait for the caller's commit.
     */
    public void revalidateChannels(IValidateChannelCallBack cb) {
        if (!_started) {
            return;
        }
        boolean aTransaction = _transaction != 0;
        if (!aTransaction)
            beginTransaction();
        boolean update = false;
        boolean next = true;
        for (int i = 0; i < _channels.size() && next; ++i) {
            FavoriteChannel favorChannel = _channels.get(i);
            ChannelInfo channelInfo = new ChannelInfo(favorChannel.getId(), favorChannel.getName());
            // Edits from this call are still applied when it returns false; the loop stops before
            // the next channel.
            next = cb.onCallBack(channelInfo);
            if (!favorChannel.getId().equals(channelInfo.id)) {
                // remove
                if (channelInfo.id.isEmpty()) {
                    _channelsById.remove(favorChannel.getId());
                    _eraseName(favorChannel);
                    _eraseIndex(i);
                    _sendDelete(favorChannel);
                    // Stepping back revisits position i, which now holds the channel that
                    // followed.
                    i--;
                    update = true;
                    // Skips the name check because the channel is gone.
                    continue;
                }
                //change id
                if (_channelsById.get(channelInfo.id) == null) {
                    // A new id already held by another channel is ignored and the old id kept;
                    // otherwise listeners see a delete under the old id, then an insert under the
                    // new one.
                    _channelsById.remove(favorChannel.getId());
                    _sendDelete(favorChannel);
                    favorChannel._id = channelInfo.id;
                    _sendInsert(favorChannel);
                    _channelsById.put(channelInfo.id, favorChannel);
                    update = true;
                }
            }
            //change name
            if (!favorChannel.getName().equals(channelInfo.name)) {
                // This also runs after an id change, so one channel can yield delete, insert and
                // update entries.
                _eraseName(favorChannel);
                favorChannel._name = channelInfo.name;
                _sendUpdate(favorChannel);
                _channelsByName.put(channelInfo.name, favorChannel);
                update = true;
            }
        }

        // Inside the transaction this only bumps the counter; the write happens in the commit
        // below or in the caller's commit.
        if (update) {
            _save();
        }
        if (!aTransaction)
            commit();
    }

    /**
     * Rebuilds all three views from copies of the given channels, numbered 0, 1, 2 and so on in
     * list order. It skips the _started check and records no change entries; only plain listeners
     * hear of it, through _save.
     */
    public void resetChannels(List<FavoriteChannel> list) {
        _channels.clear();
        _channelsById.clear();
        _channelsByName.clear();
        for (FavoriteChannel c : list) {
            c = new FavoriteChannel(c.getId(), c.getName(), _channels.size());
            _channelsById.put(c.getId(), c);
            _channels.add(c);
            _channelsByName.put(c.getName(), c);
        }
        _save();
    }

    public static class ChangedChannels extends ChangedDataSet<String, FavoriteChannel> {

    }

    public static class ChangedChannel extends ChangedData<String, FavoriteChannel> {
        public ChangedChannel(String id, int type, FavoriteChannel data) {
            super(id, type, data);
        }
    }

    public int addChannelsChangedListener(IListener1<ChangedChannels> l) {
        return _changedChannelsListeners.addHandler(l);
    }

    public void removeChannelsChangedListener(int id) {
        _changedChannelsListeners.removeHandler(id);
    }

    /**
     * Outside a transaction the set is delivered at once; the field is swapped before listeners
     * run, so any change a listener makes lands in a new set.
     */
    private void _sendInsert(FavoriteChannel data) {
        _changedChannels.put(new ChangedChannel(data.getId(), ChangedData.changedTypeNew, data));
        if (inTransaction())
            return;
        ChangedChannels changedChannels = _changedChannels;
        _changedChannels = new ChangedChannels();
        _changedChannelsListeners.call(changedChannels);
    }

    /**
     * Same delivery as _sendInsert, tagged as an update.
     */
    private void _sendUpdate(FavoriteChannel data) {
        _changedChannels.put(new ChangedChannel(data.getId(), ChangedData.changedTypeUpdate, data));
        if (inTransaction())
            return;
        ChangedChannels changedChannels = _changedChannels;
        _changedChannels = new ChangedChannels();
        _changedChannelsListeners.call(changedChannels);
    }

    /**
     * Same delivery as _sendInsert, tagged as a delete.
     */
    private void _sendDelete(FavoriteChannel data) {
        _changedChannels.put(new ChangedChannel(data.getId(), ChangedData.changedTypeDelete, data));
        if (inTransaction())
            return;
        ChangedChannels changedChannels = _changedChannels;
        _changedChannels = new ChangedChannels();
        _changedChannelsListeners.call(changedChannels);
    }

    /**
     * A data directory /data and customer 42 give /data/collected/42_channels; with no customer
     * the result is empty.
     */
    private String _getCollectedFilePathName() {
        if (_customerId == null || _customerId.isEmpty()) {
            return "";
        }
        return _collectedRoot + "/" + _customerId + "_channels";
    }

    /**
     * A missing file (null content) clears the list. Entries with an empty or already seen id are
     * skipped, and indices come from the list size so they stay contiguous: [{a,x},{"",y},{a,z}]
     * loads only a/x at index 0. Malformed JSON or a missing key clears any partly loaded list.
     * Only plain listeners are told; no change entries are sent.
     */
    private void _load() {
        String content = FS.getFileString(_getCollectedFilePathName());
        if (content == null) {
            _unload();
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            _channels.clear();
            _channelsById.clear();
            _channelsByName.clear();
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String id = obj.getString("id");
                String name = obj.getString("name");
                if (!id.isEmpty() && !_channelsById.containsKey(id)) {
                    FavoriteChannel c = new FavoriteChannel(id, name, _channels.size());
                    _channels.add(c);
                    _channelsById.put(id, c);
                    _channelsByName.put(name, c);
                }
            }
        } catch (JSONException e) {
            _unload();
            return;
        }
        _changedListeners.call();
    }

    private void _unload() {
        _channels.clear();
        _channelsById.clear();
        _channelsByName.clear();
        _changedListeners.call();
    }

    private void _save() {
        // inside a transaction only count pending saves; commit writes once
        if (_transaction != 0) {
            _transaction++;
            return;
        }
        // Channels are written in list order, so a reload restores the same positions and indices.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < _channels.size(); ++i) {
            JSONObject obj = new JSONObject();
            FavoriteChannel channel = _channels.get(i);
            try {
                obj.put("id", channel.getId());
                obj.put("name", channel.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(obj);
        }
        FS.putFileStringSafely(_getCollectedFilePathName(), jsonArray.toString());
        // Plain listeners run only after the write, never for a deferred save.
        _changedListeners.call();
    }

    private void _eraseName(FavoriteChannel channel) {
        _channelsByName.remove(channel.getName(), channel);
    }

    /**
     * Same index fix-up as removeFavorChannel, for callers that have already dropped the id and
     * name entries.
     */
    private void _eraseIndex(int index) {
        for (int i = index + 1; i < _channels.size(); ++i) {
            _channels.get(i)._index--;
        }
        _channels.remove(index);
    }
}
