/*
 * Stands in for the licence and sign-in service that TVUMLicense talks to at user_license_servers[0] and
 * user_license_register (http://127.0.0.1:18080): /logon.sjs, /regsn.sjs, /register.sjs, /chargesn.sjs,
 * /refresh.sjs, /chpwd.sjs, /fgpass.sjs (POST), /poll.sjs, /product_config.sjs, and the single-play check
 * whose URL product_config's "single" names (e.g. http://127.0.0.1:18080/single.sjs).
 * A stand-in grants no licence: every request, whatever its path, method or parameters, is refused the way
 * TVUMLicense understands a refusal, HTTP 200 {"code":"AUTH","msg":...}.
 * StandIns serves it on the same port as CloudSync (which has /tvum).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class LicenceServer implements HttpHandler {
	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		JSONObject refusal = new JSONObject();
		try {
			refusal.put("code", "AUTH");
			refusal.put("msg", "The licence server's stand-in refuses every request ("
					+ ex.getRequestURI().getPath() + ")");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Http.json(ex, refusal);
	}
}
