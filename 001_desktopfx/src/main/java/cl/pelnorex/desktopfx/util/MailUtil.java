package cl.pelnorex.desktopfx.util;

import java.util.regex.Pattern;

/**
 * Mail address checks and mail verification codes.
 */
public final class MailUtil {

	private static final Pattern addressPattern = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private MailUtil() {
	}

	/**
	 * Checks that the text is a plain mail address (local-part@domain).
	 *
	 * @param address the mail address
	 * @return true when it is valid
	 */
	public static boolean checkMailAddress(String address) {
		return address != null && addressPattern.matcher(address.trim()).matches();
	}

	/**
	 * Returns a new random verification code of six digits, sent to the user by mail.
	 *
	 * @return the verification code
	 */
	public static String newMailVerificationCode() {
		return Convert.leftFill('0', Integer.toString(ThreadRandom.nextInt(1_000_000)), 6);
	}

}
