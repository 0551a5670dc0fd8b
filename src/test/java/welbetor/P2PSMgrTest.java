package welbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.P2PSDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P2PSMgrTest {
	@Test
	public void serviceBecomesReadyAndReadsHttpFiles() throws Exception {
		final byte[] body = "{\"code\":\"OK\",\"own\":true}".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/single", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			P2PSDevice.bind(app);
			P2PSMgr mgr = new P2PSMgr(app, false, false);
			final boolean[] ready = new boolean[1];
			mgr.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
				@Override
				public void onServiceReady() {
					ready[0] = true;
				}
			});
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ready[0]);
			assertTrue(mgr.ready());

			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			final Object[] answer = new Object[1];
			mgr.readHttpRtmfpFile(root, null, root + "/single?own=false", true, new Interfaces.OnHttpResponse() {
				@Override
				public void onData(boolean error, boolean flag, byte[] data) {
					answer[0] = error ? Boolean.TRUE : new String(data);
				}
			});
			long deadline = System.currentTimeMillis() + 10000;
			while (answer[0] == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(new String(body, "UTF-8"), answer[0]);
		} finally {
			server.stop(0);
		}
	}
}
