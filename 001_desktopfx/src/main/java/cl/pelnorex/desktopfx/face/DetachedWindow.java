package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.TaskPage;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.state.TaskState;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Represents a task running in a detached window.
 */
final class DetachedWindow extends Stage implements FaceTaskWindow
{

    /** The parent desktop face */
    private final DesktopFace face;

    /** The parent detached windows */
    private final DetachedWindows page;

    /** The task pane */
    private final AnchorPane pane;

    /** The plugin attached to this window */
    private PluginTaskPane plugin;

    /** The inactivity input event filter */
    private final EventHandler<InputEvent> inputFilter;

    /* bound restoration variables */

    private double lastX;

    /**
     * lastX and lastY hold the position before the latest move, not the current one. A maximize or
     * iconify that moves the stage still leaves the earlier position here.
     */
    private double lastY;

    private double restoredWidth;

    private double restoredHeight;

    /**
     * The normal bounds captured when the window became maximized or iconified. saveState writes
     * these so a maximized window reopens at its earlier size.
     */
    private double restoredX;

    private double restoredY;

    /**
     * Construct a detached window for a task.
     *
     * @param face the parent desktop face
     * @param page the parent detached page
     * @param owner the optional owner window
     *
     * @throws NullPointerException if the face is null
     */
    DetachedWindow(
        final DesktopFace face, final DetachedWindows page,
        final DetachedWindow owner)
    {
        if (face == null)
            throw new NullPointerException("face is null");
        this.face = face;
        this.page = page;
        // The filter added below is removed when the stage hides, so a hidden window no longer
        // feeds the inactivity timer.
        setOnHiding(e -> removeInputFilter(e));
        setOnCloseRequest(e -> onCloseRequest(e));
        // getClass() throws NullPointerException when the face has no activity monitor. This
        // happens before any filter is installed.
        final InactivityTimer timer;
        (timer = face.getActivityMonitor())
            .getClass(); // implicit null check
        inputFilter = e -> timer.onInput(e);
        this.addEventFilter(InputEvent.ANY, inputFilter);
        // initOwner, initStyle and initModality must run before the stage is first shown, or
        // JavaFX throws IllegalStateException.
        if (owner != null)
        {
            // modal window
            initOwner(owner);
            setResizable(false);
            initStyle(StageStyle.UTILITY);
            // Centering waits until the window is shown, because only then are its width and
            // height known.
            setOnShown((e) -> centerOnOwner(e));
            initModality(Modality.WINDOW_MODAL);
        }
        else
        {
            // main window
            getIcons().add(face.getWindowIcon());
            xProperty().addListener(
                (observable, oldValue, newValue) ->
            {
                double value;
                // The old value is recorded, not the new one. NaN is skipped because a stage that
                // was never positioned reports NaN.
                if (oldValue != null &&
                    !Double.isNaN((value = oldValue.doubleValue())))
                    lastX = value;
            });
            yProperty().addListener(
                (observable, oldValue, newValue) ->
            {
                double value;
                if (oldValue != null &&
                    !Double.isNaN((value = oldValue.doubleValue())))
                    lastY = value;
            });
            iconifiedProperty().addListener(
                (observable, oldValue, newValue) ->
            {
                // Only entering the maximized or iconified state saves bounds; leaving it passes
                // false and keeps them.
                rememberBounds(newValue);
            });
            maximizedProperty().addListener(
                (observable, oldValue, newValue) ->
            {
                rememberBounds(newValue);
            });
        }
        pane = new AnchorPane();
        setScene(new Scene(pane));
    }

    /* FaceTaskWindow interface */

    public final PluginTaskPane getPlugin()
    {
        return plugin;
    }

