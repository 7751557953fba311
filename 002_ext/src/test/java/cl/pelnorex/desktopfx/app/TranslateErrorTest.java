/*
 * Checks how the desktop turns the server's HTTP refusals into messages. A local HttpServer
 * answers the startup download with a fixed body and answers every other request with whatever
 * status the test sets. Four statuses map to fixed i18n messages, a 500 must not map to the first
 * of them, and a stopped server gives a WebConnectException.
 */
package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.core.WebConnectException;
import cl.pelnorex.desktopfx.i18n.I18n;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javafx.stage.Stage;

import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

/** The server's refusals as the desktop tells them (DesktopFxWebGateway.translateError), from a server that answers each. */
class TranslateErrorTest {

	@Test
	void eachRefusalOfTheServerIsToldAndAnUnreachableServerIsACommunicationError() throws Exception {
		// A one-element array lets the handler lambda read the status that the loop changes
		// between calls.
		final int[] status = { 0 };
		// Port 0 lets the system pick a free port; the codebase below is built from the port
		// actually bound.
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/desktopfx/", exchange -> {
			// startup.jnlp: 0x0094, 0, the HTTPS port and no startup bytes; the web service: the status alone
			final boolean startup = exchange.getRequestURI().getPath().endsWith("/startup.jnlp");
			final byte[] body = startup ? new byte[] { 0, (byte) 0x94, 0, 1, (byte) 0xbb, 0, 0 }
				: "<html><body>refused</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", startup ? "application/octet-stream" : "text/html");
			// The startup download always gets 200. Every other request gets status[0] with a
			// small HTML body.
			exchange.sendResponseHeaders(startup ? 200 : status[0], body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The previous codebase property is saved so the finally block can restore it, or clear it
		// if there was none.
		final String saved = System.getProperty("desktopfx.codebase");
		DesktopCore core = null;
		try {
			System.setProperty("desktopfx.codebase", "http://localhost:" + server.getAddress().getPort() + "/desktopfx/");
			DesktopHarness.startToolkit();
			core = DesktopHarness.fx(() -> new DesktopCore(new DesktopApp(), new Stage()));
			final DesktopCore desktop = core;
			// Each pair is an HTTP status and the i18n key its WebServiceException message must
			// equal. The status is passed to the assert as its failure message.
			final String[][] refusals = { { "400", "InvalidSecParam" }, { "401", "InvalidUserPass" }, { "402", "SerStaTimeDiff" },
				{ "423", "AccountLocked" } };
			for (String[] refusal : refusals) {
				status[0] = Integer.parseInt(refusal[0]);
				final WebServiceException error = assertThrows(WebServiceException.class, () -> desktop.loginProfiles("USER", "word".toCharArray()));
				assertEquals(I18n.i18n(refusal[1]), error.getMessage(), refusal[0]);
			}
			// 500 is not in the table. The test only checks that it is not reported as the 400
			// message.
			status[0] = 500;
			final WebServiceException other = assertThrows(WebServiceException.class, () -> desktop.loginProfiles("USER", "word".toCharArray()));
			assertNotEquals(I18n.i18n("InvalidSecParam"), other.getMessage());
			// Once the server is stopped, the same call must fail as a connection error, not as a
			// refusal.
			server.stop(0);
			final WebConnectException down = assertThrows(WebConnectException.class, () -> desktop.loginProfiles("USER", "word".toCharArray()));
			assertEquals(I18n.i18n("WebSerCommError"), down.getMessage());
		}
		finally {
			// Also stops the server when an assert failed before the earlier stop.
			server.stop(0);
			if (core != null) {
				core.stop();
			}
			if (saved == null) {
				System.clearProperty("desktopfx.codebase");
			}
			else {
				System.setProperty("desktopfx.codebase", saved);
			}
		}
	}

}
