package cl.pelnorex.desktopfx.face;

import static cl.pelnorex.desktopfx.app.DesktopHarness.await;
import static cl.pelnorex.desktopfx.app.DesktopHarness.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.desktopfx.app.DesktopHarness;
import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.core.TaskWindow.State;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;
import cl.pelnorex.desktopfx.jfx.DialogOption;
import cl.pelnorex.desktopfx.util.Convert;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The desktop face, behind the licence gate, against the server (-Ddesktopfx.url).
 */
class FaceJobsTest {

	private static final String PROBE = "cl.pelnorex.desktopfx.face.ProbePlugin";
	/** The tasks that ProbePlugin was given. */
	static final List<DesktopTask> TASKS = new CopyOnWriteArrayList<>();

	/** The last task started from the leaf of this name. */
	static DesktopTask task(String leaf) {
		DesktopTask found = null;
		for (DesktopTask task : TASKS) {
			if (leaf.equals(task.getLeafName())) {
				found = task;
			}
		}
		return found;
	}

	/** Each test looks only at the tasks that it started. */
	@BeforeEach
	void forgetTasks() {
		TASKS.clear();
	}

	/** The user's menu as the loader stores it: a type-4 GLOBAL object (compressed XML) that the profile names. */
	static AutoCloseable menu(DesktopHarness h, String leaves) throws Exception {
		final String name = "MENU-" + h.user;
		final String xml = "<menu><menu text=\"Jobs\" expand=\"true\">" + leaves + "</menu>"
			+ "<menu text=\"Kiosk\" if=\"kioskUser\"><leaf name=\"KIOSK\" plugin=\"probe\" main=\"" + PROBE + "\"/></menu></menu>";
		h.sql("INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (0, 4, ?, ?)", name,
			Convert.compressBytes(xml.getBytes(StandardCharsets.UTF_8)));
		h.sql("UPDATE desktopfx_profile SET menu_name = ?, office_type = 1 WHERE profile_code = ?", name, h.profile);
		return () -> h.sql("DELETE FROM desktopfx_object WHERE login_id = 0 AND type = 4 AND name = ?", name);
	}

	/** The profile's login services as the loader stores them (type 5): the news panel of the tool bar. */
	private static AutoCloseable news(DesktopHarness h) throws Exception {
		final String name = "SERVICES-" + h.user;
		final String xml = "<services><service id=\"desktopfx.news\" plugin=\"probe\" main=\"" + PROBE + "\" title=\"News\"/></services>";
		h.sql("INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (0, 5, ?, ?)", name,
			Convert.compressBytes(xml.getBytes(StandardCharsets.UTF_8)));
		h.sql("UPDATE desktopfx_profile SET service_name = ? WHERE profile_code = ?", name, h.profile);
		return () -> h.sql("DELETE FROM desktopfx_object WHERE login_id = 0 AND type = 5 AND name = ?", name);
	}

	static String leaf(String name, String attributes) {
		return "<leaf name=\"" + name + "\" text=\"" + name + " task\" plugin=\"probe\" main=\"" + PROBE + "\" " + attributes + "/>";
	}

	static DesktopHarness login(DesktopHarness h) throws Exception {
		h.start().login(h.user, DesktopHarness.PASSWORD);
		await("the login", () -> h.core.isLogin() && h.face.treeMenu.findLeaf("PROBE") != null);
		return h;
	}

