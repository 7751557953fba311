package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 1: login, from the login panel and the auto-login settings, against the server. */
class LoginJobTest {

	@Test
	void theLoginPanelLogsInWithTheUsersOnlyProfile() throws Exception {
		try (DesktopHarness h = new DesktopHarness().start()) {
			h.login(h.user, DesktopHarness.PASSWORD);
			DesktopHarness.await("the login", () -> h.core.isLogin());
			assertEquals(h.user, h.core.getUser().getCode());
			assertEquals(h.profile, h.core.getUser().getProfileCode());
			assertEquals("Tests", h.core.getUser().getProfileName());
		}
	}

}
