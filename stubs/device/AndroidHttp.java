/*
 * The device's part, not the app's: Android's own HttpURLConnection lets a POST write its body without
 * setDoOutput(true) (the app's GrabHttp, NHttpAPI and TVUMLicense POSTs set it all the same); the JVM's, which
 * Robolectric hands the app, refuses. This installs an http handler that opens the JVM's connection ready
 * for output, as Android's is; a GET stays a GET, since only getOutputStream turns it into a POST.
 */
package device;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class AndroidHttp {
	private static boolean _installed;

	public static synchronized void install() {
		if (_installed)
			return;
		_installed = true;
		final URL jvm;
		try {
			jvm = new URL("http://127.0.0.1/");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		final URLStreamHandler http = new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				URLConnection conn = new URL(jvm, u.toString()).openConnection();
				conn.setDoOutput(true);
				return conn;
			}
		};
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return "http".equals(protocol) ? http : null;
				}
			});
		} catch (Error alreadyInThisJvm) {
			// installed by an earlier Robolectric sandbox of this JVM
		}
	}
}
