/*
 * Decodes a queue of video data items with an Android MediaCodec onto a Surface, on its own
 * high-priority thread, and paces the decoded frames against the controller's sync clock.
 * Producers append items with pushFrame and mark the end of the source with a null item. Each pass
 * of the run loop takes the lock, feeds the head item to the decoder through enqueueFrame, pulls
 * and renders output through dequeueFrame when nothing was fed, and then updates the end-of-stream
 * flag. Format and header items first drain the current decoder, which is then released and
 * created again when the next video frame arrives. A decoded frame waits in a single held output
 * buffer until the sync time reaches it, and a TimeQueue of input timestamps fills in missing
 * output times.
 */
package welbetor;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;

@SuppressLint("NewApi")
class VideoTrackPlayer extends Thread implements IMediaTrackPlayer {

    private IAVPlayerCtl	_ctl = null;
    /**
     * Set only by checkEof on the decoding thread, and volatile because eof() and pushFrame read
     * it from other threads.
     */
    private volatile boolean _eof = false;
    private MediaFormat _format = null;
    private Surface _sf = null;
    /**
     * _eofSent records that end of stream was signalled for the source, and stays set across
     * decoder releases; _flushEofSent covers only the drain that flushDec starts and is cleared by
     * releaseDec.
     */
    private boolean _eofSent = false;
    private boolean _flushEofSent = false;

    private int _width = 0;
    private int _height = 0;
    /**
     * Sample aspect ratio taken from the latest format item; 0 in either value means unknown, and
     * dequeueFrame then reports the decoder's size unchanged.
     */
    private int _sarNum = 0;
    private int _sarDen = 0;

    /**
     * _srcEmpty starts true so the run loop sleeps between passes until the first pushFrame clears
     * it.
     */
    public VideoTrackPlayer(IAVPlayerCtl ctl)
    {
        _ctl = ctl;
        _srcEmpty = true;
    }

    /**
     * Two items match when both are the same reference, or when both are non-null with equal type,
     * size and the first size bytes of data. enqueueFrame uses this to ignore a header item that
     * repeats the current one.
     */
    private static boolean sameDataItem(P2PSClient.DataItem item1,P2PSClient.DataItem item2)
    {
        if(item1 == item2)
            return true;

        if(item1 == null)
            return false;
        if(item2 == null)
            return false;
        if(item1.type != item2.type)
            return false;
        if(item1.size != item2.size)
            return false;
        for(int i = 0;i < item1.size;++i)
        {
            if(item1.data[i] != item2.data[i])
                return false;
        }
        return true;
    }

