/*
 * Drives the loader window through its real controls, always touching them on the FX thread.
 * Helpers fx and later queue work with Platform.runLater; window and waitFor poll until a stage or
 * condition appears. A test connects through the dialog or directly, imports files as one of four
 * object types, then filters, views, exports or deletes them. Objects are named after a
 * per-instance name, and tests that create objects delete them afterwards from the database.
 */
package cl.pelnorex.desktopfx.loader.db;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.loader.Main;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The loader's window and its jobs, through the real controls on the FX thread,
 * against the PostgreSQL and MariaDB databases that .ci/run starts.
 */
class LoaderAppTest {

	/**
	 * These are display names of the database types as the connect dialog lists them; connect also
	 * compares a type against PG to pick a vendor.
	 */
	private static final String PG = "PostgreSQL Server", MY = "MySQL Server";

	@TempDir
	Path dir;
	private Stage stage;
	private ObjectBrowser browser;
	/**
	 * The name is T plus System.nanoTime in base 36, upper-cased, so it differs between instances
	 * and runs.
	 */
	private final String name = "T" + Long.toString(System.nanoTime(), 36).toUpperCase();

	@BeforeAll
	static void startFx() throws Exception {
		// Platform.startup throws IllegalStateException when the FX runtime is already running,
		// which is ignored so the class still starts.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		// Without this, hiding the last test stage could end the FX runtime and stall every later
		// fx call.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void open() throws Exception {
		fx(() -> {
			stage = new Stage();
			new LoaderApp().start(stage);
			// The scene root is the ObjectBrowser; every helper finds its controls through it.
			browser = (ObjectBrowser) stage.getScene().getRoot();
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> {
			browser.selectType(null);
			stage.hide();
			return null;
		});
	}

	// ---- jobs

	@Test
	void startShowsTheWindow() throws Exception {
		assertTrue(stage.isShowing());
		assertEquals("PELNOREX DesktopFX Loader", stage.getTitle());
		assertFalse(stage.getIcons().isEmpty());
		assertEquals("Connect...", item(0, 0).getText());
		// Menu 0 entry 2 is import, and it stays disabled until a connection exists.
		assertTrue(item(0, 2).isDisable(), "import is off until connected");
		assertEquals("1.0-SNAPSHOT", ((Label) browser.getBottom().lookup(".label")).getText());
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void connectAndDisconnect(String type) throws Exception {
		Stage dialog = openConnectDialog();
		fillAndAccept(dialog, type, "localhost", "desktopfx");
		waitFor(() -> !item(0, 2).isDisable());
		assertEquals("Disconnect", item(0, 0).getText());
		// The fifth label in the status bar shows the JDBC URL of the connection.
		assertTrue(fx(() -> ((Label) browser.getBottom().lookupAll(".label").toArray()[4]).getText()).startsWith("jdbc:"));
		// There are four object types, in the order importAs uses: 0 menus, 1 plugins, 2
		// properties, 3 services.
		assertEquals(4, fx(() -> typeBox().getItems().size()));
		// The chosen database type is remembered in the user preferences node of Main's package.
		assertEquals(type, Preferences.userNodeForPackage(Main.class).get("database.type", null));

		later(item(0, 0)::fire);
		waitFor(() -> item(0, 2).isDisable());
		assertEquals("Connect...", item(0, 0).getText());
		// After disconnecting, the type box has no item list at all, rather than an empty one.
		assertNull(fx(() -> typeBox().getItems()));
	}

	@Test
	void connectShowsMissingFieldsAndDriverErrors() throws Exception {
		Stage dialog = openConnectDialog();
		// One dialog is reused: each failed accept leaves it open, and closeAlert reads and
		// dismisses the error before the next try. The order is no type, blank address, wrong
		// password, then two servers that are not running.
		fillAndAccept(dialog, null, "localhost", "desktopfx");
		assertEquals("Missing database type", closeAlert(ButtonType.OK));
		fillAndAccept(dialog, PG, " ", "desktopfx");
		assertEquals("Missing server address", closeAlert(ButtonType.OK));
		fillAndAccept(dialog, PG, "localhost", "wrong");
		assertTrue(closeAlert(ButtonType.OK).contains("password authentication failed"));
		// no such server runs here: the driver's own error
		fillAndAccept(dialog, "Oracle Server", "localhost", "desktopfx");
		assertTrue(closeAlert(ButtonType.OK).contains("could not establish the connection"));
		fillAndAccept(dialog, "SQL Server", "localhost", "desktopfx");
		assertTrue(closeAlert(ButtonType.OK).contains("Connection refused"));
		later(button(dialog, "Cancel")::fire);
		waitFor(() -> !dialog.isShowing());
		assertTrue(item(0, 2).isDisable());
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void importBrowseFilterAndView(String type) throws Exception {
		connect(type);
		// File names give object names: the menu and properties take name, the plugin file becomes
		// PLUGIN-name, and the service file becomes nameS.
		File menu = write(name + ".xml", "<menu text='Main'><leaf name='a' text='A' window-state='maximized'/></menu>");
		File plugin = write("plugin-" + name + ".xml", "<resources><jar href='a.jar'/></resources>");
		File props = write(name + ".properties", "b=2\na=1\n");
		File service = write(name + "S.xml", "<services><service id='desktopfx.news' title='News'/></services>");
		try {
			importAs(0, menu);
			assertEquals(List.of(name), filter(name));
			assertTrue(view(name).contains("window-state=\"maximized\""));
			importAs(1, plugin);
			assertTrue(view("PLUGIN-" + name).contains("<jar href=\"a.jar\"/>"));
			importAs(2, props);
			// The view sorts properties by key and drops comment lines, so b=2 then a=1 in the
			// file shows as a=1 then b=2.
			assertEquals("a=1\nb=2\n", view(name));
			importAs(3, service);
			assertTrue(view(name + "S").contains("id=\"desktopfx.news\""));

			// update, then insert: a second import of the same name replaces its content
			write(name + ".properties", "c=3\n");
			importAs(2, props);
			assertEquals(List.of(name), filter(name));
			assertEquals("c=3\n", view(name));

			// an invalid menu is refused with the schema's message
			write(name + ".xml", "<menu><leaf window-state='huge'/></menu>");
			Exception e = assertThrows(Exception.class, () -> importAs(0, menu));
			assertTrue(e.getMessage().contains("huge"), e.getMessage());
		} finally {
			for (int i = 0; i < 4; i++) {
				// Type 1 needs the plugin's stored name, PLUGIN-name; the other types use name
				// itself.
				deleteShown(i, i == 1 ? "PLUGIN-" + name : name);
			}
		}
	}

	@Test
	void storedBytesAreThoseTheDesktopReads() throws Exception {
		connect(PG);
		try {
			importAs(2, write(name + ".properties", "a=1\n"));
			filter(name);
			// getScale holds the stored bytes. For properties these form a serialized Properties
			// object.
			PropertiesItem p = (PropertiesItem) fx(() -> itemList().getItems().get(0));
			assertEquals("1", ((Properties) Convert.unserializeObject(p.getScale())).getProperty("a"));
			importAs(0, write(name + ".xml", "<menu text='M'/>"));
			filter(name);
			ContentItem m = (ContentItem) fx(() -> itemList().getItems().get(0));
			// Menus are stored as compressed UTF-8 XML. The transformer writes an XML declaration
			// first, so only the end of the text is compared.
			assertTrue(new String(Convert.uncompressBytes(m.getScale()), StandardCharsets.UTF_8).endsWith("<menu text=\"M\"/>"));
		} finally {
			deleteShown(0, name);
			deleteShown(2, name);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void exportAndDelete(String type) throws Exception {
		connect(type);
		importAs(2, write(name + ".properties", "a=1\n"));
		filter(name);
		fx(() -> { itemList().getSelectionModel().selectAll(); return null; });
		File out = Files.createDirectory(dir.resolve("out")).toFile();
		fx(() -> { browser.exportSelected("Export", out); return null; });
		// Export writes each item as its lower-cased name with .txt.
		assertEquals("a=1\n", Files.readString(new File(out, name.toLowerCase() + ".txt").toPath()));

		// deleteSelected blocks on a confirmation alert, so it is queued with later and answered
		// from the test thread; Cancel leaves the item listed.
		later(() -> run(() -> browser.deleteSelected("Delete")));
		closeAlert(ButtonType.CANCEL);
		assertEquals(1, fx(() -> itemList().getItems().size()));
		later(() -> run(() -> browser.deleteSelected("Delete")));
		assertEquals("Are you sure you want to permanently delete the selected items?", closeAlert(ButtonType.OK));
		// Deletion after OK may finish after the alert closes, so the list is polled until it is
		// empty.
		waitFor(() -> itemList().getItems().isEmpty());
		selectType(2);
		assertTrue(filter(name).isEmpty());
	}

	@Test
	void aboutShowsVersionAndJava() throws Exception {
		later(item(1, 0)::fire);
		Stage about = window(s -> s instanceof AboutDialog);
		assertEquals("About PELNOREX DesktopFX Loader", about.getTitle());
		assertEquals("PELNOREX DesktopFX Loader (1.0-SNAPSHOT)", fx(() -> ((TextField) about.getScene().getRoot().lookup(".text-field")).getText()));
		later(button(about, "Accept")::fire);
		waitFor(() -> !about.isShowing());
	}

	@Test
	void exitKeepsTheBounds() throws Exception {
		// the window system may still resize the new window: set the bounds until they hold
		for (int i = 0; i < 20 && fx(() -> stage.getWidth()) != 633; i++) {
			fx(() -> { stage.setX(11); stage.setY(22); stage.setWidth(633); stage.setHeight(444); return null; });
			Thread.sleep(250);
		}
		// Menu 0 entry 6 is exit. It is fired inside fx so the stage has been hidden before
		// isShowing is checked.
		fx(() -> { item(0, 6).fire(); return null; });
		assertFalse(stage.isShowing());
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		assertEquals(633, prefs.getDouble("primary.stage.width", 0));
		// A fresh LoaderApp reads the saved bounds back: height 444 and x 11.
		open();
		assertEquals(444, stage.getHeight());
		assertEquals(11, stage.getX());
	}

	// ---- helpers

	private File write(String fileName, String text) throws Exception {
		// Files are written in ISO-8859-1, the encoding Properties.load reads. The XML text here
		// is plain ASCII, so it reads the same as UTF-8.
		return Files.writeString(dir.resolve(fileName), text, StandardCharsets.ISO_8859_1).toFile();
	}

	private void connect(String type) throws Exception {
		fx(() -> {
			// Any type but PG uses MySqlDriver. Connecting directly skips the dialog and its
			// alerts.
			DatabaseType t = PG.equals(type) ? new PostgresVendor() : new MySqlDriver();
			t.connectTo("localhost", "desktopfx", "desktopfx", "desktopfx");
			browser.selectType(t);
			return null;
		});
	}

	private void deleteShown(int type, String text) throws Exception {
		selectType(type);
		filter(text);
		fx(() -> { itemList().getSelectionModel().selectAll(); return null; });
		later(() -> run(() -> browser.deleteSelected("Delete")));
		closeAlert(ButtonType.OK);
		waitFor(() -> itemList().getItems().isEmpty());
	}

	private void selectType(int index) throws Exception {
		fx(() -> { typeBox().getSelectionModel().select(index); return null; });
	}

	private void importAs(int type, File file) throws Exception {
		selectType(type);
		fx(() -> { browser.importFiles("Import", List.of(file)); return null; });
	}

	private List<String> filter(String text) throws Exception {
		return fx(() -> {
			// The filter field is the UpperCaseTextField, given lower-case text. The list is read
			// in the same FX call, so filtering must apply as soon as the text is set.
			browser.lookupAll(".text-field").stream().filter(n -> n instanceof UpperCaseTextField)
					.forEach(n -> ((TextField) n).setText(text.toLowerCase()));
			return itemList().getItems().stream().map(StoredItem::toString).toList();
		});
	}

	private String view(String itemName) throws Exception {
		filter(itemName);
		return fx(() -> {
			// Selection is cleared first so only the exact name is selected. The centre's first
			// text field must then show that name.
			itemList().getSelectionModel().clearSelection();
			itemList().getItems().stream().filter(i -> i.toString().equals(itemName))
					.forEach(i -> itemList().getSelectionModel().select(i));
			assertEquals(itemName, ((TextField) browser.getCenter().lookup(".text-field")).getText());
			return ((TextArea) browser.lookup(".text-area")).getText();
		});
	}

	@SuppressWarnings("unchecked")
	private ComboBox<ObjectType<?>> typeBox() {
		return (ComboBox<ObjectType<?>>) browser.lookup(".combo-box");
	}

	@SuppressWarnings("unchecked")
	private ListView<StoredItem> itemList() {
		// The item list is the third child of the left VBox.
		return (ListView<StoredItem>) ((VBox) browser.getLeft()).getChildren().get(2);
	}

	private MenuItem item(int menu, int index) {
		return ((MenuBar) browser.getTop()).getMenus().get(menu).getItems().get(index);
	}

	private Stage openConnectDialog() throws Exception {
		later(item(0, 0)::fire);
		return window(s -> s instanceof ConnectionDialog);
	}

	@SuppressWarnings("unchecked")
	private void fillAndAccept(Stage dialog, String type, String address, String password) throws Exception {
		fx(() -> {
			GridPane grid = (GridPane) ((VBox) dialog.getScene().getRoot()).getChildren().get(0);
			// Column 1 of the grid holds the inputs: row 0 the type, row 1 the address, rows 2 and
			// 3 fixed values, and row 4 the password.
			ComboBox<DatabaseType> box = (ComboBox<DatabaseType>) cell(grid, 0);
			// An unknown or null type leaves the box empty, which gives the missing-type case.
			box.setValue(box.getItems().stream().filter(t -> t.toString().equals(type)).findFirst().orElse(null));
			((TextField) cell(grid, 1)).setText(address);
			((TextField) cell(grid, 2)).setText("desktopfx");
			((TextField) cell(grid, 3)).setText("desktopfx");
			((TextField) cell(grid, 4)).setText(password);
			return null;
		});
		later(button(dialog, "Accept")::fire);
	}

	private static Node cell(GridPane grid, int row) {
		return grid.getChildren().stream()
				.filter(n -> GridPane.getColumnIndex(n) == 1 && GridPane.getRowIndex(n) == row).findFirst().get();
	}

	private static Button button(Stage window, String text) throws Exception {
		return fx(() -> (Button) window.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> text.equals(((Button) b).getText())).findFirst().get());
	}

	/** Waits for an alert, presses one of its buttons and returns its message. */
	private static String closeAlert(ButtonType press) throws Exception {
		// Any showing stage whose root is a DialogPane counts as an alert.
		Stage alert = window(s -> s.getScene() != null && s.getScene().getRoot() instanceof DialogPane);
		return fx(() -> {
			DialogPane pane = (DialogPane) alert.getScene().getRoot();
			String text = pane.getContentText();
			((Button) pane.lookupButton(press)).fire();
			return text;
		});
	}

	private static Stage window(Predicate<Stage> test) throws Exception {
		// Polls 200 times, 50 ms apart, so about 10 s before failing.
		for (int i = 0; i < 200; i++) {
			Stage found = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
					.map(w -> (Stage) w).filter(test).findFirst().orElse(null));
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("window not shown");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (fx(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met");
	}

	private interface Action {
		void run() throws Exception;
	}

	/**
	 * Turns checked exceptions into RuntimeException so actions fit a Runnable.
	 */
	private static void run(Action a) {
		try {
			a.run();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void later(Runnable r) {
		Platform.runLater(r);
	}

	/**
	 * Runs c on the FX thread and waits up to 20 s. An Exception cause is rethrown as is, while an
	 * Error such as AssertionError stays wrapped in ExecutionException.
	 */
	private static <T> T fx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		try {
			return f.get(20, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
