/*
 * Plays 16-bit PCM through an Android AudioTrack on its own high-priority thread and keeps a
 * running estimate of the media timestamp now being heard. Producers call rebuild with a
 * MediaFormat, which queues a format header, and then postBuffer or postBuffers to queue PCM
 * chunks. The play thread drains the shared _buffers list in order. It recreates the track at each
 * header and writes data in chunks. Each chunk's frame range and timestamp go into a TimePosQueue,
 * and after writes onPeriodicNotification maps the playback position back to a timestamp, stores
 * it less a latency, and calls the OnAudioFeed callback. pause, resume and release reach the
 * thread through volatile flags and interrupts.
 */
package welbetor;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
class SoundPlayer implements AudioTrack.OnPlaybackPositionUpdateListener {

    /**
     * Maps frame positions in the stream written to the current track back to the timestamps of
     * the chunks they came from; nodes are kept in write order and each covers frames pos through
     * end inclusive.
     */
    static class TimePosQueue {
        static class TimePosNode {
            public long timestamp;
            public int pos;
            public int end;
        };

        private List<TimePosNode> _times = new LinkedList<TimePosNode>();
        private int _pos;
        private int _sampleRate;
        TimePosQueue(int sampleRate) {
            this._sampleRate = sampleRate;
        }

        /**
         * Each node starts at the running frame total and advances it, so ranges are contiguous;
         * add(t0, 256) then add(t1, 256) gives 0..256 and 256..512.
         */
        public void add(long timestamp, int frames) {
            TimePosNode node = new TimePosNode();
            node.timestamp = timestamp;
            node.pos = _pos;
            _pos += frames;
            node.end = _pos;
            _times.add(node);
        }

        /**
         * Interpolates inside the node containing pos: at 44100 Hz, a node with pos 256 and
         * timestamp 1000000 maps pos 697 to 1000000 + 441*1000000/44100 = 1010000. Nodes wholly
         * before pos are counted in shouldremove (which starts at -1, so shouldremove+1 nodes) and
         * dropped. It returns -1 when pos precedes the first node or lies past every node, and in
         * the latter case the queue is emptied.
         */
        public long pop(int pos) {
            long ans = -1;
            int shouldremove = -1;
            for (TimePosNode i : _times) {
                if (cmp(pos, i.pos) < 0) {
                    break;
                }
                // The end is inclusive, so a pos equal to one node's end and the next node's start
                // resolves to the earlier node.
                if (cmp(pos, i.end) <= 0) {
                    ans = i.timestamp + (pos - i.pos) * 1000000L / _sampleRate;
                    break;
                }
                shouldremove++;
            }
            while (shouldremove >= 0) {
                shouldremove--;
                _times.remove(0);
            }
            return ans;
        }

        /**
         * Used in the -1 latency mode: it keeps only the newest node and returns its start
         * timestamp without interpolation, or -1 when the queue is empty.
         */
        public long popToLast() {
            while (_times.size() > 1) {
                _times.remove(0);
            }
            if (_times.size() == 1) {
                return _times.get(0).timestamp;
            }
            return -1;
        }

        /**
         * Callers only test the sign of this difference.
         */
        static int cmp(int a, int b) {
            return a - b;
        }
    };

    public interface OnAudioFeed {
        public void onAudioFeed();
    }

    private OnAudioFeed _onAudioFeed;
    
    private Thread _playThread;

    /**
     * Written by caller threads and polled by the play loop, hence volatile.
     */
    private volatile boolean _quit;
    private volatile boolean _paused;

    /**
     * Last computed playback timestamp in the same microsecond units as buffer timestamps, and the
     * System.nanoTime at which it was set; -1 means unset. Both are guarded by this.
     */
    private long _timeStamp = -1;
    private long _timeStampSetTime = -1;
    /**
     * Bytes queued but not yet taken by the play thread; changed under the _buffers lock but read
     * without it by getPendingBytes and full.
     */
    private int _queueBytes = 0;

    /**
     * Threshold for full(): 512 KiB until a track is created, then 50 times that track's minimum
     * buffer size.
     */
    private int _maxSize = 1024 * 512;
    /**
     * Subtracted from mapped timestamps; -1 selects a mode with chunks capped at 256 frames,
     * popToLast instead of a playback-head lookup, and _bufferLatency subtracted instead.
     */
    private int _latency = 0;
    private int _bufferLatency = 0;

