/*
 * Sends GET and POST requests and turns each JSON reply into an error-or-result callback. Every
 * public request method builds a Request, copies in the instance's default headers, takes a copy
 * of the pending retry settings and then resets them, so settings apply to one call only.
 * _sendGetReq and _sendPostReq wrap the Request in an HttpAsyncTask and hand it to submitTask,
 * which runs httpReq through BackgroundTask and passes the HttpResult to onPostExecute.
 * onPostExecute classifies the result, and failed attempts are resubmitted with the same Request
 * while retries remain.
 */
package b00li.tv;

import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener2;
import b00li.util.BackgroundTask;

import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NHttpAPI {
    /**
     * Default headers copied into every Request built after they are set; they persist across
     * calls until removed.
     */
    HashMap<String, String> _headers = new HashMap<>();
    /**
     * Pending retry settings for the next request only, because each request method copies this
     * object and then resets it to zero retries.
     */
    RetryContext _retryCtx = new RetryContext();

    /**
     * A null or empty value removes the key, so there is no way to send a header with an empty
     * value through this map.
     */
    public void setHeader(String key, String value) {
        if (value != null && !value.isEmpty()) {
            _headers.put(key, value);
        } else {
            _headers.remove(key);
        }
    }

    /**
     * Affects only the next request started. For example, setRetry(2, 1000) followed by apiGet
     * allows up to three attempts, and the call after that is back to zero retries.
     */
    public void setRetry(int retryCount, int retryDelay) {
        _retryCtx.retryCount = retryCount;
        _retryCtx.delay = retryDelay;
    }

    /**
     * The flag restAPI stays false here, so a 200 reply counts as success only when its body has
     * code "OK".
     */
    public void apiGet(String url, Multimap<String,String> params, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        // The copy must be taken before reset, or the request would always run with zero retries.
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retryCtx, cb);
    }

    public void apiGet(String url, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retryCtx, cb);
    }

    /**
     * With restAPI set, any 200 reply whose body parses as JSON counts as success, with no check
     * of a code field.
     */
    public void restGet(String url, Multimap<String,String> params, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retryCtx, cb);
    }

    public void restGet(String url, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retryCtx, cb);
    }

    /**
     * Encodes as UTF-8. If that charset is unavailable it returns null, and httpReq then sends no
     * body.
     */
    static byte[] getBytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Sends data as a form body and params in the query string.
     */
    public void apiPost(String url, Multimap<String,String> params, Multimap<String,String> data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        // This is set after _addHeaders, so it replaces any Content-Type given through setHeader.
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        _sendPostReq(req, getBytes(encodingParams(data)), retryCtx, cb);
    }

    public void apiPost(String url, Multimap<String,String> data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        _sendPostReq(req, getBytes(encodingParams(data)), retryCtx, cb);
    }

    /**
     * The body is data.toString() sent as JSON, so data should print as JSON, as a JSONObject
     * does. A null data throws before any request is made.
     */
    public void apiPost(String url, Object data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        _sendPostReq(req, getBytes(data.toString()), retryCtx, cb);
    }

    public void apiPost(String url, Multimap<String,String> params, Object data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        _sendPostReq(req, getBytes(data.toString()), retryCtx, cb);
    }

    public void restPost(String url, Multimap<String,String> params, Multimap<String,String> data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        _sendPostReq(req, getBytes(encodingParams(data)), retryCtx, cb);
    }

    public void restPost(String url, Multimap<String,String> data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        _sendPostReq(req, getBytes(encodingParams(data)), retryCtx, cb);
    }

    public void restPost(String url, Object data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        _sendPostReq(req, getBytes(data.toString()), retryCtx, cb);
    }

    public void restPost(String url, Multimap<String,String> params, Object data, final IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        req.restAPI = true;
        _addHeaders(req);
        final RetryContext retryCtx = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        _sendPostReq(req, getBytes(data.toString()), retryCtx, cb);
    }

    /**
     * Joins each key and value pair with '&' after URL-encoding, keeping duplicate keys. For
     * example, a=["1","x y"] gives "a=1&a=x+y", and an empty multimap gives "". A null multimap
     * throws.
     */
    static String encodingParams(Multimap<String,String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String,String> m : params.entries()) {
            if (builder.length() != 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(m.getKey())).append('=').append(URLEncoder.encode(m.getValue()));
        }
        return builder.toString();
    }

    static String joinUrlQuery(String url1, String query) {
        if (query == null || query.isEmpty()) {
            return url1;
        }
        String url = url1;
        if (url1.indexOf("?") == -1) {
            url += "?";
        } else {
            char ch = url.charAt(url.length() - 1);

            if (ch != '&' && ch != '?') {
                url += "&";
            }
        }

        return url + query;
    }

    /**
     * Copies the default headers into req, overwriting same-named entries already set on it.
     */
    void _addHeaders(Request req) {
        if (_headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String,String> m : _headers.entrySet()) {
            req.setHeader(m.getKey(), m.getValue());
        }
    }

    /**
     * Forces the method to GET. The same Request object is reused on each retry, so it must not be
     * changed while a call is running.
     */
    void _sendGetReq(final Request req, final RetryContext retryCtx, final IListener2<Error, JSONObject> cb) {
        req.method = "GET";
        Log.v("nhttpAPI", "get request: " + req.url);
        final HttpAsyncTask task = new HttpAsyncTask(req, null, new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error err, JSONObject ret) {
                Log.v("nhttpAPI", "request return: " + req.url);
                // Any error counts toward a retry, including a non-OK code in a successful reply.
                // The caller's cb is called once, on the final attempt.
                if (err != null && retryCtx.valid()) {
                    retryCtx.dec();
                    _sendGetReq(req, retryCtx, cb);
                } else {
                    cb.onListen(err, ret);
                }
            }
        });
        submitTask(task);
    }

    /**
     * BackgroundTask runs doInBackground and then feeds its HttpResult to onPostExecute through
     * the listener.
     */
    void submitTask(final HttpAsyncTask task) {
        BackgroundTask.execute(new BackgroundTask.RunnableWithResult<HttpResult>() {
            @Override public HttpResult run() {
                return task.doInBackground();
            }
        }, new IListener1<HttpResult>() {
            @Override public void onListen(HttpResult v) {
                task.onPostExecute(v);
            }
        });
    }

    /**
     * Mirrors _sendGetReq for POST. The same body bytes are resent on every retry.
     */
    void _sendPostReq(final Request req, final byte[] data, final RetryContext retryCtx, final IListener2<Error, JSONObject> cb) {
        req.method = "POST";
        Log.v(getClass().getSimpleName(), "post: "+req.url);
        final HttpAsyncTask task = new HttpAsyncTask(req, data, new IListener2<Error, JSONObject>() {
            @Override public void onListen(Error err, JSONObject ret) {
                Log.v(getClass().getSimpleName(), "post returns: "+req.url);
                if (err != null && retryCtx.valid()) {
                    retryCtx.dec();
                    _sendPostReq(req, data, retryCtx, cb);
                } else {
                    cb.onListen(err, ret);
                }
            }
        });
        submitTask(task);
    }

    /**
     * statusCode stays -1 when no HTTP status could be read, which onPostExecute reports as a
     * NETWORK error. exception holds the caught message.
     */
    static class HttpResult {
        public JSONObject result = null;
        public int statusCode = -1;
        public String exception;
    }

    /**
     * Performs one blocking request. It never throws: every failure is recorded in the returned
     * HttpResult.
     */
    static HttpResult httpReq(Request req, byte[] data) {
        HttpResult ret = new HttpResult();
        InputStream in = null; OutputStream out = null;
        URLConnection connection = null;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(req.url);
            connection = url.openConnection();
            if (connection instanceof HttpURLConnection) {
                httpConnection = (HttpURLConnection) connection;
            } else {
                // Only URLs that open an HttpURLConnection, such as http and https, are accepted.
                // Anything else ends up as a caught exception with statusCode -1.
                throw new IOException("Not supported connection type");
            }
            httpConnection.setRequestMethod(req.method);
            // Only the connect phase is bounded, at 20 seconds.
            httpConnection.setConnectTimeout(20 * 1000);
            for (Map.Entry<String,String> entry : req.headers.entrySet()) {
                httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            httpConnection.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
            // Output is enabled only when there is a body, and it must be set before connect.
            httpConnection.setDoOutput(data != null && data.length != 0);
            httpConnection.connect();

            if (data != null && data.length != 0) {
                out = connection.getOutputStream();
                out.write(data);
                out.flush();
                out.close();
            }

            in = connection.getInputStream();
            BufferedReader read = new BufferedReader(new InputStreamReader(in));
            String valueString = null;
            StringBuffer bufferRes = new StringBuffer();
            // Lines are joined with no separator, which does not affect JSON parsing.
            while ((valueString = read.readLine()) != null) {
                bufferRes.append(valueString);
            }

            // A body that is not a JSON object throws here, leaving result null even when the
            // status is 200.
            ret.result = new JSONObject(bufferRes.toString());
        } catch (Exception ex) {
            ret.exception = ex.getMessage();
            ex.printStackTrace();
        } finally {
            // The status is read even after a failure, so a reply of 404 gives statusCode 404
            // rather than -1. A failure to read it is ignored and keeps -1.
            try {
                if (httpConnection != null) {
                    ret.statusCode = httpConnection.getResponseCode();
                }
            } catch (Exception ex) {
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * One request's method, URL and headers. restAPI chooses how onPostExecute judges the reply.
     */
    static class Request {
        String method;
        String url;
        HashMap<String, String> headers = new HashMap<>();
        boolean restAPI;

        void setHeader(String key, String value) {
            headers.put(key, value);
        }
    }

    /**
     * Carries one attempt's Request, body and callback between submitTask and the result handling.
     */
    static class HttpAsyncTask {
        private Request req;
        private byte[] data;
        private IListener2<Error, JSONObject> cb;
        HttpAsyncTask(Request req, byte[] data, IListener2<Error, JSONObject> cb) {
            this.req = req;
            this.data = data;
            this.cb = cb;
        }

        /**
         * The varargs parameter is ignored, and the body comes from the constructor.
         */
        protected HttpResult doInBackground(Void... param) {
            return httpReq(req, data);
        }

        /**
         * Checks the result in order. A status of -1 gives NETWORK. Any other non-200 status, or a
         * 200 reply with no parsed JSON, gives SERVER.
         */
        protected void onPostExecute(HttpResult ret) {
            if (cb == null) {
                return;
            }
            if (ret.statusCode == -1) {
                cb.onListen(new Error("NETWORK", ret.exception), null);
                return;
            }
            if (ret.statusCode != 200) {
                cb.onListen(new Error("SERVER", ret.exception), null);
                return;
            }
            if (ret.result == null) {
                cb.onListen(new Error("SERVER", ret.exception), null);
                return;
            }
            if (req.restAPI) {
                cb.onListen(null, ret.result);
            } else {
                // optString yields "" for a missing field, so a body without code becomes an Error
                // with an empty code.
                String code = ret.result.optString("code");
                String msg = ret.result.optString("msg");
                if (!"OK".equals(code)) {
                    // The parsed body is passed along with the Error so the caller can inspect it.
                    cb.onListen(new Error(code, msg), ret.result);
                } else {
                    cb.onListen(null, ret.result);
                }
            }
        }
    }

    /**
     * Remaining retry count and a delay value. A new or reset context has zero retries and a delay
     * of 5000.
     */
    static class RetryContext {
        int retryCount;
        int delay;

        RetryContext() {
            reset();
        }

        void reset() {
            retryCount = 0;
            delay = 5000;
        }
        boolean valid() {
            return retryCount > 0;
        }
        /**
         * Called before each resubmission, so a count of 2 allows two retries after the first
         * attempt.
         */
        RetryContext dec() {
            retryCount--;
            return this;
        }
        /**
         * Gives each request its own counter, so concurrent requests do not drain each other's
         * retries.
         */
        RetryContext dup() {
            RetryContext ctx = new RetryContext();
            ctx.retryCount = retryCount;
            ctx.delay = delay;
            return ctx;
        }
    }
}
