/*
 * Decodes a queue of audio frames with a MediaCodec on its own thread and hands the PCM output to
 * a SoundPlayer. pushFrame appends frames under the object lock. Each run pass, under the same
 * lock, alternates enqueueFrame, which feeds the head frame to the decoder, with dequeueFrame,
 * which copies one output buffer into the null-terminated _sndBufs batch, and then posts the batch
 * outside the lock. A parameters frame builds the MediaFormat, and a header frame is kept and sent
 * ahead of each decoder's first data frame. Format or header changes drain the old decoder through
 * flushDec, and start creates the SoundPlayer the rest relies on.
 */
package welbetor;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;

/**
 * Lint's NewApi check is off for the class; the buffer getters and the getName call are guarded by
 * SDK_INT checks instead.
 */
@SuppressLint("NewApi")
class AudioTrackPlayer extends Thread implements IMediaTrackPlayer, SoundPlayer.OnAudioFeed {

    /**
     * Created in start with this as its feed callback and null before that; releaseDec,
     * dequeueFrame and close dereference it without a check.
     */
    private SoundPlayer _audPlayer;
    private IAVPlayerCtl _ctl;
    /**
     * Only passed on to the SoundPlayer constructor in start.
     */
    private int _latency;
    /**
     * Index of a decoder output buffer that was dequeued but not yet copied, or -1. Holding it
     * across calls lets a full SoundPlayer delay the copy without losing the buffer.
     */
    private int _avlOutputBuf = -1;
    /**
     * Frames waiting for the decoder, guarded by this. The head stays queued until enqueueFrame
     * consumes it. Consumed or dropped frames go back through _ctl.freeFrame, except a new header,
     * which moves to _header.
     */
    private List<P2PSClient.DataItem> _frames = new LinkedList<>();
    /**
     * Current codec header, owned here until a different header replaces it or close frees it, so
     * it can be resent to every newly created decoder.
     */
    private P2PSClient.DataItem _header;
    private int _sampleRate;
    private int _channels;
    /**
     * Final end-of-stream flag, set only by checkEof and read without the lock by eof(), hence
     * volatile.
     */
    private volatile boolean _eof;
    /**
     * Whether the header reached the current decoder; releaseDec clears it so the next decoder
     * gets the header again.
     */
    private boolean _headerSent;
    private volatile boolean _inputDrain;
    /**
     * Set once end-of-stream has been queued after the source ended, or when there was no decoder
     * to receive it; never cleared.
     */
    private boolean _eofSent;
    /**
     * Makes flushDec queue its end-of-stream only once per decoder; releaseDec clears it.
     */
    private boolean _flushEofSent;
    /**
     * Set when pushFrame receives null; later frames are then refused.
     */
    private boolean _srcEof;
    /**
     * Both flags are written by other threads and polled by run outside the lock, so they are
     * volatile.
     */
    private volatile boolean _pause;
    private volatile boolean _quit;

    /**
     * Reused for each dequeueOutputBuffer. Its offset, size and presentation time are read in the
     * same dequeueFrame call, or on a later call that still holds the same buffer.
     */
    private MediaCodec.BufferInfo _audioInfo = new MediaCodec.BufferInfo();
    private MediaCodec _dec;
    /**
     * Input format built from the last parameters frame; while it is null, header and data frames
     * are dropped.
     */
    private MediaFormat _format;
    /**
     * Output format last reported by the decoder; its sample rate and channel count drive the
     * SoundPlayer rebuild.
     */
    private MediaFormat _outFormat;

    /**
     * Batch of decoded buffers for one postBuffers call, kept null-terminated, so at most 19 of
     * the 20 slots hold data.
     */
    private SoundPlayerBuffer[] _sndBufs = new SoundPlayerBuffer[20];
    /**
     * Next free slot in _sndBufs; after each post it is reset to 0 and slot 0 is nulled.
     */
    private int _nextSndBufIdx;

