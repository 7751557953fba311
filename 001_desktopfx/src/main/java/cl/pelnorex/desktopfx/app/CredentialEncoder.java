package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.util.Base64;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.ThreadSHA256;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encodes the login password into the "user word" that the server keeps for the user.
 * "desktopfx.credentials.type": 0 (default) the encoding is inactive and the word is the password itself;
 * 1 the word is Base64(SHA-256(USERCODE ":" password)); 2 as 1, and the identity data also carries the
 * encrypted password ({@link #isFlagged()}).
 */
final class CredentialEncoder {

	private final int encoding;
	private final boolean flagged;

	CredentialEncoder(PropertyConfig config) {
		switch (config.getInteger("desktopfx.credentials.type", 0)) {
			case 1:
				encoding = 1;
				flagged = false;
				break;
			case 2:
				encoding = 1;
				flagged = true;
				break;
			default:
				encoding = 0;
				flagged = false;
		}
	}

	/**
	 * Encodes the credential of a user.
	 *
	 * @param userCode the user code
	 * @param password the login password
	 * @return the user word in UTF-8
	 */
	final byte[] encodeCredential(String userCode, char[] password) {
		final byte[] passwordBytes = Convert.charsToBytes(password);
		if (encoding == 0) {
			return passwordBytes;
		}
		final MessageDigest sha256 = ThreadSHA256.getInstance();
		sha256.update(userCode.getBytes(StandardCharsets.UTF_8));
		sha256.update((byte) ':');
		sha256.update(passwordBytes);
		return Base64.encodeBasic(sha256.digest()).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Tells whether the identity data carries the encrypted password.
	 *
	 * @return true for credentials type 2
	 */
	final boolean isFlagged() {
		return flagged;
	}

}
