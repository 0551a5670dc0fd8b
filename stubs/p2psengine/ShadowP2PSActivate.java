// Stands in for the native p2psclient engine (libp2psclient): its P2PSActivate. There is no activation
// server behind it: activation is refused (init fails, so the constructor throws), and getMac answers
// what a device without the named interface answers.
package p2psengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zensaren.P2PSActivate;

@Implements(P2PSActivate.class)
public class ShadowP2PSActivate {
	@Implementation
	protected static String getMac(String delimiter) {
		return null;
	}

	@Implementation
	protected boolean init(Object cntx, String xmlCfgFilePath, String module) {
		return false;
	}
}