    /**
     * FIFO shared by producers and the play thread, always used under its own monitor; an entry
     * with a null buffer and a non-null trackInfo is a format header.
     */
    private List<SoundPlayerBuffer> _buffers = new LinkedList<SoundPlayerBuffer>();

    /**
     * Minimum track buffer size in bytes for the current format; it sets the write chunk size.
     */
    private int _minSize = 1024 * 16;

    /**
     * Copies of the play thread's locals, published under this lock so onPeriodicNotification can
     * check it has the current track.
     */
    private AudioTrack _audioTrack;
    private TimePosQueue _times;

    /**
     * While set, setTimeStamp is refused so the track's position drives the clock; it is cleared
     * by setAudioEnd or by a failed track creation.
     */
    private boolean _usingTrack;
    /**
     * Format of the most recently queued header, which may run ahead of the format now playing.
     */
    NewTrackInfo _currentInputInfo;

    /**
     * The thread starts at once but only creates a track when the first header arrives.
     */
    public SoundPlayer(OnAudioFeed feed, int latency) {
        _onAudioFeed = feed;
        _latency = latency;
        _playThread = new PlayThread(this);
        _playThread.start();
    }

    /**
     * Joins after interrupting any sleep so the thread's own teardown of the track finishes before
     * the queue and references are cleared.
     */
    void release() {
        _quit = true;
        try {
            _playThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            _playThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            _playThread = null;
        }
        _buffers.clear();
        _audioTrack = null;
        _onAudioFeed = null;
    }

    /**
     * A missing or zero channel mask is derived from the count; for example, 6 channels give
     * CHANNEL_OUT_5POINT1, and 7 or more than 8 give CHANNEL_OUT_DEFAULT. No track is built here:
     * the header is queued so the format switches only after all earlier PCM is written.
     */
    void rebuild(final MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int chnls = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int chnlCfg = 0;
        try {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
                chnlCfg = format.getInteger(MediaFormat.KEY_CHANNEL_MASK);
            }
        } catch (Error e) {
            e.printStackTrace();
        }

        if (chnlCfg == 0) {
            if (chnls == 1) {
                chnlCfg = AudioFormat.CHANNEL_OUT_MONO;
            } else if (chnls == 2) {
                chnlCfg = AudioFormat.CHANNEL_OUT_STEREO;
            } else if (chnls == 3) {
                chnlCfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
            } else if (chnls == 4) {
                chnlCfg = AudioFormat.CHANNEL_OUT_QUAD;
            } else if (chnls == 5) {
                chnlCfg = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
            } else if (chnls == 6) {
                chnlCfg = AudioFormat.CHANNEL_OUT_5POINT1;
            } else if (chnls == 8) {
                chnlCfg = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER
                        | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
            } else {
                chnlCfg = AudioFormat.CHANNEL_OUT_DEFAULT;
            }
        }

        NewTrackInfo info = new NewTrackInfo();
        info.chnlCfg = chnlCfg;
        info.chnls = chnls;
        info.sampleRate = sampleRate;
        // The null buffer marks a header; postBuffer can't take it because it reads buffer.length.
        SoundPlayerBuffer buf = new SoundPlayerBuffer(null, 0);
        buf.trackInfo = info;

