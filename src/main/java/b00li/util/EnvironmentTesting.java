/*
 * Runs network diagnostics and reports them through callbacks on the Android main thread or on the
 * thread that created the instance. checkInternet probes three fixed hosts in sequence with RxJava
 * and reports either one success or one combined failure. checkServerStatus passes its work to a
 * NetWork helper. readServerRtmfp and readServerHttp download a range through a P2PSMgr and use
 * SpeedTestCtx to turn the byte count and elapsed time into a rate. The speed tests share the
 * instance's Handler, and destroy clears its queue and tears down the NetWork helper.
 */
package b00li.util;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import welbetor.Headers;
import welbetor.Interfaces;
import welbetor.P2PSMgr;

public class EnvironmentTesting
{
    private Handler _handler;
    private NetWork _netWork;

    public EnvironmentTesting(){
        _handler = new Handler();
        _netWork = new NetWork();
    }

    /**
     * Outcome of one reachability probe. toString renders it as a JSON object with connected, code
     * and message, or as "{}" if building the JSON fails.
     */
    public static class Result{
        public int code;
        public boolean connected;
        public String message;
        public Result(){}
        public Result(boolean connected,int code){
            this.connected =connected;
            this.code = code;
        }
        public Result(boolean connected,int code,String message){
            this.connected = connected;
            this.code = code;
            this.message = message;
        }

        public String toString(){
            JSONObject json = new JSONObject();
            try {
                json.put("connected",connected);
                json.put("code",code);
                json.put("message",message);
                return json.toString();
            } catch (JSONException e) {
                return "{}";
            }
        }
    }



    public interface OnDiagnoseInternetCallBack {
        void onSuccess();
        void onFailed(String errmsg);
    }

    public interface OnDiagnoseServerCallBack {
        void onSuccess();
        void onFailed(int code,String host,String message);
    }

    public interface OnServerHTTPProtocalCallBack {
        void onSuccess(byte[] rspData,long kbps);
        void onFailed(int rspCode,String errmsg);
    }

    /**
     * Base observer whose callbacks do nothing. It carries the list of received results and a flag
     * that records whether a success was already reported; the subclass in checkInternet fills
     * both.
     */
    public static class InternetObServer implements Observer<Result>
    {
        public List<Result> list = new ArrayList<Result>();
        public boolean _callbacked = false;
        @Override
        public void onSubscribe(Disposable d)
        {
        }

        @Override
        public void onNext(Result result)
        {
        }

        @Override
        public void onError(Throwable e)
        {
        }

        @Override
        public void onComplete()
        {

        }

    }

