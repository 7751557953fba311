/*
 * Modal window for editing the quick-access toolbar. The left list holds the tree-menu leaves not
 * yet chosen, and the right list holds a working copy of the toolbar's leaves. Leaves move between
 * the lists with the arrow buttons or by drag and drop, and the right list can be reordered with
 * the up and down buttons. Nothing reaches the toolbar until Accept hands the right list to the
 * toolbar's setLeaves; Cancel only hides the window. openDialog is the entry point and blocks
 * until the window closes.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.ImageCache;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialogo de configuracion de los accesos rapido.
 * El dialogo tiene dos listas:
 * La derecha que contiene los accesos actuales.
 * La izquierda con todas las otras funcionalidades disponibles.
 */
final class FavoritesDialog extends Stage
{


    /**
     * Supplies the toolbar, tree menu, image cache, owner stage and error display; must not be
     * null.
     */
    private final DesktopFace face;
    /**
     * Backing lists of the two ListViews. Buttons and drag handlers mutate these and the views
     * follow. When the dialog opens, a leaf is in at most one of them, because availableLeaves
     * only takes leaves absent from favoriteLeaves.
     */
    private final ObservableList<MenuLeaf> availableLeaves, favoriteLeaves;
    private final ListView<MenuLeaf> availableList, favoriteList;




