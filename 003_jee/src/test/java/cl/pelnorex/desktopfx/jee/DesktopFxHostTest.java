/*
 * Exercises a deployed DesktopFX WAR end to end over HTTP: the web service's SOAP operations, the
 * JNLP files, layouts, relays, and the token checks of DesktopTokenFilter. Each request goes
 * through open and read. SOAP calls carry a DesktopSide.token, and side effects are checked by
 * querying the local PostgreSQL database directly through connect. Rows, files and addresses the
 * tests add carry the per-run UNIQUE suffix and are removed in finally blocks.
 */
package cl.pelnorex.desktopfx.jee;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cl.pelnorex.desktopfx.app.DesktopSide;
import cl.pelnorex.desktopfx.xml.MailMessage;
import cl.pelnorex.desktopfx.xml.MailPart;
import cl.pelnorex.desktopfx.xml.UserChange;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's jobs over HTTP against the WAR deployed in Payara (003_jee/payara.sh), with the seed data's user.
 * Runs when -Ddesktopfx.url gives the deployed WAR (.ci/run does), else skips.
 */
class DesktopFxHostTest {

	/**
	 * Paths are resolved against this URL, so it should end with a slash; otherwise its last
	 * segment is replaced.
	 */
	private static final String BASE = System.getProperty("desktopfx.url");
	private static final String NS = "http://ws.jee.desktopfx.pelnorex.cl/";
	// Seed data (desktopfx-pg-seed.sql); a "(...)" station is a passing ASI one, that keeps no serial
	private static final String USER = "DESKTOPFX", WORD = "desktopfx", STATION = "(HOSTTEST)";
	private static final int PROFILE = 1;
	/**
	 * Taking the remainder of nanoTime keeps at most eight digits. It suffixes every name, address
	 * and id this run creates.
	 */
	private static final String UNIQUE = Long.toString(System.nanoTime() % 100000000L);

	/**
	 * Holds the status, content type, encoding and Last-Modified that the connection reports, plus
	 * the raw body. text decodes the body as UTF-8.
	 */
	private record Reply(int status, String type, String encoding, long lastModified, byte[] body) {
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	@BeforeAll
	static void deployed() {
		assumeTrue(BASE != null, "no deployed WAR (-Ddesktopfx.url)");
	}

