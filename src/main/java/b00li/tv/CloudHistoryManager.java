/*
 * Keeps a customer's viewing history in step with a server. Changes reported by the
 * ViewingHistoryManager are batched and posted as updates and removals, and when the customer
 * changes, the server's play records replace the local history. start registers the change
 * listener once, flushes anything pending for the previous customer, switches credentials and
 * triggers a reload; destroy undoes the listener and pending callbacks. Only one post runs at a
 * time: _saving blocks new sends, and each post's callback calls _saveToCloudIfNeeded so changes
 * that arrived meanwhile go next. A lone update to the same video within 60 seconds of its last
 * report is deferred instead of sent.
 */
package b00li.tv;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudHistoryManager {
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY = 5000;
    /**
     * Seconds that must pass before the same single video update is reported again; the deferral
     * delay is half of it, 60 * 500 = 30000 ms.
     */
    private static final int MIN_SINGLE_REPORT_TIME = 60;

    private ViewingHistoryManager _manager = null;
    private NHttpAPI _nhttpAPI = new NHttpAPI();
    /**
     * Pending changes not yet sent; filled by the history listener and emptied by each send or
     * flush.
     */
    private ViewingHistoryManager.ChangedViewingHistoryItems _changedHistory = new ViewingHistoryManager.ChangedViewingHistoryItems();
    /**
     * Listener handle from addHistoryChangedListener, -1 while none is registered; checked so
     * start registers only one listener.
     */
    private int _changedEventsHd = -1;
    private String _serverUrl;
    /**
     * True from the start of a post until its callback runs, so _saveToCloudIfNeeded never starts
     * a second post while one is pending.
     */
    private boolean _saving = false;
    private String _customerId = "";
    private String _accessToken = "";
    /**
     * Video id and epoch seconds of the last batch that held exactly one update; compared in
     * _saveToCloud to throttle repeated reports of the same video.
     */
    private String _lastUpdateVid = "";
    private long _lastUpdateVidAt = 0;

    /**
     * Posted work runs on the thread whose Looper was current when this object was built; deferred
     * saves use this object as token, reload retries use none.
     */
    @SuppressLint("HandlerLeak")
    private Handler _dispatcher = new Handler();


    public CloudHistoryManager(String serverUrl, ViewingHistoryManager manager) {
        _manager = manager;
        _serverUrl = serverUrl;
    }

    /**
     * Clears every pending deferred save and reload retry, then detaches the listener so later
     * history changes are no longer queued.
     */
    public void destroy() {
        _dispatcher.removeCallbacksAndMessages(null);
        if (_changedEventsHd != -1) {
            _manager.removeHistoryChangedListener(_changedEventsHd);
            _changedEventsHd = -1;
        }
    }

    public void start(String customerId, String accessToken) {
        // Null arguments become empty strings so the comparison with _customerId and the isEmpty
        // checks below hold.
        if (customerId == null) customerId = "";
        if (accessToken == null) accessToken = "";
        Log.v(getClass().getSimpleName(), "start");
        if (_changedEventsHd == -1) {
            _changedEventsHd = _manager.addHistoryChangedListener(new IListener1<ViewingHistoryManager.ChangedViewingHistoryItems>() {
                @Override
                public void onListen(ViewingHistoryManager.ChangedViewingHistoryItems data) {
                    for (ChangedData<String, ViewingHistoryItem> item : data) {
                        _changedHistory.put(item);
                        Log.v(CloudHistoryManager.class.getSimpleName(), "history updates: " + item.getData());
                    }

                    _saveToCloudIfNeeded();
                }
            });
        }

        boolean customerChanged = false;
        if (!_customerId.equals(customerId)) {
            // flush runs before _accessToken is replaced, so changes still queued for the previous
            // customer are posted with that customer's token.
            flush();

            customerChanged = true;
        }

        _customerId = customerId;
        _accessToken = accessToken;

        _manager.start(_customerId);

        // A reload happens only for a new, non-empty customer; clearing the Handler first drops
        // deferred saves and retries of an earlier reload.
        if (customerChanged && !_customerId.isEmpty()) {
            _dispatcher.removeCallbacksAndMessages(null);

            _reloadCloud();
        }
    }

    /**
     * Resetting the throttle state first means a single pending update cannot be deferred here, so
     * it is sent unless the token is empty; whatever _saveToCloud leaves queued is then discarded
     * by the clear. Unlike _saveToCloudIfNeeded this ignores _saving and may start a post while
     * another is pending.
     */
    public void flush() {
        _lastUpdateVid = "";
        _lastUpdateVidAt = 0L;

        if (!_changedHistory.isEmpty()) {
            _saveToCloud();
        }

        _changedHistory.clear();

    }


    /**
     * Entry point for the listener, post callbacks and deferred runs; it skips while a post is in
     * flight because that post's callback calls back here.
     */
    private void _saveToCloudIfNeeded() {
        if (_saving) return;
        _saveToCloud();
    }


    private void _saveToCloud() {
        if (_changedHistory.isEmpty() || _accessToken.isEmpty()) return;

        _saving = true;

        Multimap<String, String> paras = ArrayListMultimap.create();
        paras.put("controller", "tvum_favorite");
        paras.put("action", "syncPlayRecord");

        JSONObject data = new JSONObject();
        JSONArray removals = new JSONArray();
        JSONArray updates = new JSONArray();

        String accessToken = _accessToken;

        // lastVid keeps the id of the latest update and index counts every change, removals
        // included, so together they detect a batch of exactly one update.
        String lastVid = "";
        int index = 0;

        try {
            for (ChangedData<String, ViewingHistoryItem> item : _changedHistory) {
                // changed type 2 marks a removed record
                if (item.getChangedType() == ChangedData.changedTypeDelete) {
                    removals.put(item.getKey());
                }
                else {
                    JSONObject object = new JSONObject();
                    _toJSON(object, item);
                    updates.put(object);

                    lastVid = item.getData().id;
                }

                index += 1;
            }

            // Example: video A reported at now=1000; another lone A update at 1020 gives 20 < 60,
            // so it is deferred to uptime+30000 ms; at 1050, 50 < 60 defers again; at 1080 it is
            // sent and _lastUpdateVidAt becomes 1080.
            if (index == 1 && !lastVid.isEmpty()) {
                final long now = new Date().getTime() / 1000;

                if (lastVid.equals(_lastUpdateVid) && Math.abs(now - _lastUpdateVidAt) < MIN_SINGLE_REPORT_TIME) {
                    // The changes stay queued and _saving is cleared, so new changes may repeat
                    // this check; removing by this token keeps at most one deferred save pending
                    // without touching reload retries.
                    _saving = false;

                    // 延迟处理
                    _dispatcher.removeCallbacksAndMessages(this);

                    _dispatcher.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            _saveToCloudIfNeeded();
                        }
                    }, this, SystemClock.uptimeMillis() + MIN_SINGLE_REPORT_TIME * 500L);

                    return;
                }

                _lastUpdateVid = lastVid;
                _lastUpdateVidAt = now;
            }
            else {
                // Batches with several changes, a lone removal or an empty id reset the throttle,
                // so the next lone update is sent at once.
                _lastUpdateVid = "";
                _lastUpdateVidAt = 0L;
            }

            if (updates.length() != 0) data.put("updates", updates);
            if (removals.length() != 0) data.put("removals", removals);

        } catch (JSONException e) {
            // On a JSON error the batch is still cleared and whatever was built so far is posted.
            e.printStackTrace();
        }

        // Cleared before the request; changes arriving during the post queue up for the callback's
        // follow-up send.
        _changedHistory.clear();

        _nhttpAPI.setHeader("Authorization", "Bearer " + accessToken);
        _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);
        _nhttpAPI.apiPost(_serverUrl + "/tvum", paras, data, new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error e, JSONObject response) {
                // Errors are only logged; the follow-up call sends whatever queued during the
                // request.
                _saving = false;

                if (e != null) {
                    Log.e("CloudHistoryManager", "Failed to sync the play record: " + e);
                }

                _saveToCloudIfNeeded();
            }
        });
    }

    /**
     * After an error this schedules itself again every RETRY_DELAY ms, with no cap, until it
     * succeeds or the customer changes.
     */
    private void _reloadCloud() {
        final String customerId = _customerId;
        _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
        _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);
        _nhttpAPI.apiGet(_serverUrl + "/tvum?controller=tvum_favorite&action=listPlayRecord", new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error e, JSONObject response) {
                if (!customerId.equals(_customerId)) return; // the user has been changed

                if (e != null) {
                    _dispatcher.postDelayed(new Runnable() {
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


    /**
     * An absent or empty data array empties local history directly; otherwise non-object entries
     * are skipped and the reset runs between beginTransaction and commit.
     */
    private void _loadFromCloud(JSONObject data) {
        ArrayList<ViewingHistoryItem> local = new ArrayList<>();

        JSONArray records = data.optJSONArray("data");
        if (records == null || records.length() == 0) {
            _manager.resetViewHistory(local);

            return;
        }

        local.ensureCapacity(records.length());

        for (int i = 0; i < records.length(); ++i) {
            ViewingHistoryItem item = _fromJSON(records.optJSONObject(i));
            if (item == null) continue;

            local.add(item);
        }

        _manager.beginTransaction();

        _manager.resetViewHistory(local);

        _manager.commit();
    }

    /**
     * Field names differ from the item: id goes out as vid and watchTime as playAt, matching what
     * _fromJSON reads back.
     */
    private void _toJSON(JSONObject output, ChangedData<String, ViewingHistoryItem> item)
            throws JSONException {
        output.put("vid", item.getData().id);
        output.put("name", item.getData().name);
        output.put("channelId", item.getData().channelId);
        output.put("channelName", item.getData().channelName);
        output.put("duration", item.getData().duration);
        output.put("pos", item.getData().pos);
        output.put("no", item.getData().no);
        output.put("playAt", item.getData().watchTime);
        output.put("ended", item.getData().ended);
    }

    /**
     * Missing keys fall back to empty strings, 0 or false; a null entry yields null so the caller
     * skips it.
     */
    private ViewingHistoryItem _fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        ViewingHistoryItem item = new ViewingHistoryItem();
        item.id = jsonObject.optString("vid", "");
        item.name = jsonObject.optString("name", "");
        item.channelId = jsonObject.optString("channelId", "");
        item.channelName = jsonObject.optString("channelName", "");
        item.duration = jsonObject.optInt("duration", 0);
        item.pos = jsonObject.optInt("pos", 0);
        item.no = jsonObject.optInt("no", 0);
        item.ended = jsonObject.optBoolean("ended", false);
        item.watchTime = jsonObject.optLong("playAt", 0);

        return item;
    }
}
