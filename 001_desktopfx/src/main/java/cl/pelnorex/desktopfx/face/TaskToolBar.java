/*
 * Quick-access toolbar holding an ordered list of menu leaves, each shown as a TaskLink. Item 0 is
 * a button that toggles the task panel and item 1 a separator. Links fill the positions from index
 * 2, and refreshItems rebuilds them from the leaves list after every change. restoreState fills
 * the leaves from saved names and, when a news login service exists, appends a spacer, separator
 * and attached plugin panel after the links; clear removes all of these. Leaves arrive by drag
 * from the menu, from the favorites dialog through setLeaves, or by drag reordering through
 * moveLeaf.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.state.ToolBarState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Toolbar de accesos rapidos.
 */
final class TaskToolBar extends ToolBar
{

    private final DesktopFace face;
    /**
     * The ordered favorites and the only source refreshItems uses for links. The drop handler and
     * restoreState avoid duplicates, but setLeaves copies whatever it is given.
     */
    private final List<MenuLeaf> leaves;
    /**
     * These four are set only by restoreState when the news service exists, and cleared again by
     * clear.
     */
    private Region spacer;
    private Separator separator;
    private AttachPane panelMenu;
    private PluginTaskPane panel;




    /**
     * A null face fails at once on the image-cache call. The fixed height of 31 stops the bar from
     * growing with its icons.
     */
    TaskToolBar(DesktopFace face) throws Exception
    {
        this.face = face;

        this.leaves = new ArrayList<>(20);
        this.setMinHeight(31);
        this.setMaxHeight(31);
        this.setPadding(new Insets(0,6,1,4));

        // Boton para mostrar u ocultar el menu de tareas
        Hyperlink btn = new Hyperlink();
        Image img = face.getImageCache().getImage("tree_normal");
        btn.setTooltip(new Tooltip(I18n.i18n("DisplayTaskMenu")));
        btn.setGraphic(new ImageView(img));
        btn.setOnAction(evt -> this.toggleDisplayState(evt));
        btn.setFocusTraversable(false);
        this.getItems().add(btn);
        // The button and this separator form the two-item prefix that refreshItems skips.
        this.getItems().add(new Separator());

        // Acepta drag desde el menu
        this.setOnDragOver(evt -> this.handleDragOver(evt));
        this.setOnDragDropped(evt -> this.handleDragDropped(evt));
    }




    private void toggleDisplayState(ActionEvent evt)
    {
        // HIDDEN turns into DISPLAYED and ATTACHED into HIDDEN; a click while DISPLAYED changes
        // nothing here.
        switch(this.face.modeProperty.get()) {
        case HIDDEN:
            this.face.modeProperty.set(PanelVisibility.DISPLAYED);
            break;
        case ATTACHED:
            this.face.modeProperty.set(PanelVisibility.HIDDEN);
            break;
        case DISPLAYED: break;
        }
    }


