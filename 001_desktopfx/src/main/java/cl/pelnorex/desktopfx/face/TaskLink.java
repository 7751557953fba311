/*
 * Toolbar link for one menu leaf. Clicking it launches the leaf, its context menu removes it from
 * the toolbar, and dropping a leaf onto it inserts that leaf at this link's position. Removal and
 * reordering are delegated to the owning TaskToolBar, which rebuilds every link afterwards, so a
 * link never changes itself. Drag data is only the leaf's name, turned back into a leaf through
 * the face's tree menu.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.i18n.I18n;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Hyperlink que representa un item en la toolbar de accesos directos.
 */
final class TaskLink extends Hyperlink
{


    private final DesktopFace face;
    private final TaskToolBar toolBar;
    /**
     * Fixed for the link's lifetime; the toolbar replaces links instead of updating them.
     */
    private final MenuLeaf leaf;




    /**
     * toolBar is not null-checked; it is only used on remove and drop.
     */
    TaskLink(DesktopFace face, TaskToolBar toolBar, MenuLeaf leaf)
    {
        if(face == null) throw new NullPointerException("face is null");
        if(leaf == null) throw new NullPointerException("treeLeaf is null");

        this.face = face;
        this.toolBar = toolBar;
        this.leaf = leaf;

        String name = leaf.getDisplayName();
        this.setGraphic(new ImageView(leaf.getIcon2()));
        this.setTooltip(new Tooltip(name));
        this.setOnAction(evt -> this.onClick(evt));
        // Links are skipped by keyboard focus and have no padding, so they sit close together in
        // the bar.
        this.setFocusTraversable(false);
        this.setPadding(Insets.EMPTY);

        // Menu text is the localized RemoveName message, with the leaf's display name as its
        // argument.
        String text = I18n.i18n("RemoveName", name);
        MenuItem mItem = new MenuItem(text);
        mItem.setOnAction(evt -> this.onRemove(evt));
        this.setContextMenu(new ContextMenu(mItem));

        // Registro de manejadores para drag and drop
        this.setOnDragDetected(evt -> this.startDrag(evt));
        this.setOnDragOver(evt -> this.handleDragOver(evt));
        this.setOnDragDropped(evt -> this.handleDragDropped(evt));
    }




    final MenuLeaf getLeaf()
    {
        return this.leaf;
    }


    private void onClick(ActionEvent event)
    {
        try {
            this.leaf.launch(true);
        }
        catch(Throwable thr) {
            // The leaf's display name serves as the title of the error shown.
            this.face.showError(thr, this.leaf.getDisplayName());
	}
    }


    private void onRemove(ActionEvent event)
    {
        try {
            // removeLeaf rebuilds the toolbar's links, so this link disappears from the toolbar as
            // a result.
            this.toolBar.removeLeaf(this.leaf);
        }
        catch (Throwable thr) {
            this.face.showEventError(thr, event);
        }
    }


    private void startDrag(MouseEvent evt)
    {
        try {
            // COPY is the transfer mode that TaskToolBar and other links accept when a drag passes
            // over them.
            Dragboard dbrd = this.startDragAndDrop(TransferMode.COPY);
            Image img;
            if((img = this.leaf.getIcon2()) != null) {
                dbrd.setDragView(img, img.getWidth()/2, img.getHeight()/2);
            }
            ClipboardContent content = new ClipboardContent();
            content.put(MenuLeaf.DATA_FORMAT, this.leaf.getName());
            dbrd.setContent(content);
            evt.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, I18n.i18n("DragDetected"));
        }
    }


    private void handleDragOver(DragEvent evt)
    {
        try {
            // Aceptar solo si es soportado
            MenuLeaf dragLeaf;
            // Accepts only drags from other nodes whose name resolves to a leaf other than this
            // one, so a link cannot be dropped onto itself.
            if(evt.getGestureSource() != evt.getSource() && (dragLeaf = this.leafFromDragboard(evt.getDragboard())) != null
               && this.leaf != dragLeaf) {
                evt.acceptTransferModes(TransferMode.COPY);
            }
            evt.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, I18n.i18n("DragOver"));
        }
    }


    private void handleDragDropped(DragEvent evt)
    {
        try {
            // Si el texto resultado del drop no es valido el objeto se rechaza
            boolean moved = false;
            MenuLeaf tlf;
            if((tlf = this.leafFromDragboard(evt.getDragboard())) != null && this.leaf != tlf) {
                // The dropped leaf goes in at this link's position. moveLeaf also takes leaves not
                // yet in the toolbar, so a tree leaf dropped here is inserted rather than
                // appended.
                this.toolBar.moveLeaf(this.leaf, tlf);
                moved = true;
            }
            // Indica el resultado del evento al emisor
            evt.setDropCompleted(moved);
            evt.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, I18n.i18n("DragDropped"));
        }
    }


    private MenuLeaf leafFromDragboard(Dragboard dbrd)
    {
        // Solo hojas
        Object dt;
        // Null for a missing dragboard, a missing format or content that is not a String;
        // otherwise whatever findLeaf returns for that name, which may also be null.
        return (dbrd != null && dbrd.hasContent(MenuLeaf.DATA_FORMAT) &&
                (dt = dbrd.getContent(MenuLeaf.DATA_FORMAT)) instanceof String) ?
            this.face.treeMenu.findLeaf((String)dt) : null;
    }


}