	private static TreeItem<TreeEntry> item(TreeItem<TreeEntry> item, String name) {
		if (item.getValue() instanceof MenuLeaf && name.equals(((MenuLeaf) item.getValue()).getName())) {
			return item;
		}
		for (TreeItem<TreeEntry> child : item.getChildren()) {
			TreeItem<TreeEntry> found = item(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The menu from the server with its conditions, the auto-start leaf, a leaf launched from the tree. */
	@Test
	void menuFromTheServer() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", "auto-start=\"true\"")
				.replace("/>", "><property name=\"color\">blue</property></leaf>") + leaf("MISSING", "").replace(PROBE, PROBE + "Missing")
				+ leaf("ONCE", "unique=\"true\"") + leaf("WIDE", "window-state=\"full-face\"") + leaf("NOTNODE", "").replace(PROBE, "java.lang.String")
				+ leaf("ANON", "if=\"anonUser\"") + leaf("NORMAL", "if=\"normalUser &amp;&amp; userName == '" + h.user + "'\""))) {
			login(h);
			// auto-start: the leaf's task in a window of the page, with the leaf's settings
			await("the auto-start task", () -> task("PROBE") != null);
			DesktopTask task = task("PROBE");
			assertEquals("blue", task.getSettings().getString("color"));
			assertEquals("PROBE task", task.getWindow().getTitle());
			assertTrue(fx(() -> h.face.pageArea.getActivePage().getChildren().contains(task.getWindow())));
			// if= conditions
			assertNull(h.face.treeMenu.findLeaf("ANON"));
			assertNull(h.face.treeMenu.findLeaf("KIOSK"));
			assertNotNull(h.face.treeMenu.findLeaf("NORMAL"));
			// a leaf whose class is missing, launched from the tree (ENTER): PluginLoadError and its message
			fx(() -> {
				TreeView<?> tree = (TreeView<?>) h.face.treeMenu.lookup(".tree-view");
				@SuppressWarnings("unchecked")
				TreeItem<TreeEntry> root = (TreeItem<TreeEntry>) tree.getRoot();
				((TreeView<TreeEntry>) tree).getSelectionModel().select(item(root, "MISSING"));
				Event.fireEvent(tree, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				return null;
			});
			Window error = h.awaitWindow(I18n.i18n("ErrorLoadClass", PROBE + "Missing"));
			DesktopHarness.press(error, ButtonType.OK.getText());
			assertTrue(fx(() -> h.face.pageArea.getActivePage().lookup(".hbox") instanceof PluginLoadError
				|| !h.face.pageArea.getActivePage().lookupAll("*").stream().filter(n -> n instanceof PluginLoadError).toList().isEmpty()));
			// a class that is no JavaFX node: PluginLoadError too
			DesktopHarness.later(() -> h.face.treeMenu.findLeaf("NOTNODE").launch(false));
			DesktopHarness.press(h.awaitWindow(I18n.i18n("NotNodeFX", "java.lang.String")), ButtonType.OK.getText());
			// a leaf's window state: full face
			fx(() -> {
				h.face.treeMenu.findLeaf("WIDE").launch(false);
				return null;
			});
			assertTrue(fx(() -> h.face.isActivePlugin((PluginTaskPane) task("WIDE"))));
			fx(() -> {
				h.face.setFullFace(false);
				return null;
			});
			// a unique leaf: launched again, its running task is brought to the front; once ended, it starts anew
			fx(() -> {
				h.face.treeMenu.findLeaf("ONCE").launch(true);
				return null;
			});
			DesktopTask once = task("ONCE");
			DesktopHarness.later(() -> h.face.treeMenu.findLeaf("ONCE").launch(true));
			answer(h, I18n.i18n("TaskExecuting", "ONCE task"), null, ButtonType.YES);
			assertEquals(once, task("ONCE"));
			fx(() -> {
				once.terminate(false);
				h.face.treeMenu.findLeaf("ONCE").launch(true);
				return null;
			});
			assertTrue(once != task("ONCE") && once.isTerminated());
		}
	}