    public AudioTrackPlayer(IAVPlayerCtl ctl, int latency) {
        _ctl = ctl;
        _latency = latency;
    }

    /**
     * Compares two frames by type, size and their first size bytes. The same reference or two
     * nulls match; exactly one null does not. Used to tell whether a header frame repeats the one
     * already held.
     */
    private static boolean sameDataItem(P2PSClient.DataItem item1, P2PSClient.DataItem item2) {
        if (item1 == item2)
            return true;
        if (item1 == null)
            return false;
        if (item2 == null)
            return false;
        if (item1.type != item2.type)
            return false;
        if (item1.size != item2.size)
            return false;

        for (int i = 0; i < item1.size; i++) {
            if (item1.data[i] != item2.data[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops and releases the decoder, tolerating a failure in either step. It then clears the
     * per-decoder state (held output index, header-sent flag, flush end-of-stream flag) so the
     * next decoder starts fresh. setAudioEnd is called even when there was no decoder, so start
     * must have run.
     */
    private void releaseDec() {
        if (_dec != null) {
            try {
                _dec.stop();
            } catch (Throwable th) {
                th.printStackTrace();
            }

            try {
                _dec.release();
            } catch (Throwable th) {
                th.printStackTrace();
            }

            _dec = null;
        }

        _avlOutputBuf = -1;
        _headerSent = false;
        _inputDrain = false;
        _flushEofSent = false;
        _audPlayer.setAudioEnd();
    }

    /**
     * Tries to queue an empty end-of-stream input buffer. Returns true when it was queued or when
     * no decoder is left to receive it, either because none exists or because a failure released
     * it. Returns false only when no input buffer is free, so the caller retries on a later pass.
     */
    private boolean sendEofToDec() {
        if (_dec == null)
            return true;

        int index;
        try {
            index = _dec.dequeueInputBuffer(0);
        } catch (Throwable th) {
            th.printStackTrace();
            releaseDec();
            return true;
        }
        // With a zero timeout, dequeueInputBuffer returns -1 when no input buffer is free.
        if (index != -1) {
            try {
                _dec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (Throwable th) {
                th.printStackTrace();
                releaseDec();
            }

            return true;
        }

        return false;
    }

    /**
     * Sets _eof only when every stage is empty: the source ended, no frames are queued,
     * end-of-stream went to the decoder, no output buffer is held and the SoundPlayer is empty.
     * Once it is set, pushFrame frees each incoming frame.
     */
    private void checkEof() {
        if (_eof)
            return;
        if (!_srcEof)
            return;
        if (!_frames.isEmpty())
            return;
        if (!_eofSent)
            return;
        if (_avlOutputBuf != -1)
            return;
        if (_audPlayer != null && !_audPlayer.empty())
            return;

        // all the resource is done.
        // now we can safely say we are eof
        _eof = true;
    }

    /**
     * Drains the current decoder before a format or header change. Each call queues end-of-stream
     * once, copies at most one output buffer and posts it immediately. It releases the decoder and
     * returns true as soon as a call ends without a held output buffer. False means a buffer is
     * still held because the SoundPlayer or batch was full, so the caller keeps its frame queued.
     */
    private boolean flushDec() {
        if (_dec == null) {
            return true;
        }

        if (!_flushEofSent)
            _flushEofSent = sendEofToDec();

        // The batch is reset before and after, so this post carries only the buffer copied here.
        _nextSndBufIdx = 0;
        _sndBufs[0] = null;
        // dequeue one pending output frame (timeout: 0)
        dequeueFrame();
        _audPlayer.postBuffers(_sndBufs);
        _nextSndBufIdx = 0;
        _sndBufs[0] = null;

        if (_avlOutputBuf == -1) {
            releaseDec();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies one frame into a free decoder input buffer. Returns false when there is no decoder,
     * when no input buffer is free (marking _inputDrain), or on a failure, which releases the
     * decoder. In each case the caller keeps the frame queued and retries.
     */
    private boolean deliverFrame(P2PSClient.DataItem item) {
        if (_dec == null) {
            return false;
        }

        int bufidx;
        try {
            bufidx = _dec.dequeueInputBuffer(0);
        } catch (Throwable th) {
            th.printStackTrace();
            releaseDec();
            return false;
        }
        if (bufidx < 0) {
            _inputDrain = true;
            return false;
        }

        _inputDrain = false;

        try {
            ByteBuffer buf = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buf = _dec.getInputBuffer(bufidx);
            } else {
                //noinspection deprecation
                buf = _dec.getInputBuffers()[bufidx];
            }

            buf.put(item.data, 0, item.size);
            // Types 4 and 5 are timed data. MediaCodec takes presentation times in microseconds,
            // so pts is scaled by 1000; for example, 40 becomes 40000.
            if (item.type == 4 || item.type == 5) {
                long pts = item.pts;
                pts *= 1000;

                _dec.queueInputBuffer(bufidx, 0, item.size, pts, 0);
            } else if (item.type == 2 || item.type == 3) {
                _dec.queueInputBuffer(bufidx, 0, item.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            releaseDec();
            return false;
        }
        return true;
    }

    /**
     * Takes one decoded buffer into the _sndBufs batch. Returns true when a held output buffer was
     * consumed, either copied or dropped by a failure that released the decoder. Returns false
     * when nothing is available or the SoundPlayer or batch is full; the index then stays in
     * _avlOutputBuf for the next call.
     */
    private boolean dequeueFrame()
    {
        if (_dec == null)
        {
            return false;
        }

        // A new output buffer is requested only when none is held, so a buffer kept back while the
        // player was full is copied first.
        if (_avlOutputBuf == -1)
        {
            int index = -1;
            try
            {
                index = _dec.dequeueOutputBuffer(_audioInfo, 0);
				switch (index) {
					// A format change carries no data. The new sample rate and channel count
					// rebuild the SoundPlayer and are reported to the controller, and this call
					// then returns false.
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						_inputDrain = false;
						_outFormat = _dec.getOutputFormat();
						_sampleRate = _outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						_channels = _outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
						_audPlayer.rebuild(_outFormat);
						_ctl.notifyAudioInfo(_sampleRate, _channels);
						break;
					default:
						break;
				}
            }
            catch (Throwable th)
            {
                th.printStackTrace();
                releaseDec();
            }

            // Non-negative indexes are real buffers; other negative codes, such as try-again,
            // leave nothing held.
            if (index >= 0)
            {
                _inputDrain = false;
                _avlOutputBuf = index;
            }
        }

        if (_avlOutputBuf == -1)
        {
            // We still don't have a buffer to output to
            return false;
        }

        // Stops while the SoundPlayer is full or only the terminator slot is left, keeping the
        // held index. After 19 buffers _nextSndBufIdx is 19, which leaves slot 19 for the null.
        if (_audPlayer.full() || _nextSndBufIdx >= _sndBufs.length - 1)
        {
            return false;
        }
        _inputDrain = false;
        try
        {
            ByteBuffer buf = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                buf = _dec.getOutputBuffer(_avlOutputBuf);
            }
            else
            {
                //noinspection deprecation
                buf = _dec.getOutputBuffers()[_avlOutputBuf];
            }

            // Copies the payload out by offset and size, so the output buffer can go back to the
            // decoder right after.
            byte[] dat = new byte[_audioInfo.size];
            buf.position(_audioInfo.offset);
            buf.get(dat, 0, _audioInfo.size);

            _sndBufs[_nextSndBufIdx++] = new SoundPlayerBuffer(dat, _audioInfo.presentationTimeUs);
            // Keeps the batch null-terminated after each added buffer.
            _sndBufs[_nextSndBufIdx] = null;
            _dec.releaseOutputBuffer(_avlOutputBuf, false);
        }
		catch (Throwable th)
        {
            releaseDec();
        }
        finally
        {
            // Cleared even when the copy fails, since the failure has already released the decoder
            // that owned the buffer.
            _avlOutputBuf = -1;
        }

        return true;
    }

    /**
     * Moves the head of the queue one step and reports whether anything moved. With an empty queue
     * it only handles end of stream: it queues end-of-stream to the decoder once and drains one
     * output buffer, posting it directly. Otherwise it handles the head frame by type; a false
     * return with the frame still queued means retry on a later pass.
     */
    private boolean enqueueFrame()
    {
        if (_frames.isEmpty())
        {
            if (_eof)
            {
                return false;
            }

            if (_srcEof && !_eofSent)
            {
                if (_dec != null)
                {
                    if (sendEofToDec())
                    {
                        _eofSent = true;
                    }
                }
                // Without a decoder there is nothing to signal, so end-of-stream counts as sent,
                // which lets checkEof finish.
                if (_dec == null)
                {
                    _eofSent = true;
                }
            }

            // After the source ends, each empty-queue call copies and posts one more output
            // buffer, so the decoder keeps draining while no input arrives.
            if(_srcEof) {
                _nextSndBufIdx = 0;
                _sndBufs[0] = null;
                // dequeue one pending output frame (timeout: 0)
                boolean deq = dequeueFrame();
                _audPlayer.postBuffers(_sndBufs);
                _nextSndBufIdx = 0;
                _sndBufs[0] = null;
                return deq;
            }
            return false;
        }

        P2PSClient.DataItem frame = _frames.get(0);

        switch (frame.type)
        {
            case 1:
                // audio parameters: flush the current decoder and set up the new format
                if (!flushDec())
                {
                    return false;
                }

                // init audio track
                String mime = "";
                // The frame body is JSON with mime, sampleRate and channels. A parse failure
                // leaves unread fields at "" or 0, and the numbers then fall back to 48000 and 2.
                String strCfg = new String(frame.data, 0, frame.size);
                int sampleRate = 0;
                int channels = 0;
                try
                {
                    JSONObject cfg = new JSONObject(strCfg);
                    mime = cfg.getString("mime");
                    sampleRate = cfg.getInt("sampleRate");
                    channels = cfg.getInt("channels");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (sampleRate == 0)
                    sampleRate = 48000;
                if (channels == 0)
                    channels = 2;
                // Maps short names to MediaCodec MIME types, audio/aac to audio/mp4a-latm and
                // audio/mp3 to audio/mpeg; other strings pass through unchanged.
                if (mime.equals("audio/aac"))
                {
                    mime = "audio/mp4a-latm";
                }
                else if (mime.equals("audio/mp3"))
                {
                    mime = "audio/mpeg";
                }
                try
                {
                    _format = new MediaFormat();
                    _format.setString(MediaFormat.KEY_MIME, mime);
                    // The input size bound scales with rate and channels; for example, 48000 * 4 *
                    // 8 * 2 = 3,072,000 bytes for 48000 Hz stereo.
                    _format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate * 4 * 8 * channels);
                    _format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
                    _format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                    // the audio track is rebuilt when the decoder reports its output format
                }
                catch (Throwable th)
                {
                    th.printStackTrace();
                    releaseDec();
                }
                // No decoder is created here; the next data frame creates it from this format.
                _frames.remove(0);
                _ctl.freeFrame(frame);
                return true;

            case 3:
                // codec header
                if (_format == null)
                {
                    _frames.remove(0);
                    _ctl.freeFrame(frame);
                    return false;
                }

                if (!sameDataItem(_header, frame))
                {
                    // new header found
                    if (flushDec())
                    {
                        if (_header != null)
                        {
                            // the header is kept until it is replaced, so it can be sent again to a new decoder
                            _ctl.freeFrame(_header);
                        }

                        _frames.remove(0);
                        // The new header is not freed but kept. _headerSent is false at this
                        // point, because every path that drops the decoder runs releaseDec, so the
                        // next decoder receives this header.
                        _header = frame;
                    }
                    else
                    {
                        // retry later
                        return false;
                    }
                }
                else
                {
                    // A repeated header is freed and dropped while the running decoder carries on.
                    _ctl.freeFrame(frame);
                    _frames.remove(0);
                }
                return true;

            case 5:
                // audio data
                if (_format == null)
                {
                    _frames.remove(0);
                    _ctl.freeFrame(frame);
                    return false;
                }

                // The decoder is created lazily on the first data frame after a format is set, and
                // again after any release.
                if (_dec == null)
                {
                    try
                    {
                        String mime2 = _format.getString(MediaFormat.KEY_MIME);
                        // For AAC, the named software decoder is tried first; any failure falls
                        // through to createDecoderByType.
                        if (mime2.equals("audio/mp4a-latm"))
                        {
                            try
                            {
                                _dec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
                            }
                            catch (Throwable th)
                            {
                            }
                        }

                        if (_dec == null)
                        {
                            _dec = MediaCodec.createDecoderByType(_format.getString(MediaFormat.KEY_MIME));
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            Log.v("P2PSMediaPlayer", "Using audio decoder: " + _dec.getName());
                        }

                        // Configured with no surface, crypto or flags. A configure or start
                        // failure releases the decoder, and the frame is then dropped just below.
                        _dec.configure(_format, null, null, 0);
                        _dec.start();
                    }
                    catch (Throwable th)
                    {
                        th.printStackTrace();
                        releaseDec();
                    }
                }

                if (_dec == null)
                {
                    // always remove and free the current frame on failure
                    _ctl.freeFrame(frame);
                    _frames.remove(0);
                    return false;
                }

                if (!_headerSent && _header == null)
                {
                    // mark the header as sent because there is no header to send
                    _headerSent = true;
                }

                if (!_headerSent)
                {
                    // the header must reach the decoder before the first data frame
                    if (deliverFrame(_header))
                    {
                        _headerSent = true;
                    }
                    else
                    {
                        // retry later
                        return false;
                    }
                }

                // A frame is freed and removed only after the decoder accepts it; otherwise it
                // stays at the head for the next pass.
                if (deliverFrame(frame))
                {
                    _ctl.freeFrame(frame);
                    _frames.remove(0);
                    return true;
                }
                return false;

            // Any type not handled above is freed and dropped, which still counts as progress.
            default:
                _ctl.freeFrame(frame);
                _frames.remove(0);
                break;
        }
        return true;
    }

    SoundPlayer getSoundPlayer()
    {
        return _audPlayer;
    }

    /**
     * Decode loop at urgent-audio priority. While paused it idles in 5 ms steps. Otherwise each
     * pass runs up to 19 enqueue/dequeue rounds under the lock, stopping early once the queue
     * empties or a round makes no progress, and then posts the collected batch.
     */
    @Override
    public void run() {
        try
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        while (true) {
            if (_pause && !_quit) {
                try {
                    sleep(5);
                } catch (InterruptedException e) {
                    // ignore
                }
                continue;
            }

            if (_quit) {
                break;
            }

            _nextSndBufIdx = 0;
            _sndBufs[0] = null;
            boolean enq, deq;
            boolean busy;
            boolean empty;
            synchronized (this){
                empty = busy = false;
                for (int i=0;i<_sndBufs.length-1; i++) {
                    if(empty)
                        break;
                    enq = enqueueFrame();
                    deq = dequeueFrame();
                    busy = enq | deq;
                    empty = _frames.isEmpty();
                    if (!busy)
                        break;

                }
                // Checked under the lock after the rounds, so it sees the queue and decoder state
                // those rounds left.
                checkEof();
            }
            // Posted outside the lock, so pushFrame and the other locked calls are not held up
            // while the SoundPlayer takes the batch.
            _audPlayer.postBuffers(_sndBufs);
            _nextSndBufIdx = 0;
            _sndBufs[0] = null;
            // Backs off 100 ms when the queue is empty or the player is full, and 10 ms when the
            // last round did nothing; otherwise the next pass starts at once.
            if (empty || _audPlayer.full())
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // ignore.
                }
            else if (!busy) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // ignore.
                }
            }

        }

        super.run();

    }

    /**
     * Adds the SoundPlayer's pending duration to the dts span of the queued frames. For example,
     * pending 200 with queued dts running from 1000 to 1400 gives 600. A negative span, as with
     * out-of-order dts, is ignored.
     */
    @Override
    public int getBufferLength() {
        synchronized(this)
        {
            int bufferLength = _audPlayer.getPendingDuration();
            if (_frames.size() < 1) {
                return bufferLength;
            }

            int length = _frames.get(_frames.size() - 1).dts - _frames.get(0).dts;
            if (length < 0)
            {
                return bufferLength;
            }

            return length + bufferLength;
        }
    }

    @Override
    public void pause(boolean pause) {
        // Set before taking the lock, so the run loop sees it on its next pass even while this
        // call waits for the lock. After close, the SoundPlayer is left alone.
        _pause = pause;
        synchronized (this){
            if (_quit) {
                return;
            }

            if (_pause) {
                _audPlayer.pause();
            } else {
                _audPlayer.resume();
            }
        }
    }

    /**
     * Takes ownership of frame. Accepted frames join the queue, and null marks the end of the
     * source. Frames refused after close, after final end-of-stream or after the source ended are
     * freed through the controller at once.
     */
    @Override
    public void pushFrame(P2PSClient.DataItem frame) {
        synchronized (this) {
            if (_quit || _eof)
            {
                // make sure it is not a leak.
                if (frame != null)
                    _ctl.freeFrame(frame);
                return;
            }
            if (_srcEof && frame != null) {
                // rule: after EOF is reached, no more frame should be added.
                _ctl.freeFrame(frame);
                return;
            }

            if (frame == null) {
                // interpret null as EOF.
                _srcEof = true;
            } else {
                _frames.add(frame);
            }
        }
    }

    @Override
    public boolean eof() {
        return _eof;
    }

    /**
     * Returns the SoundPlayer's frame timestamp, or -1 before start.
     */
    @Override
    public long getTime() {
        synchronized (this){
            if(_audPlayer==null)return -1;
            return _audPlayer.getFrameTimeStamp();
        }
    }

    @Override
    public void setSurface(Surface s) {
        // no op
    }

    @Override
    public void notifySyncTimeChanged() {
    }

    /**
     * Creates the SoundPlayer before the thread starts, since the run loop uses it from its first
     * pass.
     */
    @Override
    public void start() {
        _audPlayer = new SoundPlayer(this, _latency);
        super.start();
    }

    /**
     * Setting _quit under the lock makes a second close return early. interrupt cuts a sleep
     * short, and join waits for the loop to exit, so the decoder and queue are no longer in use
     * when they are freed.
     */
    @Override
    public void close() {
        synchronized (this) {
            if(_quit)
                return;
            _quit = true;
        }
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns the header and every queued frame to the controller, then releases the decoder
        // and SoundPlayer; _ctl is cleared last because the frees need it.
        synchronized (this) {
            if (_header != null) {
                _ctl.freeFrame(_header);
                _header = null;
            }
            while (!_frames.isEmpty()) {
                _ctl.freeFrame(_frames.get(0));
                _frames.remove(0);
            }

            // stop and release the decoder
            releaseDec();

            _audPlayer.release();

            _ctl = null;
        }
    }

    /**
     * SoundPlayer feed callback, passed on to the controller as a sync-time change.
     */
    @Override
    public void onAudioFeed() {
        _ctl.notifySyncTimeChanged();
    }
}
