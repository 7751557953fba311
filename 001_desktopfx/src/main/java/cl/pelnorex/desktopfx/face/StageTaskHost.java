package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.TaskPage;
import cl.pelnorex.desktopfx.core.TaskWindow;

import javafx.stage.Stage;

/**
 * Task window backed directly by a stage.
 */
final class StageTaskHost implements FaceTaskWindow {

    /**
     * All geometry and state are read straight from the stage. Every mutator and plugin operation
     * on this host is ignored.
     */
    private final Stage stage;
    private final TaskPage page;

    /**
     * Sets the stage as the host of the task page.
     */
    StageTaskHost(Stage stage, DetachedWindows cont) {
        if (stage == null) {
            throw new NullPointerException("stage is null");
        }
        if (cont == null) {
            throw new NullPointerException("page is null");
        }
        this.stage = stage;
        // The detached-windows container is what getPage returns for tasks hosted on this stage.
        this.page = cont;
    }

    /**
     * Ignored.
     */
    @Override
    public final void toFront() {
    }

    /**
     * Ignored.
     */
    @Override
    public final void addPlugin(PluginTaskPane plugin) {
    }

    /**
     * Ignored.
     */
    @Override
    public final void removePlugin(PluginTaskPane plugin) {
    }

    /**
     * Ignored.
     */
    @Override
    public final boolean handleEvent(boolean before, Object source) {
        // The event is reported as handled without any action.
        return (true);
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
     * Returns the stage.
     */
    @Override
    public final Stage getStage() {
        return stage;
    }

    /**
     * Returns the page.
     */
    @Override
    public final TaskPage getPage() {
        return page;
    }

    /**
     * Brings the stage to front.
     */
    @Override
    public final void bringToFront() {
        stage.toFront();
    }

    /**
     * Returns the stage title.
     */
    @Override
    public final String getTitle() {
        return (stage.getTitle());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setTitle(String title) {
    }

    /**
     * Returns the stage X coordinate.
     */
    @Override
    public final double getX() {
        return (stage.getX());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setX(double x) {
    }

    /**
     * Returns the stage Y coordinate.
     */
    @Override
    public final double getY() {
        return (stage.getY());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setY(double y) {
    }

    /**
     * Returns the stage X coordinate.
     */
    @Override
    public final double getPageX() {
        // The stage is the whole page, so page coordinates equal the stage's screen coordinates.
        return (getX());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setPageX(double x) {
    }

    /**
     * Returns the stage Y coordinate.
     */
    @Override
    public final double getPageY() {
        return (getY());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setPageY(double y) {
    }

    /**
     * Returns the stage width.
     */
    @Override
    public final double getWidth() {
        return (stage.getWidth());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setWidth(double width) {
    }

    /**
     * Returns the stage height.
     */
    @Override
    public final double getHeight() {
        return (stage.getHeight());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setHeight(double height) {
    }

    /**
     * Returns true.
     */
    @Override
    public final boolean isDetached() {
        // A stage-backed host is always detached and always full face, whatever is passed to the
        // setters.
        return true;
    }

    /**
     * Ignored.
     */
    @Override
    public final void setDetached(boolean detached) {
    }

    /**
     * Returns true.
     */
    @Override
    public final boolean isFullFace() {
        return true;
    }

    /**
     * Ignored.
     */
    @Override
    public final void setFullFace(boolean full) {
    }

    /**
     * Returns whether or not the stage takes up the whole screen.
     */
    @Override
    public final boolean isFullScreen() {
        return (stage.isFullScreen());
    }

    /**
     * Ignored.
     */
    @Override
    public final void setFullScreen(boolean full) {
    }

    /**
     * Returns the corresponding task window state.
     */
    @Override
    public final TaskWindow.State getState() {
        // Iconified is checked before maximized, so a stage that is both reports ICONIFIED. Full
        // screen is not reflected here and reads as NORMAL.
        return stage.isIconified() ? TaskWindow.State.ICONIFIED
                : stage.isMaximized() ? TaskWindow.State.MAXIMIZED
                        : TaskWindow.State.NORMAL;
    }

    /**
     * Ignored.
     */
    @Override
    public final void setState(TaskWindow.State state) {
    }
}
