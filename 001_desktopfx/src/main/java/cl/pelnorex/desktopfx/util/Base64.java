package cl.pelnorex.desktopfx.util;

/**
 * Base64 encodings used by the desktop.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes bytes in basic Base64 (RFC 4648 alphabet, with padding).
	 *
	 * @param bytes the bytes
	 * @return the Base64 text
	 */
	public static String encodeBasic(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Encodes bytes in URL-safe Base64 (RFC 4648 URL alphabet, with padding).
	 *
	 * @param bytes the bytes
	 * @return the Base64 text
	 */
	public static String encodeUrlSafe(byte[] bytes) {
		return java.util.Base64.getUrlEncoder().encodeToString(bytes);
	}

}
