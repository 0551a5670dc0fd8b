/*
 * Keeps a CollectedChannelManager's favorite channels in sync with a server. start subscribes to
 * local change events once and queues them in _changedChannels, from which they are posted to the
 * syncLive endpoint. When the customer changes, pending changes are flushed and the list is
 * reloaded from listLive. Only one sync runs at a time through the _saving flag; changes arriving
 * meanwhile wait and are sent when the reply comes back. Failed reloads retry after RETRY_DELAY
 * through a Handler bound to the constructing thread's looper.
 */
package b00li.tv;

import android.os.Handler;
import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudChannelManager {
    /**
     * Milliseconds, used both for the HTTP client's retries and for rescheduling a failed reload.
     */
    private static final int RETRY_DELAY = 5 * 1000; //milliseconds
    private static final int MAX_RETRY_COUNT = 3;

    private NHttpAPI _nhttpAPI = new NHttpAPI();
    private CollectedChannelManager _manager;
    private CollectedChannelManager.ChangedChannels _changedChannels = new CollectedChannelManager.ChangedChannels();
    /**
     * -1 means no change listener is registered.
     */
    private int _changedEventsHd = -1;

    private boolean _saving;
    private String _serverUrl;
    private String _customerId = "";
    private String _accessToken = "";
    private int _maxCount = 0;
    private Handler _handler = new Handler();

    public CloudChannelManager(String serverUrl, CollectedChannelManager manager) {
        this._manager = manager;
        this._serverUrl = serverUrl;
        this._changedEventsHd = -1;
        this._saving = false;
        this._maxCount = 0;
    }

    public void destroy() {

        if (_changedEventsHd != -1) {
            _manager.removeChannelsChangedListener(_changedEventsHd);
            _changedEventsHd = -1;
        }
        _handler.removeCallbacksAndMessages(null);
    }

    public void start(String customerId, String accessToken) {
        if (customerId == null) customerId = "";
        if (accessToken == null) accessToken = "";

        // The listener is registered only once, so calling start again for another customer does
        // not duplicate events.
        if (_changedEventsHd == -1) {
            _changedEventsHd = _manager.addChannelsChangedListener(new IListener1<CollectedChannelManager.ChangedChannels>() {
                @Override
                public void onListen(CollectedChannelManager.ChangedChannels changedChannels) {
                    for (ChangedData<String, FavoriteChannel> changedChannel : changedChannels) {
                        _changedChannels.put(changedChannel);
                    }
                    _saveToCloudIfNeeded();
                }
            });
        }

        boolean loadCloud = false;
        // flush runs before the token is replaced, so the old customer's pending changes go out
        // with the old token.
        if (!_customerId.equals(customerId)) {
            flush();
            loadCloud = true;
        }

        _customerId = customerId;
        _accessToken = accessToken;

        _manager.start(_customerId);

        if (loadCloud) {
            _maxCount = 0;
        }

        // Pending retries for the previous customer are cancelled; an empty customer id triggers
        // no reload.
        if (loadCloud && !_customerId.isEmpty()) {
            _handler.removeCallbacksAndMessages(null);
            _reloadCloud();
        }
    }

    /**
     * Sends even while a sync is in flight, then drops the queue, including changes kept back
     * because no token was set.
     */
    public void flush() {
        if (!_changedChannels.isEmpty()) {
            _saveToCloud();
        }
        _changedChannels.clear();
    }

    public int getMaxCount() { return _maxCount; }

    private void _saveToCloudIfNeeded() {
        if (_saving) {
            return;
        }
        _saveToCloud();
    }
    private void _saveToCloud() {
        // Without a token, queued changes stay in place and _saving is left as is.
        if (_changedChannels.isEmpty() || _accessToken.isEmpty()) return;
        _saving = true;

        Multimap<String, String> serverParams = ArrayListMultimap.create();
        serverParams.put("controller", "tvum_favorite");
        serverParams.put("action", "syncLive");

        JSONObject syncRequest = new JSONObject();
        JSONArray removalChanges = new JSONArray();
        JSONArray updateChanges = new JSONArray();
        try {
            // Deletions send only the key; other changes send vid and name. E.g. adding "a" and
            // deleting "b" gives {"updates":[{"vid":"a","name":...}],"removals":["b"]}.
            for (ChangedData<String, FavoriteChannel> changedChannel : _changedChannels) {
                if (changedChannel.getChangedType() == ChangedData.changedTypeDelete) {
                    removalChanges.put(changedChannel.getKey());
                } else {
                    JSONObject channelInfo = new JSONObject();
                    _toJSON(channelInfo, changedChannel);
                    updateChanges.put(channelInfo);
                }
            }

            if (updateChanges.length() != 0) syncRequest.put("updates", updateChanges);
            if (removalChanges.length() != 0) syncRequest.put("removals", removalChanges);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The queue is emptied before the request, so changes from a failed sync are logged but
        // not sent again.
        _changedChannels.clear();

        _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
        _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);
        _nhttpAPI.apiPost(_serverUrl + "/tvum", serverParams, syncRequest, new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error err, JSONObject r) {
                // Clearing the flag first lets the follow-up call send whatever was queued while
                // this request ran.
                _saving = false;
                if (err != null) {
                    Log.e("CloudChannelManager", "Failed to sync the favorite live channels: " + err);
                }
                _saveToCloudIfNeeded();
            }
        }
        );
    }

    private void _reloadCloud() {
        // The customer id is captured so a reply that arrives after a customer switch is ignored,
        // retry included.
        final String customerId = _customerId;
        _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
        _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);
        _nhttpAPI.apiGet(_serverUrl + "/tvum?controller=tvum_favorite&action=listLive", new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error err, JSONObject r) {
                if (!customerId.equals(_customerId)) return;

                if (err != null) {
                    // retry later
                    _handler.postDelayed(new Runnable() {
                        public void run() {
                            _reloadCloud();
                        }
                    }, RETRY_DELAY);
                    return;
                }

                _loadFromCloud(r);
            }
        }
        );
    }

    private void _loadFromCloud(JSONObject rawData) {
        ArrayList<FavoriteChannel> channels = new ArrayList<>();

        _maxCount = rawData.optInt("max", 0);

        JSONArray data = rawData.optJSONArray("data");
        // An empty or missing list clears the local favorites without a transaction.
        if (data == null || data.length() == 0) {
            _manager.resetChannels(channels);
            return;
        }

        channels.ensureCapacity(data.length());
        for (int i = 0; i < data.length(); i++) {
            JSONObject rawChannel = data.optJSONObject(i);
            // Only null entries are dropped; missing vid or name become empty strings.
            FavoriteChannel p = _fromJSON(rawChannel);
            if (p != null)
                channels.add(p);
        }

        // The reset is wrapped in a transaction, so listeners see one committed change.
        _manager.beginTransaction();
        _manager.resetChannels(channels);
        _manager.commit();
    }

    private void _toJSON(JSONObject obj, ChangedData<String, FavoriteChannel> n) throws JSONException {
        obj.put("vid", n.getData().getId());
        obj.put("name", n.getData().getName());
    }

    private FavoriteChannel _fromJSON(JSONObject obj) {
        if (obj == null) return null;
        return new FavoriteChannel(
            obj.optString("vid", ""),
            obj.optString("name", ""),
            0);
    }
}