    private void handleDragOver(DragEvent evt)
    {
        try {
            // Aceptar solo si es externo y soportado
            Object source = evt.getGestureSource();
            // Accepts only drops that did not start on the toolbar itself and carry the leaf
            // format.
            if(source != evt.getSource() && evt.getDragboard().hasContent(MenuLeaf.DATA_FORMAT)) {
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
            // Obtiene dados del item y si es una hoja del arbol del menu (MenuLeaf)
            boolean moved = false;
            Dragboard cbrd = evt.getDragboard();
            Object data;
            MenuLeaf leaf = (cbrd != null && cbrd.hasContent(MenuLeaf.DATA_FORMAT) && (data = cbrd.getContent(MenuLeaf.DATA_FORMAT)) instanceof String) ?
                this.face.treeMenu.findLeaf((String)data) : null;
            if(leaf != null) {
                // A new leaf is appended at the end. A leaf already present is moved only when the
                // drag came from a TaskLink. The name came from that link's own leaf, so both
                // moveLeaf arguments are normally the same leaf, and the equal-index branch moves
                // it to the end. Dropping a link on empty toolbar space thus moves it last.
                if(!this.leaves.contains(leaf)) {
                    this.leaves.add(leaf);
                    this.refreshItems();
                    moved = true;
                }
                else if((data = evt.getGestureSource()) instanceof TaskLink) {
                    this.moveLeaf(((TaskLink)data).getLeaf(), leaf);
                    moved = true;
                }
            }
            // Indica el resultado del evento al origen
            evt.setDropCompleted(moved);
            evt.consume();
        }
        catch(Throwable thr) {
            this.face.showError(thr, I18n.i18n("DragDropped"));
        }
    }


    final void clear()
    {
        // Links go first through refreshItems; the trailing news items are removed separately
        // below.
        this.leaves.clear();
        this.refreshItems();

        // Remover conector y menu derecho
        if(this.spacer != null) {
            this.getItems().remove(this.spacer);
            this.spacer = null;
        }
        if(this.separator != null) {
            this.getItems().remove(this.separator);
            this.separator = null;
        }
        if(this.panel != null) {
            this.panel.releaseTask(null);
            this.panel = null;
        }
        if(this.panelMenu != null) {
            this.getItems().remove(this.panelMenu);
            this.panelMenu = null;
        }
    }


    final ToolBarState saveState()
    {
        ToolBarState state = new ToolBarState();
        List<String> names = new ArrayList<>(this.leaves.size());
        MenuLeaf leaf;
        String name;
        for(Iterator<MenuLeaf> it=this.leaves.iterator(); it.hasNext();) {
            // Leaves with a null or empty name are skipped, since restoreState can only find
            // leaves by name.
            if((name = (leaf = it.next()).getName()) != null && !name.isEmpty()) {
                names.add(leaf.getName());
            }
        }
        state.leafNames = names.toArray(new String[names.size()]);

        return state;
    }


    final void restoreState(ToolBarState state) throws Exception
    {
        // Obtiene y registra items
        this.leaves.clear();
        String[] names;
        // A null state, null names or an empty array leave the bar without links. Null or empty
        // names, names that no longer resolve and duplicates are skipped without notice.
        if(state != null && (names = state.leafNames) != null && names.length > 0) {
            MenuLeaf leaf;
            String name;
            for(String s : names) {
                if((name = s) != null && !name.isEmpty() &&
                   (leaf = this.face.treeMenu.findLeaf(name)) != null && !this.leaves.contains(leaf)) {
                    this.leaves.add(leaf);
                }
            }
        }
        this.refreshItems();

        // Obtener el servicio de noticias
        LoginService noticias;
        // The news panel is added only if the desktop has a login service under this key. The
        // growing spacer pushes the separator and panel to the right end of the bar.
        if((noticias = this.face.getDesktop().getLoginServices().get("desktopfx.news")) != null) {

            // Conectar con la toolbar
            this.spacer = new Region();
            HBox.setHgrow(this.spacer, Priority.ALWAYS);
            this.getItems().add(this.spacer);
            this.separator = new Separator();
            this.getItems().add(this.separator);
            this.panelMenu = new AttachPane(this.face);
            this.getItems().add(this.panelMenu);
            // The opened plugin is kept in panel for forwardToPanel, collectPanels and clear.
            this.panel = this.face.openPlugin(noticias.getPlugin(), noticias.getMain(),
                                              noticias.getTitle(), noticias.getSettings(),
                                              null, this.panelMenu, null);
            this.panelMenu.addPlugin(this.panel);
        }
    }


    final void forwardToPanel(String action, Object parms)
    {
        // Without a news panel, forwarded actions are dropped.
        if(this.panel != null) this.panel.dispatchMulticast(action, parms);
    }


    @SuppressWarnings("unchecked")
    final void collectPanels(HashSet panels)
    {
        // Adds the news panel, if any, to the caller's set.
        if(this.panel != null) panels.add(this.panel);
    }


    final List<MenuLeaf> getLeaves()
    {
        // Returns the live list, not a copy; FavoritesDialog copies it before editing.
        return this.leaves;
    }


    final void setLeaves(ObservableList<MenuLeaf> leaves)
    {
        if(leaves == null) throw new NullPointerException("treeLeafs is null");

        // Reemplaza items y refresca la toolbar
        this.leaves.clear();
        // Copying into the toolbar's own list means later changes to the caller's list do not
        // affect the toolbar.
        this.leaves.addAll(leaves);
        this.refreshItems();
    }


    private void refreshItems()
    {
        ObservableList<Node> items = this.getItems();

        // Remover iconos antiguos
        while(items.size() > 2 && items.get(2) instanceof TaskLink) {
            items.remove(2);
        }

        // Agregar iconos
        int idx = 2;
        for(Iterator<MenuLeaf> it=this.leaves.iterator(); it.hasNext();) {
            // Fresh links are created on every refresh, each inserted ahead of the trailing items.
            items.add(idx, new TaskLink(this.face, this, it.next()));
            idx++;
        }
    }


    final void removeLeaf(MenuLeaf leaf)
    {
        if(leaf == null) throw new NullPointerException("treeLeaf is null");

        // Elimina la hoja de la lista y refresca
        if(this.leaves.remove(leaf)) {
            this.refreshItems();
        }
    }


    final void moveLeaf(MenuLeaf leafBtn, MenuLeaf leafTv)
    {
        if(leafBtn == null) throw new NullPointerException("buttonTreeLeaf is null");
        if(leafTv == null) throw new NullPointerException("treeLeaf is null");

        // Obtiene los indices de la lista de hojas
        int dstIndex, srcIndex;
        // leafBtn is the leaf of the link dropped on and must already be in the list; leafTv is
        // the dragged leaf.
        if((dstIndex = this.leaves.indexOf(leafBtn)) < 0) {
            throw new IllegalArgumentException("buttonTreeLeaf is invalid");
        }
        if((srcIndex = this.leaves.indexOf(leafTv)) >= 0) {

            // Mover la hoja a la posicion del boton: mover la hoja es equivalente a eliminarla de la
            // lista e insertarla de nuevo.
            if(dstIndex < srcIndex) {
                // Example: in [A,B,C,D], dropping D onto B (dst 1, src 3) gives [A,D,B,C].
                this.leaves.remove(srcIndex);
                this.leaves.add(dstIndex, leafTv);
            }
            else if(dstIndex > srcIndex) {
                // Example: in [A,B,C,D], dropping A onto C (dst 2, src 0) first shifts C to index
                // 1, so inserting at dst-1 gives [B,A,C,D], again just ahead of the target.
                this.leaves.remove(srcIndex);
                this.leaves.add(dstIndex-1, leafTv);
            }
            else { // dstIndex == srcIndex
                // With the same leaf on both sides it moves to the end; for example, B in [A,B,C]
                // gives [A,C,B].
                this.leaves.remove(srcIndex);
                this.leaves.add(leafTv);
            }
        }
        else {
            // Insertar la hoja en el indice especificado (nuevo)
            this.leaves.add(dstIndex, leafTv);
        }
        // A leaf not yet in the list is inserted ahead of the target; for example, X onto B in
        // [A,B,C] gives [A,X,B,C]. Every path ends by rebuilding the links.
        this.refreshItems();
    }


}
