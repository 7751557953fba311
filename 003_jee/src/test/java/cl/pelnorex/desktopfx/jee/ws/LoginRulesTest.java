/*
 * Exercises login and loginCheck through a Harness that each test opens in try-with-resources.
 * Before each call, a test changes the stored user or station row by SQL, or changes the request
 * attributes. Every case expects a DesktopFxWebException. It then checks the message, the fault
 * subject, or the columns the call wrote back, such as the failed-attempt count and the password
 * state.
 */
package cl.pelnorex.desktopfx.jee.ws;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The credential rules that login and loginCheck rest on, with what they store. */
class LoginRulesTest {

    @Test
    void wrongPasswordsAreCountedAndTheFifthLocksTheAccount() throws Exception {
        try (Harness h = new Harness()) {
            h.attributes.put("cl.pelnorex.web.security.userword", "wrong");
            // Each refused login should raise error_login by one, so after attempt i the stored
            // count equals i: 1, 2, up to 5.
            for (int i = 1; i <= 5; i++) {
                DesktopFxWebException e = assertThrows(DesktopFxWebException.class, () -> h.web().login("SERIAL"));
                assertEquals("login", e.getFaultInfo().getSubject());
                assertEquals("Invalid user name and/or password", e.getMessage());
                assertEquals(i, h.value("SELECT error_login FROM desktopfx_user WHERE user_code = ?", h.user));
            }
            // Switching to the password the test treats as correct, after five failures, shows the
            // lock. loginCheck still refuses, with a wait message instead of accepting the
            // credentials.
            h.attributes.put("cl.pelnorex.web.security.userword", "secret");
            DesktopFxWebException e = assertThrows(DesktopFxWebException.class, () -> h.web().loginCheck("SERIAL"));
            assertTrue(e.getMessage().startsWith("You must wait"), e.getMessage());
        }
    }

    @Test
    void unknownUserIsRefused() throws Exception {
        try (Harness h = new Harness()) {
            // The X prefix gives a user code unlike the harness user. The refusal carries the same
            // message as a wrong password, so the caller cannot tell the two cases apart.
            h.attributes.put("cl.pelnorex.web.security.usercode", "X" + h.user);
            DesktopFxWebException e = assertThrows(DesktopFxWebException.class, () -> h.web().login("SERIAL"));
            assertEquals("Invalid user name and/or password", e.getMessage());
        }
    }

    @Test
    void anOutdatedPasswordIsMarkedExpired() throws Exception {
        try (Harness h = new Harness()) {
            // The test expects the harness password to be older than 30 days under type 'CAD'.
            // Login must then fail with subject pwdExpired and store psw_estado 'EXP'.
            h.sql("UPDATE desktopfx_user SET psw_tipo = 'CAD', psw_dias_caduc = 30 WHERE user_code = ?", h.user);
            DesktopFxWebException e = assertThrows(DesktopFxWebException.class, () -> h.web().login("SERIAL"));
            assertEquals("pwdExpired", e.getFaultInfo().getSubject());
            assertEquals("EXP", h.value("SELECT psw_estado FROM desktopfx_user WHERE user_code = ?", h.user));
        }
    }

    @Test
    void accountNotYetValidIsBlocked() throws Exception {
        try (Harness h = new Harness()) {
            // A start of validity far in the future is reported by loginCheck as a blocked
            // account.
            h.sql("UPDATE desktopfx_user SET fec_vig_desd = 29990101 WHERE user_code = ?", h.user);
            DesktopFxWebException e = assertThrows(DesktopFxWebException.class, () -> h.web().loginCheck("SERIAL"));
            assertEquals("The account is blocked", e.getMessage());
        }
    }

    @Test
    void aStationWithAnotherSerialIsRefused() throws Exception {
        try (Harness h = new Harness()) {
            // The station keeps its serial in serieterm. Any value other than the SERIAL passed to
            // login makes the call fail, with the station name in the message.
            h.sql("UPDATE desktopfx_station SET serieterm = 'OTHER' WHERE nombre = ?", h.station);
            DesktopFxWebException e = assertThrows(DesktopFxWebException.class, () -> h.web().login("SERIAL"));
            assertEquals("Workstation " + h.station + " with invalid serial number", e.getMessage());
        }
    }
}
