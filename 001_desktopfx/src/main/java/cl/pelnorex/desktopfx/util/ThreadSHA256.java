package cl.pelnorex.desktopfx.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One SHA-256 message digest per thread.
 */
public final class ThreadSHA256 {

	private static final ThreadLocal<MessageDigest> digests = ThreadLocal.withInitial(() -> {
		try {
			return MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {
			throw new InternalError("SHA-256 is not available", e);
		}
	});

	private ThreadSHA256() {
	}

	/**
	 * Returns the SHA-256 digest of the current thread, reset.
	 *
	 * @return the message digest
	 */
	public static MessageDigest getInstance() {
		final MessageDigest digest = digests.get();
		digest.reset();
		return digest;
	}

}
