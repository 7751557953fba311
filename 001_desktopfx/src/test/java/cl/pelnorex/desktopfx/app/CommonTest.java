package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cl.pelnorex.desktopfx.core.DesktopStation;

import cl.pelnorex.desktopfx.xml.UserChange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CommonTest {

	/** Reads the bytes as the server's SecureXmlDecoder does. */
	private static Object decode(byte[] bytes) throws Exception {
		byte[] iv = { -21, 117, -6, -16, 104, 93, 55, 37, 18, -94, 82, 41, 118, 112, 98, -23 };
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
		try (InputStream in = new CipherInputStream(new ByteArrayInputStream(bytes), cipher)) {
			in.readNBytes(4);
			try (InputStream xml = new GZIPInputStream(in)) {
				return UserChange.getJAXBContext().createUnmarshaller().unmarshal(xml);
			}
		}
	}

	@Test
	void marshalGivesWhatTheServerDecodes() throws Exception {
		UserChange change = new UserChange();
		change.userCode = "JDOE";
		change.userWord = "s3cr\u00e9t";
		UserChange decoded = (UserChange) decode(Common.marshal(UserChange.getJAXBContext(), change));
		assertEquals("JDOE", decoded.userCode);
		assertEquals("s3cr\u00e9t", decoded.userWord);
	}

	@Test
	void autoLoginCredentialsDecodeOnlyOnTheSameStation() throws Exception {
		DesktopStation station = (DesktopStation) Proxy.newProxyInstance(DesktopStation.class.getClassLoader(),
			new Class<?>[] { DesktopStation.class }, (proxy, method, args) -> "getName".equals(method.getName()) ? "STATION1" : null);
		LoginUser user = new LoginUser(station, new CredentialEncoder(new PropertyConfig(new Properties(), null)));
		user.setCredentials("desktopfx", "pass word".toCharArray(), 12);

		String credentials = Common.getAutoLoginParameters(user, "STATION1");
		assertArrayEquals(new String[] { "[+", "DESKTOPFX", "pass word", "12", "+]" },
			Common.decodeCredentials(credentials, "STATION1"));
		assertThrows(Exception.class, () -> Common.decodeCredentials(credentials, "STATION2"));
	}

}