    /**
     * Private, so instances come only from openDialog. Builds both lists, then the whole scene
     * graph. Owner and modality are set here because JavaFX only allows that before the stage is
     * first shown.
     */
    private FavoritesDialog(DesktopFace face)
    {
        super();

        if(face == null) throw new NullPointerException("face is null");
        this.face = face;

        // Construir las listas de hojas
        this.favoriteLeaves = FXCollections.observableArrayList(face.toolBar.getLeaves());
        // favoriteLeaves above is a new list filled from the toolbar's leaves, so edits in the
        // dialog leave the toolbar untouched until acceptFavorites.
        this.availableLeaves = FXCollections.observableArrayList(new ArrayList<>(100));
        // Every tree leaf not already a favorite becomes available, in tree order. contains uses
        // MenuLeaf equality, so a favorite that is not in the tree menu only appears on the right.
        for(Iterator<MenuLeaf> it=face.treeMenu.getLeaves().iterator(); it.hasNext();) {
            MenuLeaf leaf = it.next();
            if(!this.favoriteLeaves.contains(leaf)) {
                this.availableLeaves.add(leaf);
            }
        }

        // Configuracion general
        this.initStyle(StageStyle.DECORATED);
        // Centering waits for the shown event because the dialog's width and height are only known
        // once it has been laid out and shown.
        this.setOnShown(evt -> this.centerOnOwner(evt));
        this.setTitle(I18n.i18n("ConfigFavorites"));
        this.getIcons().add(face.getWindowIcon());
        this.initModality(Modality.APPLICATION_MODAL);
        // The primary stage is the reference centerOnOwner uses. APPLICATION_MODAL blocks input to
        // the application's other windows while the dialog is open.
        this.initOwner(face.getDesktop().getPrimaryStage());

        // Contenedor principal
        VBox mainBox = new VBox(10);
        mainBox.setPadding(new Insets(10, 10, 10, 10));
        ImageCache buttonCache = face.getImageCache();

        // Caja horizontal de las dos listas
        HBox boxH = new HBox(5);
        // Only the row with the lists grows vertically, so the bottom button row keeps its height
        // when the window is resized.
        VBox.setVgrow(boxH, Priority.ALWAYS);

            // Caja vertical con la lista izquierda
            VBox boxLeft = new VBox(5);
            boxLeft.setPrefSize(220, 300);
            HBox.setHgrow(boxLeft, Priority.ALWAYS);
            Label label1 = new Label(I18n.i18n("AvailableTasks"));
            label1.setMaxWidth(Double.MAX_VALUE);
            label1.setAlignment(Pos.CENTER_LEFT);
            boxLeft.getChildren().add(label1);

                // Lista izquierda
                this.availableList = new ListView<>();
                this.availableList.setItems(this.availableLeaves);
                // Both lists share this cell factory and the same three drag handlers; the
                // handlers tell the lists apart through the event source.
                this.availableList.setCellFactory(list -> this.createCell());

                // Eventos Drag&Drop
                this.availableList.setOnDragDetected(evt -> this.startDrag(evt));
                this.availableList.setOnDragOver(evt -> this.handleDragOver(evt));
                this.availableList.setOnDragDropped(evt -> this.handleDragDropped(evt));

                VBox.setVgrow(this.availableList, Priority.ALWAYS);
                boxLeft.getChildren().add(this.availableList);
            boxH.getChildren().add(boxLeft);

            // Caja vertical con botones centrales
            VBox boxCenter = new VBox(5);
            boxCenter.setAlignment(Pos.CENTER);

                // Boton agregar
                Button btnAdd = new Button();
                // Icon names are keys into the face's image cache.
                Image img = buttonCache.getImage("move_right");
                btnAdd.setGraphic(new ImageView(img));
                btnAdd.setOnAction(evt -> this.addFavorite(evt));
                btnAdd.setTooltip(new Tooltip(I18n.i18n("AddToFavorites")));
                btnAdd.setMinWidth(40);
                boxCenter.getChildren().add(btnAdd);

                // Agregar boton remover
                Button btnRemove = new Button();
                img = buttonCache.getImage("move_left");
                btnRemove.setGraphic(new ImageView(img));
                btnRemove.setOnAction(evt -> this.removeFavorite(evt));
                btnRemove.setTooltip(new Tooltip(I18n.i18n("RemoveFavorites")));
                btnRemove.setMinWidth(40);
                boxCenter.getChildren().add(btnRemove);
            boxH.getChildren().add(boxCenter);

            // Caja vertical con la lista derecha
            VBox boxRight = new VBox(5);
            boxRight.setPrefSize(220, 300);
            HBox.setHgrow(boxRight, Priority.ALWAYS);
            Label label2 = new Label(I18n.i18n("FavoriteTasks"));
            label2.setMaxWidth(Double.MAX_VALUE);
            label2.setAlignment(Pos.CENTER_LEFT);
            boxRight.getChildren().add(label2);

                // Lista derecha
                this.favoriteList = new ListView<>();
                this.favoriteList.setItems(this.favoriteLeaves);
                this.favoriteList.setCellFactory(list -> this.createCell());

                // Eventos Drag&Drop
                this.favoriteList.setOnDragDetected(evt -> this.startDrag(evt));
                this.favoriteList.setOnDragOver(evt -> this.handleDragOver(evt));
                this.favoriteList.setOnDragDropped(evt -> this.handleDragDropped(evt));

                VBox.setVgrow(this.favoriteList, Priority.ALWAYS);
                boxRight.getChildren().add(this.favoriteList);
            boxH.getChildren().add(boxRight);

            // Caja vertical con botones de orden
            VBox boxCenter2 = new VBox(5);
            boxCenter2.setAlignment(Pos.CENTER);

                // Agregar moveup
                Button btnMoveUp = new Button();
                img = buttonCache.getImage("move_up");
                btnMoveUp.setGraphic(new ImageView(img));
                btnMoveUp.setOnAction(evt -> this.moveFavoriteUp(evt));
                btnMoveUp.setTooltip(new Tooltip(I18n.i18n("MoveFavoriteUp")));
                btnMoveUp.setMinWidth(40);
                boxCenter2.getChildren().add(btnMoveUp);

                // Agregar movedown
                Button btnMoveDown = new Button();
                img = buttonCache.getImage("move_down");
                btnMoveDown.setGraphic(new ImageView(img));
                btnMoveDown.setOnAction(evt -> this.moveFavoriteDown(evt));
                btnMoveDown.setTooltip(new Tooltip(I18n.i18n("MoveFavoriteDown")));
                btnMoveDown.setMinWidth(40);
                boxCenter2.getChildren().add(btnMoveDown);
            boxH.getChildren().add(boxCenter2);
        mainBox.getChildren().add(boxH);

        // Contenedor de botones inferior
        HBox  boxV = new HBox(5);
        boxV.setAlignment(Pos.CENTER);

            // Boton aceptar dialogo
            Button btnAccept = new Button(I18n.i18n("Accept"));
            btnAccept.setOnAction(evt -> this.acceptFavorites(evt));
            // Default and cancel flags let Enter accept and Escape cancel.
            btnAccept.setDefaultButton(true);
            btnAccept.setPrefWidth(70);
            boxV.getChildren().add(btnAccept);

            // Boton cancelar dialogo
            Button btnCancel = new Button(I18n.i18n("Cancel"));
            // Cancel hides the window without copying anything back, so all edits are discarded.
            btnCancel.setOnAction(evt -> this.hide());
            btnCancel.setCancelButton(true);
            btnCancel.setPrefWidth(70);
            boxV.getChildren().add(btnCancel);
        mainBox.getChildren().add(boxV);

        this.setScene(new Scene(mainBox));
        // The window takes its size from the preferred sizes: roughly 220 by 300 per list, plus
        // the button columns.
        this.sizeToScene();
    }




