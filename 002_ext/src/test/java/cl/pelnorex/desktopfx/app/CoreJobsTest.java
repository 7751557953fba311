package cl.pelnorex.desktopfx.app;

import static cl.pelnorex.desktopfx.app.DesktopHarness.await;
import static cl.pelnorex.desktopfx.app.DesktopHarness.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.desktopfx.core.WebConnectException;

import java.lang.reflect.Field;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The extension and the offline cache that the login jobs fall back on.
 */
class CoreJobsTest {

	/**
	 * Reads a private DesktopCore field by reflection; a wrong name fails with
	 * NoSuchFieldException.
	 */
	private static Object field(DesktopCore core, String name) throws Exception {
		final Field field = DesktopCore.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(core);
	}

	/** The desktop loads 002's Extension by name and takes its images (the harness starts it, and stops it on close). */
	@Test
	void extension() throws Exception {
		try (DesktopHarness h = new DesktopHarness().start()) {
			assertEquals("cl.pelnorex.desktopfx.ext.Extension", field(h.core, "extension").getClass().getName());
			assertTrue(h.stage.getIcons().get(0).getUrl().endsWith("cl/pelnorex/desktopfx/ext/images/window32.png"));
			assertTrue(h.core.getImageCache().getToolImage("none").getUrl().endsWith("ext/images/default_tool.png"));
		}
	}

	/** With desktopfx.offline.enable, what the server answered is kept, and given back when the server is unreachable. */
	@Test
	void offlineCacheFallback() throws Exception {
		try (DesktopHarness h = new DesktopHarness().start("desktopfx.offline.enable=true")) {
			h.login(h.user, DesktopHarness.PASSWORD);
			await("the login", () -> h.core.isLogin());
			// the desktop of this station started again, with its web service unreachable (at the secure codebase, on a closed port)
			fx(() -> {
				// The first desktop is stopped on the FX thread before a second one is built on
				// the same station.
				h.core.stop();
				return null;
			});
			// The DesktopCore constructor reads these, so they are set just before it and cleared
			// right after, even when it throws, so later desktops don't see them.
			System.setProperty("desktopfx.secure.webservice", "true");
			System.setProperty("desktopfx.https.port", "1");
			System.setProperty("desktopfx.offline.enable", "true");
			final DesktopCore offline;
			try {
				offline = fx(() -> new DesktopCore(new DesktopApp(), new Stage()));
			}
			finally {
				System.clearProperty("desktopfx.secure.webservice");
				System.clearProperty("desktopfx.https.port");
				System.clearProperty("desktopfx.offline.enable");
			}
			try {
				// This desktop never logged in, so the profile can only come from what the first
				// login kept.
				assertEquals(h.profile, offline.loginProfiles(h.user, DesktopHarness.PASSWORD.toCharArray()).get(0).getCode());
				// nothing kept for another password
				assertThrows(WebConnectException.class, () -> offline.login(h.user, "other".toCharArray(), h.profile));
				offline.login(h.user, DesktopHarness.PASSWORD.toCharArray(), h.profile);
				assertTrue(offline.isLogin());
				assertEquals("Tests", offline.getUser().getProfileName());
			}
			finally {
				((OfflineCache) field(offline, "offlineState")).purge();
				fx(() -> {
					offline.stop();
					return null;
				});
			}
		}
	}

}
