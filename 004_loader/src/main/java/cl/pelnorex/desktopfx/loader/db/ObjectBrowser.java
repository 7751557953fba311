/*
 * Builds the loader's main window pane: a combo box of object kinds, a name filter and a
 * multi-select list on the left, a read-only title and content view in the centre, a menu bar on
 * top and a status bar below. selectType() binds the pane to a database connection held in
 * selectedType. Picking a kind in the combo box loads that kind's items through
 * ObjectType.loadItems into filteredItems, and filterItems copies the matching ones into the
 * list's observable items. Delete, import and export act on the chosen kind and connection and
 * then reload the list, and every event handler reports failures through showError.
 */
package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.Main;
import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

final class ObjectBrowser extends BorderPane {
    private final ObservableList<ObjectType<?>> types;
    /**
     * Rows the list actually shows: the subset of filteredItems that passes the current name
     * filter. The selection listener and the drag handlers read from it through itemList.
     */
    private final ObservableList<StoredItem> items;
    private final ComboBox<ObjectType<?>> typeBox;
    private final ListView<StoredItem> itemList;
    private final StatusBar statusBar;
    private final Preferences preferences;
    private final TextField nameFilter, titleField;
    private final TextArea contentArea;
    /**
     * Every item loaded for the chosen kind, before any filtering. It is null when no kind is
     * chosen or while a reload is starting, and filterItems then shows an empty list.
     */
    private List<? extends StoredItem> filteredItems;
    /**
     * The active connection, or null while disconnected. acceptDrag, dropFiles, importFiles and
     * exportSelected refuse to act without it.
     */
    private DatabaseType selectedType;

    /**
     * Created lazily on first use, because initOwner needs the window, and the window exists only
     * once this pane has been placed in a scene.
     */
    private Alert infoAlert, confirmAlert;

    ObjectBrowser(Preferences pr) throws SQLException {
        preferences = pr;
        setTop(new MainMenuBar(this));
        final VBox top = new VBox(2), centerPane = new VBox(2);

        top.setPadding(new Insets(2, 2, 0, 2));
        types = FXCollections.observableArrayList();
        // Order matters: selectType() picks element 0, so the menu kind is the one shown right
        // after connecting.
        types.add(new MenuType(this));
        types.add(new PluginKind(this));
        types.add(new PropertiesKind(this));
        types.add(new ServiceKind(this));
        typeBox = new ComboBox<>();
        typeBox.setPromptText(I18n.translate("SelObjType"));
        // A ComboBox fires its action whenever its value changes, including the programmatic
        // changes made in selectType(), so those changes also reload the list.
        typeBox.setOnAction(event -> reloadItems());
        typeBox.setStyle("-fx-background-radius: 0;");
        typeBox.setMaxWidth(Double.MAX_VALUE);
        top.getChildren().add(typeBox);
        nameFilter = new UpperCaseTextField();
        // Re-filters on every edit against the list already loaded, without querying the database
        // again.
        nameFilter.textProperty().addListener((ob, oldValue, newValue) -> filterItems(newValue));
        nameFilter.setStyle("-fx-background-radius: 0; -fx-text-fill: red;");
        nameFilter.setPromptText(I18n.translate("NameFilter"));
        HBox.setHgrow(nameFilter, Priority.ALWAYS);
        top.getChildren().add(nameFilter);
        items = FXCollections.observableArrayList();
        itemList = new ListView<>();
        // Multiple selection lets delete, export and drag act on several items at once.
        itemList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        itemList.setOnDragDetected(this::startDrag);
        itemList.setOnDragDone(this::finishDrag);
        VBox.setVgrow(itemList, Priority.ALWAYS);
        itemList.setItems(items);
        top.getChildren().add(itemList);
        setLeft(top);
        centerPane.setPadding(new Insets(2, 2, 0, 0));
        titleField = new TextField();
        titleField.setStyle("-fx-background-radius: 0; -fx-font-weight: bold;");
        titleField.setMaxWidth(Double.MAX_VALUE);
        titleField.setFocusTraversable(false);
        titleField.setAlignment(Pos.CENTER);
        titleField.setEditable(false);
        centerPane.getChildren().add(titleField);
        contentArea = new TextArea();
        contentArea.setStyle("-fx-background-radius: 0; -fx-font-family: Consolas, Monospaced;");
        contentArea.setFocusTraversable(false);
        contentArea.setEditable(false);
        VBox.setVgrow(contentArea, Priority.ALWAYS);
        centerPane.getChildren().add(contentArea);
        // Shows the selected item's getUser() text as the title and its getUrl() text as the body;
        // a ContentItem decompresses that body on first request and caches it. A null selection,
        // as after the items are cleared, blanks both fields.
        itemList.getSelectionModel().selectedItemProperty().addListener((ob, oldValue, newValue) -> {
            try {
                if (newValue == null) {
                    this.titleField.setText(null);
                    this.contentArea.setText(null);
                } else {
                    this.titleField.setText(newValue.getUser());
                    this.contentArea.setText(newValue.getUrl());
                }
            } catch (Throwable t) {
                showError(t);
            }
        });
        setCenter(centerPane);
        statusBar = new StatusBar();
        setBottom(statusBar);
        // Drag handlers sit on the whole pane, so files dropped anywhere on it are handled.
        setOnDragOver(this::acceptDrag);
        setOnDragDropped(this::dropFiles);
        // Starts disconnected, so the combo box offers no kinds until a connection is selected.
        selectType(null);
    }

