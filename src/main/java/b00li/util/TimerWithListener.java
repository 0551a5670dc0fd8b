/*
 * Timer whose timeouts go to listeners registered by handle instead of to a subclass override.
 */
package b00li.util;

import b00li.listener.IListener;
import b00li.listener.ListenerHelper;

public class TimerWithListener extends Timer {

    // region constructor

    public TimerWithListener(int interval) {
        super(interval);
    }

    // endregion

    // region onTimeout event

    public int addTimeoutListener(IListener listener) {
        return _listeners.addHandler(listener);
    }

    public boolean removeTimeoutListener(int handle) {
        return _listeners.removeHandler(handle);
    }

    // endregion

    @Override
    protected void onTimeout() {
        _listeners.call();
    }

    /**
     * Stopping first cancels the pending tick, so no timeout fires on this thread during or after
     * listener removal.
     */
    public void destory() {
        this.stop();
        _listeners.removeHandler(-1);
    }

    // region private vars

    private ListenerHelper _listeners = new ListenerHelper();

    // endregion
}
