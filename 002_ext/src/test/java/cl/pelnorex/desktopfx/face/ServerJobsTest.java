/*
 * Checks what a plugin's task sends to the server and what the desktop does with messages the
 * server sends back. Each test logs in through DesktopHarness with a menu whose auto-start PROBE
 * leaf starts a task, then calls that task's API and checks the results through direct SQL on the
 * server database and the test mailbox. Server messages are inserted as rows in
 * desktopfx_multicast for the harness user. One turn of the desktop's private poller is then run
 * by hand, and the tests wait for answer rows in desktopfx_mresponse. Order matters here: insert
 * first, then poll, then await the answers.
 */
package cl.pelnorex.desktopfx.face;

import static cl.pelnorex.desktopfx.app.DesktopHarness.await;
import static cl.pelnorex.desktopfx.app.DesktopHarness.fx;
import static cl.pelnorex.desktopfx.face.FaceJobsTest.leaf;
import static cl.pelnorex.desktopfx.face.FaceJobsTest.menu;
import static cl.pelnorex.desktopfx.face.FaceJobsTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.desktopfx.app.DesktopCore;
import cl.pelnorex.desktopfx.app.DesktopHarness;
import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.ServerMulticast;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.Settings;
import cl.pelnorex.desktopfx.web.DesktopFxWeb;
import cl.pelnorex.desktopfx.web.DesktopFxWebService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What a plugin asks of the server through its task, and what the server sends to the desktop.
 */
class ServerJobsTest {

	/** Each test looks only at the tasks that it started. */
	@BeforeEach
	void forgetTasks() {
		// TASKS is a static registry shared with FaceJobsTest, so without this clear task("PROBE")
		// could return a task left over from an earlier test.
		FaceJobsTest.TASKS.clear();
	}

	/** Logs in with a menu whose auto-start leaf PROBE runs the probe plugin; answers its task. */
	private static DesktopTask probe(DesktopHarness h) throws Exception {
		FaceJobsTest.login(h);
		// The task counts as ready only once it is registered and its user carries a code;
		// settings and mail calls made before that would have no user to act for.
		await("the probe task", () -> task("PROBE") != null && task("PROBE").getUser().getCode() != null);
		return task("PROBE");
	}