	@Test
	void webService() throws Exception {
		// This is a GET, which DesktopTokenFilter passes through without a check, so the WSDL
		// needs no token.
		String wsdl = get("DesktopFxWebService?wsdl", null).text();
		for (String op : new String[] { "loginProfs", "login", "loginCheck", "logout", "multicastDir", "multicastGet", "mresponseAdd",
				"objectDir", "objectGet", "objectSet", "objectRen", "objectDel", "emailSend", "emailSet", "wordSet" }) {
			assertTrue(wsdl.contains("operation name=\"" + op + "\""), op);
		}
		assertTrue(call("loginProfs", "<n:profilesMax>10</n:profilesMax>").contains("<profileCode>1</profileCode>"));
		assertTrue(call("login", "<n:serialNumber>HOST" + UNIQUE + "</n:serialNumber>").contains("<profileName>"));
		// the state stored at logout comes back with the next login, which keeps the first login's date
		call("logout", "<n:lastDesktop>0</n:lastDesktop><n:loginState>AQI=</n:loginState>");
		// The first and last login dates are joined by a space, so split(" ")[0] and [1] pick them
		// apart.
		String dates = "SELECT fec_pri_log || ' ' || fec_ult_log FROM desktopfx_user WHERE user_code = '" + USER + "'";
		String before = text(dates);
		// A short pause lets the second login's last-login value differ from the first. The
		// comparison below is on text, which orders correctly only while both values share one
		// format.
		Thread.sleep(5);
		assertTrue(call("login", "<n:serialNumber>HOST" + UNIQUE + "</n:serialNumber>").contains("<loginState>AQI=</loginState>"));
		String after = text(dates);
		assertEquals(before.split(" ")[0], after.split(" ")[0]);
		assertTrue(after.split(" ")[1].compareTo(before.split(" ")[1]) > 0, after + " after " + before);
		assertTrue(call("loginCheck", "<n:serialNumber>HOST" + UNIQUE + "</n:serialNumber>").contains("<profileName>"));

		// The object's bytes are its own name in base64, so objectGet can be checked for a value
		// unique to this run.
		String name = "HOSTTEST-" + UNIQUE, bytes = Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
		String at = "<n:level>-1</n:level><n:type>7</n:type><n:name>";
		call("objectSet", at + name + "</n:name><n:bytes>AQI=</n:bytes>");
		// The second objectSet overwrites the first, so objectGet must return these later bytes.
		call("objectSet", at + name + "</n:name><n:bytes>" + bytes + "</n:bytes>");
		assertTrue(call("objectGet", at + name + "</n:name>").contains(bytes));
		assertTrue(call("objectDir", at + "HOSTTEST-</n:name><n:entriesMax>10</n:entriesMax>").contains(name));
		call("objectRen", at + name + "</n:name><n:newName>" + name + "R</n:newName>");
		assertTrue(call("objectGet", at + name + "R</n:name>").contains(bytes));
		call("objectDel", at + name + "R</n:name>");
		assertTrue(!call("objectDir", at + "HOSTTEST-</n:name><n:entriesMax>10</n:entriesMax>").contains(name));
		// an object missing at the user's level (-1) comes from the global one (0, as the loader stores it) in gbytes;
		// one set at the profile's level (0) is not the user's
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// Writes straight into the table a one-byte object, 0x05 (BQ== in base64), at login_id
			// 0 under a name the user has no object for.
			st.executeUpdate("INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (0, 7, '" + name + "G', '\\x05'::bytea)");
			try {
				assertTrue(call("objectGet", at + name + "G</n:name>").contains("<gbytes>BQ==</gbytes>"));
				// Level -2 returns the same global row in bytes rather than in gbytes.
				assertTrue(call("objectGet", "<n:level>-2</n:level><n:type>7</n:type><n:name>" + name + "G</n:name>").contains("<bytes>BQ==</bytes>"));
			} finally {
				st.executeUpdate("DELETE FROM desktopfx_object WHERE login_id = 0 AND type = 7 AND name = '" + name + "G'");
			}
		}
		String profileLevel = "<n:level>0</n:level><n:type>7</n:type><n:name>" + name + "P</n:name>";
		call("objectSet", profileLevel + "<n:bytes>Bg==</n:bytes>");
		assertTrue(call("objectGet", profileLevel).contains("<bytes>Bg==</bytes>"));
		// The object set at profile level must not come back as the user's own bytes at level -1.
		assertTrue(!call("objectGet", at + name + "P</n:name>").contains("<bytes>"));
		call("objectDel", profileLevel);

		// The id is 90000000 plus the last seven digits of UNIQUE. For example, UNIQUE 12345678
		// gives 92345678.
		long id = 90000000L + Long.parseLong(UNIQUE) % 10000000L;
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// Valid from a day ago to a day ahead, so the multicast is current whenever the test
			// runs.
			st.executeUpdate("INSERT INTO desktopfx_multicast (id, name, message, valid_from, valid_to) VALUES (" + id
					+ ", 'HOSTTEST', 'Hello " + UNIQUE + "', now() - interval '1 day', now() + interval '1 day')");
			try {
				assertTrue(call("multicastDir", "<n:validFrom>2000-01-01T00:00:00Z</n:validFrom><n:multicastsMax>100</n:multicastsMax>")
						.contains("Hello " + UNIQUE));
				assertTrue(call("multicastGet", "<n:multicastId>" + id + "</n:multicastId>").contains("Hello " + UNIQUE));
				call("mresponseAdd", "<n:multicastId>" + id + "</n:multicastId><n:requestTime>2024-01-01T00:00:00Z</n:requestTime>"
						+ "<n:message>Seen " + UNIQUE + "</n:message>");
				assertTrue(count(st, "desktopfx_mresponse WHERE message = 'Seen " + UNIQUE + "'") == 1);
			} finally {
				st.executeUpdate("DELETE FROM desktopfx_mresponse WHERE multicast_id = " + id);
				st.executeUpdate("DELETE FROM desktopfx_multicast WHERE id = " + id);
			}
		}