    public final void addPlugin(final PluginTaskPane plugin)
    {
        if (plugin == null)
            throw new NullPointerException("attach plugin is null");
        this.plugin = plugin;
        final ObservableList children;
        AnchorPane.setTopAnchor(plugin, 0.0);
        AnchorPane.setRightAnchor(plugin, 0.0);
        AnchorPane.setBottomAnchor(plugin, 0.0);
        AnchorPane.setLeftAnchor(plugin, 0.0);
        // The plugin may already be a child here, and adding the same node twice makes JavaFX
        // throw.
        if (!(children = pane.getChildren()).contains(plugin))
            children.add(plugin);
        plugin.attachWindow(this);
        this.show();
    }

    public final void removePlugin(final PluginTaskPane plugin)
    {
        // With no plugin attached, any argument is accepted and the window is still hidden.
        if (this.plugin != null && this.plugin != plugin)
            throw new IllegalArgumentException("detach plugin is invalid");
        if (this.plugin != null)
        {
            this.plugin = null;
            pane.getChildren().remove(plugin);
        }
        this.hide();
    }

    public final boolean handleEvent(
        final boolean unload, final Object message)
    {
        // release the attached plugin if it confirms its termination
        final PluginTaskPane plugin;
        // With no plugin attached there is nothing to confirm, so termination is allowed.
        if ((plugin = this.plugin) == null)
            return true;
        // handle task confirmation
        if (!plugin.confirmTermination(unload))
            return false;
        // The plugin is unlinked from this window before detachWindow and releaseTask run.
        this.plugin = null;
        pane.getChildren().remove(plugin);
        plugin.detachWindow(this);
        plugin.releaseTask(message);
        return true;
    }

    public final void attachChild(final FaceTaskWindow child)
    {
        if (!(child instanceof PageWindow))
            return;
        // place this stage over the given page window
        final PageWindow window;
        final Point2D point;
        final Bounds bounds;
        setTitle((window = (PageWindow)child).getTitle());
        this.show();
        point = window.localToScreen(
            (bounds = window.getLayoutBounds()).getMinX(),
              bounds.getMinY());
        // offset the stage bounds from the window's screen position
        this.setX(Math.round(point.getX() - 7.0));
        this.setY(Math.round(point.getY()));
        this.setWidth(window.getWidth() + 16);
        this.setHeight(window.getHeight() + 7);
    }

    @Override
    public final void activatePlugin(final PluginTaskPane plugin)
    {
    }

    /**
     * Save the state of the detached task and return it in the
     * given bean.
     *
     * @param state the state to update
     */
    final void saveState(final TaskState state)
    {
        // For a maximized window the restored bounds are saved. For an iconified one, only the
        // position comes from the restored bounds and the size is the current one.
        if (isMaximized())
        {
            state.windowX = restoredX;
            state.windowY = restoredY;
            state.windowWidth = restoredWidth;
            state.windowHeight = restoredHeight;
            state.windowState = TaskWindow.State.MAXIMIZED.name();
        }
        else
        if (isIconified())
        {
            state.windowX = restoredX;
            state.windowY = restoredY;
            state.windowWidth = getWidth();
            state.windowHeight = getHeight();
            state.windowState = TaskWindow.State.ICONIFIED.name();
        }
        else
        {
            state.windowX = getX();
            state.windowY = getY();
            state.windowWidth = getWidth();
            state.windowHeight = getHeight();
            state.windowState = TaskWindow.State.NORMAL.name();
        }
        state.title = getTitle();
    }

    /**
     * Restore the state to a detached window from the given
     * task the state bean.
     *
     * @param state the state to restore
     *
     * @throws NullPointerException if the state is null
     */
    final void restoreState(final TaskState state)
    {
        if (state == null)
            throw new NullPointerException("task state is null");
        // lastX/lastY are seeded too, so a state change that arrives before any move records these
        // values. setState runs last, after the bounds are in place.
        lastX = restoredX = state.windowX;
        setX(restoredX);
        lastY = restoredY = state.windowY;
        setY(restoredY);
        restoredWidth = state.windowWidth;
        this.setWidth(restoredWidth);
        restoredHeight = state.windowHeight;
        this.setHeight(restoredHeight);
        setState(TaskWindow.State.fromName(
            state.windowState, TaskWindow.State.NORMAL));
    }