    /**
     * Teardown is the same whether it is reached on purpose or after a codec error. Stop and
     * release are each wrapped separately so that a failing stop still releases, and any
     * per-decoder state is reset so that a decoder created later starts fresh.
     */
    private void releaseDec()
    {
        if(_dec != null)
        {
            try {
                _dec.stop();
            }catch (Throwable err)
            {
                err.printStackTrace();
            }
            try {
                _dec.release();
            }catch (Throwable err)
            {
                err.printStackTrace();
            }
            _dec = null;
        }
        // Clearing _headerSent makes the next decoder receive the stored header before its first
        // frame. Resetting the time queue drops timestamps of input that the old decoder never
        // returned.
        _avlOutputBuf = -1;
        _headerSent = false;
        _vTimeQueue.reset();
        _inputDrain = false;
        _flushEofSent = false;
    }
    /**
     * Returns false only when no input buffer is free right now, so the caller retries on a later
     * pass. It returns true after queuing the end-of-stream buffer, and also when the decoder is
     * missing or has just been released after an error, because there is then nothing left to
     * signal.
     */
    private boolean sendEofToDec()
    {
        if(_dec == null)
        {//fake
            return true;
        }
        int bufidx = -1;
        try {
            bufidx = _dec.dequeueInputBuffer(0);
        }catch (Throwable err)
        {
            err.printStackTrace();
            releaseDec();
            return true;
        }
        if(bufidx == -1)
        {//no available input buffer
            return false;
        }
        try {
            _dec.queueInputBuffer(bufidx,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }catch (Throwable err)
        {
            err.printStackTrace();
            releaseDec();
            return true;
        }
        return true;
    }

    /**
     * The stream counts as ended only when the source has pushed its null item, every queued item
     * has been consumed, end of stream was sent to the decoder, and no decoded frame is still
     * held. Once set, the flag is never cleared.
     */
    private void checkEof()
    {
        if(_eof)
            return;
        if(!_srcEof)
            return;
        if(!_frames.isEmpty())
            return;
        if(!_eofSent)
            return;
        if(_avlOutputBuf != -1)
            return;
        _eof = true;
    }
    /**
     * Drains the current decoder before the format or header changes. It sends end of stream once,
     * then renders what output it can, and it releases the decoder and returns true only when no
     * output buffer is held. A false result leaves the triggering item at the head of the queue so
     * that it is retried on a later pass.
     */
    private boolean flushDec()
    {
        if(_dec == null)
            return true;

        if(!_flushEofSent)
            _flushEofSent = sendEofToDec();

        dequeueFrame();

        if(_avlOutputBuf == -1)
        {//now no data in dec
            releaseDec();
            return true;
        }
        //data still in dec
        return false;
    }
    /**
     * Copies one item into a free decoder input buffer without waiting. Types 4 and 5 are queued
     * as timed frame data, and types 2 and 3 as codec config with time 0. It returns false when
     * there is no decoder, when no input buffer is free, or when the codec fails, in which case
     * the decoder is released.
     */
    private boolean deliverFrame(P2PSClient.DataItem di)
    {
        if(_dec == null)
        {//fake
            return false;
        }
        int bufidx = -1;
        try {
            bufidx = _dec.dequeueInputBuffer(0);
        }catch (Throwable err)
        {
            err.printStackTrace();
            releaseDec();
            return false;
        }
        if(bufidx < 0)
        {
            // Input is full, so the run loop stops calling enqueueFrame until some output is taken
            // and frees input buffers.
            _inputDrain = true;
            return false;
        }
        _inputDrain = false;
        try {
            ByteBuffer bb = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bb = _dec.getInputBuffer(bufidx);
            } else {
                bb = _dec.getInputBuffers()[bufidx];
            }
            bb.put(di.data, 0, di.size);
            if(di.type == 4 || di.type == 5)
            {//frame data
                // The pts is multiplied by 1000 to give the microsecond value MediaCodec uses, so
                // a pts of 40 becomes 40000. The same value is recorded in the time queue so that
                // output lacking a usable time can be matched back to it.
                long ts = ((long) di.pts) * 1000L;
                _vTimeQueue.enqueue(ts);
                _dec.queueInputBuffer(bufidx, 0, di.size, ts, 0);
            }else if(di.type == 2 || di.type == 3)
            {//codec config data
                _dec.queueInputBuffer(bufidx, 0, di.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
        }catch (Throwable err)
        {
            err.printStackTrace();
            releaseDec();
            return false;
        }

        return true;
    }
    /**
     * Holds at most one decoded output buffer in _avlOutputBuf. A new one is dequeued only when
     * none is held, and the held one is released to the surface once the sync clock allows it.
     * Returns true only when a frame was rendered. Other negative dequeue results, such as no
     * output being ready yet, leave nothing held.
     */
    private boolean dequeueFrame()
    {
        if(_dec == null)
        {
            return false;
        }
        if(_avlOutputBuf == -1)
        {//no buffer available
            int bufidx = -1;
            try {
                bufidx = _dec.dequeueOutputBuffer(_videoInfo,0);
                // On a format change the decoded size is read and adjusted by the aspect ratio
                // before it is reported to the controller, and no frame comes with this result.
                if(bufidx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    MediaFormat mf = _dec.getOutputFormat();
                    _width = mf.getInteger(MediaFormat.KEY_WIDTH);
                    _height = mf.getInteger(MediaFormat.KEY_HEIGHT);


                    // The aspect ratio is applied by growing one dimension. With 1440x1080 and a
                    // ratio of 4/3, newHeight = 1080*3/4 = 810, which is smaller than 1080, so the
                    // width becomes 1440*4/3 = 1920. With a ratio of 3/4, newHeight = 1440, so the
                    // height grows to 1440 instead.
                    if(_sarNum != 0 && _sarDen != 0 && _width != 0 ) {
                        int newHeight = _height * _sarDen / _sarNum;
                        if(newHeight < _height) {
                            _width = _width * _sarNum / _sarDen;
                        }
                        else
                        {
                            _height = newHeight;
                        }
                    }

                    _ctl.notifyVideoInfo(_width,_height,_sarNum,_sarDen);
                }
            }catch (Throwable err)
            {
                err.printStackTrace();
                releaseDec();
            }

            // Any attempt to take output may free input buffers, so the run loop is allowed to try
            // feeding again.
            _inputDrain = false;
            if(bufidx >= 0)
            {
                _avlOutputBuf = bufidx;
                // A frame with time 0 or an invalid time is given the oldest queued input time;
                // failing that, the last output time; failing that, 0. A frame with a real time is
                // passed to dequeueFrom so that the time queue stays in step with the decoder.
                if(_videoInfo.presentationTimeUs == 0 || _videoInfo.presentationTimeUs == TimeQueue.INVALID_TIME)
                {//should get the next frame if a frame does not generate video output now
                    long nextTime = _vTimeQueue.dequeue();
                    if(nextTime == TimeQueue.INVALID_TIME)
                    {
                        nextTime = _vTimeQueue.getLastOutputTime();
                        if(nextTime == TimeQueue.INVALID_TIME)
                        {
                            nextTime = 0;
                        }
                    }
                    _videoInfo.presentationTimeUs = nextTime;
                }else
                {
                    _vTimeQueue.dequeueFrom(_videoInfo.presentationTimeUs);
                }
            }
        }
        //OK,_avlOutputBuffer is available,do we render this frame now
        if(_avlOutputBuf == -1)
        {//double check
            return false;
        }
        // A value of -1 means the controller has no sync time yet. Before the first frame is
        // rendered nothing is held, so the first decoded frame appears at once.
        long playBackTime = _ctl.getSyncTime();
        boolean holdFrame = false;
        //hold a frame that lies ahead of the playback time by at most 10 seconds
        if(_firstFrameRendered && playBackTime != -1 &&
                playBackTime < _videoInfo.presentationTimeUs && Math.abs(_videoInfo.presentationTimeUs - playBackTime) <= 10000000)
        {
            holdFrame = true;
        }


        if(!holdFrame) {
            //render it
            if(playBackTime != -1)
            {
                _ctl.setSyncTime(playBackTime);
            }else
            {
                _ctl.setSyncTime(_videoInfo.presentationTimeUs);
            }
            _firstFrameRendered = true;
            _time = _videoInfo.presentationTimeUs;

            //render now
            try {
                _dec.releaseOutputBuffer(_avlOutputBuf,true);
                _inputDrain = false;
                _avlOutputBuf = -1;
            }catch (Throwable err)
            {
                err.printStackTrace();
                releaseDec();
                return false;
            }

            return true;
        }else
        {//keep it until its time comes
            return false;
        }
    }


    private MediaCodec createProperCodec(MediaFormat mf) throws IOException {
        String strMime = mf.getString(MediaFormat.KEY_MIME);

        //create proper codec for source data
        boolean use51Api = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            use51Api = true;
        }
        int codecCount = 0;
        MediaCodecInfo[] cinfo = null;
        if (use51Api) {
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
            String codecname = mcl.findDecoderForFormat(mf);
            if (codecname != null) {
                return MediaCodec.createByCodecName(codecname);
            }
            cinfo = mcl.getCodecInfos();
            codecCount = cinfo.length;

        } else {
            codecCount = MediaCodecList.getCodecCount();
        }
        for (int i = 0; i < codecCount; ++i) {
            MediaCodecInfo co = null;
            if (use51Api) {
                co = cinfo[i];
            } else {
                co = MediaCodecList.getCodecInfoAt(i);
            }
            //check is encoder?,ignore encoder
            if (co.isEncoder()) {
                continue;
            }
            String codecName = co.getName();
            //ignore software codec
            if (codecName.equals("OMX.google.h264.decoder") || codecName.equals("OMX.google.hevc.decoder")) {
                continue;
            }

            //get supported type for current codec
            String[] apartType = co.getSupportedTypes();
            if(apartType == null)
            {
                continue;
            }
            for (int j = 0; j < apartType.length; ++j) {
                if (strMime.equals(apartType[j])) {
                    Log.v("VideoTrackPlayer", "Found codec: " + co.getName());
                    return MediaCodec.createByCodecName(co.getName());
                }
            }
        }
        throw new IOException("No codec to handle this mime");
    }

    private boolean parseAVCSPSPPS()
    {
        if(_header == null || _format == null)
            return false;
        ByteBuffer bb0 = null;
        ByteBuffer bb1 = null;
        int start0 = -1;
        int ofs0 = -1;
        int startcodeLen = -1;
        for(int i = 0;i < _header.size;)
        {
            //find the start-code
            if(_header.data[i] == 0 && (_header.size - i) >= 5 && _header.data[i + 1] == 0)
            {
                if(_header.data[i + 2] == 1)
                {
                    startcodeLen = 3;
                }else if(_header.data[i + 2] == 0 && _header.data[i + 3] == 1)
                {
                    startcodeLen = 4;
                }else
                {//do not know this?
                    ++i;
                    continue;
                }
                if(ofs0 == -1)
                {
                    ofs0 = i + startcodeLen;
                }else
                {
                    //check the nal type
                    if((_header.data[ofs0] & 0x1f) == 0x07)
                    {
                        if( bb0 == null)
                        {
                            bb0 = ByteBuffer.allocate(_header.size);
                        }
                        //put
                        bb0.put(_header.data,start0,i - start0);
                    }
                    else if((_header.data[ofs0] & 0x1f) == 0x08)
                    {
                        if( bb1 == null)
                        {
                            bb1 = ByteBuffer.allocate(_header.size);
                        }
                        //put
                        bb1.put(_header.data,start0,i - start0);
                    }
                    ofs0 = i + startcodeLen;
                }
                start0 = i;
                //skip the start-code and the byte after it
                i += startcodeLen + 1;
            }else
            {
                ++i;
            }

        }
        if(ofs0 != -1)
        {
            //check the nal type
            if((_header.data[ofs0] & 0x1f) == 0x07)
            {
                if( bb0 == null)
                {
                    bb0 = ByteBuffer.allocate(_header.size);
                }
                //put
                bb0.put(_header.data,start0,_header.size - start0);
                _format.setByteBuffer("cs0",bb0);
            }
            else if((_header.data[ofs0] & 0x1f) == 0x08)
            {
                if( bb1 == null)
                {
                    bb1 = ByteBuffer.allocate(_header.size);
                }
                //put
                bb1.put(_header.data,start0,_header.size - start0);
            }
        }
        if(bb0 == null || bb1 == null)
        {
            return false;
        }
        _format.setByteBuffer("cs0",bb0);
        _format.setByteBuffer("cs1",bb1);
        return true;
    }

    private void _fillCS0CS1()
    {
        if(_format == null || _header == null)
        {
            return;
        }
        String str = _format.getString(MediaFormat.KEY_MIME);
        if(str == null)
            return;
        if(str.equals("video/avc"))
        {//avc
            _headerSent = parseAVCSPSPPS();
        }
    }

    /**
     * Processes the head queue item and returns true when it was handled, in which case the run
     * loop skips output that pass. When an item cannot be handled yet it returns false and leaves
     * the item queued. Types 4, 2 and 0 are handled as frames, headers and formats, and any other
     * type is freed and dropped.
     */
    private boolean enqueueFrame()
    {
        if(_frames.isEmpty())
        {

            //mark the source is empty,this is used for flow control
            _srcEmpty = true;
            //no frame yet
            if(_eof)
            {
                return false;
            }
            //send eof
            if(_srcEof && !_eofSent)
            {
                if(_dec!=null && sendEofToDec())
                {
                    _eofSent = true;
                }
                if(_dec == null)
                {//mark as fake EOF,and close directly
                    _eofSent = true;
                }
            }
            // After the source has ended, the remaining decoded output is still drained and
            // rendered here.
            if(_srcEof)
            {
                return dequeueFrame();
            }else
            {
                return false;
            }
        }
        P2PSClient.DataItem di = _frames.get(0);
        switch (di.type)
        {
            case 4:
            {//video frame
                // Frames that arrive before any usable format are freed and dropped, because no
                // decoder can be configured for them.
                if(_format == null)
                {
                    _frames.remove(0);
                    _ctl.freeFrame(di);
                    return false;
                }
                //create the decoder if needed
                if(_dec == null)
                {
                    try {
                        _dec = MediaCodec.createDecoderByType(_format.getString(MediaFormat.KEY_MIME));
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            Log.v("P2PSMediaPlayer","Using video decoder: " + _dec.getName());
                        }
                        _dec.configure(_format,_sf,null,0);
                        _dec.start();
                    }catch (Throwable err)
                    {
                        err.printStackTrace();
                        releaseDec();
                    }
                }
                if(_dec == null)
                {//we discard this frame
                    _ctl.freeFrame(di);
                    _frames.remove(0);
                    return false;
                }
                // If the stream never supplied a header, frames are sent without codec config.
                if(!_headerSent && _header == null)
                {//the extend data is not given in this stream,directory make it sent
                    _headerSent = true;
                }
                if(!_headerSent)
                {
                    if(!deliverFrame(_header))
                    {
                        return false;
                    }
                    _headerSent = true;
                }
                // If the frame cannot be delivered, for example because input is full, it stays at
                // the head of the queue and is retried; it is freed only after it has been queued
                // into the decoder.
                if(!deliverFrame(di))
                {
                    return false;
                }
                _ctl.freeFrame(di);
                _frames.remove(0);
            }
            break;
            case 2:
            {//video header
                if(_format == null)
                {
                    _frames.remove(0);
                    _ctl.freeFrame(di);
                    return false;
                }
                // A repeated identical header is freed and skipped without disturbing the running
                // decoder.
                if(sameDataItem(_header,di))
                {
                    _ctl.freeFrame(di);
                    _frames.remove(0);
                    return true;
                }
                // A new header replaces the old one only after the old decoder has drained and
                // been released, so the next frame creates a decoder that receives this header
                // first.
                if(!flushDec())
                {
                    return false;
                }
                if(_header != null)
                {
                    _ctl.freeFrame(_header);
                }
                _frames.remove(0);
                _header = di;
            }
            break;
            case 0:
            {//video format
                // The payload is parsed as JSON text with mime, width, height and optional sarNum
                // and sarDen. If parsing fails, strMime stays empty and the previous _format is
                // kept.
                if(!flushDec())
                {
                    return false;
                }
                //format changed,one video info comes
                String strMime = "";
                String strW = "0";
                String strH = "0";
                try
                {
                    JSONObject jo = new JSONObject(new String(di.data,0,di.size));
                    strMime = jo.getString("mime");
                    strW = jo.getInt("width") + "";
                    strH = jo.getInt("height") + "";
                    _sarNum = jo.optInt("sarNum",0);
                    _sarDen = jo.optInt("sarDen",0);
                    Log.v("P2PSMediaPlayer","video info, size=" + strW + "x" + strH + ", sar=" + _sarNum + "/" + _sarDen);
                    int w = Integer.parseInt(strW);
                    int h = Integer.parseInt(strH);
                    // A non-zero width is rounded up to a multiple of 16 while the height is kept
                    // as it is: 1366 % 16 = 6, so the width becomes 1366 + 10 = 1376.
                    if(w != 0 && h != 0)
                    {
                        if((w % 16) != 0)
                        {
                            strW = (w + (16 - w % 16)) + "";
                        }
                    }
                }catch (JSONException err)
                {
                    err.printStackTrace();
                }
                int w = 0;
                int h = 0;
                try
                {
                    w = Integer.parseInt(strW);
                    h = Integer.parseInt(strH);

                }catch (NumberFormatException err)
                {
                }

                // A zero or unparsable size falls back to 1280x720, so the format still gets
                // usable dimensions.
                if(w == 0 || h == 0)
                {
                    //get default format
                    w = 1280;
                    h = 720;
                }
                // Only h264 and h265 produce a new format, under the names MediaCodec expects; any
                // other mime leaves _format as it was.
                if(strMime.equals("video/h264"))
                {
                    try
                    {
                        _format = new MediaFormat();
                        _format.setString(MediaFormat.KEY_MIME, "video/avc");
                        // Max input size is set to one byte per pixel, so a 1376x768 stream allows
                        // 1056768-byte input buffers.
                        _format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,w * h);
                        _format.setInteger(MediaFormat.KEY_WIDTH, w);
                        _format.setInteger(MediaFormat.KEY_HEIGHT,h);
                    }catch (Throwable err)
                    {
                        err.printStackTrace();
                        releaseDec();
                    }

                }else if(strMime.equals("video/h265"))
                {
                    try
                    {
                        _format = new MediaFormat();
                        _format.setString(MediaFormat.KEY_MIME, "video/hevc");
                        _format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,w * h);
                        _format.setInteger(MediaFormat.KEY_WIDTH, w);
                        _format.setInteger(MediaFormat.KEY_HEIGHT,h);
                    }catch (Throwable err)
                    {
                        err.printStackTrace();
                        releaseDec();
                    }

                }
                _frames.remove(0);
                _ctl.freeFrame(di);
            }
            break;
            default:
            {
                _ctl.freeFrame(di);
                _frames.remove(0);
            }
            break;
        }
        return true;
    }

    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        }catch (Exception err)
        {
            err.printStackTrace();
        }

        while(true)
        {
            // Pause only stops the loop after the first frame has been rendered, so a paused
            // player still decodes and shows its first picture. A quit request breaks out of the
            // wait.
            if(_pause)
            {
                if(!_quit && _firstFrameRendered)
                {
                    //sleep for 5ms
                    try
                    {
                        Thread.sleep(5);
                    }catch(InterruptedException err)
                    {
                    }
                    //wait again
                    continue;
                }
            }
            if(_quit)
            {
                break;
            }
            _lock.lock();

            boolean enqOK = false;
            // Feeding is skipped while input buffers are full, and output is pulled only when
            // nothing was fed on this pass.
            if(!_inputDrain)
                enqOK = enqueueFrame();
            boolean decOK = false;
            if(!enqOK)
                decOK = dequeueFrame();
            checkEof();

            _lock.unlock();
            // The thread sleeps 5 ms when the source is empty or when neither step made progress.
            // notifySyncTimeChanged and close interrupt this sleep to wake the loop early.
            if(_srcEmpty || (!enqOK && !decOK))
            {//sleep for a while for avoiding busy loop
                try
                {
                    Thread.sleep(5);
                }catch(InterruptedException err)
                {
                }
            }
        }

        super.run();
    }
	
    @Override
    public int getBufferLength() {
        _lock.lock();
        try
        {
            if(_frames.size() < 1)
            {
                return 0;
            }
            int ts1 = _frames.get(_frames.size() - 1).dts;
            int ts2 = _frames.get(0).dts;
            if((ts1 - ts2) < 0)
            {
                return 0;
            }
            return ts1 - ts2;
        }finally {
            _lock.unlock();
        }
    }

    @Override
    public void setSurface(Surface s)
    {
        _lock.lock();
        try
        {
            //if a different surface?
            if(_sf == s)
            {
                return;
            }
            _sf = s;
            //remove all.
            releaseDec();
        }finally {
            _lock.unlock();
        }
    }

    @Override
    public void pause(boolean p) {
        _pause = p;
    }

    @Override
    public void pushFrame(P2PSClient.DataItem frame) {
        _lock.lock();
        try
        {
            if(_quit || _eof)
            {
                if(frame != null)
                {
                    _ctl.freeFrame(frame);
                }
                return;
            }
            if(_srcEof && frame != null)
            {
                _ctl.freeFrame(frame);
                return;
            }else
            {
                if(frame == null)
                {//eof pushed
                    _srcEof = true;
                    return;
                }
            }
            _srcEmpty = false;
            _frames.add(frame);

        }finally {
            _lock.unlock();
        }
    }

    @Override
    public boolean eof() {
        return _eof;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void close() {
        //remove all.
        _lock.lock();
        try
        {
            if(_quit)
                return;
            _quit = true;
        }finally {
            _lock.unlock();
        }
        this.interrupt();
        try
        {
            this.join();
        }catch(InterruptedException err)
        {

        }
        _lock.lock();
        try
        {
            if(_header != null)
            {
                _ctl.freeFrame(_header);
                _header = null;
            }
            while(!_frames.isEmpty())
            {
                _ctl.freeFrame(_frames.get(0));
                _frames.remove(0);
            }
            releaseDec();
            _ctl = null;
        }finally {
            _lock.unlock();
        }
    }

    /**
     * Everything below except the volatile flags is used under _lock, either by the run loop or by
     * the public methods.
     */
    private MediaCodec _dec = null;
    private P2PSClient.DataItem _header = null;
    /**
     * Index of the decoded output buffer being held for rendering, or -1 when none is held.
     */
    private int _avlOutputBuf = -1;
    private List<P2PSClient.DataItem> _frames  = new LinkedList<P2PSClient.DataItem>();
    private boolean _headerSent = false;
    /**
     * Input timestamps in the order they were fed, used to supply times for output frames that
     * lack one.
     */
    private TimeQueue _vTimeQueue = new TimeQueue();
    private boolean _srcEof = false;
    /**
     * Time in microseconds of the last rendered frame, or -1 before any frame has been rendered.
     */
    private  long _time = -1;
    private MediaCodec.BufferInfo _videoInfo = new MediaCodec.BufferInfo();
    private volatile boolean _firstFrameRendered = false;
    private boolean _srcEmpty = false;
    private ReentrantLock _lock = new ReentrantLock();
    private volatile boolean _inputDrain = false;

    private volatile boolean _quit = false;
    private volatile boolean _pause = false;

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    @Override
    public void notifySyncTimeChanged()
    {
        if(_inputDrain && _avlOutputBuf == -1)
        {
            //no need to interrupt
            return;
        }
        try {
            interrupt();
        }catch (Throwable err)
        {
        }
    }

    @Override
    public long getTime() {
        return _time;
    }
}
