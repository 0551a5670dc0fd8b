/*
 * Keeps a customer's favorite programs in step with a server in the same way as the history sync.
 * Changes from the CollectedProgramManager are queued and posted as updates and removals one
 * request at a time, and a customer change replaces the local list with the server's records.
 * Unlike the history sync, single updates are not throttled, and the server reply also supplies a
 * maximum count exposed through getMaxCount. start registers the listener and loads data; destroy
 * detaches it and cancels pending reload retries.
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

public class CloudVodManager {
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY = 5000;

    private CollectedProgramManager _manager = null;
    private NHttpAPI _nhttpAPI = new NHttpAPI();
    /**
     * Queued program changes awaiting the next post; filled by the listener and emptied by each
     * send or flush.
     */
    private CollectedProgramManager.ChangedPrograms _changedPrograms = new CollectedProgramManager.ChangedPrograms();
    /**
     * Listener handle, -1 while none is registered, so start adds the listener only once.
     */
    private int _changedEventsHd = -1;
    private String _serverUrl;
    private boolean _saving = false;
    private String _customerId = "";
    private String _accessToken = "";
    /**
     * Limit read from the server's max field; 0 until a load succeeds and reset to 0 whenever the
     * customer changes.
     */
    private int _maxCount = 0;
    /**
     * Only reload retries are posted here, so clearing it cancels nothing but those.
     */
    private Handler _handler = new Handler();


    public CloudVodManager(String serverUrl, CollectedProgramManager manager) {
        _manager = manager;
        _serverUrl = serverUrl;
    }

    public void destroy() {
        if (_changedEventsHd != -1) {
            _manager.removeProgramsChangedListener(_changedEventsHd);
            _changedEventsHd = -1;
        }

        _handler.removeCallbacksAndMessages(null);
    }

    public void start(String customerId, String accessToken) {
        Log.v("CloudVodManager", "start: " + _serverUrl);
        if (customerId == null) customerId = "";
        if (accessToken == null) accessToken = "";

        if (_changedEventsHd == -1) {
            _changedEventsHd = _manager.addProgramsChangedListener(new IListener1<CollectedProgramManager.ChangedPrograms>() {
                @Override
                public void onListen(CollectedProgramManager.ChangedPrograms data) {
                    for (ChangedData<String, FavoriteProgramItem> item : data) {
                        _changedPrograms.put(item);
                    }

                    _saveToCloudIfNeeded();
                }
            });
        }

        // flush uses the old token before it is replaced, so the previous customer's queued
        // changes go out under their own credentials.
        boolean customerChanged = false;
        if (!_customerId.equals(customerId)) {
            flush();

            customerChanged = true;
        }

        _customerId = customerId;
        _accessToken = accessToken;

        _manager.start(_customerId);

        // Reset even when switching to an empty customer, where no reload follows and the value
        // stays 0.
        if (customerChanged) {
            _maxCount = 0;
        }

        if (customerChanged && !_customerId.isEmpty()) {
            _handler.removeCallbacksAndMessages(null);

            _reloadCloud();
        }
    }

    /**
     * Sends the queue regardless of _saving, then discards whatever _saveToCloud did not take, for
     * example everything when the token is empty.
     */
    public void flush() {
        if (!_changedPrograms.isEmpty()) {
            _saveToCloud();
        }

        _changedPrograms.clear();
    }

    public int getMaxCount() {
        return _maxCount;
    }


    /**
     * Called by the listener and after each post; while a post is in flight the queue simply
     * grows.
     */
    private void _saveToCloudIfNeeded() {
        if (_saving) return;

        _saveToCloud();
    }

    private void _saveToCloud() {
        if (_changedPrograms.isEmpty() || _accessToken.isEmpty()) return;

        _saving = true;

        Multimap<String, String> paras = ArrayListMultimap.create();
        paras.put("controller", "tvum_favorite");
        paras.put("action", "syncVod");

        JSONObject data = new JSONObject();
        JSONArray removals = new JSONArray();
        JSONArray updates = new JSONArray();

        String accessToken = _accessToken;

        // All queued changes go out in one request: removals carry each change's key, and other
        // change types are serialized as updates.
        try {
            for (ChangedData<String, FavoriteProgramItem> item : _changedPrograms) {
                // changed type 2 marks a removed program
                if (item.getChangedType() == ChangedData.changedTypeDelete) {
                    removals.put(item.getKey());
                }
                else {
                    JSONObject object = new JSONObject();
                    _toJSON(object, item);

                    updates.put(object);
                }
            }

            if (updates.length() != 0) data.put("updates", updates);
            if (removals.length() != 0) data.put("removals", removals);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cleared before the post so changes arriving meanwhile form the next batch, sent from the
        // callback.
        _changedPrograms.clear();

        _nhttpAPI.setHeader("Authorization", "Bearer " + accessToken);
        _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);
        _nhttpAPI.apiPost(_serverUrl + "/tvum", paras, data, new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error e, JSONObject response) {
                // Failures are logged; the callback then sends anything queued meanwhile.
                _saving = false;

                if (e != null) {
                    Log.e("CloudVodManager", "Failed to sync the favorite live Programs: " + e);
                }

                _saveToCloudIfNeeded();
            }
        });
    }


    /**
     * After an error this reschedules itself every RETRY_DELAY ms without limit, while the
     * customer stays the same.
     */
    private void _reloadCloud() {
        final String customerId = _customerId;
        _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
        _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);
        _nhttpAPI.apiGet(_serverUrl + "/tvum?controller=tvum_favorite&action=listVod", new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error e, JSONObject response) {
                Log.v("CloudVodManager", "load returns");
                if (!customerId.equals(_customerId)) return; // the user has been changed

                if (e != null) {
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _reloadCloud();
                        }
                    }, RETRY_DELAY);

                    return;
                }

                _loadFromCloud(response);
            }
        });
    }


    private void _loadFromCloud(JSONObject data) {
        ArrayList<FavoriteProgramItem> local = new ArrayList<>();

        // max is read before the records check, so even an empty reply updates the limit; for
        // example {"max":50} with no records clears the list and sets 50.
        _maxCount = data.optInt("max", 0);

        JSONArray records = data.optJSONArray("records");
        if (records == null || records.length() == 0) {
            _manager.resetPrograms(local);

            return;
        }

        local.ensureCapacity(records.length());

        for (int i = 0; i < records.length(); ++i) {
            FavoriteProgramItem item = _fromJSON(records.optJSONObject(i));
            if (item == null) continue;

            local.add(item);
        }

        // A non-empty result replaces the list inside a transaction; the empty case above resets
        // without one.
        _manager.beginProgramsTransaction();

        _manager.resetPrograms(local);

        _manager.commitProgramsTransaction();
    }

    /**
     * Only four fields are sent; dupVid and programTime, which _fromJSON reads from dupVid and
     * liveTime, are not posted.
     */
    private void _toJSON(JSONObject output, ChangedData<String, FavoriteProgramItem> item)
            throws JSONException {
        output.put("vid", item.getData().id);
        output.put("name", item.getData().name);
        output.put("channelId", item.getData().channelId);
        output.put("channelName", item.getData().channelName);
    }

    /**
     * Absent keys default to empty strings or 0; a null entry returns null and is skipped by the
     * caller.
     */
    private FavoriteProgramItem _fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        FavoriteProgramItem item = new FavoriteProgramItem();
        item.id = jsonObject.optString("vid", "");
        item.name = jsonObject.optString("name", "");
        item.dupVid = jsonObject.optString("dupVid", "");
        item.channelId = jsonObject.optString("channelId", "");
        item.channelName = jsonObject.optString("channelName", "");
        item.programTime = jsonObject.optLong("liveTime", 0);

        return item;
    }
}