	/** Plugin settings written, read back, listed, renamed and deleted; a web-service port and HTTP headers. */
	@Test
	void pluginSettingsAndWebServices() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", "auto-start=\"true\""))) {
			DesktopTask task = probe(h);
			Settings settings = new Settings();
			settings.put("color", "red");
			// One Settings object is reused, but "red" is written at USER level before it is
			// changed to "green" for PROFILE, so the two reads show the levels are stored apart
			// under the same name.
			task.writeSettings(AccessLevel.USER, "prefs", settings);
			settings.put("color", "green");
			task.writeSettings(AccessLevel.PROFILE, "prefs", settings);
			assertEquals("red", task.readSettings(AccessLevel.USER, "prefs").getString("color"));
			assertEquals("green", task.readSettings(AccessLevel.PROFILE, "prefs").getString("color"));
			task.renameSettings(AccessLevel.USER, "prefs", "kept");
			// Stored names come back with the plugin's prefix, "probe/" plus the plugin class
			// name, so listing with an empty prefix returns the full names.
			String prefix = "probe/" + ProbePlugin.class.getName() + "/";
			// After the rename only "kept" remains at USER level; the PROFILE copy of "prefs" does
			// not appear in a USER listing.
			assertEquals(List.of(prefix + "kept"), task.listSettings(AccessLevel.USER, ""));
			task.deleteSettings(AccessLevel.USER, "kept");
			assertEquals(List.of(), task.listSettings(AccessLevel.USER, ""));
			assertNull(task.readSettings(AccessLevel.USER, "kept"));
			// a web-service port of the plugin's own, set up by the desktop: it calls as the desktop's user
			DesktopFxWebService service = new DesktopFxWebService();
			DesktopFxWeb port = service.getDesktopFxWebPort();
			task.initWebServicePort(port, service, h.core.getCodebase());
			// Finding the PROFILE-level "prefs" through the port shows that initWebServicePort
			// gave it a working connection to the server.
			assertEquals(prefix + "prefs", port.objectDir(AccessLevel.PROFILE.getCode(), 3, "", 10).getItems().get(0).getName());
			// HTTP authorization headers on a connection of the plugin's own
			assertEquals(200, soap(h, task, true));
			// Without the task's security headers the same request is rejected with 400.
			assertEquals(400, soap(h, task, false));
		}
	}

	private static int soap(DesktopHarness h, DesktopTask task, boolean authorized) throws Exception {
		// Posts a raw SOAP loginProfs request to the web service under the desktop's codebase and
		// returns the HTTP status code.
		HttpURLConnection http = (HttpURLConnection) new URL(h.core.getCodebase(), "DesktopFxWebService").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		if (authorized) {
			// Only the authorized call gets the task's headers; the request is otherwise
			// identical, so the status code tells the two cases apart.
			task.initHttpSecurityHeaders(http);
		}
		try (OutputStream out = http.getOutputStream()) {
			out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><n:loginProfs"
				+ " xmlns:n=\"http://ws.jee.desktopfx.pelnorex.cl/\"><n:profilesMax>10</n:profilesMax></n:loginProfs></S:Body></S:Envelope>")
				.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode returns error statuses such as 400 as a number instead of throwing, so
		// both outcomes can be asserted.
		return http.getResponseCode();
	}

	/** Mail sent by a plugin (sendMail, and the MailComposer with a part) reaches the SMTP server. */
	@Test
	void mailFromAPlugin() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", "auto-start=\"true\""))) {
			DesktopTask task = probe(h);
			// Each harness user gets a mailbox of its own, which keeps mail from one test out of
			// another's checks.
			String address = h.user.toLowerCase() + "@mail.test";
			task.sendMail(address, "First " + h.user, "<b>Hello</b>");
			assertTrue(DesktopHarness.mail(address).contains("First " + h.user));
			task.createMailSender().addRecipients(address).setSubject("Second " + h.user).setMessage("Hi")
				.addPart("Attached text".getBytes(StandardCharsets.UTF_8), "text/plain", "note.txt").send();
			String mail = DesktopHarness.mail(address);
			assertTrue(mail.contains("Second " + h.user) && mail.contains("note.txt"), mail);
			// "=CODE" names a user: the server sends to the user's own address
			task.sendMail("=" + h.user, "Third " + h.user, "Hi");
			// The server resolves "=CODE" itself, so the check reads that user's email from
			// desktopfx_user and looks in that mailbox.
			assertTrue(DesktopHarness.mail(h.value("SELECT email FROM desktopfx_user WHERE user_code = ?", h.user).toString()).contains("Third " + h.user));
		}
	}

	/** The poller lists the server's messages; a plugin gets them (and fetches the attachment); the desktop answers its own. */
	@Test
	void serverMulticasts() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", "auto-start=\"true\""))) {
			DesktopTask task = probe(h);
			Map<String, ServerMulticast> received = new ConcurrentHashMap<>();
			List<String> told = new CopyOnWriteArrayList<>();
			// Subscriptions are made on the FX thread; the lambda returns null only because fx
			// expects a value.
			fx(() -> {
				task.subscribe("news.probe", event -> received.put("news.probe", event.getData(ServerMulticast.class)));
				// Plain "news" events carry a String; the wrong-station notice arrives here, as
				// the ELSEWHERE check further down shows.
				task.subscribe("news", event -> told.add(event.getData(String.class)));
				return null;
			});
			// The attachment is stored compressed, and getAttachment is expected to give back the
			// uncompressed "News body".
			multicast(h, "news.probe", "Hello", Convert.compressBytes("News body".getBytes(StandardCharsets.UTF_8)));
			multicast(h, "desktopfx.ws.level", "INFO", null);
			// Control messages that need no text; the last name is unknown to the desktop and
			// still gets an answer.
			for (String name : new String[] { "desktopfx.who", "desktopfx.logs", "desktopfx.ws.logs", "desktopfx.logs.delete",
					"desktopfx.offline.clear", "desktopfx.other" }) {
				multicast(h, name, null, null);
			}
			multicast(h, "desktopfx.wrong.station", "ELSEWHERE", null);
			// A single poll turn picks up every row inserted above.
			poll(h);
			await("the plugin's message", () -> received.containsKey("news.probe"));
			ServerMulticast news = received.get("news.probe");
			assertEquals("Hello", news.getMessage());
			// a failed first fetch is tried again on the next call
			String args = "(VARCHAR, INTEGER, VARCHAR, NUMERIC)";
			// Renaming the fetch function, with its exact argument list, makes the first
			// getAttachment fail; the finally block restores it so the retry can succeed.
			h.sql("ALTER FUNCTION desktopfx$multicast_get" + args + " RENAME TO desktopfx$multicast_off");
			try {
				assertThrows(Exception.class, news::getAttachment);
			}
			finally {
				h.sql("ALTER FUNCTION desktopfx$multicast_off" + args + " RENAME TO desktopfx$multicast_get");
			}
			assertEquals("News body", new String(news.getAttachment(), StandardCharsets.UTF_8));
			// Only the wrong-station answer is awaited; the checks that follow count the other
			// answers directly.
			await("the desktop's answers", () -> count(h, "m.name = 'desktopfx.wrong.station'") == 1);
			assertEquals(1, count(h, "m.name = 'desktopfx.who' AND r.message LIKE 'Who: %user=" + h.user + " %desktopfx=%'"));
			assertEquals(1, count(h, "m.name = 'desktopfx.logs' AND r.message LIKE 'desktopfx-%.txt' AND r.attachment IS NOT NULL"));
			assertEquals(1, count(h, "m.name = 'desktopfx.ws.logs' AND r.message LIKE 'wservicefx-%.txt' AND r.attachment IS NOT NULL"));
			assertEquals(1, count(h, "m.name = 'desktopfx.logs.delete' AND r.message LIKE 'Logs.Delete: desktopfx=% wservicefx=%'"));
			assertEquals(1, count(h, "m.name = 'desktopfx.offline.clear' AND r.message = 'Offline.Clear'"));
			assertEquals(1, count(h, "r.message = 'Wrong.Station: station=ELSEWHERE'"));
			assertTrue(told.get(0).contains("ELSEWHERE"), told.toString());
			// The level change is answered with the old and new values and takes effect on the
			// desktop's web-service logger.
			assertEquals(1, count(h, "m.name = 'desktopfx.ws.level' AND r.message = 'Ws.Level: old=OFF new=INFO'"));
			assertEquals(Level.INFO, h.core.getWebServiceLoggerLevel());
			assertEquals(1, count(h, "r.message = 'Unknown Server Multicast Message: desktopfx.other'"));
			// desktopfx.logout: the desktop answers, goes back to the login panel; desktopfx.terminate hides the window
			multicast(h, "desktopfx.logout", null, null);
			multicast(h, "desktopfx.terminate", null, null);
			// A second poll turn is needed because these rows were inserted after the first one
			// ran.
			poll(h);
			await("the logout", () -> !h.core.isLogin() && DesktopHarness.text(h.face).contains(I18n.i18n("ForgotPassword")));
			assertEquals(1, count(h, "m.name = 'desktopfx.logout' AND r.message LIKE 'Logout: %user=" + h.user + " %'"));
			await("the terminate", () -> !h.stage.isShowing() && count(h, "m.name = 'desktopfx.terminate' AND r.message LIKE 'Terminate: %'") == 1);
		}
	}

	private static void multicast(DesktopHarness h, String name, String message, byte[] attachment) throws Exception {
		// attachment_type is set only when there is an attachment, and user_code addresses the
		// message to the harness user.
		h.sql("INSERT INTO desktopfx_multicast (name, message, attachment_type, attachment, user_code) VALUES (?, ?, ?, ?, ?)",
			name, message, attachment == null ? null : "text/plain", attachment, h.user);
	}

	/** One turn of the desktop's server poller (it runs every desktopfx.poll.period seconds). */
	private static void poll(DesktopHarness h) throws Exception {
		Thread.sleep(20);
		// Reads the private serverPoller field by reflection and runs it on the test thread, so
		// one turn happens now instead of after the poll period.
		Field poller = DesktopCore.class.getDeclaredField("serverPoller");
		poller.setAccessible(true);
		((Runnable) poller.get(h.core)).run();
	}

	private static long count(DesktopHarness h, String where) {
		try {
			// Counts answer rows joined to the harness user's multicasts; an empty where leaves
			// only the user filter.
			return (Long) h.value("SELECT count(*) FROM desktopfx_mresponse r JOIN desktopfx_multicast m ON m.id = r.multicast_id"
				+ " WHERE m.user_code = ?" + (where.isEmpty() ? "" : " AND " + where), h.user);
		}
		catch (SQLException e) {
			// SQLException is rethrown unchecked so that count can be called inside await lambdas.
			throw new IllegalStateException(e);
		}
	}

}
