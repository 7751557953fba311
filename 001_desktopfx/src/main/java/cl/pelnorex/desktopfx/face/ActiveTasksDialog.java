/*
 * Shows a non-modal window that lists the running plugin tasks in a five-column table, with one
 * row for each task returned by the face's collectPlugins. The constructor builds the menu bar,
 * the table and the scene, then calls reload to fill the rows. The Refresh menu item (Ctrl+R)
 * calls the same reload, so the table is rebuilt from scratch each time. Rows hold string
 * snapshots taken at reload time. When shown, the window stretches to the owner's width and docks
 * against the owner's bottom edge at a fixed height of 185.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.Collections;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog listing the active tasks.
 */
final class ActiveTasksDialog extends Stage {

	//- INSTANCE VARIABLES -------------------------------------------------------------------------

	/** Desktop face. */
	private final DesktopFace face;
	/** Table of tasks. */
	private final TableView<TaskRow> table;
	/** Items of table. */
	private final ObservableList<TaskRow> items;

	//- INSTANCE VARIABLES -------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	private ActiveTasksDialog(DesktopFace face) {
		super();
		// The face is needed for the icon, the owner stage, the task list and error reporting, so
		// a null face fails here before any of those calls.
		if (face == null)
			throw new NullPointerException("face is null");
		this.face = face;

		setResizable(true);
		// With no modality the main desktop window keeps taking input while this list is open.
		initModality(Modality.NONE);
		setTitle(I18n.i18n("ActiveTasks"));
		initStyle(StageStyle.DECORATED);
		// Runs once the stage is on screen, so the size and position set in resizeToOwner take the
		// place of the default placement.
		setOnShown(e -> resizeToOwner((WindowEvent) e));
		getIcons().add(face.getWindowIcon());

		// Owner and size are defined before "setScene"
		initOwner(face.getDesktop().getPrimaryStage());
		BorderPane formPane = new BorderPane();
		// The preferred size matches what resizeToOwner applies later: the owner's current width
		// and a height of 185.
		formPane.setPrefSize(getOwner().getWidth(), 185);

		// Menu bar
		formPane.setTop(new TasksMenuBar());

		// Tasks
		table = new TableView<>();
		// Columns are resized so that together they fill the table width, and the preferred widths
		// below only set their starting sizes.
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		TableColumn<TaskRow, String> nameColumn = new TableColumn<>(I18n.i18n("Name"));
		// The cell shows the row's own StringProperty, so the cell observes that property rather
		// than a copy of its value.
		nameColumn.setCellValueFactory(f -> f.getValue().pluginName);
		// The table is never made editable, so these text-field cells only display their values.
		nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		nameColumn.setPrefWidth(50.0);
		table.getColumns().add(nameColumn);

		TableColumn<TaskRow, String> mainColumn = new TableColumn<>(I18n.i18n("Class"));
		mainColumn.setCellValueFactory(f -> f.getValue().pluginClass);
		mainColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		mainColumn.setPrefWidth(170.0);
		table.getColumns().add(mainColumn);

		TableColumn<TaskRow, String> versionColumn = new TableColumn<>(I18n.i18n("Version"));
		versionColumn.setCellValueFactory(f -> f.getValue().pluginVersion);
		versionColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		versionColumn.setPrefWidth(100.0);
		table.getColumns().add(versionColumn);

		TableColumn<TaskRow, String> titleColumn = new TableColumn<>(I18n.i18n("Title"));
		titleColumn.setCellValueFactory(f -> f.getValue().pluginTitle);
		titleColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		titleColumn.setPrefWidth(170.0);
		table.getColumns().add(titleColumn);

		TableColumn<TaskRow, String> pageColumn = new TableColumn<>(I18n.i18n("Page"));
		pageColumn.setCellValueFactory(f -> f.getValue().pageName);
		pageColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		pageColumn.setPrefWidth(100.0);
		table.getColumns().add(pageColumn);

		items = FXCollections.observableArrayList();
		table.setItems(items);
		formPane.setCenter(table);

		// Show scene
		setScene(new Scene(formPane));