        // Set before queuing so setTimeStamp is refused from this point on.
        _usingTrack = true;
        synchronized (_buffers) {
            _currentInputInfo = info;
            _buffers.add(buf);
        }
    }

    void postBuffer(SoundPlayerBuffer buf) {
        synchronized (_buffers) {
            _buffers.add(buf);
            _queueBytes += buf.buffer.length;
        }
    }

    /**
     * Queues entries up to the first null, so a partly filled array can be passed; anything after
     * a null is ignored.
     */
    void postBuffers(SoundPlayerBuffer[] bufs) {
        synchronized (_buffers) {
            for (int i = 0; i < bufs.length; i++) {
                if (bufs[i] != null) {
                    _buffers.add(bufs[i]);
                    _queueBytes += bufs[i].buffer.length;
                } else {
                    break;
                }
            }
        }
    }

    int getPendingBytes() {
        return _queueBytes;
    }

    /**
     * Converts queued bytes to milliseconds at 2 bytes per sample per channel: 176400 bytes at
     * 44100 Hz stereo is 176400*1000/(2*2*44100) = 1000 ms. It returns 0 before any rebuild.
     */
    int getPendingDuration() {
        synchronized (_buffers) {
            if (_currentInputInfo == null) {
                return 0;
            }
            return (int)(_queueBytes * 1000L / (_currentInputInfo.chnls * 2 * _currentInputInfo.sampleRate));
        }
    }

    boolean setTimeStamp(long timestamp) {
        if (_usingTrack) {
            return false;
        }
        synchronized (this) {
            _timeStamp = timestamp;
            _timeStampSetTime = System.nanoTime();
        }
        return true;
    }

    void setAudioEnd() {
        _usingTrack = false;
    }

    /**
     * Returns the stored anchor without extrapolation and without locking.
     */
    long getFrameTimeStamp() {
        return _timeStamp;
    }

    /**
     * Extrapolates from the anchor with elapsed nanoseconds divided by 1000, so 3 ms after an
     * anchor of 1000000 it returns 1003000.
     */
    long getTimeStamp() {
        synchronized (this) {
            if (_timeStamp == -1) {
                return -1;
            }
            if (_timeStampSetTime == -1) {
                return -1;
            }
            return _timeStamp + (System.nanoTime() - _timeStampSetTime) / 1000;
        }
    }

    boolean full() {
        return _queueBytes > _maxSize;
    }

    /**
     * The interrupt cuts short the thread's current sleep; holding this lock keeps _audioTrack
     * from being swapped during the pause call.
     */
    void pause() {
        synchronized (this) {
            _paused = true;
            if (_playThread != null) {
               _playThread.interrupt();
            }
            if (_audioTrack != null) {
                try {
                    _audioTrack.pause();
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void resume() {
        synchronized (this) {
            _paused = false;
            if (_playThread != null) {
               _playThread.interrupt();
            }
            if (_audioTrack != null) {
                try {
                    _audioTrack.play();
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the queue is checked; data already written to the track may still be playing.
     */
    boolean empty() {
        synchronized (_buffers) {
            return _buffers.isEmpty();
        }
    }

    /**
     * Each pass takes at most one entry from the queue head and handles it as a header or PCM. It
     * then waits while paused and sleeps 5 ms when nothing was taken. On _quit the track is
     * flushed, stopped and released.
     */
    private void _doRun() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SoundPlayerTrack audioTrack = null;
        TimePosQueue times = null;
        NewTrackInfo currentInfo = null;
        while (!_quit) {
            SoundPlayerBuffer b = null;
            // The entry is removed and its bytes uncounted under the lock so producers see a
            // consistent _queueBytes.
            synchronized (_buffers) {
                if (!_buffers.isEmpty()) {
                    b = _buffers.get(0);
                    _buffers.remove(0);
                    if (b.buffer != null) {
                        _queueBytes -= b.buffer.length;
                    }
                }
            }

            // The old track is flushed, which discards any unplayed data, then stopped and
            // released before the new format's track is built.
            if (b != null && b.buffer == null && b.trackInfo != null) {
                // This is a header with new media info
                if (audioTrack != null) {
                    try {
                        audioTrack.flush();
                        audioTrack.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        audioTrack.release();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    audioTrack = null;
                }
                currentInfo = b.trackInfo;
                int minBufSize = AudioTrack.getMinBufferSize(b.trackInfo.sampleRate, b.trackInfo.chnlCfg, AudioFormat.ENCODING_PCM_16BIT);
                _minSize = minBufSize;

                Log.v("SoundPlayer", "minsize=" + minBufSize);

                try {
                    audioTrack = new SoundPlayerTrack(AudioManager.STREAM_MUSIC, b.trackInfo.sampleRate, b.trackInfo.chnlCfg,
                            AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
                    audioTrack.play();
                    // Native frame count in microseconds, e.g. 4096 frames at 48000 Hz gives
                    // 4096*1000000/48000 = 85333.
                    _bufferLatency = (int)(audioTrack.getHardwareFrameCount() * 1000000L / b.trackInfo.sampleRate);

                    _maxSize = minBufSize * 50;

                    // A fresh queue restarts frame positions at 0 to match the new track's
                    // playback head.
                    times = new TimePosQueue(b.trackInfo.sampleRate);
                    _usingTrack = true;
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    audioTrack = null;
                }

                synchronized (this) {
                    _audioTrack = audioTrack;
                    _times = times;
                }

                // After a failed creation, timestamps can be set by the caller again, and PCM
                // entries are discarded unwritten until the next header.
                if (audioTrack == null) {
                    _usingTrack = false;
                }
            }
            if (audioTrack != null) {
                if (b != null && b.buffer != null) {
                    int len = b.buffer.length;

                    // elesize is bytes per frame; with _minSize 14144 in stereo a chunk is 3536
                    // frames or 14144 bytes, so a 20000-byte buffer gives one full chunk and 5856
                    // bytes, or 1464 frames, of remainder.
                    int elesize = currentInfo.chnls * 2;
                    int buffSamples = _minSize / elesize;
                    if (_latency == -1) {
                        if (buffSamples > 256) {
                            buffSamples = 256;
                        }
                    }
                    int bufferSize = elesize * buffSamples;
                    int lenBuffers = len / bufferSize;
                    int lenRemain = len % bufferSize;

                    int written = 0;
                    long timestamp = b.timeStamp;
                    // Write buffers
                    for (int i = 0; i < lenBuffers && !_quit; i++) {
                        synchronized (this) {
                            // Recorded before the write so the mapping exists by the time the
                            // playback head reaches these frames.
                            _times.add(timestamp, buffSamples);
                        }

                        long beginTime = System.nanoTime();
                        audioTrack.write(b.buffer, written, bufferSize);
                        written += bufferSize;
                        // Derived from the buffer's start time and the frame count rather than
                        // accumulated, so rounding does not build up across chunks.
                        timestamp = b.timeStamp + (i + 1) * buffSamples * 1000000L / currentInfo.sampleRate;
                        // With a fixed latency the clock is updated after every write; in -1 mode
                        // it is updated only when the write blocked for over 1 ms.
                        if (_latency != -1) {
                            onPeriodicNotification(audioTrack);
                        } else {
                            if (System.nanoTime() - beginTime > 1000000L) {
                                onPeriodicNotification(audioTrack);
                            }
                        }
                    }
                    // Write remaining
                    lenRemain /= elesize;
                    // Trailing bytes that do not fill a whole frame are not written.
                    if (lenRemain != 0 && !_quit) {
                        synchronized (this) {
                            _times.add(timestamp, lenRemain);
                        }

                        long beginTime = System.nanoTime();
                        audioTrack.write(b.buffer, written, lenRemain * elesize);
                        if (_latency != -1) {
                            onPeriodicNotification(audioTrack);
                        } else {
                            if (System.nanoTime() - beginTime > 1000000L) {
                                onPeriodicNotification(audioTrack);
                            }
                        }
                    }
                }
            }
            // Interrupted sleeps are ignored; the loop just rechecks the flags.
            while (_paused && !_quit) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            if (b == null) {
                if (!_quit) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Cleared first so onPeriodicNotification ignores the track being torn down.
        synchronized (this) {
            _audioTrack = null;
        }
        if (audioTrack != null) {
            try {
                audioTrack.flush();
                audioTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                audioTrack.release();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        boolean gotTimestamp = false;
        {
            synchronized (this) {
                if (track == _audioTrack && _times != null) {
                    long timestamp = _latency != -1 ? _times.pop(track.getPlaybackHeadPosition()) : _times.popToLast();
                    if (timestamp != -1) {
                        long newTS = System.nanoTime();
                        final long THRESHOLD = 5000000L;
                        if (_timeStampSetTime == -1 || newTS - _timeStampSetTime >= THRESHOLD) {
                            _timeStamp = _latency != -1 ? (timestamp - _latency) : (timestamp - _bufferLatency);
                            _timeStampSetTime = newTS;
                        }
                        gotTimestamp = true;
                    }
                }
            }
            // Copied to a local because release sets the field to null.
            OnAudioFeed feed = _onAudioFeed;
            if (gotTimestamp && feed != null) {
                feed.onAudioFeed();
            }
        }
    }

    /**
     * Subclassed to expose the protected getNativeFrameCount for the latency estimate.
     */
    static class SoundPlayerTrack extends AudioTrack {
        public SoundPlayerTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
            super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
        }

        public int getHardwareFrameCount() {
            return getNativeFrameCount();
        }
    }

    /**
     * Runs the play loop, then drops its reference to the player.
     */
    static class PlayThread extends Thread {
        private SoundPlayer _player;

        PlayThread(SoundPlayer player) {
            _player = player;
        }

        @Override
        public void run() {
            _player._doRun();
            _player = null;
            super.run();
            try {
                this.finalize();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
