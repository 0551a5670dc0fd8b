package zensaren;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * This java class is a simple wrapper to the native class P2PSClient.
 * Class P2PSClient is uses to manager data transportation or V/S operation.
 *
 */
public class P2PSClient {
    static {
        try {
            System.loadLibrary("p2psclient");
        } catch (java.lang.Error err) {
            err.printStackTrace();
        }
    }

    /*
     * Raw file data type
     */
    public static enum RawDataType {
    	/**
    	 * video mime
    	 */
        videoMime,
        /**
         * audio mime
         */
        audioMime,
        /**
         * video config data
         */
        videoCfgData,
        /**
         * audio config data
         */
        audioCfgData,
        /**
         * video frame data
         */
        videoFrame,
        /**
         * audio frame data
         */
        audioFrame,
        /**
         * video file header
         */
        fileHeader,
        /**
         * video file body
         */
        fileBody,
        /**
         * video file tail 
         */
        fileTailer,
    }

    /**
     * class DataItem presents an media data item.
     */
    public static class DataItem {
        /**
         * Default item with a 1 MiB buffer. size starts at 0, meaning no valid bytes yet.
         */
        public DataItem() {
            data = new byte[1024 * 1024];
            size = 0;
            // type stores the enum ordinal, so reordering RawDataType changes these ints.
            type = RawDataType.fileBody.ordinal();
        }

        /**
         * Buffer capacity is _size, while size counts the bytes in use and starts at 0.
         */
        public DataItem(int _size, int _type) {
            data = new byte[_size];
            size = 0;
            type = _type;
        }

        /**
         * Data buffer.
         */
        public byte[] data;
        /**
         * Data size.
         */
        public int size;
        /**
         * Indicate data type, it is a enum RawDataType.
         */
        public int type;
        /**
         * Data ts for m4s.
         */
        public int pts;
        /**
         * Data dts for m4s.
         */
        public int dts;
    }

    /**
     * constructor of P2PSClient.
     */
    public P2PSClient() {
        super();
        // Each of the 10 pool levels gets its own list. _getDataItem and releaseDataItem index
        // these directly.
        for (int i = 0; i < _freeLists.length; i++) {
            _freeLists[i] = new LinkedList<DataItem>();
        }
    }

    /**
     * Single reusable item behind get2(); it is not taken from the pools.
     */
    private DataItem _data = new DataItem();

    /**
     * object address of native c++ object. This is only used in c++ code part (*.cpp),<br>
     * for example: "P2PSClient *p2psClient = (P2PSClient *)client.getlong("_handle");",<br>
     * where client is a java object of P2PSClient,<br>
     * and getlong is a jni function used to get the long value of _handle.
     */
    private long _handle;
    /**
     * Ten free lists. Level n holds buffers of at least 256 << n bytes, from 256 B up to 128 KiB.
     */
    private List<DataItem>[] _freeLists = new List[10];

    /**
     * Reuses a pooled buffer of at least size bytes, or else allocates exactly size bytes.
     * Example: size 300 asks level 1 (512). A fresh 300-byte buffer is later released into level
     * 0, not level 1.
     */
    private DataItem _getDataItem(int size, int type) {
        int s = _calcSizeLevelToGet(size);
        if (s == -1) {
            return new DataItem(size, type);
        } else {
            List<DataItem> items = _freeLists[s];
            // The lists are only touched under the instance lock. size and type are reset before
            // the item is handed out.
            synchronized (this) {
                if (items.isEmpty()) {
                    return new DataItem(size, type);
                } else {
                    DataItem item = items.get(0);
                    item.size = 0;
                    item.type = type;
                    items.remove(0);
                    return item;
                }
            }
        }
    }

    /**
     * Buffers of 256 KiB or more, or under 256 bytes, are not pooled.
     */
    public void releaseDataItem(DataItem item) {
        int s = _calcSizeLevelToRelease(item.data.length);
        if (s == -1) {
            return;
        }
        List<DataItem> items = _freeLists[s];
        // cap is the level's buffer size, 256 << s. Example: level 2 gives 1024.
        int cap = (int) Math.pow(2, s + 8);
        synchronized (this) {
            // Each list is capped near 1 MiB: an item is added while cap times the current count
            // is at most 1 MiB. So level 0 keeps up to 4097 items and level 9 up to 9. Extra items
            // are dropped.
            if (cap * items.size() <= 1024 * 1024) {
                items.add(item);
            }
        }
    }

