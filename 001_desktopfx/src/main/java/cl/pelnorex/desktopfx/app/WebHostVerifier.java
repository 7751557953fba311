package cl.pelnorex.desktopfx.app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier that accepts every host; used with the trust-all SSL context of
 * "desktopfx.https.trustall".
 */
public final class WebHostVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

}
