/*
 * Builds the desktop's menu bar and an equal right-click context menu, and wires each item to the
 * shared DesktopFace. Most actions hand off to the face, its page area or a dialog, and each
 * handler sends failures to face.showEventError instead of letting them escape the event. View and
 * logging items are bound both ways to face or desktop properties, so the bar, the context menu
 * and the face stay in step. The Tasks and Page menus rebuild their lists of windows and pages
 * each time they open, and keep only the fixed items above their last separator.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

final class DesktopMenuBar extends MenuBar {
	/**
	 * Holds all the state the menu items read and change; every action and binding goes through
	 * it.
	 */
	private final DesktopFace face;
	/**
	 * One flag per radio item in the Page bar submenu. The submenu is built twice, once for the
	 * bar and once for the context menu, so these shared flags keep both copies selected alike.
	 * Bottom starts true, so the Bottom item is selected at first.
	 */
	private final BooleanProperty pageBarBottom = new SimpleBooleanProperty(true);
	private final BooleanProperty pageBarTop = new SimpleBooleanProperty(false);
	private final BooleanProperty pageBarHidden = new SimpleBooleanProperty(false);
	private final ContextMenu contextMenu;

	DesktopMenuBar(DesktopFace face) {
		this.face = face;
		// Pushes position changes from the face into the flags. Only the new position's flag is
		// set true; the toggle group then deselects the other radio items, and their bindings
		// clear the other flags.
		face.positionProperty.addListener((ov, oldState, state) -> {
			try {
				// A null position or an unchanged value leaves the flags alone.
				if (state != null && oldState != state) {
					switch (state) {
					case BOTTOM	:
						pageBarBottom.set(true);
						break;
					case HIDDEN	:
						pageBarHidden.set(true);
						break;
					case TOP	:
						pageBarTop.set(true);
						break;
					}
				}
			}
			catch (Throwable t) {
				// Listener failures are only logged, because there is no action event here to pass
				// to showEventError.
				Log.severe(t, "Error executing onPageBarState");
			}
		});

		// Each create call builds new items, so the bar and the context menu hold separate items
		// that act on the same face state.
		getMenus().add(createDesktopMenu());
		getMenus().add(createViewMenu());
		getMenus().add(createTasksMenu());
		getMenus().add(createPageMenu());
		getMenus().add(createHelpMenu());

		contextMenu = new ContextMenu();
		contextMenu.getItems().add(createDesktopMenu());
		contextMenu.getItems().add(createViewMenu());
		contextMenu.getItems().add(createTasksMenu());
		contextMenu.getItems().add(createPageMenu());
		contextMenu.getItems().add(createHelpMenu());
		setContextMenu(contextMenu);
	}

	//
	// Desktop menu
	//

	private Menu createDesktopMenu() {
		final Menu desktopMenu = new Menu(I18n.i18n("Desktop"));
		final ObservableList<MenuItem> list = desktopMenu.getItems();

		MenuItem mi;
		list.add(mi = new MenuItem(I18n.i18n("ChangeEmailAddress")));
		mi.setOnAction(ae -> changeEmailAddress(ae));

		list.add(mi = new MenuItem(I18n.i18n("ChangePasswordItem")));
		mi.setOnAction(ae -> changePassword(ae));

		list.add(mi = new MenuItem(I18n.i18n("RenameWorkstation")));
		mi.setOnAction(ae -> renameWorkstation(ae));

		list.add(new SeparatorMenuItem());
		list.add(mi = new MenuItem(I18n.i18n("LockApplication")));
		mi.setOnAction(ae -> lockApplication(ae));

		list.add(mi = new MenuItem(I18n.i18n("ChangeAutoLockTimeItem")));
		mi.setOnAction(ae -> changeAutoLockTime(ae));

		list.add(new SeparatorMenuItem());
		list.add(mi = new MenuItem(I18n.i18n("Logout")));
		mi.setOnAction(ae -> logout(ae));

		list.add(mi = new MenuItem(I18n.i18n("Exit")));
		mi.setOnAction(ae -> exit(ae));

		return desktopMenu;
	}

	private void changeEmailAddress(final ActionEvent ae) {
		try {
			ChangeEmailDialog.showDialog(face);
		}
		catch (Throwable t) {
			// Like every handler in this class, a failure goes to face.showEventError together
			// with the triggering event.
			face.showEventError(t, ae);
		}
	}

	private void changePassword(final ActionEvent ae) {
		try {
			ChangePasswordDialog.show(face);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void renameWorkstation(final ActionEvent ae) {
		try {
			StationNameDialog.showDialog(face);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void lockApplication(final ActionEvent ae) {
		try {
			face.scheduleLockCheck();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void changeAutoLockTime(final ActionEvent ae) {
		try {
			AutoLockTimeStage.openAutoLockTime(face);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void logout(final ActionEvent ae) {
		try {
			// runLater defers the switch to the login view until the current menu action has
			// finished processing.
			Platform.runLater(() -> { face.showLogin(true); });
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void exit(final ActionEvent ae) {
		try {
			face.requestClose();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	//
	// View menu
	//

	private Menu createViewMenu() {
		final Menu viewMenu = new Menu(I18n.i18n("View"));
		final ObservableList<MenuItem> list = viewMenu.getItems();

		CheckMenuItem checkMenuItem;

		list.add(checkMenuItem = new CheckMenuItem(I18n.i18n("MenuBar")));
		// Bound both ways: ticking the item changes the face, and a change made elsewhere updates
		// the tick.
		checkMenuItem.selectedProperty().bindBidirectional(face.menuBarVisibleProperty);

		list.add(checkMenuItem = new CheckMenuItem(I18n.i18n("IconBar")));
		checkMenuItem.selectedProperty().bindBidirectional(face.toolBarVisibleProperty);

		list.add(createPageBarMenu());

		final CheckMenuItem taskMenuItem = new CheckMenuItem(I18n.i18n("TaskMenu"));
		list.add(taskMenuItem);
		// Unlike its neighbours this item is not bound. A click flips the mode, and the mode
		// listener below then sets the tick, so the tick follows the mode rather than the click.
		taskMenuItem.setOnAction(ae -> toggleTaskMenu(ae));
		face.modeProperty.addListener((ov, oldState, state) -> {
			// Any mode other than HIDDEN counts as shown.
			taskMenuItem.setSelected(state != PanelVisibility.HIDDEN);
		});

		list.add(checkMenuItem = new CheckMenuItem(I18n.i18n("StatusBar")));
		checkMenuItem.selectedProperty().bindBidirectional(face.statusBarVisibleProperty);

		list.add(new SeparatorMenuItem());

		MenuItem menuItem;
		list.add(menuItem = new MenuItem(I18n.i18n("FullScreen")));
		menuItem.setAccelerator(KeyCombination.valueOf("F11"));
		menuItem.setOnAction(ae -> toggleFullScreen(ae));

		list.add(menuItem = new MenuItem(I18n.i18n("FullTaskFace")));
		menuItem.setAccelerator(KeyCombination.valueOf("F12"));
		menuItem.setOnAction(ae -> toggleFullTaskFace(ae));

		return viewMenu;
	}

	private void toggleTaskMenu(final ActionEvent ae) {
		try {
			// ATTACHED becomes HIDDEN; every other mode, HIDDEN included, becomes ATTACHED.
			if (face.modeProperty.get() == PanelVisibility.ATTACHED) {
				face.modeProperty.set(PanelVisibility.HIDDEN);
			}
			else {
				face.modeProperty.set(PanelVisibility.ATTACHED);
			}
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void toggleFullScreen(final ActionEvent ae) {
		try {
			final Stage shell = face.getDesktop().getPrimaryStage();
			// Switches the primary stage between full screen and windowed.
			shell.setFullScreen(shell.isFullScreen() == false);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void toggleFullTaskFace(final ActionEvent ae) {
		try {
			// Passes the negation of hasActivePlugin to setFullFace.
			face.setFullFace(face.hasActivePlugin() == false);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	//
	// Page bar menu
	//

	private Menu createPageBarMenu() {
		// Built anew on each call with its own toggle group; only the three flags it binds are
		// shared.
		final Menu pageBarMenu = new Menu(I18n.i18n("PageBar"));
		final ObservableList<MenuItem> list = pageBarMenu.getItems();

		final ToggleGroup toggleGroup = new ToggleGroup();
		// Writes the selected radio item's PanelPosition back into face.positionProperty. When the
		// change came from the face listener above, the value written is the one the face already
		// holds.
		toggleGroup.selectedToggleProperty().addListener((ov, oldTG, toggleGroup2) -> {
			try {
				// Null appears when the group has no selection and is ignored, as is a selection
				// that has not changed.
				if (toggleGroup2 != null && oldTG != toggleGroup2) {
					face.positionProperty.set((PanelPosition) toggleGroup2.getUserData());
				}
			}
			catch (Throwable t) {
				Log.severe(t, "Error executing onPageBarGroup");
			}
		});

		RadioMenuItem radioMenuItem;

		list.add(radioMenuItem = new RadioMenuItem(I18n.i18n("Bottom")));
		// Binding and user data must match: Bottom item, pageBarBottom and PanelPosition.BOTTOM
		// belong together, and likewise for Top and Hidden.
		radioMenuItem.selectedProperty().bindBidirectional(pageBarBottom);
		radioMenuItem.setUserData(PanelPosition.BOTTOM);
		radioMenuItem.setToggleGroup(toggleGroup);

		list.add(radioMenuItem = new RadioMenuItem(I18n.i18n("Top")));
		radioMenuItem.selectedProperty().bindBidirectional(pageBarTop);
		radioMenuItem.setUserData(PanelPosition.TOP);
		radioMenuItem.setToggleGroup(toggleGroup);

		list.add(radioMenuItem = new RadioMenuItem(I18n.i18n("Hidden")));
		radioMenuItem.selectedProperty().bindBidirectional(pageBarHidden);
		radioMenuItem.setUserData(PanelPosition.HIDDEN);
		radioMenuItem.setToggleGroup(toggleGroup);

		return pageBarMenu;
	}

	//
	// Task menu
	//

	private Menu createTasksMenu() {
		final Menu tasksMenu = new Menu(I18n.i18n("Tasks"));
		final ObservableList<MenuItem> list = tasksMenu.getItems();

		// Rebuilds the window list each time the menu opens, so it shows the windows open at that
		// moment.
		tasksMenu.setOnShowing(ae -> refreshTaskMenu(ae));

		MenuItem mi;
		list.add(mi = new MenuItem(I18n.i18n("ConfigureFavorites")));
		mi.setOnAction(ae -> configureFavorites(ae));

		list.add(mi = new MenuItem(I18n.i18n("DisplayActiveTasks")));
		mi.setOnAction(ae -> displayActiveTasks(ae));

		// Marks where the list of windows starts; refreshTaskMenu deletes everything after the
		// last separator.
		list.add(new SeparatorMenuItem());

		return tasksMenu;
	}

	private void activateTask(final ActionEvent ae) {
		try {
			// refreshTaskMenu stores the window as the item's user data; any other user data is
			// ignored.
			final Object source = ((MenuItem) ae.getSource()).getUserData();
			if (source instanceof FaceTaskWindow) {
				final FaceTaskWindow task = (FaceTaskWindow) source;
				task.toFront();
			}
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void refreshTaskMenu(final Event e) {
		try {
			FaceTaskWindow window;
			MenuItem ti;
			CheckMenuItem tm;

			final Menu taskMenu = (Menu) e.getSource();
			final ObservableList<MenuItem> list = taskMenu.getItems();

			// Walks backwards and removes items until it meets a separator, so only the old window
			// list goes and the fixed items stay.
			for (int i = list.size() - 1; i >= 0; i--) {
				ti = list.get(i);

				if (ti instanceof SeparatorMenuItem) {
					break;
				}
				list.remove(i);
			}

			final List<FaceTaskWindow> windows = new ArrayList<FaceTaskWindow>();
			// The last child of the top page is drawn above its siblings and counts as the active
			// task; an empty page has none.
			final DesktopPage topPage = face.topPage();
			ObservableList<Node> children = topPage.getChildren();
			final PageWindow activeTask = children.size() > 0 ? (PageWindow) children.get(children.size() - 1) : null;

			// Casts every child to PageWindow, so a child of any other type raises a
			// ClassCastException that ends up in showEventError.
			for (Node node : children) {
				windows.add((PageWindow) node);
			}

			// Detached windows join the list but never match activeTask, so they always appear
			// unchecked.
			windows.addAll(face.detachedPages.getWindows());
			// Sorts page and detached windows together by title; a null title makes the comparator
			// throw.
			Collections.sort(windows, Comparator.comparing(TaskWindow::getTitle));

			for (int i = 0; i < windows.size(); i++) {
				tm = new CheckMenuItem();
				window = windows.get(i);
				tm.setText(I18n.i18n("ViewTask", window.getTitle()));
				if (activeTask == window) {
					tm.setSelected(true);
				}
				tm.setOnAction(ae -> activateTask(ae));
				tm.setUserData(window);
				list.add(tm);
			}
		}
		catch (Throwable t) {
			face.showEventError(t, e);
		}
	}

	private void configureFavorites(final ActionEvent ae) {
		try {
			FavoritesDialog.openDialog(face);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void displayActiveTasks(final ActionEvent ae) {
		try {
			ActiveTasksDialog.open(face);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	//
	// Page menu
	//

	private Menu createPageMenu() {
		final Menu pageMenu = new Menu(I18n.i18n("Page"));
		final ObservableList<MenuItem> list = pageMenu.getItems();

		// Same scheme as the Tasks menu: the page entries are rebuilt after the last separator
		// each time the menu opens.
		pageMenu.setOnShowing(ae -> refreshPageMenu(ae));

		MenuItem mi;
		list.add(mi = new MenuItem(I18n.i18n("New")));
		mi.setOnAction(ae -> newPage(ae));
		list.add(mi = new MenuItem(I18n.i18n("Open")));
		mi.setOnAction(ae -> openPage(ae));
		list.add(mi = new MenuItem(I18n.i18n("Close")));
		mi.setOnAction(ae -> closePage(ae));

		list.add(new SeparatorMenuItem());

		list.add(mi = new MenuItem(I18n.i18n("SaveAs")));
		mi.setOnAction(ae -> savePageAs(ae));
		list.add(mi = new MenuItem(I18n.i18n("Rename")));
		mi.setOnAction(ae -> renamePage(ae));
		list.add(mi = new MenuItem(I18n.i18n("Delete")));
		mi.setOnAction(ae -> deletePage(ae));

		list.add(new SeparatorMenuItem());

		list.add(mi = new MenuItem(I18n.i18n("HMosaic")));
		mi.setOnAction(ae -> horizontalMosaic(ae));
		list.add(mi = new MenuItem(I18n.i18n("VMosaic")));
		mi.setOnAction(ae -> verticalMosaic(ae));
		list.add(mi = new MenuItem(I18n.i18n("Cascade")));
		mi.setOnAction(ae -> cascadePages(ae));

		list.add(new SeparatorMenuItem());

		return pageMenu;
	}

	private void refreshPageMenu(final Event e) {
		try {
			MenuItem pi, pm;

			Menu pageMenu = (Menu) e.getSource();
			ObservableList<MenuItem> list = pageMenu.getItems();

			// Removes the previous page entries and stops at the last separator.
			for (int i = list.size() - 1; i >= 0; i--) {
				pi = list.get(i);

				if (pi instanceof SeparatorMenuItem) {
					break;
				}
				list.remove(i);
			}

			// The tick follows topPage; for example, with pages A, B and C and B on top, only B is
			// checked.
			DesktopPage activePage = face.topPage();
			for (DesktopPage page : face.pageArea.getPages()) {
				pm = new CheckMenuItem();
				pm.setText(I18n.i18n("ViewPage", page.getName()));
				if (activePage == page) {
					((CheckMenuItem) pm).setSelected(true);
				}

				// Each lambda captures its own page, so no user data is needed here.
				pm.setOnAction(ae -> page.toFront());
				list.add(pm);
			}
		}
		catch (Throwable t) {
			face.showEventError(t, e);
		}
	}

	private void newPage(final ActionEvent ae) {
		try {
			face.pageArea.newPage();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void openPage(final ActionEvent ae) {
		try {
			face.pageArea.openPage();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void closePage(final ActionEvent ae) {
		try {
			face.pageArea.closePage();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void savePageAs(final ActionEvent ae) {
		try {
			face.pageArea.savePageAs();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void renamePage(final ActionEvent ae) {
		try {
			face.pageArea.renamePage();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void deletePage(final ActionEvent ae) {
		try {
			face.pageArea.deletePage();
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void horizontalMosaic(final ActionEvent ae) {
		try {
			final DesktopPage activePage = face.pageArea.getActivePage();
			// Nothing happens when there is no active page or the page holds no windows.
			if (activePage == null) {
				return;
			}
			final ObservableList<Node> children = activePage.getChildren();
			final int count = children.size();
			if (count <= 0) {
				return;
			}

			final double width = activePage.getWidth();
			// Splits the height evenly: on an 800x600 page with 3 windows, each gets 800x200 at y
			// = 0, 200 and 400.
			final double height = activePage.getHeight() / count;
			double top = 0;

			for (Node node : children) {
				final PageWindow window = (PageWindow) node;

				// Restores each window to NORMAL before placing it; windows are placed in
				// child-list order, starting at the top.
				window.setState(TaskWindow.State.NORMAL);
				window.setLayoutX(0);
				window.setLayoutY(top);
				window.setPrefWidth(width);
				window.setPrefHeight(height);
				top += height;
			}
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void verticalMosaic(final ActionEvent ae) {
		try {
			final DesktopPage activePage = face.pageArea.getActivePage();
			if (activePage == null) {
				return;
			}
			final ObservableList<Node> children = activePage.getChildren();
			final int count = children.size();
			if (count <= 0) {
				return;
			}

			// Splits the width evenly: 3 windows on 800x600 each get about 266.67x600 at x = 0,
			// 266.67 and 533.33.
			final double width = activePage.getWidth() / count;
			final double height = activePage.getHeight();
			double left = 0;

			for (Node node : children) {
				final PageWindow window = (PageWindow) node;

				window.setState(TaskWindow.State.NORMAL);
				window.setLayoutX(left);
				window.setLayoutY(0);
				window.setPrefWidth(width);
				window.setPrefHeight(height);
				left += width;
			}
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void cascadePages(final ActionEvent ae) {
		try {
			final DesktopPage activePage = face.pageArea.getActivePage();
			if (activePage == null) {
				return;
			}
			final ObservableList<Node> children = activePage.getChildren();
			final int count = children.size();
			if (count <= 0) {
				return;
			}

			// Each window shrinks by 24 for every extra window, so the last one, offset by
			// 24*(count-1), ends at the page edge. For example, 3 windows on 800x600 are each
			// 752x552 at (0,0), (24,24) and (48,48).
			final double width = activePage.getWidth() - (24.0 * (count - 1));
			final double height = activePage.getHeight() - (24.0 * (count - 1));
			double top = 0;
			double left = 0;

			for (Node node : children) {
				final PageWindow window = (PageWindow) node;

				window.setState(TaskWindow.State.NORMAL);
				window.setLayoutX(left);
				window.setLayoutY(top);
				window.setPrefWidth(width);
				window.setPrefHeight(height);
				top += 24;
				left += 24;
			}
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	//
	// Help menu
	//

	private Menu createHelpMenu() {
		final Menu helpMenu = new Menu(I18n.i18n("Help"));
		final ObservableList<MenuItem> list = helpMenu.getItems();

		MenuItem mi;
		list.add(mi = new MenuItem(I18n.i18n("HelpContents")));
		mi.setOnAction(ae -> showHelpContents(ae));

		list.add(new SeparatorMenuItem());
		list.add(mi = new MenuItem(I18n.i18n("CopyCredentials")));
		mi.setOnAction(ae -> copyCredentials(ae));

		list.add(mi = new MenuItem(I18n.i18n("OpenDesktopFolder")));
		mi.setOnAction(ae -> openDesktopFolder(ae));

		list.add(new SeparatorMenuItem());

		CheckMenuItem menuItem;
		list.add(menuItem = new CheckMenuItem(I18n.i18n("LogWebServices")));
		// The logging toggles are bound both ways, to the face's web-service flag and to the
		// desktop's tracing properties.
		menuItem.selectedProperty().bindBidirectional(face.webServiceLoggingProperty);

		list.add(menuItem = new CheckMenuItem(I18n.i18n("LogNetServer")));
		menuItem.selectedProperty().bindBidirectional(face.getDesktop().netServerTracing());

		list.add(menuItem = new CheckMenuItem(I18n.i18n("LogNetSwitch")));
		menuItem.selectedProperty().bindBidirectional(face.getDesktop().netSwitchTracing());

		list.add(new SeparatorMenuItem());
		list.add(mi = new MenuItem(I18n.i18n("AboutDesktop")));
		mi.setOnAction(ae -> showAbout(ae));

		return helpMenu;
	}

	private void showHelpContents(final ActionEvent ae) {
		try {
			final Desktop desktop = face.getDesktop();
			// A configured help URL wins; when it is missing or empty, a page under help/ with the
			// server's page extension is used.
			String helpURI = desktop.getConfig().getString("desktopfx.help.url");

			if (helpURI == null || helpURI.isEmpty()) {
				helpURI = "help/index" + desktop.getServerPageExtension();
			}
			
			// add locale parameter to the URI
			char sep = helpURI.indexOf('?') < 0 ? '?' : '&';
			// Locale.toString gives a form such as en_US, so help/index?x=1 becomes
			// help/index?x=1&locale=en_US.
			helpURI += sep + "locale=" + Locale.getDefault();

			// Resolved against the codebase: a relative path is joined to it, while an absolute
			// URL in the configuration replaces it.
			final URL url = new URL(desktop.getCodebase(), helpURI);
			desktop.showDocument(url.toExternalForm());
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void copyCredentials(final ActionEvent ae) {
		try {
			final ClipboardContent content = new ClipboardContent();
			// Puts the auto-login parameter string on the system clipboard as plain text, then
			// confirms with a message.
			content.putString(face.getDesktop().getAutoLoginParameters());
			Clipboard.getSystemClipboard().setContent(content);

			Dialog.showMessage(this, I18n.i18n("CreCopiedClipboard"), I18n.i18n("CopyCredentials"));
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void openDesktopFolder(final ActionEvent ae) {
		try {
			final Desktop desktop = face.getDesktop();
			// Turns the home directory into a file URL so showDocument can open it like any other
			// link.
			final String link = desktop.getHomeDirectory().toURI().toURL().toExternalForm();
			desktop.showDocument(link);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}

	private void showAbout(final ActionEvent ae) {
		try {
			AboutDialog.show(face);
		}
		catch (Throwable t) {
			face.showEventError(t, ae);
		}
	}
}
