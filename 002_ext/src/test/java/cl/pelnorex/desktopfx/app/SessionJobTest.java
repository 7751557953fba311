/*
 * Each test drives the session menus of a logged-in desktop through a DesktopHarness. It checks
 * the effects on DesktopCore, on the managers it hands out, on the stored login state and on the
 * windows. The auto-lock test reaches into the face's activity monitor by reflection and moves its
 * last-activity time back, instead of waiting out the real inactivity time.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.i18n.I18n;

import cl.pelnorex.desktopfx.netserver.NetServerManager;
import cl.pelnorex.desktopfx.netswitch.NetSwitchManager;

import java.lang.reflect.Field;
import java.net.URI;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Spinner;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Logout with the saved state (and the NetServer/NetSwitch managers released), exit, lock and unlock, auto-lock after the inactivity time. */
class SessionJobTest {

	@Test
	void logoutSavesTheDesktopStateThatTheNextLoginRestoresAndExitClosesTheWindow() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start().login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the login", () -> h.core.isLogin());
			final CheckMenuItem statusBar = (CheckMenuItem) h.menuItem("StatusBar");
			DesktopHarness.fx(() -> {
				// Changed on the FX thread, since the item belongs to the live menu.
				statusBar.setSelected(true); // as its click does
				return null;
			});
			// The managers are taken while logged in, so the checks below can use them after the
			// logout.
			final NetServerManager netServer = h.core.getNetServerManager();
			final NetSwitchManager netSwitch = h.core.getNetSwitchManager();
			h.menu("Logout");
			DesktopHarness.press(h.awaitWindow(I18n.i18n("SaveConf")), "Yes");
			DesktopHarness.await("the logout", () -> !h.core.isLogin());
			final URI uri = URI.create("tcp://localhost:1");
			// After logout, creating a channel on the old managers must throw
			// IllegalStateException; the URI is never dialed.
			assertThrows(IllegalStateException.class, () -> netServer.createChannel("GW", uri, uri, false, false));
			assertThrows(IllegalStateException.class, () -> netSwitch.createChannel("SW", uri, uri, "A", "B"));
			// Answering Yes must leave a non-null login_state for the user's profile row.
			assertNotNull(h.value("SELECT login_state FROM desktopfx_user_profile WHERE user_code = ?", h.user));

			h.login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the second login", () -> h.core.isLogin());
			// The status bar item is selected again after the second login, which shows the saved
			// state was restored.
			assertTrue(DesktopHarness.fx(statusBar::isSelected));

			h.menu("Exit");
			// Answering No exits without saving; the stage must close and the session end.
			DesktopHarness.press(h.awaitWindow(I18n.i18n("SaveConf")), "No");
			DesktopHarness.await("the window closed", () -> !h.stage.isShowing() && !h.core.isLogin());
		}
	}

	@Test
	void theLockAsksForThePasswordAndTheInactivityTimeLocksItself() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start().login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the login", () -> h.core.isLogin());
			h.menu("LockApplication");
			// The lock window's title includes the user code, so it is looked up by that formatted
			// text.
			final String locked = I18n.i18n("AppLocked", h.user);
			Window lock = h.awaitWindow(locked);
			DesktopHarness.fill(lock, "wrong");
			DesktopHarness.press(lock, I18n.i18n("Unlock"));
			// A wrong password brings up an error dialog. The lock window stays open for the next
			// try.
			DesktopHarness.press(h.awaitWindow(I18n.i18n("InvalidCurPassword")), "OK");
			DesktopHarness.fill(lock, DesktopHarness.PASSWORD);
			DesktopHarness.press(lock, I18n.i18n("Unlock"));
			DesktopHarness.await("the unlock", () -> !lock.isShowing());
			assertTrue(DesktopHarness.fx(h.core::isLogin));

			h.menu("ChangeAutoLockTimeItem");
			final Window time = h.awaitWindow(I18n.i18n("ChangeAutoLockTime"));
			// One spinner step above the current value, saved by the Accept that follows.
			DesktopHarness.fx(() -> {
				((Spinner<?>) time.getScene().getRoot().lookup(".spinner")).increment(1);
				return null;
			});
			DesktopHarness.press(time, I18n.i18n("Accept"));
			// a minute without input: the timer's next check (every 10 s) locks the desktop
			final Field monitor = h.face.getClass().getDeclaredField("activityMonitor");
			monitor.setAccessible(true);
			final Object timer = monitor.get(h.face);
			final Field last = timer.getClass().getDeclaredField("lastActivity");
			last.setAccessible(true);
			DesktopHarness.fx(() -> {
				// Set on the FX thread to 61 seconds ago, just over one minute, so the next check
				// finds the time exceeded.
				last.setLong(timer, System.currentTimeMillis() - 61_000);
				return null;
			});
			final Window autoLock = h.awaitWindow(locked);
			// Exit from the lock window must end the session and close the stage without
			// unlocking.
			DesktopHarness.press(autoLock, I18n.i18n("Exit"));
			DesktopHarness.await("the logout of a desktop left locked", () -> !h.core.isLogin() && !h.stage.isShowing());
		}
	}

}
