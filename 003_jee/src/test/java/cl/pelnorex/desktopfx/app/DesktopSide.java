package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopStation;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Properties;

import javax.xml.bind.JAXBContext;

/**
 * What the desktop sends the server, made by the desktop's own classes: the DesktopToken of a user (AuthToken of
 * LoginUser, credentials type 0) and the sealed XML of wordSet and emailSend (Common.marshal).
 */
public final class DesktopSide {

	private DesktopSide() {
	}

	/** The Authorization header of the user (null: anonymous) on the station. */
	public static String token(String station, String user, int profile, String password) {
		// Only getName is answered (the station); every other method of the proxy returns null, so
		// code reaching a method with a primitive return would throw.
		DesktopStation desktop = (DesktopStation) Proxy.newProxyInstance(DesktopStation.class.getClassLoader(),
			new Class<?>[] { DesktopStation.class }, (proxy, method, args) -> "getName".equals(method.getName()) ? station : null);
		// Empty properties: the encoder gets no configuration beyond its own defaults.
		LoginUser login = new LoginUser(desktop, new CredentialEncoder(new PropertyConfig(new Properties(), null)));
		if (user != null) {
			login.setCredentials(user, password.toCharArray(), profile);
		}
		// Without setCredentials the token is the anonymous one.
		return new AuthToken(login).getAuthorization();
	}

	/** The base64 data of a wordSet or emailSend call. */
	public static String seal(JAXBContext context, Object value) throws Exception {
		return Base64.getEncoder().encodeToString(Common.marshal(context, value));
	}
}