    /**
     * Center the window location based on its owner.
     *
     * @param e the window event
     */
    private void centerOnOwner(final WindowEvent e)
    {
        final Window owner;
        final double x, y;
        // Worked example: an owner at x=100 with width 800 and this window 400 wide gives x = 100
        // + (800 - 400) / 2 = 300. This is reached only for owned windows, so the owner is
        // non-null.
        x = (owner = getOwner()).getX() +
            (((owner.getWidth() - getWidth()) / 2.0));
        y = owner.getY() +
            (((owner.getHeight() - getHeight()) / 2.0));
        setX(x);
        setY(y);
    }

    /**
     * Hide stage input filter.
     *
     * @param e the window event
     */
    private void removeInputFilter(final WindowEvent e)
    {
        this.removeEventFilter(InputEvent.ANY, inputFilter);
    }

    /**
     * Handle a close request on the stage, cancelling it when the
     * attached plugin does not confirm its termination.
     *
     * @param e the window event
     */
    private void onCloseRequest(final WindowEvent e)
    {
        // Only a plugin refusing termination cancels the close. An exception is logged and the
        // close goes ahead.
        try
        {
            // notify the plugin for a close request
            if (!handleEvent(true, null))
                e.consume(); // cancel
        }
        catch (Throwable t)
        {
            Log.severe(t, "Error in stage close request event");
        }
    }

    /**
     * Remember the normal window bounds when the window is
     * iconified or maximized.
     *
     * @param restore whether the window became iconified or maximized
     */
    private void rememberBounds(final Boolean restore)
    {
        if (restore != null)
            if (restore)
            {
                // was iconified or maximized
                restoredX = lastX;
                restoredY = lastY;
                restoredWidth = getWidth();
                restoredHeight = getHeight();
            }
    }

    /* TaskWindow interface */

    public final void bringToFront()
    {
        super.toFront();
    }

    public final Stage getStage()
    {
        return this;
    }

    public final TaskPage getPage()
    {
        return page;
    }

    public final boolean isDetached()
    {
        // this window is always detached
        return true;
    }

    public final void setDetached(boolean detached)
    {
        // Reattaching hands the plugin back to the face. setDetached(true) does nothing.
        if (!detached && plugin != null)
            face.showPlugin(plugin);
    }

    public final boolean isFullFace()
    {
        return true;
    }

    public final void setFullFace(boolean fullFace)
    {
    }

    public final TaskWindow.State getState()
    {
        // Iconified takes precedence when the stage reports both states.
        if (this.isIconified())
            return TaskWindow.State.ICONIFIED;
        if (isMaximized())
            return TaskWindow.State.MAXIMIZED;
        return TaskWindow.State.NORMAL;
    }

    public final void setState(final TaskWindow.State state)
    {
        if (state != null)
            switch (state)
            {
                case NORMAL:
                    if (isIconified())
                        this.setIconified(false);
                    if (isMaximized())
                        this.setMaximized(false);
                    break;
                case MAXIMIZED:
                    if (isIconified())
                        // indirect use of normal state as a
                        // transition to maximized state mode
                        this.setIconified(false);
                    this.setMaximized(true);
                    break;
                case ICONIFIED:
                    // A maximized window is unmaximized first, so it leaves the maximized state
                    // before it is iconified.
                    if (isMaximized())
                        this.setMaximized(false);
                    this.setIconified(true);
                    break;
            }
    }

    public final double getPageX()
    {
        return getX();
    }

    public final void setPageX(final double pageX)
    {
        this.setX(pageX);
    }

    public final double getPageY()
    {
        return getY();
    }

    public final void setPageY(final double pageY)
    {
        this.setY(pageY);
    }

}