    public class InternetObservable{
        /**
         * Wraps one blocking checkDomain call in a cold Observable. The HTTP probe runs on an
         * io-scheduler thread, and the single Result and the completion arrive on the Android main
         * thread. Nothing runs until something subscribes.
         */
        public Observable<Result> check(final String domain) {
            return Observable.create(new ObservableOnSubscribe<Result>() {
                @Override
                public void subscribe(ObservableEmitter<Result> emitter) throws Exception {
                    if (!emitter.isDisposed()){
                        emitter.onNext(checkDomain(domain));
                        emitter.onComplete();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Blocking probe. connected is true only for HTTP 200. Any other status keeps its code
         * with connected false, and any exception becomes code 404 with the requested address as
         * the message. A null address falls back to a fixed default.
         */
        public Result checkDomain(String domsin){
            Result rst = new Result(false,404);
            HttpURLConnection connection = null;
            try
            {
                if (domsin==null) domsin = "http://www.baidu.com";
                URL url = new URL(domsin);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Android Application:"+ Build.VERSION.SDK_INT);
                connection.setRequestProperty("Connection", "close");
                // Only the connect timeout is set; reading the response uses the default read
                // timeout.
                connection.setConnectTimeout(10 * 1000);
                connection.connect();
                int code = connection.getResponseCode();

                if(code == HttpURLConnection.HTTP_OK)
                {
                    rst.code = code;
                    rst.connected = true;
                }
                else
                {
                    rst.code = code;
                    rst.connected = false;
                }
            }
            catch(MalformedURLException e){
                rst.code = 404;
                rst.connected = false;
                rst.message = domsin;
            }
            catch(Exception e )
            {
                rst.code = 404;
                rst.connected = false;
                rst.message = domsin;
            }
            finally
            {
                // On a non-200 response getInputStream can throw; that is only logged, and
                // disconnect still runs.
                if(connection != null)
                {
                    try
                    {
                        if (connection.getInputStream()!=null)
                            connection.getInputStream().close();
                    }
                    catch(Exception e)
                    {
                        Logger.log(Log.VERBOSE,"Close InputStream failed");
                    }
                    connection.disconnect();
                }
            }
            return rst;
        }
    }

    public void checkInternet(final OnDiagnoseInternetCallBack onDiagnosecallback){
        final InternetObservable checker = new InternetObservable();
        String[] hosts = new String[]{"http://www.baidu.com","http://www.google.com","http://www.bing.com"};
        // concat subscribes to each probe only after the previous one completes. The hosts are
        // therefore tried one at a time, and all three are tried even after an earlier success.
        Observable<Result> g = Observable.concat(
                checker.check(hosts[0]),
                checker.check(hosts[1]),
                checker.check(hosts[2])
        );
        g.subscribe(new InternetObServer(){
            @Override
            public void onSubscribe(Disposable d)
            {
                Logger.log(Log.VERBOSE,"onSubscribe d:"+d);
            }

            @Override
            public void onNext(Result result)
            {
                list.add(result);
                if (result.connected)
                {
                    // The first connected result reports onSuccess at once and sets _callbacked,
                    // so later successes and the completion pass stay silent.
                    if (onDiagnosecallback!=null && !_callbacked)
                    {
                        onDiagnosecallback.onSuccess();
                        _callbacked = true;
                    }
                }
                Logger.log(Log.VERBOSE,"onNext result:"+result);
            }

            @Override
            public void onError(Throwable e)
            {
                // A stream error is only logged, so neither callback fires in that case.
                Logger.log(Log.VERBOSE,"onError ");
            }

            @Override
            public void onComplete()
            {
                super.onComplete();
                Logger.log(Log.VERBOSE,"onComplete  list length:"+list.size()+",_callbacked:"+_callbacked);
                // If no result connected, onFailed receives the error entries of every result
                // joined without a separator. Example: two failures give "ERROR
                // Code:404,msg:...ERROR Code:500,msg:null".
                StringBuffer buffer = new StringBuffer();
                boolean connected = false;
                for (Result rs:list)
                {
                    if (rs.connected){
                        connected = true;
                        if (onDiagnosecallback!=null && !_callbacked){
                            onDiagnosecallback.onSuccess();
                        }
                        break;
                    }
                    else{
                        buffer.append("ERROR Code:"+rs.code+",msg:"+rs.message);
                    }
                }
                if (!connected)
                {
                    if (onDiagnosecallback!=null && !_callbacked)
                    {
                        onDiagnosecallback.onFailed(buffer.toString());
                    }
                }
            }
        });
    }
    /**
     * The outcome arrives through NetWork's NetWorkState callback. An exception thrown while
     * starting the check becomes onFailed with code -1 and an empty host.
     */
    public void checkServerStatus(String server, final OnDiagnoseServerCallBack onDiagnoseServerCallBack) {
        try {
            _netWork.checkDomain(server, new NetWork.NetWorkState() {
                @Override
                public void onChangStatu(NetWork.Result result) {
                    if (result.connected){
                        onDiagnoseServerCallBack.onSuccess();
                    }else{
                        onDiagnoseServerCallBack.onFailed(result.code,result.host,result.message);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onDiagnoseServerCallBack.onFailed(-1,"",e.getMessage());
        }
    }

    /**
     * Measures download throughput for href+range using the manager's RTMFP range reader. A null
     * or non-ready manager fails at once with 401, and a non-200 header fails with 402. Otherwise
     * reading stops after 30 s of progress, and SpeedTestCtx reports the rate.
     */
    public void readServerRtmfp(String href,String range, P2PSMgr p2PSMgr, final OnServerHTTPProtocalCallBack onServerHTTPProtocalCallBack) {
        if(p2PSMgr==null || !p2PSMgr.ready()){
            onServerHTTPProtocalCallBack.onFailed(401,"");
        }else{
            final SpeedTestCtx ctx = new SpeedTestCtx(onServerHTTPProtocalCallBack,_handler);
            // range is appended as-is to href, and the result is passed alongside href.
            String fullUrl = href+range;
            p2PSMgr.readRtmfpRanges(href,fullUrl,null, null, 0xFF, new Interfaces.OnHttpProgressResponse() {
                @Override
                public boolean onResponseHeader(int statusCode, Headers headers, long contentLength, int cacheAge, String errMsg) {
                     if (statusCode!=200){
                        ctx.end(402,"Invalid response code: "+statusCode+",errMsg="+errMsg);
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean onProgress(byte[] data, int size) {
                    ctx.add(size);
                    // This check runs only when data arrives, so a stalled transfer is not cut off
                    // here. At 30 s the ctx ends with success and false is returned.
                    if (ctx.elapse()>30*1000){
                        ctx.end(0,"");
                        return false;
                    }
                    return true;
                }

                @Override
                public void onResponseEnd(boolean aborted) {
                    // If the header check or the time limit already ended the ctx, this call does
                    // nothing, because end reports only once.
                    ctx.end(0,"");
                }
            });
        }
    }

    /**
     * Holds per-transfer state: the bytes counted so far and a start time from nanoTime. The first
     * end call posts exactly one callback to the handler's thread.
     */
    static class SpeedTestCtx{
        OnServerHTTPProtocalCallBack cb;
        Handler handler;
        long size ;
        long startTime;
        long endTime;
        boolean ended;
        SpeedTestCtx(OnServerHTTPProtocalCallBack cb,Handler handler){
            startTime = System.nanoTime();
            this.cb = cb;
            this.handler = handler;
        }
        void add(int size){
            this.size+=size;
        }
        /**
         * Milliseconds since construction.
         */
        long elapse(){
            return (System.nanoTime() - startTime) /1000000L;
        }
        void end(final int code, final String msg){
            // The ended flag lets the header failure, the time limit and onResponseEnd all call
            // end while only the first call counts.
            if (ended) return;
            ended = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (code!=0){
                        cb.onFailed(code,msg);
                    }else{
                        // endTime is taken when the posted runnable runs on the handler thread, so
                        // the interval includes the time the message waited in the queue.
                        endTime = System.nanoTime();
                        // Bytes times 1e6 divided by nanoseconds gives bytes per millisecond,
                        // which is kilobytes per second counted in units of 1000 bytes. Example:
                        // 3,000,000 bytes over 2 s (2e9 ns) gives 3e12 / 2e9 = 1500.
                        long kbps = size*1000000/(endTime-startTime);
                        // The payload is not kept, so rspData is always null here.
                        cb.onSuccess(null,kbps);
                    }
                }
            });
        }
    }

    /**
     * Same flow and codes as readServerRtmfp, but it uses the HTTP range reader, which takes no
     * extra flag argument.
     */
    public void readServerHttp(String href, String range, P2PSMgr p2PSMgr, final OnServerHTTPProtocalCallBack onServerHTTPProtocalCallBack) {
        if(p2PSMgr==null || !p2PSMgr.ready()){
            onServerHTTPProtocalCallBack.onFailed(401,"");
        }else{
            final SpeedTestCtx ctx = new SpeedTestCtx(onServerHTTPProtocalCallBack,_handler);
            String fullUrl = href+range;
            p2PSMgr.readHttpRanges(href,fullUrl,null, null, new Interfaces.OnHttpProgressResponse() {
                @Override
                public boolean onResponseHeader(int statusCode, Headers headers, long contentLength, int cacheAge, String errMsg) {
                    if (statusCode!=200){
                        ctx.end(402,"Invalid response code: "+statusCode+",errMsg="+errMsg);
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean onProgress(byte[] data, int size) {
                    ctx.add(size);
                    if (ctx.elapse()>30*1000){
                        ctx.end(0,"");
                        return false;
                    }
                    return true;
                }
                @Override
                public void onResponseEnd(boolean aborted) {
                    ctx.end(0,"");
                }
            });
        }
    }

    public void  destroy(){
        if (_netWork!=null)_netWork.destroy();
        // Removing every pending message drops SpeedTestCtx callbacks not yet delivered, so their
        // listeners never fire after destroy.
        _handler.removeCallbacksAndMessages(null);
    }

}