    // Factory crear celda
    private ListCell<MenuLeaf> createCell()
    {
        // Cells are reused for other items as the list scrolls, so updateItem must clear text,
        // graphic and tooltip for empty cells or stale content would remain.
        return new ListCell<MenuLeaf>() {

            @Override
            protected final void updateItem(MenuLeaf item, boolean isEmpty)
            {
                super.updateItem(item, isEmpty);
                if(item != null && !isEmpty) {
                    this.setText(item.getDisplayName());
                    this.setGraphic(new ImageView(item.getImage()));
                    this.setTooltip(new Tooltip(item.getToolTip()));
                }
                else {
                    this.setText(null);
                    this.setGraphic(null);
                    this.setTooltip(null);
                }
            }
        };
    }


    // Centrar en el dueño
    private void centerOnOwner(WindowEvent event)
    {
        Window main;
        if((main = this.getOwner()) != null) {
            // Example: an owner at x=100 with width 800 and a dialog 480 wide give x = 100 + (800
            // - 480) / 2 = 260. A dialog wider than its owner gets a negative offset and sticks
            // out on both sides. Height works the same way, and with no owner the position is left
            // alone.
            this.setX(main.getX() + (main.getWidth() - this.getWidth()) / 2);
            this.setY(main.getY() + (main.getHeight() - this.getHeight()) / 2);
        }
    }