	/** The news panel and favorites (configured, launched) of the tool bar, active tasks, detach and attach, F12 and F11. */
	@Test
	void favoritesTasksAndFullViews() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", "")); AutoCloseable s = news(h)) {
			login(h);
			// the news service in the tool bar
			assertTrue(fx(() -> TASKS.stream().anyMatch(t -> t.getWindow() instanceof AttachPane && h.face.toolBar.getItems().contains(t.getWindow()))));
			h.menu("ConfigureFavorites");
			Window favorites = h.awaitWindow(I18n.i18n("AvailableTasks"));
			fx(() -> {
				@SuppressWarnings("unchecked")
				ListView<MenuLeaf> available = (ListView<MenuLeaf>) favorites.getScene().getRoot().lookup(".list-view");
				available.getSelectionModel().select(h.face.treeMenu.findLeaf("PROBE"));
				for (Node node : favorites.getScene().getRoot().lookupAll(".button")) {
					Tooltip tip = ((Button) node).getTooltip();
					if (tip != null && I18n.i18n("AddToFavorites").equals(tip.getText())) {
						((Button) node).fire();
					}
				}
				return null;
			});
			DesktopHarness.press(favorites, I18n.i18n("Accept"));
			TaskLink link = fx(() -> (TaskLink) h.face.toolBar.getItems().stream().filter(n -> n instanceof TaskLink).findFirst().orElseThrow());
			fx(() -> {
				link.fire();
				return null;
			});
			await("the favorite's task", () -> task("PROBE") != null);
			DesktopTask task = task("PROBE");
			// the Tasks menu lists the task windows; its item brings the task to the front
			assertTrue(fx(() -> {
				for (Node each : h.face.lookupAll(".menu-bar")) {
					for (Menu menu : ((MenuBar) each).getMenus()) {
						if (I18n.i18n("Tasks").equals(menu.getText())) {
							Event.fireEvent(menu, new Event(Menu.ON_SHOWING));
							return menu.getItems().stream().anyMatch(i -> I18n.i18n("ViewTask", "PROBE task").equals(i.getText()));
						}
					}
				}
				return false;
			}));
			// active tasks
			h.menu("DisplayActiveTasks");
			Window tasks = h.awaitWindow(PROBE);
			fx(() -> {
				tasks.hide();
				return null;
			});
			// F12 and F11
			h.menu("FullTaskFace");
			await("the full face", () -> h.face.isActivePlugin((PluginTaskPane) task));
			h.menu("FullTaskFace");
			await("the face back", () -> !h.face.hasActivePlugin());
			h.menu("FullScreen");
			await("the full screen", () -> h.stage.isFullScreen());
			h.menu("FullScreen");
			await("the window back", () -> !h.stage.isFullScreen());
			// detach from the close confirmation, then attach back
			DesktopHarness.later(() -> task.terminate(true));
			DesktopHarness.press(h.awaitWindow(I18n.i18n("QueryCloseTask")), I18n.i18n("Detach"));
			await("the detached window", () -> task.getWindow() instanceof DetachedWindow && ((DetachedWindow) task.getWindow()).isShowing());
			DesktopHarness.later(() -> task.terminate(true));
			DesktopHarness.press(h.awaitWindow(I18n.i18n("QueryCloseTask")), I18n.i18n("Attach"));
			await("the attached window", () -> task.getWindow() instanceof PageWindow && h.face.detachedPages.getWindows().isEmpty());
		}
	}

	/** Clicks the control (later: it may open a dialog), which its image must make big enough to be seen and clicked. */
	private static void click(Node node) throws Exception {
		await(node + " laid out with its image", () -> node.getBoundsInLocal().getWidth() >= 8 && node.getBoundsInLocal().getHeight() >= 8);
		Bounds bounds = fx(node::getBoundsInLocal);
		DesktopHarness.later(() -> {
			if (node instanceof ButtonBase) {
				((ButtonBase) node).fire();
			} else {
				Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, bounds.getCenterX(), bounds.getCenterY(), 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
			}
		});
	}

	/** The task window's title-bar button whose images have this name. */
	private static Node button(PageWindow window, String name) throws Exception {
		return fx(() -> window.lookupAll("*").stream().filter(n -> n instanceof WindowButton && ((WindowButton) n).getImage() != null
			&& ((WindowButton) n).getImage().getUrl().contains("/" + name + "_")).findFirst().orElseThrow());
	}

	/** A task window's title-bar buttons, the tool bar's tree toggle and the tree window's pin, clicked. */
	@Test
	void windowControlsClicked() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", ""))) {
			login(h);
			fx(() -> {
				h.face.treeMenu.findLeaf("PROBE").launch(false);
				return null;
			});
			DesktopTask task = task("PROBE");
			PageWindow window = (PageWindow) task.getWindow();
			click(button(window, "maximize"));
			await("the maximized window", () -> window.getState() == State.MAXIMIZED);
			click(button(window, "restore"));
			await("the restored window", () -> window.getState() == State.NORMAL);
			click(button(window, "iconify"));
			await("the iconified window", () -> window.getState() == State.ICONIFIED);
			click(button(window, "iconify"));
			await("the window back", () -> window.getState() == State.NORMAL);
			click(button(window, "close"));
			answer(h, I18n.i18n("QueryCloseTask"), null, ButtonType.YES);
			await("the closed task", () -> task.isTerminated());
			// a plugin's OK/Cancel confirmation answered OK
			CompletableFuture<DialogAction> confirm = new CompletableFuture<>();
			DesktopHarness.later(() -> confirm.complete(Dialog.showConfirm(h.stage, "Go on?", "Confirm", DialogOption.OK_CANCEL)));
			answer(h, "Go on?", null, ButtonType.OK);
			assertEquals(DialogAction.OK, confirm.get(30, TimeUnit.SECONDS));
			// the tree: hidden, shown by the tool bar's toggle, attached by its pin
			fx(() -> {
				h.face.modeProperty.set(PanelVisibility.HIDDEN);
				return null;
			});
			click(fx(() -> h.face.toolBar.getItems().get(0)));
			await("the tree window", () -> h.face.modeProperty.get() == PanelVisibility.DISPLAYED);
			click(fx(() -> h.face.lookupAll(".button").stream().filter(n -> ((Button) n).getTooltip() != null
				&& I18n.i18n("AttachTaskMenu").equals(((Button) n).getTooltip().getText())).findFirst().orElseThrow()));
			await("the attached tree", () -> h.face.modeProperty.get() == PanelVisibility.ATTACHED);
		}
	}

	/** Answers the dialog that shows this text: the value typed in its field (if any), then the button pressed. */
	static void answer(DesktopHarness h, String text, String value, ButtonType button) throws Exception {
		Window dialog = h.awaitWindow(text);
		if (value != null) {
			DesktopHarness.fill(dialog, value);
		}
		DesktopHarness.press(dialog, button.getText());
	}

	private static List<String> pages(DesktopHarness h) {
		return h.core.listObjectNames(AccessLevel.USER, ObjectType.PAGE, "");
	}

	/** Pages new, save as, rename, open, delete (stored on the server), mosaic and cascade, page bar position. */
	@Test
	void pages() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", "") + leaf("OTHER", ""))) {
			login(h);
			h.menu("New");
			answer(h, I18n.i18n("NameNewPage"), "Two", ButtonType.OK);
			await("the new page", () -> "Two".equals(h.face.pageArea.getActivePage().getName()));
			fx(() -> {
				h.face.treeMenu.findLeaf("PROBE").launch(false);
				return null;
			});
			h.menu("SaveAs");
			answer(h, I18n.i18n("PageName"), "Saved", ButtonType.OK);
			answer(h, I18n.i18n("PageSaved", "Saved"), null, ButtonType.OK);
			assertEquals(List.of("Saved"), pages(h));
			h.menu("Rename");
			answer(h, I18n.i18n("NewPageName"), "Other", ButtonType.OK);
			await("the renamed page", () -> "Other".equals(h.face.pageArea.getActivePage().getName()));
			h.menu("Open");
			Window open = h.awaitWindow(I18n.i18n("SelectPage"));
			DesktopHarness.press(open, I18n.i18n("Accept"));
			await("the opened page", () -> h.face.pageArea.getPages().size() == 3 && "Saved".equals(h.face.pageArea.getActivePage().getName()));
			assertTrue(fx(() -> h.face.pageArea.getActivePage().getTabButton().isSelected()));
			// its task, started again with the state it had
			assertEquals("state of PROBE", task("PROBE").getArgument(String.class));
			assertTrue(fx(() -> windows(h).contains(task("PROBE").getWindow())));
			// mosaic and cascade of the windows of the page
			fx(() -> {
				h.face.treeMenu.findLeaf("OTHER").launch(false);
				return null;
			});
			h.menu("HMosaic");
			await("the horizontal mosaic", () -> windows(h).get(1).getLayoutY() > 0 && windows(h).get(1).getLayoutX() == 0);
			h.menu("VMosaic");
			await("the vertical mosaic", () -> windows(h).get(1).getLayoutX() > 0 && windows(h).get(1).getLayoutY() == 0);
			h.menu("Cascade");
			await("the cascade", () -> windows(h).get(1).getLayoutX() == 24 && windows(h).get(1).getLayoutY() == 24);
			h.menu("Delete");
			answer(h, I18n.i18n("ConfDeletePage", "Saved"), null, ButtonType.YES);
			await("the deleted page", () -> h.face.pageArea.getPages().size() == 2);
			assertEquals(List.of(), pages(h));
			// page bar position: View > Page Bar > Top
			assertEquals(PanelPosition.BOTTOM, h.face.positionProperty.get());
			fx(() -> {
				for (Node each : h.face.lookupAll(".menu-bar")) {
					for (Menu menu : ((MenuBar) each).getMenus()) {
						for (MenuItem item : menu.getItems()) {
							if (item instanceof Menu && I18n.i18n("PageBar").equals(item.getText())) {
								((RadioMenuItem) ((Menu) item).getItems().get(1)).setSelected(true);
							}
						}
					}
				}
				return null;
			});
			await("the page bar on top", () -> h.face.pageArea.getTop() != null && h.face.pageArea.getBottom() == null);
		}
	}

	private static List<Node> windows(DesktopHarness h) {
		return h.face.pageArea.getActivePage().getChildren();
	}

	/** The menu item of this i18n key in the desktop's menu bar. */
	private static MenuItem item(DesktopHarness h, String key) throws Exception {
		return fx(() -> {
			for (Node each : h.face.lookupAll(".menu-bar")) {
				for (Menu menu : ((MenuBar) each).getMenus()) {
					for (MenuItem item : menu.getItems()) {
						if (I18n.i18n(key).equals(item.getText())) {
							return item;
						}
					}
				}
			}
			throw new AssertionError(key);
		});
	}

	/** Help contents (served by the server), the desktop folder, About (licence data), the web-service log. */
	@Test
	void helpAboutAndWebServiceLog() throws Exception {
		try (DesktopHarness h = new DesktopHarness(); AutoCloseable m = menu(h, leaf("PROBE", ""))) {
			login(h);
			h.menu("HelpContents");
			h.menu("OpenDesktopFolder");
			URL help = new URL(h.core.getCodebase(), "help/index" + h.core.getServerPageExtension() + "?locale=" + Locale.getDefault());
			assertEquals(200, ((HttpURLConnection) help.openConnection()).getResponseCode());
			h.menu("AboutDesktop");
			Window about = h.awaitWindow(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(h.core.getLicense().getExpiration())));
			assertTrue(DesktopHarness.text(about.getScene().getRoot()).contains(I18n.i18n("NameOfLicensee")));
			// no error came from the help or the folder
			assertEquals(2, (int) fx(() -> Window.getWindows().size()));
			CheckMenuItem logItem = (CheckMenuItem) item(h, "LogWebServices");
			fx(() -> {
				about.hide();
				logItem.setSelected(true);
				return null;
			});
			// what the web-service log (wservicefx-N-n.txt) is given
			List<String> logged = new CopyOnWriteArrayList<>();
			Handler handler = new Handler() {
				@Override
				public void publish(LogRecord record) {
					logged.add(record.getMessage());
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			};
			Logger.getLogger("cl.pelnorex.desktopfx.app.ws").addHandler(handler);
			try {
				h.core.listObjectNames(AccessLevel.USER, ObjectType.PAGE, "");
			}
			finally {
				Logger.getLogger("cl.pelnorex.desktopfx.app.ws").removeHandler(handler);
			}
			assertTrue(logged.stream().anyMatch(text -> text.startsWith("O(") && text.contains("objectDir")), logged.toString());
			fx(() -> {
				logItem.setSelected(false);
				return null;
			});
			assertEquals(Level.OFF, h.core.getWebServiceLoggerLevel());
		}
	}

}
