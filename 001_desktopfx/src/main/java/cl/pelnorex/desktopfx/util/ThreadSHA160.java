package cl.pelnorex.desktopfx.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One SHA-1 message digest per thread.
 */
public final class ThreadSHA160 {

	private static final ThreadLocal<MessageDigest> digests = ThreadLocal.withInitial(() -> {
		try {
			return MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			throw new InternalError("SHA-1 is not available", e);
		}
	});

	private ThreadSHA160() {
	}

	/**
	 * Returns the SHA-1 digest of the current thread, reset.
	 *
	 * @return the message digest
	 */
	public static MessageDigest getInstance() {
		final MessageDigest digest = digests.get();
		digest.reset();
		return digest;
	}

}
