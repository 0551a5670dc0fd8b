package zensaren;

import welbetor.Headers;
import welbetor.Interfaces;
import welbetor.Range;

/**
 *
 * This java class is a simple wrapper to the native class P2PSManager.
 * Class P2PSManager is uses to manager data transportation or V/S operation.
 */
public class P2PSManager {
    /**
     * Passed to pullEvent. eventCode holds one of the ev* constants below.
     */
    public static class P2PSMgrEventInfo {
        public int eventCode;
        public String eventId;
        public String vsid;
    }


    /*
     * event code, {@link #pullEvent(P2PSMgrEventInfo)}.
     */
    public final static int evMgrCose = 0;
    /**
     * Values are compared against the eventCode from pullEvent, so they must stay in step with the
     * native side.
     */
    public final static int evFileOpen = 1;
    public final static int evFileClose= 2;
    public final static int evFileCreatePlayOK = 3;
    public final static int evFilePlayHeadChanged = 4;
    public final static int evFileCreatePlayFailed = 5;

    /**
     * Codes 6 to 10 report download state, separate from the playback codes 1 to 5.
     */
    public final static int evFileCreateDownloadOK = 6;
    public final static int evFileCreateDownloadFailed = 7;
    public final static int evFileListChanged = 8;
    public final static int evFileDownloadProgress= 9;
    public final static int evFileDownloadFinished = 10;
    
    static {
        // Same library as the other wrappers. Repeated loads in one class loader are no-ops, and a
        // failure is only logged.
        try {
            System.loadLibrary("p2psclient");
        } catch (java.lang.Error err) {
            err.printStackTrace();
        }
    }
    
    /**
     * object address of native c++ object. This is only used in c++ code part (*.cpp),<br>
     * for example: "P2PSManager *manager = (P2PSManager *)mgr.getlong("_handle");",<br>
     *         where manager is a java object of P2PSManager,<br>
     *         and getlong is a jni function used to get the long value of _handle.
     */
    private long _handle;

    public native boolean open(String cfgFile);
    public native void close();

    public native boolean createDownload(String referer, String vsid, String fileGUID, int format, int ts);
    public native void dispatchEvent(int evCode, String evId, String info);
    public native void enableEventsQueue(boolean enable);
    public native boolean existsFile(String fileId);
    public native String getFileInfo(String fileId);
    public native String getFiles();
    public native boolean pullEvent(P2PSMgrEventInfo info);
    public native boolean removeFile(String fileId);


    /**
     * These reads return nothing; results arrive only through the callback.
     */
    public native void readHttpRanges(String path, String vsid, Headers headers, Range[] ranges, Interfaces.OnHttpProgressResponse callback);
    public native void readHttpRtmfpFile(String path, String vsid, String ext, Interfaces.OnHttpResponse callback);
    public native void readRtmfpRanges(String path, String vsid, Headers headers, Range[] range, int localPort, Interfaces.OnHttpProgressResponse callback);

    public native int getProxyPort();
    
    public native void setAllowP2P(boolean allow);
    public native void allowDownload(boolean allow);
    /**
     * setMaxDownload pairs with getMaxDownloads despite the differing names.
     */
    public native void setMaxDownload(int maxCount);
    public native int getMaxDownloads();
    public native boolean setDownloadType(String vsid, int start, boolean isOpen, String streamDir);

    public native boolean cacheSpaceTooSmall();
    public native boolean addCacheRoot(String path, boolean defRoot);
    public native boolean removeCacheRoot(String path, boolean defRoot);
    public native String getCacheRoots();

    /**
     * allow RTMFP get
     * @param allow
     */
    public native void setAllowRtmfpGet (boolean allow);

    /**
     * 获取系统AudioFlinger线程中OutPut的延迟时间
     * @param streamType
     * @return
     */
    public native static int getAudioOutputLatency(int streamType);

    /**
     * Set referer for download vms
     * @param referer
     */
    public native void setVMSReferer(String referer);

    /**
     * Set cross domain token for download vms
     * @param token
     */
    public native void setVMSCrossDomainToken(String token);
}
