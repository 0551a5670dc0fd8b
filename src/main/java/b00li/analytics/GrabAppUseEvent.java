/*
 * Records one screen-use event: the screen name goes into entity when built, and finish stamps the
 * milliseconds elapsed since time into duration and queues the event on the session's events.
 */
package b00li.analytics;

import java.util.Date;

public class GrabAppUseEvent extends GrabAppEvent {
    final GrabAPPSession _session;
    private boolean _finish = false;

    GrabAppUseEvent(GrabAPPSession session, String screen) {
        super("appUse");
        _session = session;
        entity.setValue(screen);
    }

    GrabObject getExtra() {
        return extra;
    }

    public void finish() {
        // Later calls do nothing, so the event is queued at most once; after the session has
        // ended, finish marks it done but queues nothing.
        if (_finish) return;
        _finish = true;
        if (_session.getEnded()) return;
        duration.setValue(new Date().getTime() - time.getValue());
        _session.events.push(this);
    }
}
