package cl.pelnorex.desktopfx.util;

import java.security.SecureRandom;

/**
 * Secure random numbers, one generator per thread.
 */
public final class ThreadRandom {

	private static final ThreadLocal<SecureRandom> randoms = ThreadLocal.withInitial(SecureRandom::new);

	private ThreadRandom() {
	}

	/**
	 * Fills the array with random bytes.
	 *
	 * @param bytes the array
	 */
	public static void nextBytes(byte[] bytes) {
		randoms.get().nextBytes(bytes);
	}

	/**
	 * Returns a random int between 0 (inclusive) and bound (exclusive).
	 *
	 * @param bound the upper bound
	 * @return the random number
	 */
	public static int nextInt(int bound) {
		return randoms.get().nextInt(bound);
	}

}
