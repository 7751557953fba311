package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.ExtensionBase;
import cl.pelnorex.desktopfx.face.DesktopFace;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Assumptions;

/**
 * The desktop as DesktopApp builds it (DesktopCore and DesktopFace on a stage), gone on as DesktopCore.start goes on
 * after the licence gate: poller, extension, login. No licence is made; the gate itself is not passed through.
 * The server is the one at -Ddesktopfx.url (tests skip without it); the harness adds a user (password "secret")
 * with a profile of its own to the server's database, and removes them on close.
 */
public final class DesktopHarness implements AutoCloseable {

	/**
	 * Null or empty makes every harness constructor skip its test.
	 */
	public static final String URL = System.getProperty("desktopfx.url");
	public static final String PASSWORD = "secret";

	static {
		// station settings of the tests apart from the user's own
		System.setProperty("java.util.prefs.userRoot", "target/prefs");
	}

	public final Connection connection;
	public final String user;
	public final int profile;
	public DesktopCore core;
	public DesktopFace face;
	public Stage stage;

	/** Adds the user and its profile; skips the test when no server is given. */
	public DesktopHarness() throws Exception {
		Assumptions.assumeTrue(URL != null && !URL.isEmpty(), "no -Ddesktopfx.url");
		// The connection stays open until close, which uses it to remove the rows again.
		connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/desktopfx", "desktopfx", "desktopfx");
		// nextInt's upper bound is exclusive, so this gives seven digits, for example 4821937,
		// used as both the user code "D4821937" and the profile code; a clash with existing rows
		// fails the inserts.
		final int n = ThreadLocalRandom.current().nextInt(1000000, 9000000);
		user = "D" + n;
		profile = n;
		sql("INSERT INTO desktopfx_user (user_code, familia, nombres, apellido_pat, fec_vig_desd, fec_vig_hast, password, psw_tipo,"
			+ " psw_vig_desd, email) VALUES (?, 'ASI', 'Ana', 'Test', 20000101, 29991231, ?, 'NCA', 20000101, ?)",
			user, PASSWORD, user.toLowerCase() + "@localhost");
		sql("INSERT INTO desktopfx_profile (profile_code, name, profile_type) VALUES (?, 'Tests', 1)", profile);
		sql("INSERT INTO desktopfx_user_profile (user_code, profile_code) VALUES (?, ?)", user, profile);
	}

	/**
	 * Builds the desktop with these "name=value" system properties in force, and goes on as DesktopCore.start
	 * after license.throwIfError(): server poller, extension, then the face's login (auto-login or the login panel).
	 * Start it inside the harness's try-with-resources, so that the user is removed when it fails.
	 */
	public DesktopHarness start(String... properties) throws Exception {
		// The toolkit must be running before any Stage is built.
		startToolkit();
		final Map<String, String> saved = new HashMap<>();
		try {
			// desktopfx.codebase stays set afterwards; only the given properties are saved and
			// restored.
			System.setProperty("desktopfx.codebase", URL);
			for (String property : properties) {
				// The limit of 2 keeps any '=' in the value: "a=b=c" sets a to "b=c". A pair with
				// no '=' fails with ArrayIndexOutOfBoundsException.
				final String[] pair = property.split("=", 2);
				// A property that was unset is saved as null, and the finally clears it instead of
				// setting it.
				saved.put(pair[0], System.getProperty(pair[0]));
				System.setProperty(pair[0], pair[1]);
			}
			// Stages and scenes are built on the FX thread, so the whole start-up runs in one fx
			// call.
			fx(() -> {
				stage = new Stage();
				core = new DesktopCore(new DesktopApp(), stage);
				face = new DesktopFace(core, stage);
				stage.setScene(new Scene(face, 1024, 768));
				stage.show();
				field("desktopFace").set(core, face);
				((MulticastPoller) field("serverPoller").get(core)).start();
				((ExtensionBase) field("extension").get(core)).start(core);
				face.performLogin();
				return null;
			});
		}
		catch (Throwable thrown) {
			// Tears down a half-built desktop; the caller's close then removes the user.
			stop();
			throw thrown;
		}
		finally {
			// Restored once the desktop is built, so only construction and start-up see these
			// values.
			saved.forEach((name, value) -> {
				if (value == null) {
					System.clearProperty(name);
				}
				else {
					System.setProperty(name, value);
				}
			});
		}
		return this;
	}

	/**
	 * Synchronized so that two callers don't both call Platform.startup; a second call in the JVM
	 * throws IllegalStateException, which is taken to mean the toolkit is already running.
	 */
	static synchronized void startToolkit() {
		final CompletableFuture<Void> started = new CompletableFuture<>();
		try {
			Platform.startup(() -> started.complete(null));
			started.join();
		}
		catch (IllegalStateException alreadyStarted) {
			// started by an earlier test
		}
		// Otherwise hiding the last window would end the toolkit, and Platform.startup cannot
		// start it again for later tests.
		Platform.setImplicitExit(false);
	}

