/*
 * Each test drives the password and e-mail dialogs through a DesktopHarness and checks the result.
 * It opens the dialog from the menu or the login panel, fills its fields in order, and presses
 * buttons by their translated labels. It then checks the stored password or email column and,
 * where a password changed, a new login with it. Codes sent by mail are read with
 * DesktopHarness.mailedCode before the dialog's code page is filled.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Change password (menu, expired at login, forgotten with a mailed code) and change e-mail. */
class PasswordJobTest {

	@Test
	void theMenuChangesThePasswordOfTheLoggedUser() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start().login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the login", () -> h.core.isLogin());
			h.menu("ChangePasswordItem");
			final Window dialog = h.awaitWindow(I18n.i18n("ChangePassword"));
			// fill puts the values into the dialog's fields in order: the current password, then
			// the new one and its confirmation.
			DesktopHarness.fill(dialog, DesktopHarness.PASSWORD, "Other1", "Other1");
			DesktopHarness.press(dialog, I18n.i18n("Accept"));
			DesktopHarness.await("the change", () -> !dialog.isShowing());
			// The menu change stores the new password as plain text in this setup.
			assertEquals("Other1", h.value("SELECT password FROM desktopfx_user WHERE user_code = ?", h.user));
			// checkPassword runs on the FX thread.
			assertTrue(DesktopHarness.fx(() -> h.core.checkPassword("Other1".toCharArray())));
		}
	}

	@Test
	void anExpiredPasswordIsChangedAtLoginWithTheUsersEncodedWord() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			// The password is stored in the form that credentials type 1 produces and marked
			// expired, so the login must pass through the expired-password dialog.
			h.sql("UPDATE desktopfx_user SET psw_tipo = 'CAD', psw_estado = 'EXP', password = ? WHERE user_code = ?",
				word(h.user, DesktopHarness.PASSWORD), h.user);
			// The user is typed in lower case, and the login is still expected to reach this
			// user's expired dialog.
			h.start("desktopfx.credentials.type=1").login(h.user.toLowerCase(), DesktopHarness.PASSWORD);
			final Window dialog = h.awaitWindow(I18n.i18n("ExpiredPassword"));
			DesktopHarness.fill(dialog, "Other2", "Other2");
			DesktopHarness.press(dialog, I18n.i18n("Accept"));
			DesktopHarness.await("the change", () -> !dialog.isShowing());
			// The new password must be stored encoded by the same rule, so it is compared with
			// word, not with the plain text.
			assertEquals(word(h.user, "Other2"), h.value("SELECT password FROM desktopfx_user WHERE user_code = ?", h.user));
			h.login(h.user, "Other2");
			DesktopHarness.await("the login with the new password", () -> h.core.isLogin());
		}
	}

	@Test
	void aForgottenPasswordIsChangedWithTheCodeMailedToTheUser() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start();
			// The login panel is built asynchronously, so the test waits for the ForgotPassword
			// text before pressing it.
			DesktopHarness.await("the login panel", () -> DesktopHarness.text(h.face).contains(I18n.i18n("ForgotPassword")));
			DesktopHarness.press(h.face, I18n.i18n("ForgotPassword"));
			final Window dialog = h.awaitWindow(I18n.i18n("UpdatePassword"));
			DesktopHarness.fill(dialog, h.user.toLowerCase());
			DesktopHarness.press(dialog, I18n.i18n("Next"));
			// The code goes to the user's lower-cased address at localhost, and the wait below
			// makes sure the dialog has reached the code page.
			final String code = DesktopHarness.mailedCode(h.user.toLowerCase() + "@localhost");
			DesktopHarness.await("the code page", () -> DesktopHarness.text(dialog.getScene().getRoot()).contains(I18n.i18n("ReadEmail")));
			DesktopHarness.fill(dialog, code);
			DesktopHarness.press(dialog, I18n.i18n("Next"));
			// Two fields on this page: the new password and its confirmation.
			DesktopHarness.fill(dialog, "Other3", "Other3");
			DesktopHarness.press(dialog, I18n.i18n("Next"));
			DesktopHarness.await("the done page", () -> DesktopHarness.text(dialog.getScene().getRoot()).contains(I18n.i18n("PasswordUpdated")));
			assertEquals("Other3", h.value("SELECT password FROM desktopfx_user WHERE user_code = ?", h.user));
			DesktopHarness.press(dialog, I18n.i18n("Close"));
			h.login(h.user, "Other3");
			DesktopHarness.await("the login with the new password", () -> h.core.isLogin());
		}
	}

	@Test
	void theMenuChangesTheMailAddressWithTheCodeMailedToIt() throws Exception {
		try (DesktopHarness h = new DesktopHarness()) {
			h.start().login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the login", () -> h.core.isLogin());
			h.menu("ChangeEmailAddress");
			final Window dialog = h.awaitWindow(I18n.i18n("RegEmailAddress"));
			// The first page asks for the current password before a new address is accepted.
			DesktopHarness.fill(dialog, DesktopHarness.PASSWORD);
			DesktopHarness.press(dialog, I18n.i18n("Next"));
			final String address = h.user.toLowerCase() + "@mail.test";
			DesktopHarness.fill(dialog, address);
			DesktopHarness.press(dialog, I18n.i18n("Next"));
			final String code = DesktopHarness.mailedCode(address);
			DesktopHarness.await("the code page", () -> DesktopHarness.text(dialog.getScene().getRoot()).contains(I18n.i18n("VerCode")));
			DesktopHarness.fill(dialog, code);
			DesktopHarness.press(dialog, I18n.i18n("Next"));
			// The core's user picks up the new address only after the code is accepted, so it is
			// waited for rather than asserted at once.
			DesktopHarness.await("the new address", () -> address.equals(h.core.getUser().getMailAddress()));
			assertEquals(address, h.value("SELECT email FROM desktopfx_user WHERE user_code = ?", h.user));
		}
	}

	/** The user word of credentials type 1, as the desktop encodes it. */
	private static String word(String user, String password) {
		// Encodes with a PropertyConfig holding only the type setting, then decodes the bytes as
		// UTF-8 so the word can be written to and compared with the password column.
		Properties type1 = new Properties();
		type1.setProperty("desktopfx.credentials.type", "1");
		return new String(new CredentialEncoder(new PropertyConfig(type1, null)).encodeCredential(user, password.toCharArray()),
			StandardCharsets.UTF_8);
	}

}
