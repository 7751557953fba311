/*
 * Each test drives the desktop's login paths against the database through a DesktopHarness, which
 * it closes at the end. A test seeds rows with h.sql, starts the desktop (optionally with
 * settings), and acts on the login panel and its dialogs. It then checks the DesktopCore user,
 * login type and station. Rows a test adds are deleted in a finally block, so the next test finds
 * the same data.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.net.ServerSocket;

import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Login from the login panel and by the auto-login settings, against the server. */
class LoginJobTest {

	@Test
	void theLoginPanelListsTheProfilesAndLogsInWithTheChosenOne() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			// XOR with 1 flips the lowest bit, so the extra profile code always differs from the
			// harness profile: 6 gives 7, and 7 gives 6.
			final int other = h.profile ^ 1;
			h.sql("INSERT INTO desktopfx_profile (profile_code, name) VALUES (?, 'Other')", other);
			h.sql("INSERT INTO desktopfx_user_profile (user_code, profile_code) VALUES (?, ?)", h.user, other);
			try {
				h.start().login(h.user, DesktopHarness.PASSWORD);
				// The profile table appears only after the server answers the credentials, so it
				// is polled for before the lookup result is cast.
				DesktopHarness.await("the profiles", () -> h.face.lookup(".table-view") != null);
				final TableView<?> table = (TableView<?>) DesktopHarness.fx(() -> h.face.lookup(".table-view"));
				DesktopHarness.await("two profiles", () -> table.getItems().size() == 2);
				DesktopHarness.fx(() -> {
					// Index 1 is the second listed row. The last assertion reads the code from
					// that same row, so the test does not depend on the order in which the panel
					// lists the two profiles.
					table.getSelectionModel().select(1);
					return null;
				});
				DesktopHarness.press(h.face, I18n.i18n("Accept"));
				DesktopHarness.await("the login", () -> h.core.isLogin());
				assertEquals(h.user, h.core.getUser().getCode());
				assertEquals(LoginType.NORMAL, h.core.getUser().getLoginType());
				final int chosen = h.core.getUser().getProfileCode();
				assertEquals(((cl.pelnorex.desktopfx.core.LoginProfile) table.getItems().get(1)).getCode(), chosen);
			}
			finally {
				// Runs even when an assertion above fails, so the extra profile does not stay in
				// the database for later tests.
				h.sql("DELETE FROM desktopfx_profile WHERE profile_code = ?", other);
			}
		}
	}

	@Test
	void aWrongPasswordIsToldAndTheSixthTryFindsTheAccountLocked() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start();
			// Five wrong tries, each closed with the OK of its error dialog before the next one.
			// The sixth try uses the right password and is expected to be refused as locked.
			for (int i = 0; i < 5; i++) {
				h.login(h.user, "wrong");
				DesktopHarness.press(h.awaitWindow(I18n.i18n("InvalidUserPass")), "OK");
			}
			h.login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.press(h.awaitWindow(I18n.i18n("AccountLocked")), "OK");
			// isLogin is read on the FX thread through fx.
			assertFalse(DesktopHarness.fx(h.core::isLogin));
		}
	}

	@Test
	void anonymousSettingLogsInAtStart() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			// True only when no _ANONYMOUS row exists yet. The finally block then deletes the user
			// only if this test inserted it.
			final boolean anonymous = h.value("SELECT 1 FROM desktopfx_user WHERE user_code = '_ANONYMOUS'") == null;
			try {
				if (anonymous) {
					h.sql("INSERT INTO desktopfx_user (user_code, familia, fec_vig_desd, fec_vig_hast, password) VALUES ('_ANONYMOUS', 'ASI', 20000101, 29991231, '-')");
				}
				h.sql("INSERT INTO desktopfx_user_profile (user_code, profile_code) VALUES ('_ANONYMOUS', ?)", h.profile);

				// a second instance on the station: its name ends in "-01"
				try (ServerSocket first = new ServerSocket(0)) {
					// The socket bound just above stays open during start, so the base port given
					// to the desktop is already taken when it starts.
					h.start("desktopfx.anonymous=" + h.profile, "desktopfx.unique.base.port=" + first.getLocalPort());
					DesktopHarness.await("the anonymous login", () -> h.core.isLogin());
					assertEquals(LoginType.ANONYMOUS, h.core.getUser().getLoginType());
					assertTrue(h.core.getStation().getName().endsWith("-01"), h.core.getStation().getName());
				}
			}
			finally {
				// The desktop is stopped before the anonymous user row is removed.
				h.stop();
				if (anonymous) {
					h.sql("DELETE FROM desktopfx_user WHERE user_code = '_ANONYMOUS'");
				}
			}
		}
	}

	@Test
	void loginCheckAnswersTheUsersDataWithoutLoggingIn() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start();
			// loginCheck runs on the FX thread with the password as a char array and the harness
			// profile. Ana and Tests are the seeded first name and profile name.
			final DesktopUser checked = DesktopHarness.fx(() -> h.core.loginCheck(h.user, DesktopHarness.PASSWORD.toCharArray(), h.profile));
			assertEquals("Ana", checked.getFirstName());
			assertEquals("Tests", checked.getProfileName());
			assertFalse(DesktopHarness.fx(h.core::isLogin));
		}
	}

}
