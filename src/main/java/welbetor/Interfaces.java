/*
 * Groups listener callbacks as nested interfaces with no code of their own. They cover HTTP
 * delivery, either as data calls with error and end flags or as progress chunks with a response
 * header and an end report. They also cover player events (error with a position string, prepared,
 * completion, buffering percent, seek completion, video size) and file download events keyed by a
 * vsid string.
 */
package welbetor;

public class Interfaces {
    public interface OnHttpResponse {
        void onData(boolean error, boolean end, byte[] data);
    }

    public interface OnHttpProgressResponse{
        boolean onProgress(byte[] data, int size);
        boolean onResponseHeader(int code, Headers headers, long totalLen, int timeout,String statusMsg);
        void onResponseEnd(boolean succeeded);
    }

    public interface OnErrorListener {
        void onError(Exception e, String position);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    public interface OnFileListChangedListener{
        void onChanged(String vsid);
    }

    public interface OnFileDownloadCreatedListener{
        void onCreated(String vsid);
    }

    public interface OnFileDownloadFailedListener{
        void onFailed(String vsid);
    }

    public interface OnFileDownloadProgressListener{
        void onProgress(String vsid,int progress);
    }

    public interface OnFileDownloadFinishedListener{
        void onDownloadFinished(String vsid);
    }

    public interface OnServiceReadyListener{
        void onServiceReady();
    }
}
