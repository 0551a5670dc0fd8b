/*
 * Minimal blocking HTTP client over HttpURLConnection that returns the body text and status code
 * in an HttpResult. httpGET catches and prints every exception, so callers must check result for
 * null and statusCode for -1. httpPOST lets exceptions propagate, after its finally block has
 * recorded the status and closed the streams. Both fall back to the error stream when the normal
 * stream fails, so error-status bodies are still captured.
 */
package b00li.analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class GrabHttp {
    /**
     * result stays null and statusCode stays -1 when no body was read or no response code could be
     * obtained.
     */
    public static class HttpResult {
        public String result = null;
        public int statusCode = -1;
    }

    public static HttpResult httpGET(String url) {
        HttpResult result = new HttpResult();
        InputStream is = null;
        URLConnection conn = null;
        try {
            URL urlEntity = new URL(url);
            conn = urlEntity.openConnection();
            // Only HttpURLConnection offers request methods and status codes, so any other
            // connection type is rejected.
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET");
                // Only connecting is limited, to 20 seconds; reading uses the connection's default
                // timeout.
                httpConn.setConnectTimeout(20000);
                httpConn.connect();
                try {
                    is = httpConn.getInputStream();
                } catch (IOException e) {
                    is = httpConn.getErrorStream();
                    if (is == null)
                        throw e;
                }
            } else
                throw new IOException("Not supported connection type");
            // Decoding uses the platform default charset, and readLine drops line breaks, so a
            // body "a\nb" comes back as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer strBuf = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
            result.result = strBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Reading the status in finally records it even when reading the body failed; a
                // failure here is ignored.
                if (conn != null && conn instanceof HttpURLConnection)
                    result.statusCode = ((HttpURLConnection) conn).getResponseCode();
            } catch (Exception e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static HttpResult httpPOST(String url, Map<String, String> params) throws IOException {
        HttpResult result = new HttpResult();
        InputStream is = null;
        OutputStream os = null;
        URLConnection conn = null;
        try {
            URL urlEntity = new URL(url);
            conn = urlEntity.openConnection();
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("POST");
                httpConn.setConnectTimeout(20000);
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpConn.setRequestProperty("Connection", "Keep-Alive");
                httpConn.setDoOutput(true);
                httpConn.connect();
                StringBuilder formParams = new StringBuilder();
                // Builds the form body. For example, {a: "x y"} becomes a=x+y, with & between
                // pairs in map iteration order; a null key or value makes URLEncoder throw.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (formParams.length() != 0) formParams.append('&');
                    formParams.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    formParams.append('=');
                    formParams.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                os = conn.getOutputStream();
                os.write(formParams.toString().getBytes("UTF-8"));
                os.flush();
                // Closing and nulling os here sends the body before the response is requested; the
                // close in finally only runs if writing failed partway.
                os.close();
                os = null;
                try {
                    is = conn.getInputStream();
                } catch (IOException e) {
                    is = httpConn.getErrorStream();
                    if (is == null)
                        throw e;
                }
            } else
                throw new IOException("Not supported connection type");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer strBuf = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
            result.result = strBuf.toString();
        } finally {
            try {
                if (conn != null && conn instanceof HttpURLConnection)
                    result.statusCode = ((HttpURLConnection) conn).getResponseCode();
            } catch (Exception e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
