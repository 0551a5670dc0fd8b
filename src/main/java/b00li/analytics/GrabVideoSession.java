/*
 * Records one video playback session for analytics. It keeps at most one open load, seek or
 * rebuffer event at a time, because every begin call first submits whatever is still open. The
 * matching end call pushes an open event into the inherited events list as finished; another
 * player action or the end of the session pushes it as unfinished instead. Alongside the events,
 * it keeps running maxima of play time and time code and accumulates use time. After getEnded() is
 * true, most calls do nothing.
 */
package b00li.analytics;

import java.util.Date;

public class GrabVideoSession extends GrabSession {
    public final GrabNumber maxTime = (GrabNumber) defineProperty("maxTime", new GrabNumber(false));
    public final GrabNumber maxTC = (GrabNumber) defineProperty("maxTC", new GrabNumber(false));
    public final GrabVideoMeta meta = (GrabVideoMeta) defineProperty("meta", new GrabVideoMeta());
    public final GrabPlayerInfo player = (GrabPlayerInfo) defineProperty("player", new GrabPlayerInfo());

    /**
     * Holds the latest value from reportNoSignal. It is copied onto an event as noSignal=true only
     * when that event is submitted, so it reflects the state at submit time, not the state when
     * the event began.
     */
    boolean _noSignal;

    /**
     * At most one of these three is non-null at any moment, which is why setPendingEventStatus can
     * use an else-if chain. The load event is the only one opened by the constructor.
     */
    GrabVideoCommonEvent _loadEvent;
    GrabVideoCommonEvent _seekEvent;
    GrabVideoCommonEvent _rebufferEvent;

    GrabVideoSession() {
        super("video");

        // The load event opens with the session, so the loadTime computed when it closes is
        // measured from this event's time value.
        _loadEvent = new GrabVideoCommonEvent("load");
    }

    @Override
    void endSession() {
        // Any event still open is submitted here as unfinished. Whether it also gets exit depends
        // on getEnded() after the base call has run.
        super.endSession();

        submitPendingEvents();
    }

    /**
     * Because at most one event is open, only that event gets the status. With nothing open, the
     * call changes nothing.
     */
    public void setPendingEventStatus(String status)
    {
        if (getEnded())
            return;

        if (_loadEvent != null)
            _loadEvent.status.setValue(status);
        else if (_seekEvent != null)
            _seekEvent.status.setValue(status);
        else if (_rebufferEvent != null)
            _rebufferEvent.status.setValue(status);
    }

    /**
     * Closes each open event with fin=false and loadTime set to now minus the event's time. For
     * example, an event with time 1000 submitted at 4500 gets 3500. exit is set only when the
     * session has ended, and each field is nulled so the event is pushed once.
     */
    private void submitPendingEvents() {
        boolean ended = getEnded();

        if (_loadEvent != null) {
            _loadEvent.fin.setValue(false);
            if (ended)
                _loadEvent.exit.setValue(true);
            _loadEvent.loadTime.setValue(new Date().getTime() - _loadEvent.time.getValue());

            if (_noSignal)
                _loadEvent.noSignal.setValue(true);

            events.push(_loadEvent);
            _loadEvent = null;
        }

        if (_seekEvent != null) {
            _seekEvent.fin.setValue(false);
            if (ended)
                _seekEvent.exit.setValue(true);
            _seekEvent.loadTime.setValue(new Date().getTime() - _seekEvent.time.getValue());

            if (_noSignal)
                _seekEvent.noSignal.setValue(true);

            events.push(_seekEvent);
            _seekEvent = null;
        }

        if (_rebufferEvent != null) {
            _rebufferEvent.fin.setValue(false);
            if (ended)
                _rebufferEvent.exit.setValue(true);
            _rebufferEvent.loadTime.setValue(new Date().getTime() - _rebufferEvent.time.getValue());

            if (_noSignal)
                _rebufferEvent.noSignal.setValue(true);

            events.push(_rebufferEvent);
            _rebufferEvent = null;
        }
    }

    /**
     * Accumulates use time. For example, 29000 plus a 1000 ms tick gives 30000.
     */
    public void increaseUseTime(long msec) {
        useTimeDelta.setValue(msec + useTimeDelta.getValue());
    }

    /**
     * Success path for the load event: fin=true, with position and time code recorded. A null
     * status keeps whatever status was set earlier. Once the load event has been pushed, later
     * calls return at the null check.
     */
    public void finishLoad(long timesec, long tc, String status) {
        if (_loadEvent == null)
            return;

        _loadEvent.fin.setValue(true);
        _loadEvent.loadTime.setValue(new Date().getTime() - _loadEvent.time.getValue());

        if (_noSignal)
            _loadEvent.noSignal.setValue(true);

        _loadEvent.playTime.setValue(timesec);
        _loadEvent.tc.setValue(tc);

        if (status != null)
            _loadEvent.status.setValue(status);

        events.push(_loadEvent);
        _loadEvent = null;
    }

