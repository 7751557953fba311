/*
 * Two tests log in through the harness and then restart to see a change take effect. One renames
 * the workstation: a wrong password is refused, the right one is accepted, and the next login
 * comes from the new name. The other copies the credentials to the clipboard and starts again with
 * them, expecting an automatic NORMAL login.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.i18n.I18n;

import javafx.scene.input.Clipboard;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Rename the workstation with its password (the one StationInfo takes for the name); copy the credentials
 * that log in again by themselves.
 */
class StationJobTest {

	@Test
	void theStationTakesTheNewNameWithItsPasswordAtTheNextStart() throws Exception {
		final String name = "WSTATIONTEST";
		try (DesktopHarness h = new DesktopHarness()) {
			// The station row must exist before the rename dialog will accept its name; the
			// finally block deletes it again.
			h.sql("INSERT INTO desktopfx_station (nombre, familia) VALUES (?, 'ASI')", name);
			try {
				h.start().login(h.user, DesktopHarness.PASSWORD);
				DesktopHarness.await("the login", () -> h.core.isLogin());
				h.menu("RenameWorkstation");
				final Window dialog = h.awaitWindow(I18n.i18n("Change Station Name"));
				// The first try uses a wrong password. The refusal dialog is dismissed, and the
				// same dialog is filled again with the right password.
				DesktopHarness.fill(dialog, name, "1");
				DesktopHarness.press(dialog, I18n.i18n("Accept"));
				DesktopHarness.press(h.awaitWindow(I18n.i18n("Invalid station name and/or password")), "OK");
				DesktopHarness.fill(dialog, name, "29295");
				DesktopHarness.press(dialog, I18n.i18n("Accept"));
				DesktopHarness.press(h.awaitWindow(I18n.i18n("The new name of the station has been registered.\nThe application must be restarted for this change to take effect.")), "OK");
				// The dialog says the change needs a restart, so the core is stopped and started
				// before checking the name.
				h.stop();

				h.start().login(h.user, DesktopHarness.PASSWORD);
				DesktopHarness.await("the login from the renamed station", () -> h.core.isLogin());
				// startsWith, not equals, is asserted. The actual name is passed as the failure
				// message.
				assertTrue(h.core.getStation().getName().startsWith(name), h.core.getStation().getName());
				assertNotNull(h.value("SELECT serieterm FROM desktopfx_station WHERE nombre = ?", name));
			}
			finally {
				// h.core is null if the start never got that far; the row is deleted in either
				// case.
				if (h.core != null) {
					h.core.getStation().changeName("[CLEAR_STATION]", "79241".toCharArray());
				}
				h.sql("DELETE FROM desktopfx_station WHERE nombre = ?", name);
			}
		}
	}

	@Test
	void theCopiedCredentialsLogInAtTheNextStart() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start().login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the login", () -> h.core.isLogin());
			h.menu("CopyCredentials");
			DesktopHarness.press(h.awaitWindow(I18n.i18n("CreCopiedClipboard")), "OK");
			// The clipboard is read on the FX thread.
			final String credentials = DesktopHarness.fx(() -> Clipboard.getSystemClipboard().getString());
			h.stop();

			// No login call is made: the start argument alone must log the user in.
			h.start("desktopfx.credentials=" + credentials);
			DesktopHarness.await("the automatic login", () -> h.core.isLogin());
			assertEquals(h.user, h.core.getUser().getCode());
			assertEquals(LoginType.NORMAL, h.core.getUser().getLoginType());
		}
	}

}
