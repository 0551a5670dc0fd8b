/*
 * Forwards P2PSPlayer callbacks into a GrabVideoSession. The constructor opens the session. loadOK
 * finishes the load event, copies file metadata, sets the initialized flag and starts a one-second
 * heartbeat; most callbacks are ignored until then. The _seeking and _buffering flags suppress
 * buffering reports during a seek or pause and keep repeated low-percent reports from opening new
 * rebuffer events. The heartbeat updates the time maxima and the no-signal flag, adds use time
 * only while playback is active, and posts the session once the accumulated time exceeds 30 s.
 * stop and loadFailed both end the session.
 */
package b00li.analytics_adaptors.p2psplayer;

import android.os.Handler;
import android.os.Message;

import b00li.analytics.Grab;
import b00li.analytics.GrabVideoMeta;
import b00li.analytics.GrabVideoSession;

import welbetor.P2PSMgr;
import welbetor.P2PSPlayer;

public class GrabP2PSPlayerBridge implements Handler.Callback {
    private P2PSPlayer _player;

    private Handler _handler;
    static final int MSG_PLAY_TIME_HEART_BEAT = 100;
    /**
     * Milliseconds between heartbeats. The same value is added to use time per counted tick, so
     * the two assume one tick per second.
     */
    static final int HEART_BEAT_INTERVAL = 1000;

    private boolean _initialized;
    private GrabVideoSession _session;

    private boolean _seeking;
    private boolean _buffering;
    /**
     * Starts at 0, so the first rebuffer always carries the player status.
     */
    private long _lastBufferStatusTime;

    /**
     * Posting errors are caught and printed, so a reporting failure never propagates into player
     * callbacks.
     */
    private void save() {
        try {
            Grab.getInstance().post(_session);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public GrabP2PSPlayerBridge(String vurl, String fname, P2PSPlayer player) {
        _player = player;

        _session = Grab.getInstance().beginVideoSession(vurl, fname);
    }

    public void loadOK() {
        // A Handler created without a Looper binds to the calling thread's Looper, so loadOK must
        // run on a thread that has one, and handleMessage runs there.
        _handler = new Handler(this);
        _handler.sendEmptyMessageDelayed(MSG_PLAY_TIME_HEART_BEAT, HEART_BEAT_INTERVAL);
        _initialized = true;

        _session.finishLoad(_player.currentPosition(), (long) _player.getTimeCode(), _player.getStatus());

        P2PSMgr.P2PSFileInfo finfo = _player.getCurrentFileInfo();

        if (finfo == null) {
            save();
            return;
        }

        GrabVideoMeta meta = _session.meta;

        meta.name.setValue(finfo.name);
        meta.duration.setValue(finfo.duration);
        meta.vid.setValue(finfo.vid);
        meta.vsid.setValue(finfo.vsid);
        meta.live.setValue(finfo.live);

        if (finfo.streams == null) {
            save();
            return;
        }

        P2PSMgr.P2PFileSubStreamInfo selected = null;
        // If several streams match vsid, the last one wins. If none match, width and height stay
        // unset.
        for (int i = 0; i < finfo.streams.length; ++i)
            if (finfo.streams[i].vsid.equals(finfo.vsid))
                selected = finfo.streams[i];

        if (selected == null){
            save();
            return;
        }
        meta.width.setValue(selected.width);
        meta.height.setValue(selected.height);

        save();
    }

    /**
     * The initialized flag and heartbeat are left off here, so every later callback except stop
     * returns early.
     */
    public void loadFailed(String errcode, String msg) {
        _session.errorLoad(errcode, msg,  _player.getStatus());

        try {
            Grab.getInstance().endSession(_session);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void bufferring(int percent) {
        if (!_initialized)
            return;

        // A stall during a seek belongs to the seek event, and a paused player is not counted as
        // rebuffering.
        if (_seeking || _player.pausing())
            return;

        if (percent < 100) {
            if (_buffering)
                return;

            _buffering = true;

            long now = System.currentTimeMillis();
            // Status is attached at most once per 30000 ms. For example, last at 10000 and now at
            // 35000 gives 25000, so status is passed as null.
            if (now - _lastBufferStatusTime > 30000) {
                _lastBufferStatusTime = now;
                _session.beginRebuffer(_player.currentPosition(), (long) _player.getTimeCode(), _player.getStatus());
            }
            else
                _session.beginRebuffer(_player.currentPosition(), (long) _player.getTimeCode(), null);
        }
        else {
            if (!_buffering)
                return;

            _buffering = false;

            // Reached only when a rebuffer began earlier, so each begin is paired with one end.
            _session.endRebuffer();
        }
    }

    public void pause() {
        if (!_initialized)
            return;

        _seeking = false;
        _buffering = false;

        _session.pauseEvent(_player.currentPosition(), (long) _player.getTimeCode());

        save();
    }

    public void resume() {
        if (!_initialized)
            return;

        _seeking = false;
        _buffering = false;

        _session.resumeEvent(_player.currentPosition(), (long) _player.getTimeCode());

        save();
    }

    public void seek(int targetTime, long tc) {
        if (!_initialized)
            return;

        _seeking = true;
        _buffering = false;

        // Records the target position, not the player's current one.
        _session.beginSeek(targetTime, tc);
    }

    public void seekComplete() {
        if (!_initialized)
            return;

        // A completion without a preceding seek is ignored.
        if (!_seeking)
            return;

        _seeking = false;
        _buffering = false;

        _session.endSeek();

        save();
    }

    public void playEnd() {
        if (!_initialized)
            return;

        _seeking = false;
        _buffering = false;

        _session.playEndEvent(_player.currentPosition(), (long) _player.getTimeCode());

        save();
    }

    public void stop() {
        // Cleared first so any heartbeat still queued stops reporting.
        _initialized = false;

        _seeking = false;
        _buffering = false;

        try {
            // Any still-open event gets the player status before endSession submits it.
            _session.setPendingEventStatus(_player.getStatus());
            Grab.getInstance().endSession(_session);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (_handler != null) {
            // A null token removes all pending messages for this handler, including the heartbeat.
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_PLAY_TIME_HEART_BEAT) {
            if (_handler != null) {
                // Removing before re-posting keeps exactly one heartbeat pending. After stop,
                // _handler is null, so the loop ends.
                _handler.removeCallbacksAndMessages(null);
                _handler.sendEmptyMessageDelayed(MSG_PLAY_TIME_HEART_BEAT, HEART_BEAT_INTERVAL);
            }

            if (!_initialized)
                return false;

            _session.reportTimeInfo(_player.currentPosition(), (long) _player.getTimeCode());
            _session.reportNoSignal(_player.noSignal());

            // Use time is counted only if the player is ready, playing, not buffering, not ended
            // and not pausing; any failing check leaves the flag false.
            boolean shouldIncreaseUseTime = true;
            if (!_player.ready())
                shouldIncreaseUseTime = false;

            if (!shouldIncreaseUseTime || !_player.playing())
                shouldIncreaseUseTime = false;

            if (!shouldIncreaseUseTime || _player.isBufferring())
                shouldIncreaseUseTime = false;

            if (!shouldIncreaseUseTime || _player.ended())
                shouldIncreaseUseTime = false;

            if (!shouldIncreaseUseTime || _player.pausing())
                shouldIncreaseUseTime = false;

            if (shouldIncreaseUseTime)
                _session.increaseUseTime(HEART_BEAT_INTERVAL);

            // post once enough play time has accumulated
            if (_session.useTimeDelta.getValue() > 30000.0) {
                save();
            }
        }

        return false;
    }
}