		// emailSend goes to the user's address (emailSet) through the SMTP server; read it back over POP3
		String address = "host" + UNIQUE + "@localhost";
		// Points the seed user's mail at a per-run address. The finally restores the seed address
		// even when sending fails.
		call("emailSet", "<n:address>" + address + "</n:address>");
		try {
			MailPart part = new MailPart();
			part.contentType = "text/plain";
			part.contentBytes = ("Body " + UNIQUE).getBytes(StandardCharsets.UTF_8);
			MailMessage mail = new MailMessage();
			mail.subject = "Subject " + UNIQUE;
			mail.parts = new MailPart[] { part };
			call("emailSend", "<n:data>" + DesktopSide.seal(MailMessage.getJAXBContext(), mail) + "</n:data>");
			assertTrue(pop3(address).contains("Subject " + UNIQUE));
		} finally {
			call("emailSet", "<n:address>desktopfx@localhost</n:address>");
		}

		UserChange change = new UserChange();
		change.userWord = WORD;
		// Sets the password to the value it already has; afterwards the previous-password column
		// must hold it.
		assertTrue(call("wordSet", "<n:data>" + DesktopSide.seal(UserChange.getJAXBContext(), change) + "</n:data>").contains("wordSetResponse"));
		// the old password is kept
		assertEquals(WORD, text("SELECT psw_ultimas1 FROM desktopfx_user WHERE user_code = '" + USER + "'"));
	}

	@Test
	void jnlp() throws Exception {
		String vendor = "PELNOREX-HOSTTEST" + UNIQUE, vendorXml = "<resources><jar href=\"vendor" + UNIQUE + ".jar\"/></resources>";
		String plugin = "PLUGIN-HOSTTEST" + UNIQUE, pluginXml = "<resources><jar href=\"plugin" + UNIQUE + ".jar\"/></resources>";
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// update.jnlp answers 404 until a global UPDATE object exists.
			assertEquals(404, get("update.jnlp", null).status());
			// The loader's own statements, and a startup configuration
			for (String[] row : new String[][] { { vendor, vendorXml }, { plugin, pluginXml } }) {
				st.executeUpdate("INSERT INTO DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES ('" + row[0] + "',1,'" + row[1] + "',NOW())");
			}
			st.executeUpdate("INSERT INTO DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (0,1,'UPDATE','\\x0102'::bytea,NOW())");
			// The version is UNIQUE followed by a 0, for example 123450 for UNIQUE 12345.
			st.executeUpdate("INSERT INTO desktopfx_startup (version, bytes) VALUES (" + UNIQUE + "0, '\\x0a0b0c'::bytea)");
			try {
				// load-params.jnlp is requested with the rows in place and again after cleanup,
				// and here it answers 404.
				assertEquals(404, get("load-params.jnlp", null).status());
				// 0x0094, 0, the HTTPS port (web.xml jnlp.https.port 8181), then the startup bytes
				assertArrayEquals(new byte[] { 0, (byte)0x94, 0, 0x1F, (byte)0xF5, 0, 3, 10, 11, 12 }, get("startup.jnlp", null).body());
				// full=1 must include the ordinary plugin's XML but not the vendor's.
				String full = new String(get("startup.jnlp?full=1", null).body(), StandardCharsets.UTF_8);
				assertTrue(full.contains(pluginXml) && !full.contains(vendorXml));
				assertArrayEquals(new byte[] { 1, 2 }, get("update.jnlp", null).body());

				Reply plugins = get("plugins.jnlp", null);
				assertTrue(plugins.text().contains(vendorXml) && plugins.text().contains(pluginXml), plugins.text());
				assertTrue(plugins.text().contains("codebase=\"" + BASE + "\" href=\"plugins.jnlp\""), plugins.text());
				// Sending back the Last-Modified just received as If-Modified-Since must give 304.
				assertEquals(304, get("plugins.jnlp", plugins.lastModified()).status());
				String vendorJnlp = get("plugins-pelnorex.jnlp", null).text();
				assertTrue(vendorJnlp.contains(vendorXml) && !vendorJnlp.contains(pluginXml), vendorJnlp);
			} finally {
				st.executeUpdate("DELETE FROM DESKTOPFX_PLUGIN WHERE NAME IN ('" + vendor + "', '" + plugin + "')");
				st.executeUpdate("DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID = 0 AND TYPE = 1 AND NAME = 'UPDATE'");
				st.executeUpdate("DELETE FROM desktopfx_startup WHERE version = " + UNIQUE + "0");
				get("load-params.jnlp", null);
			}
		}
	}

	@Test
	void layouts() throws Exception {
		// web.xml LayoutURI file:///var/lib/desktopfx/layouts/*.txt
		Path file = Files.createDirectories(Path.of("/var/lib/desktopfx/layouts")).resolve("HOST_" + UNIQUE + ".txt");
		// The file's first line is a lone #, and the served layout must be only the second line.
		Files.writeString(file, "#\nVR:1.0:HOST" + UNIQUE);
		try {
			// The lowercase, hyphenated name host-UNIQUE must find the file HOST_UNIQUE.txt.
			assertEquals("VR:1.0:HOST" + UNIQUE, get("layouts/host-" + UNIQUE, null).text());
			HttpURLConnection http = open("layouts/host-" + UNIQUE);
			// Offering gzip must get a gzip-encoded reply that inflates to the same text.
			http.setRequestProperty("Accept-Encoding", "gzip");
			assertEquals("gzip", http.getContentEncoding());
			try (InputStream in = new GZIPInputStream(http.getInputStream())) {
				assertEquals("VR:1.0:HOST" + UNIQUE, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertEquals(404, get("layouts/nohost-" + UNIQUE, null).status());
		} finally {
			Files.delete(file);
		}
	}

	@Test
	void relays() throws Exception {
		// Through the relays to the stand-ins (stubs/, net://localhost:7001 and tcp://localhost:7002), which answer their clock
		String today = java.time.LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		for (String relay : new String[] { "netserver", "netswitch" }) {
			Reply reply = get(relay + "?action=timestamp", null);
			assertEquals(200, reply.status(), relay);
			// ISO-8859-1 maps every byte to a character, so the body decodes whatever it holds,
			// and the date is searched as yyyyMMdd.
			assertTrue(new String(reply.body(), StandardCharsets.ISO_8859_1).contains(today), relay);
		}
	}

	@Test
	void tokenErrors() throws Exception {
		String body = "<n:profilesMax>10</n:profilesMax>";
		// With no Authorization header, the filter answers 400 before looking further.
		assertEquals(400, soap("loginProfs", body, null).status());
		// AAAA decodes to three zero bytes. The nonce and timestamp come out empty, p reaches 3,
		// and reading the identity length at token[3] throws, which the filter turns into 400.
		assertEquals(400, soap("loginProfs", body, "DesktopToken AAAA").status());
		assertEquals(401, soap("loginProfs", body, token("NOHOST" + UNIQUE, WORD)).status());
		// The desktop before its login: anonymous, keyed by its own identity fields
		assertEquals(200, soap("multicastDir", "<n:multicastsMax>1</n:multicastsMax>", token(null, null)).status());
		// A wrong password counts a failed attempt; a sixth one within 5 minutes finds the account locked
		String user = "HOST" + UNIQUE;
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// Clones the seed user, password included, through a temp table so the copy can be
			// renamed and started at four failed attempts.
			st.executeUpdate("CREATE TEMP TABLE host_user AS SELECT * FROM desktopfx_user WHERE user_code = '" + USER + "'");
			st.executeUpdate("UPDATE host_user SET user_code = '" + user + "', error_login = 4");
			st.executeUpdate("INSERT INTO desktopfx_user SELECT * FROM host_user");
			try {
				// Four attempts are not above the limit, so the digest is still checked. It fails
				// and raises the count to 5, as the next assertion reads.
				assertEquals(401, soap("loginProfs", body, token(user, "wrong")).status());
				assertEquals(1, count(st, "desktopfx_user WHERE user_code = '" + user + "' AND error_login = 5"));
				// Now there are five attempts and a failure less than five minutes old, so even
				// the right password gets 423.
				assertEquals(423, soap("loginProfs", body, token(user, WORD)).status());
			} finally {
				// The temp table goes away with the connection, so only the cloned user row needs
				// deleting.
				st.executeUpdate("DELETE FROM desktopfx_user WHERE user_code = '" + user + "'");
			}
		}
	}

	/** Calls a web service operation as the seed user and answers the SOAP reply, which must be no fault. */
	private static String call(String op, String params) throws Exception {
		// Signs every call as the seed user and fails the test on any answer other than 200,
		// showing the body.
		Reply reply = soap(op, params, token(USER, WORD));
		assertEquals(200, reply.status(), op + ": " + reply.text());
		return reply.text();
	}

	private static Reply soap(String op, String params, String authorization) throws Exception {
		HttpURLConnection http = open("DesktopFxWebService");
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		if (authorization != null) {
			http.setRequestProperty("Authorization", authorization);
		}
		try (OutputStream out = http.getOutputStream()) {
			// params is inserted unescaped, so callers pass ready XML elements in the n:
			// namespace.
			out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><n:" + op + " xmlns:n=\"" + NS + "\">"
					+ params + "</n:" + op + "></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		return read(http);
	}

	/** The desktop's DesktopToken of the user (null: anonymous) at the profile, from the station. */
	private static String token(String user, String password) {
		return DesktopSide.token(STATION, user, PROFILE, password);
	}

	/** Reads the last message of a mailbox from the SMTP server's POP3 side. */
	private static String pop3(String user) throws Exception {
		try (Socket socket = new Socket("localhost", 3110);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			in.readLine();
			// USER, PASS and STAT are sent at once, and the two lines read next are the USER and
			// PASS replies.
			out.print("USER " + user + "\r\nPASS x\r\nSTAT\r\n");
			out.flush();
			in.readLine();
			in.readLine();
			// STAT answers +OK, the message count and the total size, so the count is also the
			// number of the newest message to RETR.
			String count = in.readLine().split(" ")[1];
			out.print("RETR " + count + "\r\n");
			out.flush();
			StringBuilder text = new StringBuilder();
			// A line holding only a dot ends the multi-line RETR reply.
			for (String line; !".".equals(line = in.readLine()); ) {
				text.append(line).append('\n');
			}
			out.print("QUIT\r\n");
			out.flush();
			return text.toString();
		}
	}

	private static Reply get(String path, Long ifModifiedSince) throws Exception {
		HttpURLConnection http = open(path);
		if (ifModifiedSince != null) {
			http.setIfModifiedSince(ifModifiedSince);
		}
		return read(http);
	}

	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection)new URL(new URL(BASE), path).openConnection();
	}

	private static Reply read(HttpURLConnection http) throws Exception {
		int status = http.getResponseCode();
		// A status of 400 or above has its body on the error stream, which may be null; in that
		// case the body is empty.
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		byte[] body = in == null ? new byte[0] : in.readAllBytes();
		return new Reply(status, http.getContentType(), http.getContentEncoding(), http.getLastModified(), body);
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/desktopfx", "desktopfx", "desktopfx");
	}

	private static String text(String select) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement(); var rs = st.executeQuery(select)) {
			rs.next();
			return rs.getString(1);
		}
	}

	private static int count(Statement st, String from) throws Exception {
		try (var rs = st.executeQuery("SELECT count(*) FROM " + from)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
