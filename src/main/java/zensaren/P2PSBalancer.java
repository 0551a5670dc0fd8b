/*
 * Wraps a native URL balancer from the p2psclient library and adds a callback form of getBestUrl
 * that polls until a URL is available. The callback method asks the native side once. On a null or
 * empty result it posts a message to _handler, whose handleMessage calls it again after 100 ms
 * with force set to false, repeating until a non-empty URL is handed to the callback.
 */
package zensaren;

import android.os.Handler;
import android.os.Message;

public class P2PSBalancer {
    private final static int RETRY_GET_URL_MSG = 100;

    static {
        try {
        	System.loadLibrary("p2psclient");
        } catch (java.lang.Error err) {
            err.printStackTrace();
        }
    }
    
    private long _handle;

    public native void open(String[] urls);

    public native void addUrls(String[] urls, boolean append);

    public native void close();

    public native String getBestUrl(boolean force);

    public native String syncHostToUrl(String host, String hostOrUrl);

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the balancer. That thread must have a looper, and retried callbacks fire there.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RETRY_GET_URL_MSG) {
                IOnGetBaseURLCallback callback = (IOnGetBaseURLCallback) msg.obj;
                getBestUrl(callback, false);
            }
        }
    };

    /**
     * 获取最合适的url
     * @param callback
     */
    public void getBestUrl(IOnGetBaseURLCallback callback, boolean force) {
        String url = getBestUrl(force);

        // An immediate result is delivered on the caller's thread, before this method returns.
        if (url != null && !url.equals("")) {
            callback.onUrl(this, url);
            return;
        }

        Message msg = new Message();
        // The callback travels in msg.obj and is cast back in handleMessage.
        msg.obj = callback;
        msg.what = RETRY_GET_URL_MSG;
        _handler.sendMessageDelayed(msg, 100);
    }

    public interface IOnGetBaseURLCallback {
        public void onUrl(P2PSBalancer balancer, String url);
    }
}
