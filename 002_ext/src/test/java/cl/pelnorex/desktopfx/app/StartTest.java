/*
 * Starts a desktop against the server named by -Ddesktopfx.url and checks that the start stops at
 * the licence check. Before that refusal it has already read the codebase and the server's
 * configuration, and it has not logged in. The test is skipped when no URL is given.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.face.DesktopFace;
import cl.pelnorex.desktopfx.i18n.I18n;

import javafx.stage.Stage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The start against the local server: codebase, its startup configuration, and the licence gate first of all. */
class StartTest {

	@Test
	void theStartReadsTheServersConfigurationAndStopsAtTheLicenceThatNoSystemPropertyGives() throws Exception {
		// An unset or empty desktopfx.url skips the test instead of failing it.
		Assumptions.assumeTrue(DesktopHarness.URL != null && !DesktopHarness.URL.isEmpty(), "no -Ddesktopfx.url");
		DesktopHarness.startToolkit();
		System.setProperty("desktopfx.codebase", DesktopHarness.URL);
		System.setProperty("desktopfx.license.company", "ACME");
		System.setProperty("desktopfx.license.expiration", "2999-12-31");
		// A one-element array lets the lambda, which runs through DesktopHarness.fx, hand the core
		// back out. That way the asserts and the finally block can reach the core even though
		// start threw.
		final DesktopCore[] core = new DesktopCore[1];
		try {
			// The licence company and expiration properties are set, yet start is expected to
			// throw with the missing-licence message.
			final RuntimeException refused = assertThrows(RuntimeException.class, () -> DesktopHarness.fx(() -> {
				final Stage stage = new Stage();
				core[0] = new DesktopCore(new DesktopApp(), stage);
				core[0].start(new DesktopFace(core[0], stage));
				return null;
			}));
			assertEquals(I18n.i18n("DesktopFX license is missing"), refused.getMessage());
			// These getters are checked after the refusal: the codebase, its https counterpart and
			// the server's configuration were all read before the licence check stopped the start.
			assertEquals(DesktopHarness.URL, core[0].getCodebase().toString());
			assertEquals("https", core[0].getSecureCodebase().getProtocol());
			assertNotNull(core[0].getConfig().getString("desktopfx.https.port"));
			assertFalse(core[0].isLogin());
		}
		finally {
			// Only the two licence properties are cleared; desktopfx.codebase stays set.
			System.clearProperty("desktopfx.license.company");
			System.clearProperty("desktopfx.license.expiration");
			if (core[0] != null) {
				core[0].stop();
			}
		}
	}

}
