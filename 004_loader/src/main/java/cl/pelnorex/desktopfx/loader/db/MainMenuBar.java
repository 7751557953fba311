/*
 * Builds the menu bar with a connect/disconnect toggle, import, export, delete, exit and an About
 * entry. Every action is passed on to the ObjectBrowser given to the constructor. Any Throwable
 * from a handler is sent to that browser's showError. The bar shares the browser's preferences to
 * remember the last import and export directories. Import, export and delete are enabled only
 * while connected, and they start disabled.
 */
package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCombination;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

final class MainMenuBar extends MenuBar {

	private final Preferences preferences;
	private final ObjectBrowser mainPane;
	/**
	 * The fallback initial directory for both choosers when a remembered directory no longer
	 * exists.
	 */
	private final File homeDir;

	/**
	 * Both choosers are created on first use and then reused, so their filters and title are set
	 * only once.
	 */
	private DirectoryChooser exportChooser;
	private FileChooser importChooser;
	private File importDir;
	private File exportDir;

	private MenuItem importItem;
	private MenuItem exportItem;
	private MenuItem deleteItem;

	MainMenuBar(ObjectBrowser mainPane) {
		this.mainPane = mainPane;
		preferences = mainPane.getPreferences();
		String userHome = System.getProperty("user.home", ".");
		homeDir = new File(userHome);
		// A remembered directory defaults to the user's home, or to "." when the user.home
		// property is absent.
		importDir = new File(preferences.get("import.ini.dir", userHome));
		exportDir = new File(preferences.get("export.ini.dir", userHome));

		ObservableList<Menu> mbl = getMenus();

		Menu mainMenu = new Menu(I18n.translate("Main"));
		ObservableList<MenuItem> il = mainMenu.getItems();

		MenuItem item = new MenuItem(I18n.translate("Connect3D"));
		item.setAccelerator(KeyCombination.valueOf("Ctrl+O"));
		item.setOnAction((event) -> {
			try {
				DatabaseType dbt = null;
				// the item's user data tells whether a connection is open
				boolean connected = (Boolean) item.getUserData();
				if (connected) {
					item.setAccelerator(KeyCombination.valueOf("Ctrl+O"));
					item.setText(I18n.translate("Connect3D"));
				} else {
					dbt = ConnectionDialog.prompt(mainPane);
					// If the dialog is cancelled, the handler returns before anything is toggled,
					// so the item, the enabled states and the browser stay disconnected.
					if (dbt == null) {
						return;
					}
					item.setAccelerator(KeyCombination.valueOf("Ctrl+K"));
					item.setText(I18n.translate("Disconnect"));
				}
				setDataItemsEnabled(!connected);
				item.setUserData(!connected);
				// When disconnecting, dbt is still null here, so selectType receives null.
				mainPane.selectType(dbt);
			} catch (Throwable e) {
				mainPane.showError(e);
			}
		});
		item.setUserData(Boolean.FALSE);
		il.add(item);

		il.add(new SeparatorMenuItem());

		importItem = new MenuItem(I18n.translate("ImportItems3D"));
		importItem.setAccelerator(KeyCombination.valueOf("Ctrl+I"));
		importItem.setOnAction((event) -> {
			try {
				if (importChooser == null) {
					importChooser = new FileChooser();
					importChooser.getExtensionFilters().addAll(
							new FileChooser.ExtensionFilter(I18n.translate("DeskFiles"), "*.xml", "*.properties"),
							new FileChooser.ExtensionFilter(I18n.translate("AllFiles"), "*.*"));
					importChooser.setTitle(I18n.translate("SelInpFiles"));
				}
				// If neither directory exists, the initial directory is left unchanged, either
				// from an earlier call or the platform default.
				if (importDir.exists()) {
					importChooser.setInitialDirectory(importDir);
				} else if (homeDir.exists()) {
					importChooser.setInitialDirectory(homeDir);
				}
				List<File> files = importChooser.showOpenMultipleDialog(getScene().getWindow());
				if (files == null || files.size() <= 0) {
					return;
				}
				// Only the parent of the first selected file is remembered. Files chosen in one
				// open dialog share one directory.
				importDir = files.get(0).getParentFile();
				preferences.put("import.ini.dir", importDir.getPath());
				mainPane.importFiles(importItem.getText(), files);
			} catch (Throwable e) {
				mainPane.showError(e);
			}
		});
		il.add(importItem);

		exportItem = new MenuItem(I18n.translate("ExportItems3D"));
		exportItem.setAccelerator(KeyCombination.valueOf("Ctrl+E"));
		exportItem.setOnAction((event) -> {
			try {
				if (exportChooser == null) {
					exportChooser = new DirectoryChooser();
					exportChooser.setTitle(I18n.translate("SelExpDir"));
				}
				if (exportDir.exists()) {
					exportChooser.setInitialDirectory(exportDir);
				} else if (homeDir.exists()) {
					exportChooser.setInitialDirectory(homeDir);
				}
				// A null result means the dialog was cancelled, and the remembered directory is
				// kept.
				File dir = exportChooser.showDialog(getScene().getWindow());
				if (dir == null) {
					return;
				}
				exportDir = dir;
				preferences.put("export.ini.dir", exportDir.getPath());
				mainPane.exportSelected(exportItem.getText(), dir);
			} catch (Throwable e) {
				mainPane.showError(e);
			}
		});
		il.add(exportItem);

		deleteItem = new MenuItem(I18n.translate("DeleteItems3D"));
		deleteItem.setAccelerator(KeyCombination.valueOf("Ctrl+D"));
		deleteItem.setOnAction((event) -> {
			try {
				mainPane.deleteSelected(deleteItem.getText());
			} catch (Throwable e) {
				mainPane.showError(e);
			}
		});
		il.add(deleteItem);

		il.add(new SeparatorMenuItem());

		MenuItem exitItem = new MenuItem(I18n.translate("Exit"));
		exitItem.setAccelerator(KeyCombination.valueOf("Alt+F4"));
		exitItem.setOnAction((event) -> {
			try {
				// Hiding the window fires the onHiding handler in LoaderApp, which saves the
				// window geometry.
				getScene().getWindow().hide();
			} catch (Throwable e) {
				mainPane.showError(e);
			}
		});
		il.add(exitItem);

		mbl.add(mainMenu);

		mbl = getMenus();
		Menu helpMenu = new Menu(I18n.translate("Help"));

		il = helpMenu.getItems();
		MenuItem aboutMenu = new MenuItem(I18n.translate("AboutLoader"));
		aboutMenu.setOnAction((event) -> {
			showAbout(event);
		});
		il.add(aboutMenu);

		mbl.add(helpMenu);

		// This call must come after import, export and delete are created, because
		// setDataItemsEnabled calls methods on all three.
		setDataItemsEnabled(false);
	}

	private void showAbout(ActionEvent event) {
		try {
			AboutDialog.open(mainPane);
		} catch (Throwable e) {
			mainPane.showError(e);
		}
	}

	/**
	 * The flag is inverted because setDisable takes the opposite sense. Passing true enables all
	 * three data items.
	 */
	private void setDataItemsEnabled(boolean enable) {
		importItem.setDisable(!enable);
		exportItem.setDisable(!enable);
		deleteItem.setDisable(!enable);
	}

}
