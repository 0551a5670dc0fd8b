/*
 * Keeps a millisecond clock that can be set to any epoch time and then advances by the monotonic
 * System.nanoTime instead of the wall clock. It starts at the device's current time. reset moves
 * it and tells listeners how far it jumped, and a separate listener group fires only on the first
 * reset.
 */
package b00li.util;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ResetableTime {

    // region public

    public boolean isValid() {
        // Zero marks the clock as unset; construction seeds the wall-clock time, so only reset(0)
        // produces it.
        return _baseTime != 0;
    }

    public long getTime() {
        if (_baseTime == 0) {
            return 0;  //not set
        }
        // Example: after reset(5000), once 250 ms of nanoTime have elapsed, this returns 5000 +
        // 250000000 / 1000000 = 5250.
        return _baseTime + (System.nanoTime() - _baseTimeStart) / 1000000;
    }

    public void reset(long newTime) {
        // Listeners receive new minus old: resetting an unset clock (0) to 5000 reports 5000, and
        // moving the clock back an hour reports about -3600000.
        long old = getTime();
        _baseTime = newTime;
        _baseTimeStart = System.nanoTime();
        long news = getTime();
        _onTimeResetListeners.call(news - old);

        // The first-reset group fires once per instance, after the delta listeners.
        if (_firstReset == true) {
            _firstReset = false;
            _onTimeFirstResetListeners.call();
        }
    }

    public Date toDate() {
        return new Date(getTime());
    }

    @Override
    public String toString() {
        return toDate().toString();
    }

    public String toString(String format) {
        return new SimpleDateFormat(format).format(toDate()).toString();
    }

    public String toString(SimpleDateFormat format) {
        return format.format(toDate()).toString();
    }

    // endregion

    // region time reset event

    public int addTimeResetListener(IListener1<Long> listener) {
        return _onTimeResetListeners.addHandler(listener);
    }

    public boolean removeTimeResetListener(int handle) {
        return _onTimeResetListeners.removeHandler(handle);
    }

    public int addFirstTimeResetListener(IListener listener) {
        return _onTimeFirstResetListeners.addHandler(listener);
    }

    public boolean removeFirstTimeResetListener(int handle) {
        return _onTimeFirstResetListeners.removeHandler(handle);
    }

    // endregion

    // region private vars

    private boolean _firstReset = true;
    private ListenerHelper1<Long> _onTimeResetListeners = new ListenerHelper1<Long>();
    private ListenerHelper _onTimeFirstResetListeners = new ListenerHelper();

    private long _baseTime = new Date().getTime();
    private long _baseTimeStart = System.nanoTime();

    // endregion

    public void destroy() {
        _onTimeFirstResetListeners.removeHandler(-1);
        _onTimeResetListeners.removeHandler(-1);
    }
}