	private static Field field(String name) throws NoSuchFieldException {
		final Field field = DesktopCore.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/* FX thread */

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		// Must not be called on the FX thread: the queued call would wait behind the caller, and
		// only the 60 s timeout would end it.
		final CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			}
			catch (Throwable thrown) {
				result.completeExceptionally(thrown);
			}
		});
		try {
			// The 60 s cap turns a blocked FX thread into a test failure rather than a hang.
			return result.get(60, TimeUnit.SECONDS);
		}
		catch (java.util.concurrent.ExecutionException e) {
			// An Exception from the call is rethrown as it is. An Error, such as a failed
			// assertion, stays wrapped in the ExecutionException.
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		}
		catch (java.util.concurrent.TimeoutException e) {
			// e.g. a window hidden and a modal dialog shown in the same handler: while the first nested event loop
			// waits to be left, the toolkit runs no runLater (user input still works)
			throw new AssertionError("the FX thread ran nothing for 60 s", e);
		}
	}

	/** Runs on the FX thread later, without waiting: for actions that open modal dialogs. */
	public static void later(Runnable action) {
		// Returns at once; fx would block here until the dialog's nested event loop ends.
		Platform.runLater(action);
	}

	/** Waits until the condition holds (checked on the FX thread), at most 30 s. */
	public static void await(String what, BooleanSupplier condition) throws Exception {
		// Each check is a full FX round trip, repeated every 50 ms. The deadline is only tested
		// after a false result, so the condition is always tried at least once.
		final long end = System.currentTimeMillis() + 30_000;
		while (!fx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				// Lists the text of every shown window, to tell which dialog is in the way.
				throw new AssertionError("timed out waiting for " + what + "; windows: " + fx(DesktopHarness::windowTexts));
			}
			Thread.sleep(50);
		}
	}

	private static String windowTexts() {
		final StringBuilder texts = new StringBuilder();
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window.getScene() != null) {
				// Newlines become spaces so that the failure message stays on one line.
				texts.append('[').append(text(window.getScene().getRoot()).replace('\n', ' ')).append(']');
			}
		}
		return texts.toString();
	}

	/** Waits for a window other than the desktop's, showing, whose text holds the given part; returns it. */
	public Window awaitWindow(String part) throws Exception {
		// A one-element array lets the lambda hand the window out.
		final Window[] found = new Window[1];
		await("a window with \"" + part + "\"", () -> {
			for (Window window : Window.getWindows()) {
				// The desktop's own stage is left out so its texts never match. A stage's title
				// counts too, and String.valueOf turns a null title into "null".
				if (window != stage && window.isShowing() && window.getScene() != null
					&& (text(window.getScene().getRoot()).contains(part)
						|| window instanceof Stage && String.valueOf(((Stage) window).getTitle()).contains(part))) {
					found[0] = window;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Every text that a node and its children show (labels, buttons, dialog texts, fields). */
	public static String text(Node node) {
		final StringBuilder text = new StringBuilder();
		// A hidden node adds nothing, and neither do its children.
		if (!node.isVisible()) {
			return "";
		}
		if (node instanceof DialogPane) {
			// A null header or content text is appended as "null".
			text.append(((DialogPane) node).getHeaderText()).append('\n').append(((DialogPane) node).getContentText()).append('\n');
		}
		if (node instanceof Labeled) {
			text.append(((Labeled) node).getText()).append('\n');
		}
		if (node instanceof TextInputControl) {
			text.append(((TextInputControl) node).getText()).append('\n');
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				text.append(text(child));
			}
		}
		return text.toString();
	}

	/** Fires (later: it may open a modal dialog) the button of the window (or node) whose text is the given one. */
	public static void press(Object root, String buttonText) throws Exception {
		final ButtonBase button = fx(() -> {
			// root must be a Window or a Node; anything else fails with ClassCastException.
			final Node node = (root instanceof Window) ? ((Window) root).getScene().getRoot() : (Node) root;
			// The first match in lookupAll's order wins, so two shown buttons with the same text
			// can't be told apart.
			for (Node each : node.lookupAll("*")) {
				if (each instanceof ButtonBase && buttonText.equals(((ButtonBase) each).getText())
					&& shown(each) && !each.isDisabled()) {
					return (ButtonBase) each;
				}
			}
			throw new AssertionError("no button \"" + buttonText + "\" in " + text(node));
		});
		// Looked up and waited for, but fired later: a missing button fails here, while a dialog
		// opened by the button doesn't block the caller.
		later(button::fire);
	}

	private static boolean shown(Node node) {
		// isVisible covers only the node itself, so every parent up to the root is checked too.
		for (Node each = node; each != null; each = each.getParent()) {
			if (!each.isVisible()) {
				return false;
			}
		}
		return true;
	}

	/** Puts the values in the text fields of the window (or node), in their order. */
	public static void fill(Object root, String... values) throws Exception {
		fx(() -> {
			final Node node = (root instanceof Window) ? ((Window) root).getScene().getRoot() : (Node) root;
			final List<TextInputControl> fields = new ArrayList<>();
			for (Node each : node.lookupAll("*")) {
				// Only editable, shown fields count, in tree order; in the login panel this is
				// user first, then password.
				if (each instanceof TextInputControl && ((TextInputControl) each).isEditable() && shown(each)) {
					fields.add((TextInputControl) each);
				}
			}
			// More values than fields throws IndexOutOfBoundsException; with fewer values, the
			// remaining fields are left as they are.
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			return null;
		});
	}

	/** Fires the desktop menu item of this i18n key (later: it may open a modal dialog). */
	public void menu(String key) throws Exception {
		later(menuItem(key)::fire);
	}

	/** The desktop menu item of this i18n key. */
	public MenuItem menuItem(String key) throws Exception {
		// Only the items directly under each menu of the bar are searched; items inside submenus
		// are not found.
		final String text = I18n.i18n(key);
		return fx(() -> {
			for (Node each : face.lookupAll(".menu-bar")) {
				for (Menu menu : ((MenuBar) each).getMenus()) {
					for (MenuItem mi : menu.getItems()) {
						if (text.equals(mi.getText())) {
							return mi;
						}
					}
				}
			}
			throw new AssertionError("no menu item " + text);
		});
	}

	/** Logs in through the login panel: user and password typed, Accept pressed. */
	public void login(String userName, String password) throws Exception {
		// The forgot-password text shows that the login panel is up before its fields are filled.
		await("the login panel", () -> text(face).contains(I18n.i18n("ForgotPassword")));
		fill(face, userName, password);
		press(face, I18n.i18n("Accept"));
	}

	/** Reads the last message of a mailbox from the SMTP server's POP3 side (GreenMail, localhost:3110). */
	public static String mail(String address) throws Exception {
		try (Socket socket = new Socket("localhost", 3110);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			// Skips the server greeting.
			in.readLine();
			out.print("USER " + address + "\r\nPASS x\r\nSTAT\r\n");
			out.flush();
			// These two reads skip the answers to USER and PASS.
			in.readLine();
			in.readLine();
			// STAT answers "+OK <count> <size>"; the count is also the number of the newest
			// message. For example, "+OK 3 1200" leads to RETR 3.
			final String count = in.readLine().split(" ")[1];
			out.print("RETR " + count + "\r\nQUIT\r\n");
			out.flush();
			final StringBuilder text = new StringBuilder();
			// Reads up to the lone "." that ends a multi-line answer, or until the connection
			// ends. The "+OK" line of RETR is part of the text.
			for (String line = in.readLine(); line != null && !".".equals(line); line = in.readLine()) {
				text.append(line).append('\n');
			}
			return text.toString();
		}
	}

	/** Waits for the verification code (6 digits) mailed to the address. */
	public static String mailedCode(String address) throws Exception {
		// The mail must contain "code is " followed by exactly six digits.
		final java.util.regex.Pattern code = java.util.regex.Pattern.compile("code is (\\d{6})");
		// Up to 100 tries 100 ms apart, each one reading the newest mail again.
		for (int i = 0; i < 100; i++) {
			final java.util.regex.Matcher found = code.matcher(mail(address));
			if (found.find()) {
				return found.group(1);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no code mailed to " + address);
	}

	/* Database */

	public void sql(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	public Object value(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first column of the first row is returned; the result is null when
				// there is no row.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** Closes every dialog, logs out (no state kept) and stops the desktop as DesktopApp.stop does; start may follow. */
	public void stop() throws Exception {
		// core is null when the desktop was never started or was already stopped, so calling stop
		// twice (from start's catch and from close) does nothing the second time.
		if (core != null) {
			fx(() -> {
				// the last shown first: each modal dialog's nested event loop ends before the one under it
				final List<Window> windows = new ArrayList<>(Window.getWindows());
				// A copy is walked because hiding a window removes it from Window.getWindows().
				for (int i = windows.size() - 1; i >= 0; i--) {
					if (windows.get(i) != stage) {
						windows.get(i).hide();
					}
				}
				return null;
			});
			// A separate fx call, so the dialogs' nested event loops have returned before logout
			// runs.
			fx(() -> {
				try {
					core.logout(null);
				}
				finally {
					core.stop();
					stage.hide();
				}
				return null;
			});
			// A later start builds a new core.
			core = null;
		}
	}

	/** Stops the desktop and removes the user and its profile. */
	@Override
	public void close() throws Exception {
		try {
			stop();
		}
		finally {
			// The rows that refer to logins go first, then the logins, then the user and profile
			// they name. Logins are matched by profile too, so those made with this profile are
			// also removed.
			sql("DELETE FROM desktopfx_object WHERE login_id IN (SELECT login_id FROM desktopfx_login WHERE user_code = ? OR profile_code = ?)",
				user, profile);
			sql("DELETE FROM desktopfx_login WHERE user_code = ? OR profile_code = ?", user, profile);
			sql("DELETE FROM desktopfx_multicast WHERE user_code = ?", user);
			sql("DELETE FROM desktopfx_user WHERE user_code = ?", user);
			sql("DELETE FROM desktopfx_profile WHERE profile_code = ?", profile);
			connection.close();
		}
	}

}
