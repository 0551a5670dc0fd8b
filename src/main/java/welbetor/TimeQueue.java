/*
 * Keeps timestamps in ascending order, hands them out from the front, and records the last one
 * handed out; INVALID_TIME means no value.
 */
package welbetor;

import java.util.LinkedList;
import java.util.List;

class TimeQueue {
    private List<Long> _times = new LinkedList<Long>();
    private long _lastOutputTime;
    public static long INVALID_TIME = Long.MIN_VALUE;

    public TimeQueue() {
        reset();
    }

    public void reset() {
        _times.clear();
        _lastOutputTime = INVALID_TIME;
    }

    public long getLastOutputTime() {
        return _lastOutputTime;
    }

    /**
     * Scans from the tail for the first smaller entry and inserts after it: [10,30] plus 20 gives
     * [10,20,30]. INVALID_TIME is rejected with false.
     */
    public boolean enqueue(long time) {
        if (time == INVALID_TIME) {
            return false;
        }
        int i = _times.size();
        for (; i-- > 0; ) {
            if (time > _times.get(i)) {
                break;
            }
        }
        _times.add(i + 1, Long.valueOf(time));
        return true;
    }

    public long dequeue() {
        if (_times.size() == 0) {
            return INVALID_TIME;
        }
        long ret = _times.get(0);
        _lastOutputTime = ret;
        _times.remove(0);
        return ret;
    }

    /**
     * Removes every entry at or below point and returns the largest removed, so [10,20,30] from 25
     * returns 20 and leaves [30]. If none qualify, point becomes the last output time and
     * INVALID_TIME is returned.
     */
    public long dequeueFrom(long point) {
        if (point == INVALID_TIME) {
            return dequeue();
        }
        boolean changed = false;
        while (_times.size() > 0) {
            long next = _times.get(0);
            if (next > point) {
                break;
            }
            changed = true;
            _times.remove(0);
            _lastOutputTime = next;
        }
        if (!changed) {
            _lastOutputTime = point;
            return INVALID_TIME;
        } else {
            return _lastOutputTime;
        }
    }

    public int size() {
        return _times.size();
    }
}
