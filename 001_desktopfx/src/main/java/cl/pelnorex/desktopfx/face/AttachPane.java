package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.TaskPage;
import cl.pelnorex.desktopfx.core.TaskWindow;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Host of a plugin attached inside the face, acting as its task window.
 */
final class AttachPane extends AnchorPane implements FaceTaskWindow {

    /**
     * The pane hosts at most one plugin at a time, held in attached. A new addPlugin replaces the
     * reference without removing the previous node.
     */
    private final DesktopFace face;
    private PluginTaskPane attached;

    /**
     * Sets the face hosting the attach pane.
     */
    AttachPane(DesktopFace face) {
        if (face == null) {
            throw new NullPointerException("face is null");
        }
        this.face = face;
    }

    /**
     * Adds the plugin to the host.
     */
    @Override
    public final void addPlugin(PluginTaskPane plugin) {
        if (plugin == null) {
            throw new NullPointerException("attach plugin is null");
        }
        attached = plugin;
        // Zero anchors on all four sides stretch the plugin to fill the pane.
        AnchorPane.setTopAnchor(plugin, 0d);
        AnchorPane.setRightAnchor(plugin, 0d);
        AnchorPane.setBottomAnchor(plugin, 0d);
        AnchorPane.setLeftAnchor(plugin, 0d);
        ObservableList<Node> children = getChildren();
        // JavaFX rejects a node added twice to the same children list, so a plugin that is already
        // a child is not re-added.
        if (!children.contains(plugin)) {
            children.add(plugin);
        }
        // The plugin is told about its window only after it is in the scene graph.
        plugin.attachWindow(this);
    }

    /**
     * Removes the plugin task pane from this host.
     */
    @Override
    public final void removePlugin(PluginTaskPane plugin) {
        // A plugin other than the attached one is rejected. When nothing is attached the call does
        // nothing, even if the node is still a child.
        if (attached != null && attached != plugin) {
            throw new IllegalArgumentException("detach plugin is invalid");
        }
        if (attached != null) {
            attached = null;
            getChildren().remove(plugin);
        }
    }

    /**
     * Detaches the plugin from the host pane.
     */
    @Override
    public final boolean handleEvent(boolean before, Object source) {
        if (attached == null) {
            // With no plugin attached the event counts as handled.
            return (true);
        }
        // Removes the plugin from this pane and lets it detach
        PluginTaskPane plugin = attached;
        // The field is cleared before detachWindow runs. If that call reaches removePlugin, it
        // finds nothing attached and returns quietly.
        attached = null;
        getChildren().remove(plugin);
        plugin.detachWindow(this);
        return true;
    }

    /**
     * Ignored.
     */
    @Override
    public final void activatePlugin(PluginTaskPane plugin) {
    }

    /**
     * Ignored.
     */
    @Override
    public final void attachChild(FaceTaskWindow child) {
    }

    /**
     * Returns the primary stage.
     */
    @Override
    public final Stage getStage() {
        return (face.getDesktop().getPrimaryStage());
    }

    /**
     * Returns the corresponding page in the face.
     */
    @Override
    public final TaskPage getPage() {
        return face.detachedPages;
    }

    /**
     * Returns the main application window.
     */
    private Stage primaryStage() {
        return face.getDesktop().getPrimaryStage();
    }

    /**
     * Brings the desktop to focus.
     */
    @Override
    public final void bringToFront() {
        primaryStage().toFront();
    }

    /**
     * Returns the stage title.
     */
    @Override
    public final String getTitle() {
        return (primaryStage().getTitle());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setTitle(String title) {
    }

    /**
     * Returns the screen X coordinate of the pane.
     */
    @Override
    public final double getX() {
        // The pane must be in a scene that sits in a window, or this throws. Screen X is the
        // window X plus the scene offset inside the window plus the pane's X in the scene. For
        // example, 50 + 8 + 200 = 258.
        Scene scn = getScene();
        Window win = scn.getWindow();
        Bounds bnd = getLayoutBounds();
        Point2D sp = localToScene(bnd.getMinX(), 0);
        return win.getX() + scn.getX() + sp.getX();
    }

    /**
     * Ignored.
     */
    @Override
    public final void setX(double x) {
    }

    /**
     * Returns the screen Y coordinate of the pane.
     */
    @Override
    public final double getY() {
        Scene scn = getScene();
        Window win = scn.getWindow();
        Bounds bnd = getLayoutBounds();
        Point2D sp = localToScene(0, bnd.getMinY());
        return (win.getY() + scn.getY() + sp.getY());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setY(double y) {
    }

    /**
     * Returns the layout X coordinate.
     */
    @Override
    public final double getPageX() {
        // Page coordinates are the layout position inside the parent, not screen coordinates.
        return (getLayoutX());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setPageX(double x) {
    }

    /**
     * Returns the layout Y coordinate.
     */
    @Override
    public final double getPageY() {
        return (getLayoutY());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setPageY(double y) {
    }

    /**
     * Ignored.
     */
    @Override
    public final void setWidth(double width) {
    }

    /**
     * Ignored.
     */
    @Override
    public final void setHeight(double height) {
    }

    /**
     * Returns false meaning always attached.
     */
    @Override
    public final boolean isDetached() {
        return false;
    }

    /**
     * Ignored.
     */
    @Override
    public final void setDetached(boolean detached) {
    }

    /**
     * Returns false, the pane is never full face.
     */
    @Override
    public final boolean isFullFace() {
        return false;
    }

    /**
     * Ignored.
     */
    @Override
    public final void setFullFace(boolean full) {
    }

    /**
     * Returns false, the pane is never full screen.
     */
    @Override
    public final boolean isFullScreen() {
        return (false);
    }

    /**
     * Ignored.
     */
    @Override
    public final void setFullScreen(boolean full) {
    }

    /**
     * Returns normal state.
     */
    @Override
    public final TaskWindow.State getState() {
        return TaskWindow.State.NORMAL;
    }

    /**
     * Ignored.
     */
    @Override
    public final void setState(TaskWindow.State state) {
    }
}