    /**
     * Unlike finishLoad, this writes status even when it is null and does not check getEnded().
     */
    public void errorLoad(String errcode, String msg, String status) {
        if (_loadEvent == null)
            return;

        _loadEvent.fin.setValue(false);
        _loadEvent.loadTime.setValue(new Date().getTime() - _loadEvent.time.getValue());

        _loadEvent.errcode.setValue(errcode);
        _loadEvent.msg.setValue(msg);
        _loadEvent.status.setValue(status);

        if (_noSignal)
            _loadEvent.noSignal.setValue(true);

        events.push(_loadEvent);
        _loadEvent = null;
    }

    public void reportTimeInfo(long timesec, long tc) {
        if (getEnded())
            return;

        // The first report is stored as it is; later reports only raise the value. Seeking back
        // from 120 to 30 therefore leaves maxTime at 120.
        if (!maxTime.getHasValue())
            maxTime.setValue(timesec);
        else if (maxTime.getValue() < timesec)
            maxTime.setValue(timesec);

        if (!maxTC.getHasValue())
            maxTC.setValue(tc);
        else if (maxTC.getValue() < tc)
            maxTC.setValue(tc);
    }

    public void reportNoSignal(boolean noSignal) {
        _noSignal = noSignal;
    }

    /**
     * An open load or rebuffer is submitted as unfinished before the seek event starts. Position
     * and time code here are the seek target.
     */
    public void beginSeek(long timesec, long tc) {
        if (getEnded())
            return;

        submitPendingEvents();

        reportTimeInfo(timesec, tc);

        _seekEvent = new GrabVideoCommonEvent("seek");
        _seekEvent.playTime.setValue(timesec);
        _seekEvent.tc.setValue(tc);
    }

    public void endSeek() {
        if (_seekEvent == null)
            return;

        _seekEvent.fin.setValue(true);
        _seekEvent.loadTime.setValue(new Date().getTime() - _seekEvent.time.getValue());

        if (_noSignal)
            _seekEvent.noSignal.setValue(true);

        events.push(_seekEvent);
        _seekEvent = null;
    }

    public void beginRebuffer(long timesec, long tc, String status) {
        if (getEnded())
            return;

        // Repeated calls while a rebuffer is open update that same event instead of submitting it
        // and starting a new one.
        if (_rebufferEvent == null)
            submitPendingEvents();

        reportTimeInfo(timesec, tc);

        if (_rebufferEvent == null)
            _rebufferEvent = new GrabVideoCommonEvent("buffer");

        _rebufferEvent.playTime.setValue(timesec);
        _rebufferEvent.tc.setValue(tc);
        // A null status keeps the status from an earlier call on this event.
        if (status != null)
            _rebufferEvent.status.setValue(status);
    }

    public void endRebuffer() {
        if (_rebufferEvent == null)
            return;

        _rebufferEvent.fin.setValue(true);
        _rebufferEvent.loadTime.setValue(new Date().getTime() - _rebufferEvent.time.getValue());

        if (_noSignal)
            _rebufferEvent.noSignal.setValue(true);

        events.push(_rebufferEvent);
        _rebufferEvent = null;
    }

    /**
     * Pause, resume and end are instant events. They are pushed immediately and never stay open.
     */
    public void pauseEvent(long timesec, long tc) {
        if (getEnded())
            return;

        submitPendingEvents();

        reportTimeInfo(timesec, tc);

        GrabVideoEvent event = new GrabVideoEvent("pause");
        event.playTime.setValue(timesec);
        event.tc.setValue(tc);

        events.push(event);
    }

    public void resumeEvent(long timesec, long tc) {
        if (getEnded())
            return;

        submitPendingEvents();

        reportTimeInfo(timesec, tc);

        GrabVideoEvent event = new GrabVideoEvent("resume");
        event.playTime.setValue(timesec);
        event.tc.setValue(tc);

        events.push(event);
    }

    public void playEndEvent(long timesec, long tc) {
        if (getEnded())
            return;

        submitPendingEvents();

        reportTimeInfo(timesec, tc);

        GrabVideoEvent event = new GrabVideoEvent("end");
        event.playTime.setValue(timesec);
        event.tc.setValue(tc);

        events.push(event);
    }

    /**
     * Optional fields are set only when non-null, so absent values stay unset rather than being
     * stored as null.
     */
    public void playErrEvent(long timesec, long tc, String errcode, String msg, String status) {
        if (getEnded())
            return;

        submitPendingEvents();

        GrabVideoPlayErrEvent event = new GrabVideoPlayErrEvent();

        reportTimeInfo(timesec, tc);

        event.playTime.setValue(timesec);
        event.tc.setValue(tc);

        if (errcode != null)
            event.errcode.setValue(errcode);

        if (msg != null)
            event.msg.setValue(msg);

        if (status != null)
            event.status.setValue(status);

        events.push(event);
    }
}
