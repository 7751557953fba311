/*
 * Checks that the license gate refuses a configuration at three stages, by building LicenseData
 * from properties and expecting throwIfError to throw with the matching message each time.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LicenseDataTest {

	/**
	 * Fails the test unless throwIfError throws a RuntimeException, and returns that exception for
	 * the message checks.
	 */
	private static RuntimeException refusal(Properties properties) {
		LicenseData license = LicenseData.fromConfig(new PropertyConfig(properties, null));
		return assertThrows(RuntimeException.class, license::throwIfError);
	}

	@Test
	void gateRefusesIncompleteInvalidAndExpiredLicenses() {
		Properties properties = new Properties();
		properties.setProperty("desktopfx.license.company", "Example");
		assertEquals("DesktopFX license is missing", refusal(properties).getMessage());

		properties.setProperty("desktopfx.license.expiration", "31/12/2099");
		assertEquals("DesktopFX license is invalid", refusal(properties).getMessage());

		// An expiration of yesterday, in LocalDate's yyyy-MM-dd form, is always in the past
		// relative to the run day.
		String yesterday = LocalDate.now().minusDays(1).toString();
		properties.setProperty("desktopfx.license.expiration", yesterday);
		RuntimeException expired = refusal(properties);
		assertEquals("DesktopFX license expired on " + yesterday, expired.getMessage());
		// The expiry exception is expected to carry no stack trace.
		assertEquals(0, expired.getStackTrace().length);
	}

}