    /**
     * Obtiene el objeto que permite por acceder a las preferencias de usuario.
     */
    final Preferences getPreferences() {
        return preferences;
    }

    /**
     * Rellena la lista de objetos almacenados con la informaci\u00f3n le\u00edda desde la base de datos.
     */
    @SuppressWarnings("unchecked")
    private void reloadItems() {
        // Clears the view first, so a failed load leaves an empty list rather than the previous
        // kind's items. It then loads every item of the chosen kind and reapplies the current
        // filter text.
        try {
            final ObjectType<?> t;
            titleField.setText(null);
            contentArea.setText(null);
            items.clear();
            filteredItems = null;
            if ((t = typeBox.getValue()) != null) {
                filteredItems = ((ObjectType<StoredItem>) t).loadItems(selectedType);
                filterItems(nameFilter.getText());
            }
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * Filtra la lista de objetos seg\u00fan el texto ingresado por el usuario
     * como criterio de b\u00fasqueda.
     */
    private void filterItems(String filter) {
        try {
            items.clear();
            if (filteredItems != null) {
                // A null or empty filter shows every loaded item. Otherwise the text is normalized
                // and an item is kept when that text occurs anywhere in its currentSchema() value.
                // For example, if the normalized filter is "MEN", an item returning "MAIN_MENU" is
                // kept, while one returning null or an empty string never matches.
                if (filter != null && !filter.isEmpty()) {
                    filter = AppUtil.normalize(filter);
                    for (StoredItem item : filteredItems) {
                        String s = item.currentSchema();
                        if (s != null && !s.isEmpty() && s.indexOf(filter) != -1) {
                            items.add(item);
                        }
                    }
                } else {
                    items.addAll(filteredItems);
                }
            }
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * Evento invocado cuando se arrastra algo sobre el control de tabla.
     */
    private void acceptDrag(DragEvent event) {
        try {
            // Accepts only dragged files, only as a copy, and only while connected with a kind
            // chosen; otherwise the drop is refused.
            if (selectedType != null && typeBox.getValue() != null) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY);
                }
            }
            // Consumed in every case, so the event does not travel on to parent nodes.
            event.consume();
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * Evento invocado cuando se suelta en el control de tabla uno o m\u00e1s objetos
     * extra\u00eddos previamente desde la misma aplicaci\u00f3n u otros archivos
     * arrastrados desde el escritorio.
     */
    private void dropFiles(DragEvent event) {
        try {
            if (selectedType != null && typeBox.getValue() != null) {
                final Dragboard dragboard;
                final boolean success;
                final List<File> files;
                // success is true only when the dragboard carries files; without files, nothing is
                // imported.
                if ((success = (dragboard = event.getDragboard()).hasFiles())) {
                    files = dragboard.getFiles();
                } else {
                    files = null;
                }
                // The drop is reported complete before the import runs. An import failure is
                // therefore shown through showError and not returned to the drag source.
                event.setDropCompleted(success);
                if (files != null && files.size() > 0) {
                    // Reuses importFiles, so the dropped files are stored and the list is
                    // reloaded.
                    importFiles(I18n.translate("ImportItems3D"), files);
                }
            }
            event.consume();
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * Evento invocado cuando se arrastra uno o más objetos almacendos en la base de datos
     * desde el control de tabla hacia el Explorador de Windows, Explorad de Archivos o cualquier otro
     * sistema que acepte el arrastre y pueda cargar el contenido desde un archivo temporal.
     */
    private void startDrag(MouseEvent event) {
        try {
            final ObservableList<StoredItem> selectedItems;
            if ((selectedItems = itemList.getSelectionModel().getSelectedItems()) != null && selectedItems.size() > 0) {
                // Each selected item is written to the system temporary directory. Those files are
                // offered to the drop target as a move, so the target can take them over.
                final File parent = new File(System.getProperty("java.io.tmpdir"));
                final List<File> files = new ArrayList<>(selectedItems.size());
                final Dragboard dragboard;
                final ClipboardContent content;
                for (StoredItem item : selectedItems) {
                    // exportTo returns the file it wrote, and that file is what the dragboard
                    // carries.
                    files.add(item.exportTo(parent));
                }
                dragboard = itemList.startDragAndDrop(TransferMode.MOVE);
                content = new ClipboardContent();
                content.putFiles(files);
                dragboard.setContent(content);
            }
            event.consume();
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * Evento invocado cuando se termina de arrastrar algo desde el control de tabla.
     */
    private void finishDrag(DragEvent event) {
        try {
            final List<File> files;
            // A null transfer mode means the drag ended without a successful drop, so the
            // temporary files made in startDrag are removed. After a successful move, the files
            // are left to the target.
            if (event.getTransferMode() == null && (files = event.getDragboard().getFiles()) != null && files.size() > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
            event.consume();
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * Establece la conexi\u00f3n a la base de datos seleccionada, cerrando la anterior.
     */
    final void selectType(DatabaseType connectionType) throws SQLException {
        DatabaseType oldType;
        // selectedType is cleared before disconnect(), so the pane is already detached from the
        // old connection even if closing it throws.
        if ((oldType= selectedType) != null) {
            selectedType = null;
            oldType.disconnect();
        }
        contentArea.setText(null);
        titleField.setText(null);
        items.clear();
        // With no connection, the value is cleared before the choices are removed. With a
        // connection, the first kind is set as the value, and that change fires the combo box
        // action, which loads the kind's items.
        if (connectionType == null) {
            typeBox.setValue(null);
            typeBox.setItems(null);
        } else {
            selectedType = connectionType;
            typeBox.setItems(types);
            typeBox.setValue(types.get(0));
        }
        // The status bar is told about the new connection, or about null when disconnected.
        statusBar.setConnection(connectionType);
    }

    /**
     * Elimina los objetos seleccionados de la base de datos conectada.
     */
    @SuppressWarnings("unchecked")
    final void deleteSelected(final String title) throws SQLException {
        final ObjectType<StoredItem> t;
        // A cast is needed because the combo box holds kinds of any item type; the checks below
        // only warn when no kind or no item is selected.
        if ((t = (ObjectType<StoredItem>) typeBox.getValue()) != null) {
            final ObservableList<StoredItem> selectedItems;
            if ((selectedItems = itemList.getSelectionModel().getSelectedItems()) != null && selectedItems.size() != 0) {
                final Optional<ButtonType> opt;
                final String msg = I18n.translate("ConfDelItems");
                if (confirmAlert == null) {
                    confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                    confirmAlert.initOwner(getScene().getWindow());
                    confirmAlert.setHeaderText(null);
                    ((Stage) confirmAlert.getDialogPane().getScene().getWindow()).getIcons().add(LoaderApp.loadIcon());
                }
                confirmAlert.setTitle(title);
                confirmAlert.setContentText(msg);
                opt = confirmAlert.showAndWait();
                // Only an OK answer deletes. Each selected item supplies its own delete statement
                // for the connection and binds its id, and each statement is closed after use. If
                // one delete fails, the exception leaves the method with the earlier rows already
                // deleted and the list not reloaded.
                if (opt.get() == ButtonType.OK) {
                    for (StoredItem selectedItem : selectedItems) {
                        final String sql = selectedItem.deleteSql(selectedType);
                        try (PreparedStatement st = selectedType.prepare(sql)) {
                            selectedItem.bindId(st);
                            st.executeUpdate();
                        }
                    }
                    // Reloads the full list and reapplies the filter, so deleted rows disappear
                    // while the filter text stays.
                    filteredItems = t.loadItems(selectedType);
                    filterItems(nameFilter.getText());
                }
            } else {
                showMessage(I18n.translate("NoSelItems"), title);
            }
        } else {
            showMessage(I18n.translate("NoSelObjType"), title);
        }
    }

    /**
     * Importa una lista de archivos y los almacena en la base de datos conectada.
     */
    @SuppressWarnings("unchecked")
    final void importFiles(String title, List<File> fileList) throws Exception {
        ObjectType<StoredItem> t;
        // Needs both a chosen kind and a connection. The kind imports each file, updating or
        // inserting it, and the list is then reloaded so the new rows appear.
        if ((t = (ObjectType<StoredItem>) typeBox.getValue()) != null && selectedType != null) {
            t.importFiles(selectedType, fileList);
            reloadItems();
        } else {
            showMessage(I18n.translate("NoSelObjType"), title);
        }
    }

    /**
     * Exporta a la carpeta indicada los objetos seleccionados desde la base de datos conectada.
     */
    @SuppressWarnings("unchecked")
    final void exportSelected(String title, File parent) throws Exception {
        final ObjectType<StoredItem> t;
        // Writes each selected item into the given folder. Nothing is reloaded, since the database
        // is not changed.
        if ((t = (ObjectType<StoredItem>) typeBox.getValue()) != null && selectedType != null) {
            final ObservableList<StoredItem> selectedItems;
            if ((selectedItems = itemList.getSelectionModel().getSelectedItems()) != null && selectedItems.size() != 0) {
                for (StoredItem selectedItem : selectedItems) {
                    selectedItem.exportTo(parent);
                }
            } else {
                showMessage(I18n.translate("NoSelItems"), title);
            }
        } else {
            showMessage(I18n.translate("NoSelObjType"), title);
        }
    }

    /**
     * Muestra un un mensaje informativo.
     */
    private void showMessage(String msg, String title) {
        // One information alert is reused, and its title and text are reset on every call.
        if (infoAlert == null) {
            infoAlert = new Alert(Alert.AlertType.INFORMATION);
            infoAlert.initOwner(getScene().getWindow());
            infoAlert.setHeaderText(null);
            ((Stage) infoAlert.getDialogPane().getScene().getWindow()).getIcons().add(LoaderApp.loadIcon());
        }
        infoAlert.setTitle(title);
        infoAlert.setContentText(msg);
        infoAlert.showAndWait();
    }

    /**
     * Muestra un mensaje con informaci\u00f3n acerca de una excepci\u00f3n y sus causas.
     */
    final void showError(Throwable t) {
        Alert alert;
        GridPane detailPane;
        StringWriter writer;
        String s, text;
        final TextArea area;
        // Logs the full throwable at SEVERE level before any dialog is shown.
        Main.logger.log(Level.SEVERE, "Acme DesktopFX Loader Error", t);
        s = t.getMessage();
        // Falls back to toString() when the message is null or empty, so an exception without a
        // message still shows its class name.
        if (s == null || s.isEmpty()) {
            s = t.toString();
        }
        // A new alert is built on every call, so each error gets its own expandable details.
        alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Acme DesktopFX Loader");
        alert.initOwner(getScene().getWindow());
        alert.setContentText(s);
        alert.setHeaderText(null);
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(LoaderApp.loadIcon());
        writer = new StringWriter();
        // The details text repeats the shown message, followed by the stack trace with its chained
        // causes.
        try (PrintWriter pw = new PrintWriter(writer)) {
            pw.println(alert.getContentText());
            t.printStackTrace(pw);
        }
        text = writer.toString();
        detailPane = new GridPane();
        area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(false);
        area.setMaxWidth(Double.MAX_VALUE);
        area.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(area, Priority.ALWAYS);
        GridPane.setHgrow(area, Priority.ALWAYS);
        detailPane.setMaxWidth(Double.MAX_VALUE);
        detailPane.add(area, 0, 0);
        alert.getDialogPane().setExpandableContent(detailPane);
        alert.showAndWait();
    }
}