		// Fills the rows during construction, so the dialog opens already populated.
		reload();
	}

	//------------------------------------------------------------------------------------
	private void resizeToOwner(WindowEvent event) {
		Window ownerWindow = getOwner();
		// Without an owner the stage keeps the placement the platform chose.
		if (ownerWindow != null) {
			setWidth(ownerWindow.getWidth());
			setHeight(185.0);
			setX(ownerWindow.getX());
			// Puts the dialog's bottom edge on the owner's bottom edge; for example, an owner at
			// y=100 with height 800 gives y = 100 + 800 - 185 = 715.
			setY(ownerWindow.getY() + ownerWindow.getHeight() - this.getHeight());
		}
	} // resizeToOwner

	//- GENERAL METHODS ----------------------------------------------------------------------------

	//------------------------------------------------------------------------------------
	private void reload() {
		// Clearing first makes a refresh replace the rows instead of appending duplicates.
		items.clear();
		Set<PluginTaskPane> tasks = face.collectPlugins();
		// With no tasks the table stays empty, and the selection of row 0 below is skipped.
		if (tasks.size() == 0)
			return;

		for (PluginTaskPane task : tasks) {
			items.add(new TaskRow(task));
		}
		// Orders rows by plugin name with String.compareTo, which is case-sensitive, so "Zeta"
		// sorts before "alpha".
		Collections.sort(items, (e1, e2) -> e1.pluginName.get().compareTo(e2.pluginName.get()));
		// Selects the first row of the sorted list, so a refresh always resets the selection to
		// the top.
		table.getSelectionModel().clearAndSelect(0);
	} // reload

	//- BUSINESS METHODS ---------------------------------------------------------------------------

	/**
	 * Create and show dialog.
	 *
	 * @param face the desktop face
	 */
	static void open(DesktopFace face) {
		new ActiveTasksDialog(face).showAndWait();
	}

	//- PRIVATE CLASSES ----------------------------------------------------------------------------

	//------------------------------------------------------------------------------------
	final class TasksMenuBar extends MenuBar {

		private ActiveTasksDialog owner;

		private TasksMenuBar() {
			super();
			// Keeps the enclosing dialog, whose reload and face the refresh handler use.
			owner = ActiveTasksDialog.this;

			// Tasks menu
			Menu menu; MenuItem item;
			getMenus().add(menu = new Menu(I18n.i18n("Tasks")));
			menu.getItems().add(item = new MenuItem(I18n.i18n("Refresh")));
			// The accelerator fires while the dialog has focus, with the same effect as choosing
			// Refresh.
			item.setAccelerator(KeyCombination.valueOf("Ctrl+R"));
			item.setOnAction(e -> onRefresh((ActionEvent) e));
		}

		//------------------------------------------------------------------------------------
		private void onRefresh(ActionEvent event) {
			// A failing reload is reported through the face, so the exception never escapes the
			// event handler.
			try {
				owner.reload();
			}
			catch (Throwable e) {
				owner.face.showEventError(e, event);
			}
		} // onRefresh

	} // TasksMenuBar


	//------------------------------------------------------------------------------------
	/**
	 * Row in table of tasks.
	 */
	static final class TaskRow {

		/** Plugin name. */
		private final StringProperty pluginName;
		/** Plugin main class. */
		private final StringProperty pluginClass;
		/** Plugin version. */
		private final StringProperty pluginVersion;
		/** Plugin window title. */
		private final StringProperty pluginTitle;
		/** Page name. */
		private final StringProperty pageName;

		//---------------------------------------------------------------------------------
		private TaskRow(PluginTaskPane task) {
			// Every value is copied when the row is built; later changes, such as a new window
			// title, appear only after Refresh.
			pluginName = new SimpleStringProperty(this, "pluginName", task.getPluginName());
			// Shows the fully qualified name of the plugin's main class.
			pluginClass = new SimpleStringProperty(this, "pluginMain", task.getPluginClass().getName());
			pluginVersion = new SimpleStringProperty(this, "pluginVersion", task.getPluginVersion());
			pluginTitle = new SimpleStringProperty(this, "pluginTitle", task.getPluginWindow().getTitle());
			// Reads the name of the page that holds the plugin window.
			pageName = new SimpleStringProperty(this, "pageName", task.getPluginWindow().getPage().getName());
		}

	} // TaskRow

}
