/*
 * Tracks progress over a list of weighted jobs and reports it to listeners. addJob registers a job
 * and returns its index. jobStart marks the job started, announces its message and starts a
 * 2-second timer. jobFinish records the result, counts the job's weight when it finishes, and
 * sends the index, percent, message and error to progress listeners. While the timer runs, each
 * expiry restarts it and re-announces one started, unfinished job, cycling through them; reaching
 * 100 percent stops it.
 */
package b00li.tv;

import android.os.CountDownTimer;

import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.listener.ListenerHelper1;
import b00li.listener.ListenerHelper4;

import java.util.ArrayList;
import java.util.List;

public class JobProgress {

    class Job {
        String  jobMessage;
        Error   error;
        int     weight;
        boolean finished;
        boolean started;
        /**
         * When true, a failed result still marks the job finished and counts its weight.
         */
        boolean errIsFinish;

        Job() {
            jobMessage = "";
            error      = new Error();
            weight     = 0;
            finished   = false;
            started    = false;
            errIsFinish = false;
        }
    };

    protected ListenerHelper1<String> _statusMessageListeners = new ListenerHelper1<String>();
    protected ListenerHelper4<Integer, Integer, String, Error> _progressListeners = new ListenerHelper4<Integer, Integer, String, Error>();

    List<Job> _jobs         = new ArrayList<Job>();
    int       _totalWeight  = 0;
    int       _finWeight    = 0;
    boolean   _timerActive  = false;
    private int  _nextWorkingStatus = 0;

    /**
     * A one-shot 2000 ms countdown, made repeating by restarting itself in onFinish while
     * _timerActive is set.
     */
    CountDownTimer _timer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long l) {

        };

        @Override
        public void onFinish() {
            if (_timerActive) _timer.start();
            _workingStatus();
        }
    };

    public JobProgress() {

    }

    public void destroy() {
        _progressListeners.removeHandler(-1);
        _statusMessageListeners.removeHandler(-1);
        _timer.cancel();
        _timerActive = false;
    }

    public void pause() {
        // Leaves _timerActive set, so jobStart will not restart the timer while paused; resume()
        // must be called to bring it back.
        _timer.cancel();
    }

    public void resume() {
        if (getProgress() != 100) {
            _timer.start();
            _timerActive = true;
        }
    }

    public int addJob(String msg, int weight, boolean errIsFinish) {
        // No method here removes jobs, so returned indices stay valid for jobStart and jobFinish.
        int idx = _jobs.size();
        Job j = new Job();
        j.jobMessage   = msg;
        j.weight       = weight;
        j.errIsFinish  = errIsFinish;
        _totalWeight += weight;
        _jobs.add(j);
        return idx;
    }

    public int addJob(String msg, int weight) {
        return addJob(msg, weight, true);
    }

    public String getJob(int index) {
        if (index < 0 || index >= _jobs.size()) return "";
        return _jobs.get(index).jobMessage;
    }

    public void jobStart(int index) {
        if (index < 0 || index >= _jobs.size()) return;
        Job j = _jobs.get(index);
        if (!j.started) {
            j.started = true;
            if (!_timerActive) {
                _timerActive = true;
                _timer.start();
            }
            _statusMessageListeners.call(j.jobMessage);
        }
    }

    public void jobFinish(int index, Error err) {
        if (index < 0 || index >= _jobs.size()) return;
        Job j = _jobs.get(index);
        if (!j.finished) {
            // A null result counts as success. With errIsFinish false, a failed job stays
            // unfinished, adds no weight and can be finished again later, yet listeners are still
            // told of the failure.
            if (err == null) err = new Error();
            j.error = err;
            if (j.errIsFinish || err.ok()) {
                j.finished = true;
                _finWeight += j.weight;
            }
            _statusMessageListeners.call(j.jobMessage);
            int progress = getProgress();
            _progressListeners.call(index, progress, j.jobMessage, err);
            if (progress == 100) {
                _timerActive = false;
                _timer.cancel();
            }
        }
    }

    public int getProgress() {
        if (_totalWeight == 0) return 0;
        // Integer percent of finished weight: with weights 1 and 2 and the first done, this gives
        // 100*1/3 = 33; no weight at all gives 0.
        return 100 * _finWeight/_totalWeight;
    }

    public int addStatusMessageListener(IListener1<String> l){ return _statusMessageListeners.addHandler(l);};
    public boolean removeStatusMessageListener(int id){ return _statusMessageListeners.removeHandler(id);};
    public int addProgressListener(IListener4<Integer, Integer, String, Error> l){ return _progressListeners.addHandler(l);};
    public boolean removeProgressListener(int id){ return _progressListeners.removeHandler(id);};

    private void _workingStatus() {
        // Resumes the scan after the last announced job and wraps once to the start, so with jobs
        // 0 and 2 running the announcements go 0, 2, 0, 2; with none running, nothing is sent.
        for (int i = _nextWorkingStatus; i < _jobs.size(); ++i) {
            Job j = _jobs.get(i);
            if (j.started && !j.finished) {
                _nextWorkingStatus = i+1;
                _statusMessageListeners.call(j.jobMessage);
                return;
            }
        }
        _nextWorkingStatus = 0;
        for (int i = _nextWorkingStatus; i < _jobs.size(); ++i) {
            Job j = _jobs.get(i);
            if (j.started && !j.finished) {
                _nextWorkingStatus = i+1;
                _statusMessageListeners.call(j.jobMessage);
                return;
            }
        }
    }
}