    // Para agregar items a los favoritos
    private void addFavorite(ActionEvent event)
    {
        try {
            // Limpiar seleccion derecha y obtener seleccionados izquierda
            this.favoriteList.getSelectionModel().clearSelection();
            MenuLeaf leaf;
            // The selection is copied first because removing a leaf from availableLeaves changes
            // the live selected-items list during the loop. Each moved leaf is appended to the end
            // of the favorites and selected there.
            for(Iterator<MenuLeaf> it=new ArrayList<>(this.availableList.getSelectionModel().getSelectedItems()).iterator(); it.hasNext();) {
                this.availableLeaves.remove(leaf = it.next());
                this.favoriteLeaves.add(leaf);
                this.favoriteList.getSelectionModel().select(leaf);
            }
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    // Para remover items de los favoritos
    private void removeFavorite(ActionEvent event)
    {
        // Limpiar seleccion de la lista contraria
        try {
            this.availableList.getSelectionModel().clearSelection();
            MenuLeaf leaf;
            // Mirrors addFavorite. Removed favorites are appended to the end of the available
            // list, not put back at their tree position.
            for(Iterator<MenuLeaf> it=new ArrayList<>(this.favoriteList.getSelectionModel().getSelectedItems()).iterator(); it.hasNext();) {
                this.favoriteLeaves.remove(leaf = it.next());
                this.availableLeaves.add(leaf);
                this.availableList.getSelectionModel().select(leaf);
            }
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    // Para mover hacia arriba items de los favoritos
    private void moveFavoriteUp(ActionEvent event)
    {
        // Obtiene la ubicacion seleccionada y mueve la hoja hacia arriba
        try {
            MenuLeaf selLeaf;
            int selInd;
            // selInd > 0 rules out both no selection (-1) and the top row. Example: in [A,B,C]
            // with C selected (2), C is removed and reinserted at 1, giving [A,C,B], and stays
            // selected.
            if ((selInd = this.favoriteList.getSelectionModel().getSelectedIndex()) > 0 && selInd < this.favoriteLeaves.size()) {
                this.favoriteLeaves.add(selInd-1, selLeaf = this.favoriteLeaves.remove(selInd));
                this.favoriteList.getSelectionModel().select(selLeaf);
            }
        }
        catch (Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    // Para mover hacia abajo items de los favoritos
    private void moveFavoriteDown(ActionEvent event)
    {
        int selInd;
        MenuLeaf selLeaf;
        try {
            // selInd < size-1 rules out the bottom row. Example: in [A,B,C] with A selected (0),
            // removing gives [B,C] and inserting at 1 gives [B,A,C].
            if((selInd = this.favoriteList.getSelectionModel().getSelectedIndex()) >= 0 && selInd < this.favoriteLeaves.size()-1) {
                this.favoriteLeaves.add(selInd+1, selLeaf = this.favoriteLeaves.remove(selInd));
                this.favoriteList.getSelectionModel().select(selLeaf);
            }
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    // Para aceptar el dialogo y actualizar los favoritos en el menu
    private void acceptFavorites(ActionEvent event)
    {
        try {
            // The dialog order becomes the toolbar order. The window is hidden only if setLeaves
            // succeeds; on failure it stays open and shows the error.
            this.face.toolBar.setLeaves(this.favoriteLeaves);
            this.hide();
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    // Funciones para manejar Drag & Drop
    @SuppressWarnings("unchecked")
    private void startDrag(MouseEvent event)
    {
        try {
            // This handler is attached to both ListViews, so the source is one of them.
            ListView<MenuLeaf> lsrc = (ListView<MenuLeaf>)event.getSource();
            MenuLeaf leaf;
            // Only the selected leaf is dragged. With nothing selected, no drag starts, but the
            // event is still consumed.
            if((leaf = lsrc.getSelectionModel().getSelectedItem()) != null) {
                Dragboard dbrd = lsrc.startDragAndDrop(TransferMode.MOVE);
                Image img;
                if((img = leaf.getIcon2()) != null) {
                    // Offsets of half the image size center the drag image on the cursor.
                    dbrd.setDragView(img, img.getWidth()/2, img.getHeight()/2);
                }
                ClipboardContent content = new ClipboardContent();
                // The payload is the leaf's name under the shared MenuLeaf format. The drop
                // handler here only checks that the format is present and moves the source's
                // selection instead.
                content.put(MenuLeaf.DATA_FORMAT, leaf.getName());
                dbrd.setContent(content);
            }
            event.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    private void handleDragOver(DragEvent evt)
    {
        try {
            // Si el origen no es esta misma lista
            if(evt.getGestureSource() != evt.getSource() && evt.getDragboard().hasContent(MenuLeaf.DATA_FORMAT)) {
                evt.acceptTransferModes(TransferMode.MOVE);
            }
            evt.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    @SuppressWarnings("unchecked")
    private void handleDragDropped(DragEvent evt)
    {
        try {
            // El origen del drag es la lista origen
            ListView<MenuLeaf> lsrc = (ListView<MenuLeaf>)evt.getGestureSource();
            ListView<MenuLeaf> ldst = (ListView<MenuLeaf>)evt.getSource();

            // Buscar la hoja seleccionada y moverla
            boolean moved = false;
            MenuLeaf selLeaf;
            if(evt.getDragboard().hasContent(MenuLeaf.DATA_FORMAT) && (selLeaf = lsrc.getSelectionModel().getSelectedItem()) != null) {
                // The moved leaf is the source list's current selection, and it is appended to the
                // end of the target list wherever it was dropped.
                lsrc.getItems().remove(selLeaf);
                ldst.getItems().add(selLeaf);
                moved = true;
            }
            // Indica el resultado del evento al emisor
            evt.setDropCompleted(moved);
            evt.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, this.getTitle());
        }
    }


    /**
     * Abre el dialogo con la lista de accesos rapidos.
     * @param face Cara principal del escritorio.
     */
    static final void openDialog(DesktopFace face)
    {
        // showAndWait blocks the caller until Accept, Cancel or closing the window hides it. Each
        // call builds a fresh dialog from the current toolbar and tree menu.
        FavoritesDialog dialog = new FavoritesDialog(face);
        dialog.showAndWait();
    }


}