    /**
     * Empties the pools. Items already handed out are unaffected.
     */
    public void freeAllDataItems() {
        synchronized (this) {
            for (int i = 0; i < _freeLists.length; i++) {
                _freeLists[i].clear();
            }
        }
    }

    /**
     * Index of the smallest pool (256 bytes doubled per level) whose buffers can hold the given size,
     * or -1 if none can.
     */
    private int _calcSizeLevelToGet(int size) {
        // Example: 1000 bytes returns level 2 (1024). Anything above 128 KiB returns -1.
        int levelSize = 256;
        for (int level = 0; level < 10; level++) {
            if (size <= levelSize) {
                return level;
            }
            levelSize <<= 1;
        }
        return -1;
    }

    /**
     * Index of the largest pool whose buffer size fits in the given length,
     * or -1 if the length is too large or too small to be pooled.
     */
    private int _calcSizeLevelToRelease(int length) {
        if (length >= 256 * 1024) {
            return -1;
        }
        // Example: a length of 3000 returns level 3 (2048).
        int levelSize = 128 * 1024;
        for (int level = 9; level >= 0; level--) {
            if (length >= levelSize) {
                return level;
            }
            levelSize >>= 1;
        }
        return -1;
    }

    /**
	 * file format auto
	 */
	public final static int formatAuto = 0;
	/**
	 * file format fpv
	 */
	public final static int formatFPV = 1;
	/**
	 * file format flv
	 */
	public final static int formatFLV = 2;
	/**
	 * file format mp4
	 */
	public final static int formatMP4 = 3;
	/**
	 * file format ts
	 */
	public final static int formatTS = 4;
	/**
	 * file format hls
	 */
	public final static int formatHLS = 5;
	/**
	 * file format vms
	 */
	public final static int formatVMS = 6;

    /*
     * Get some native raw data.
     * @return
     *            raw file data
     */
    public native byte[] get();

    /**
     * Returns the same shared item on every call. The next call passes it to fill() again, so read
     * it before calling again.
     */
    public DataItem get2() {
        fill(_data);
        return _data;
    }

    /**
     * 从m3u8文件中取出原始数据
     *
     * @param items
     *            输出到此集合中
     * @return 当前状态, 0 读取完成，-1 出错， 其它等待
     */
    public native int getRaw(List<DataItem> items, int duration);

    public native void fill(DataItem item);

    public native void close();

    public native void clear();

    /*
     * Get current play time.
     * @return
     *           the current play time. the default unit is second
     */
    public native int getTime();

    /*
     * Get duration of m3u8.
     * @return
     *      the total length of m3u8. the default unit is second
     */
    public native int duration();

    /**
     * Add a file.
     */
    public native boolean addFile(String _url, String referer, String vsid, int format, int duration, int dataTimeOut, int dataRetry);

    public native boolean removeFile(int index);

    public native boolean seek(int time);

    public native boolean seekToKeyFrame(int time);

    public native int fileCount();

    /**
     * 判断当前m3u8文件列表是否已准备好
     *
     * @return
     */
    public native boolean ready();

    public native boolean error();

    public native boolean stopped();

    public native String getStatus();

    public native void play();

    public native void pause();

    /**
     * Open the client.
     */
    public native boolean open(Object _instance, P2PSManager mgr, String url);

    /**
     * Whether buffering.
     */
    public native boolean bufferring();

    public native int port();

    public native boolean noSignal();

    public native boolean fileReady(int index);

    /**
     * 是否正在播放时移
     * @return
     */
    public native int inTimeShiftMode();

    public native String getCurrentPlayVsid();

    public native boolean isLive();

    public native int getOutSidePlayerStreamTime(int fileIndex);

    public native double getOutSidePlayerTimeCode(int fileIndex);

    public native boolean getFileTimeInfo(int fileIndex, FileTimeInfo info);

    public native double getTimeCode();

    public native boolean seekByTimeCode(double timeCode, boolean playHead, boolean other, boolean pauseStart);
}
