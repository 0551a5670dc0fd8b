/*
 * Abstract repeating timer that runs onTimeout on the Looper of the thread that constructed it, by
 * chaining one delayed Runnable per tick on a Handler. start arms it, stop cancels the pending
 * tick, and subclasses supply onTimeout.
 */
package b00li.util;

import android.os.Handler;

public abstract class Timer {

    // region constructor

    public Timer() {
        _interval = 1000;   //default 1 second
    }

    public Timer(int interval) {
        _interval = interval;
    }

    // endregion

    // region public

    public boolean isActive() {
        return _active;
    }

    //after setSingleShot(true), Timer executes onTimeout once and then stops.
    public void setSingleShot(boolean b) {
        _singleShot = b;
    }

    public void start() {
        if (_active) {
            return;
        }

        _active = true;
        _schedule();
    }

    public void stop() {
        _handler.removeCallbacksAndMessages(null);
        _active = false;
    }

    public void setInterval(int interval) {
        // A new interval is read only when the next tick is scheduled, so a tick already pending
        // keeps the old delay.
        if (interval == _interval) {
            return;
        }

        _interval = interval;
    }

    public void restart() {
        stop();
        start();
    }

    protected abstract void onTimeout();

    // endregion

    // region private vars

    private Handler _handler = new Handler();
    private int _interval;
    private boolean _active = false;
    private boolean _singleShot = false;

    // endregion

    // region private  methods

    private void _schedule() {
        _handler.removeCallbacksAndMessages(null);
        if (_active == false) {
            return;
        }

        // The delay counts from the end of the previous tick, so the period stretches by however
        // long onTimeout takes.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (_singleShot) {
                    // Clearing _active before onTimeout keeps the finally from rescheduling,
                    // though onTimeout may call start to arm another shot.
                    _active = false;
                }

                try {
                    onTimeout();
                } finally {
                    if (_active == true) {
                        _schedule();
                    }
                }

            }
        }, _interval);

    }

    // endregion
}
