/*
 * A window drawn inside a desktop page, with the title bar on top and an AnchorPane holding one
 * plugin below it. Its state (NORMAL, MAXIMIZED or ICONIFIED) lives in stateProperty, and the
 * state's listener stores and restores the normal geometry in savedX, savedY, savedWidth and
 * savedHeight and tells the page. Mouse event filters move the window by its title bar and resize
 * it by 5-pixel edge bands, but only in NORMAL. Position and size always go through placeX,
 * placeY, applyWidth and applyHeight, which snap the values and set the layout position and the
 * preferred size. A plugin arrives through addPlugin and leaves through handleEvent or
 * removePlugin.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskPage;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.state.TaskState;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Page window implementation of the {@link TaskWindow} interface.
 */
final class PageWindow extends BorderPane implements FaceTaskWindow
{
 // Private class constants

    private static final DropShadow shadow = new DropShadow();

 // Private instance variables

    /**
     * Desktop face owning this window.
     */
    private final DesktopFace face;

    /**
     * Page containing this window.
     */
    private final DesktopPage page;

    /**
     * Title bar of this window.
     */
    private TitleBar titleBar;

    /**
     * Plugin attached to this window.
     */
    private PluginTaskPane plugin;

    /**
     * Content pane holding the attached plugin.
     */
    private AnchorPane content;

    /**
     * Position and size of this window in the normal state.
     */
    private double savedX, savedY, savedWidth, savedHeight;

    /**
     * Edge and drag flags used while resizing or moving the window.
     */
    private boolean topEdge, bottomEdge, leftEdge, rightEdge, resizing, dragging;

    /**
     * Last scene location of the mouse while dragging.
     */
    private double dragStartX, dragStartY;

 // State properties

    /**
     * Current state of the window.
     */
    private final ObjectProperty<State> stateProperty;

    /**
     * Current selection state of the window.
     */
    private final BooleanProperty selectedFlag;

 // State handling

    public final PluginTaskPane getPlugin()
    {
        return plugin;
    }

    /**
     * Stretches the plugin over the whole content pane, links the plugin back to this window and
     * shows the window, which the constructor left hidden until a plugin arrives.
     */
    @Override
    public final void addPlugin(final PluginTaskPane plugin)
    {
        if (plugin == null) {
            throw new NullPointerException("attach plugin is null");
        }
        this.plugin = plugin;

        AnchorPane.setTopAnchor(plugin, 0.0);
        AnchorPane.setRightAnchor(plugin, 0.0);
        AnchorPane.setBottomAnchor(plugin, 0.0);
        AnchorPane.setLeftAnchor(plugin, 0.0);

        final var children = content.getChildren();
        // JavaFX throws if a node is added twice to the same children list, so a repeated call
        // with the same pane only re-anchors it.
        if (!children.contains(plugin)) {
            children.add(plugin);
        }
        plugin.attachWindow(this);

        setVisible(true);
    }

    @Override
    public final void removePlugin(final PluginTaskPane pluginTask)
    {
        // Passing a plugin other than the attached one throws. With no plugin attached, the window
        // is still taken off its page and the page is dropped as a modal page.
        if ((plugin != null) && (plugin != pluginTask)) {
            throw new IllegalStateException("detach plugin is invalid");
        }

        if (plugin != null) {
            plugin = null;
            content.getChildren().remove(pluginTask);
        }
        page.getChildren().remove(this);

        face.removeModalPage(page);
    }

    /**
     * Returns true when there is no plugin or the plugin agrees to terminate; on a refusal it
     * returns false and leaves the window as it was. The field is cleared before the teardown, so
     * the local copy carries the plugin through leaving full face, node removal, detach and
     * releaseTask(argument).
     */
    @Override
    public final boolean handleEvent(final boolean interrupt, final Object argument)
    {
        var plugin = this.plugin;
        if (plugin == null) { return true; }

        if (!plugin.confirmTermination(interrupt)) { return false; }
        this.plugin = null;
        face.setActivePlugin(plugin, false);
        content.getChildren().remove(plugin);
        plugin.detachWindow(this);
        plugin.releaseTask(argument);
        return true;
    }

    @Override
    public final void attachChild(final FaceTaskWindow window)
    {
        // Only a DetachedWindow is taken over; any other window leaves this one unchanged.
        if (!(window instanceof final DetachedWindow detached)) { return; }

        this.setTitle(detached.getTitle());

        // The detached frame is 16 wider and 7 taller than its content, and x is shifted by the
        // same 7 that getX subtracts.
        double width  = detached.getWidth() - 16.0;
        double height = detached.getHeight() - 7.0;
        this.applyWidth(width);
        this.applyHeight(height);
        double x = detached.getX() + 7.0;
        double y = detached.getY();
        Point2D pp = this.localToParent(this.screenToLocal(new Point2D(x, y)));
        x = pp.getX();
        y = pp.getY();

        final var area = face.pageArea;
        var ll  = this.screenToLocal(area.localToScreen(0.0, 0.0));
        // x2 is the largest x that keeps the window inside the page area. For example, with the
        // area origin at local 0, an area width of 1000 and a window width of 400, x2 = 0 + 1000 -
        // 400 + 5 = 605; an x of 700 becomes 605, and a negative x becomes 0.
        width   = area.getWidth() - width + 5.0;
        height  = area.getHeight() - height + 5.0;
        double x2 = ll.getX() + width;
        double y2 = ll.getY() + height;

        this.placeX(Math.max(Math.min(x, x2), 0.0));
        this.placeY(Math.max(Math.min(y, y2), 0.0));
        this.toFront();
    }

    @Override
    public final void activatePlugin(final PluginTaskPane pluginTask)
    {
        // Centers this window over the task's own PageWindow if it has one, otherwise over the
        // page area. The plugin must also be a DesktopTask, or the cast throws ClassCastException.
        final var area = face.pageArea;

        final TaskWindow tw = ((DesktopTask) pluginTask).getWindow();
        final var node    = (tw instanceof final PageWindow fw) ? fw : area;
        double baseWidth  = node.getWidth();
        double baseHeight = node.getHeight();
        // A base that has not been laid out yet reports a size of 0, so CSS and layout are run on
        // it and its preferred size is used instead.
        if ((baseWidth <= 0.0) || (baseHeight <= 0.0)) {
            node.applyCss();
            node.layout();
            baseWidth  = node.prefWidth(-1.0);
            baseHeight = node.prefHeight(-1.0);
        }

        this.applyCss();
        this.layout();
        final double prefWidth  = this.prefWidth(-1.0);
        final double prefHeight = this.prefHeight(-1.0);
        final var ll = this.screenToLocal(node.localToScreen(0.0, 0.0));
        // Example: a base 1000 wide at origin 0 and a window preferred width of 400 give x1 = 300
        // and x2 = 305. The limit x3 = 1000 - 400 + 6 = 606, so the window is placed at 305.
        double x1 = (baseWidth - prefWidth) / 2.0;
        double y1 = (baseHeight - prefHeight) / 2.0;
        double x2 = ll.getX() + x1 + 5.0;
        double y2 = ll.getY() + y1 + 5.0;
        final var l2 = this.screenToLocal(area.localToScreen(0.0, 0.0));
        x1 = area.getWidth() - prefWidth + 6.0;
        y1 = area.getHeight() - prefHeight + 6.0;
        double x3 = l2.getX() + x1;
        double y3 = l2.getY() + y1;

        this.placeX(Math.max(Math.min(x2, x3), 0.0));
        this.placeY(Math.max(Math.min(y2, y3), 0.0));
    }

    final void saveState(final TaskState state)
    {
        final var windowState = this.getState();
        // While MAXIMIZED or ICONIFIED, the live layout holds the enlarged or zero size, so the
        // stored normal geometry is saved instead.
        switch (windowState) {
          case MAXIMIZED:
          case ICONIFIED:
            state.windowX      = savedX;
            state.windowY      = savedY;
            state.windowWidth = savedWidth;
            state.windowHeight = savedHeight;
            break;
          default:
            state.windowX      = this.getLayoutX();
            state.windowY      = this.getLayoutY();
            state.windowWidth  = this.getPrefWidth();
            state.windowHeight = this.getPrefHeight();
            break;
        }
        // The enum name is stored; restoreState reads it back with State.fromName and falls back
        // to NORMAL.
        state.windowState = windowState.name();

        state.title = this.getTitle();
    }

    final void restoreState(final TaskState state)
    {
        if (state == null) {
            throw new NullPointerException("task state is null");
        }

        // Geometry is applied before the state, so a switch from NORMAL to MAXIMIZED or ICONIFIED
        // saves these restored values as the normal geometry.
        this.placeX(savedX = state.windowX);
        this.placeY(savedY = state.windowY);
        this.applyWidth(savedWidth = state.windowWidth);
        this.applyHeight(savedHeight = state.windowHeight);

        this.setState(TaskWindow.State.fromName(state.windowState, TaskWindow.State.NORMAL));
    }

 // Meta-data handling support of the window

    @Override
    public final Stage getStage()
    {
        // A page window has no stage of its own, so it reports the primary stage of the desktop.
        return face.getDesktop().getPrimaryStage();
    }

    @Override
    public final TaskPage getPage()
    {
        return page;
    }

    @Override
    public final void bringToFront()
    {
        // The page is raised first, then this window is raised among the page's children.
        getPage().bringToFront();
        super.toFront();
    }

    @Override
    public final String getTitle()
    {
        return titleBar.getTitle();
    }

    @Override
    public final void setTitle(final String text)
    {
        titleBar.setTitle(text);
    }

    @Override
    public final double getX()
    {
        // localToScreen gives null while the window is not showing, and 0 is returned then. The 7
        // matches the offset added back in setX and attachChild.
        final var pp = localToScreen(getLayoutBounds().getMinX(), 0.0);
        return (pp == null) ? 0.0 : (pp.getX() - 7.0);
    }

    @Override
    public final void setX(final double x)
    {
        // This is the inverse of getX, turning a screen x into a position in the parent. It does
        // nothing while the window is not showing.
        final var ll = screenToLocal(x + 7.0, 0.0);
        if (ll == null) { return; }

        final var pp = localToParent(ll);
        placeX(pp.getX());
    }

    @Override
    public final double getY()
    {
        final var pp = localToScreen(0.0, getLayoutBounds().getMinY());
        return (pp == null) ? 0.0 : pp.getY();
    }

    @Override
    public final void setY(final double y)
    {
        final var ll = screenToLocal(0.0, y);
        if (ll == null) { return; }

        final var pp = localToParent(ll);
        placeY(pp.getY());
    }

    @Override
    public final double getPageX()
    {
        // The page coordinates are the layout position inside the page.
        return getLayoutX();
    }

    @Override
    public final void setPageX(final double x)
    {
        placeX(x);
    }

    @Override
    public final double getPageY()
    {
        return getLayoutY();
    }

    @Override
    public final void setPageY(final double y)
    {
        placeY(y);
    }

    @Override
    public final void setHeight(final double height)
    {
        // Sets the Region's current height, not the preferred height that applyHeight sets and
        // saveState records.
        super.setHeight(height);
    }

    @Override
    public final void setWidth(final double width)
    {
        super.setWidth(width);
    }

    @Override
    public final boolean isDetached()
    {
        return false;
    }

    @Override
    public final void setDetached(final boolean flag)
    {
        // Only a request to detach with a plugin attached does anything. If the plugin is not
        // already in a DetachedWindow, a new detached window is created and the plugin moves into
        // it.
        if (flag && (plugin != null)) {
            final var face = this.face;
            final var plugin = this.plugin;
            if (plugin == null) {
                throw new NullPointerException("plugin is null");
            }

            if (!(plugin.getPluginWindow() instanceof DetachedWindow)) {
                final var window = face.detachedPages.createWindow((DetachedWindow) null);
                window.addPlugin(plugin);
            }
        }
    }

    @Override
    public final boolean isFullFace()
    {
        // True only when a plugin is attached and the face marks it as the active full-face
        // plugin.
        if ((plugin != null) && face.isActivePlugin(plugin)) { return true; }
        return false;
    }

    @Override
    public final void setFullFace(final boolean flag)
    {
        if (plugin != null) { face.setActivePlugin(plugin, flag); }
    }

    @Override
    public final boolean isFullScreen()
    {
        return face.getDesktop().getPrimaryStage().isFullScreen();
    }

    @Override
    public final void setFullScreen(final boolean flag)
    {
        face.getDesktop().getPrimaryStage().setFullScreen(flag);
    }

    @Override
    public final State getState()
    {
        return stateProperty.get();
    }

    @Override
    public final void setState(final State state)
    {
        // A null state is ignored; only a real change reaches the state listener.
        if (state != null) { stateProperty.set(state); }
    }

    final void setSelected(final boolean flag)
    {
        selectedFlag.set(flag);
    }

    public final ReadOnlyBooleanProperty selectedProperty()
    {
        return selectedFlag;
    }

 // Mouse event handling (move and resize)

    private void updateFocusEffect(final Boolean selected)
    {
        // The shadow and the plugin's focus are applied only to a selected window in NORMAL state;
        // maximized and iconified windows lose the shadow.
        if ((getState() == State.NORMAL) && selected) {
            if (plugin != null) { plugin.getPluginNode().requestFocus(); }
            this.setEffect(shadow);
        } else {
            this.setEffect(null);
        }
    }

    /**
     * Returns true if the specified event is on the edge of this window.
     */
    private boolean updateEdges(final MouseEvent event)
    {
        // Each edge is a 5-pixel band inside the window. With a height of 300, y = 297 is on the
        // bottom edge because 295 <= 297 < 300; a corner sets two flags.
        final double y1 = event.getY();
        final double h  = this.getHeight();
        topEdge    = (0.0 <= y1) && (y1 < 5.0);
        bottomEdge = (h - 5.0 <= y1) && (y1 < h);

        final double x1 = event.getX();
        final double w  = this.getWidth();
        leftEdge  = (0.0 <= x1) && (x1 < 5.0);
        rightEdge = (w - 5.0 <= x1) && (x1 < w);

        return topEdge || bottomEdge || leftEdge || rightEdge;
    }

    /**
     * Updates cursor depending on the position in this window.
     */
    private void updateCursor(final MouseEvent event)
    {
        if (getState() != State.NORMAL) { return; }

        // While resizing, the edge flags from startDrag are kept rather than recomputed. Top and
        // bottom are tested first, so corners get a diagonal cursor.
        if (resizing || this.updateEdges(event)) {
            if (topEdge) {
                if (rightEdge) {
                    this.setCursor(Cursor.NE_RESIZE);
                } else if (leftEdge) {
                    this.setCursor(Cursor.NW_RESIZE);
                } else {
                    this.setCursor(Cursor.N_RESIZE);
                }
            } else if (bottomEdge) {
                if (rightEdge) {
                    this.setCursor(Cursor.SE_RESIZE);
                } else if (leftEdge) {
                    this.setCursor(Cursor.SW_RESIZE);
                } else {
                    this.setCursor(Cursor.S_RESIZE);
                }
            } else if (rightEdge) {
                this.setCursor(Cursor.E_RESIZE);
            } else if (leftEdge) {
                this.setCursor(Cursor.W_RESIZE);
            }
        } else {
            this.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Records current location and starts resizing or dragging.
     */
    private void startDrag(final MouseEvent event)
    {
        if (getState() != State.NORMAL) { return; }

        // The edges decide resizing when the button is pressed, and a press inside the title bar
        // decides dragging. If both are set, drag gives resizing priority.
        resizing = this.updateEdges(event);
        dragStartX = event.getSceneX();
        dragStartY = event.getSceneY();
        dragging   = titleBar.getBoundsInParent().contains(event.getX(), event.getY());

        this.toFront();
    }

    /**
     * Resizes or drags this window.
     */
    private void drag(final MouseEvent event)
    {
        if (getState() != State.NORMAL) { return; }

        if (resizing) {
            // The bottom and right edges follow the pointer: y = 250 gives a height of 254. For
            // the top and left edges, a pointer at y = -10 gives dy = 13, so the height grows by
            // 13 while the window moves up 13 and the bottom stays put. The change is skipped
            // below the minimum size, so the window never moves without resizing.
            if (bottomEdge) {
                this.applyHeight(event.getY() + 4.0);
            } else if (topEdge) {
                final double dy = 3.0 - event.getY();
                double h = this.prefHeight(-1.0) + dy;
                if (h >= this.minHeight(-1.0)) {
                    this.placeY(this.getLayoutY() - dy);
                    this.applyHeight(h);
                }
            }
            if (rightEdge) {
                this.applyWidth(event.getX() + 4.0);
            } else if (leftEdge) {
                final double dx = 3.0 - event.getX();
                double w = this.prefWidth(-1.0) + dx;
                if (w >= this.minWidth(-1.0)) {
                    this.placeX(this.getLayoutX() - dx);
                    this.applyWidth(w);
                }
            }
        } else if (dragging) {
            final double x2 = event.getSceneX();
            final double y2 = event.getSceneY();
            // The move is the scene delta since the last event, and the start point is updated
            // each time. For example, the mouse going from 100 to 112 moves the window 12 to the
            // right.
            this.placeX(this.getLayoutX() + x2 - dragStartX);
            this.placeY(this.getLayoutY() + y2 - dragStartY);
            dragStartX = x2;
            dragStartY = y2;
        }
    }

    /**
     * Ends resizing or dragging of this window.
     */
    private void endDrag(final MouseEvent event)
    {
        if (getState() != State.NORMAL) { return; }

        resizing = false;
        dragging = false;
        setCursor(Cursor.DEFAULT);
    }

    private void placeX(final double x)
    {
        // snapPosition rounds to the pixel grid when snapToPixel is on, so positions stay sharp.
        this.setLayoutX(this.snapPosition(x));
    }

    private void placeY(final double y)
    {
        this.setLayoutY(this.snapPosition(y));
    }

    private void applyWidth(final double width)
    {
        // Sets the preferred size, which the parent uses for layout and saveState records.
        this.setPrefWidth(this.snapSize(width));
    }

    private void applyHeight(final double height)
    {
        this.setPrefHeight(this.snapSize(height));
    }

 // Constructor

    PageWindow(final DesktopFace face, final DesktopPage page, final boolean modal)
    {
        if (face == null) {
            throw new NullPointerException("face is null");
        }
        this.face = face;
        this.page = page;

        stateProperty = new SimpleObjectProperty<>(this, "state", State.NORMAL);
        stateProperty.addListener((value, oldState, newState) -> {
            // NORMAL restores the saved geometry and gives the content back to an iconified
            // window. Leaving MAXIMIZED clears the page's active window.
            if (oldState == newState) { return; }
            switch (newState) {
              case NORMAL:
                if (oldState == State.MAXIMIZED) {
                    page.setActiveWindow(null);
                } else if (oldState == State.ICONIFIED) {
                    this.setCenter(this.content);
                }
                this.placeX(savedX);
                this.placeY(savedY);
                this.applyWidth(savedWidth);
                this.applyHeight(savedHeight);
                this.titleBar.showMaximizeButton();
                page.onWindowAdded(this);
                this.updateFocusEffect(Boolean.TRUE);
                break;
              case MAXIMIZED:
                // The geometry is saved only when leaving NORMAL, so going from MAXIMIZED to
                // ICONIFIED keeps the last normal geometry.
                if (oldState == State.NORMAL) {
                    savedX = this.getLayoutX();
                    savedY = this.getLayoutY();
                    savedWidth  = this.getPrefWidth();
                    savedHeight = this.getPrefHeight();
                } else if (oldState == State.ICONIFIED) {
                    this.setCenter(this.content);
                }
                this.titleBar.showRestoreButton();
                page.setActiveWindow(this);
                this.updateFocusEffect(Boolean.FALSE);
                break;
              case ICONIFIED:
                if (oldState == State.NORMAL) {
                    savedX = this.getLayoutX();
                    savedY = this.getLayoutY();
                    savedWidth  = this.getPrefWidth();
                    savedHeight = this.getPrefHeight();
                } else if (oldState == State.MAXIMIZED) {
                    page.setActiveWindow(null);
                }
                this.titleBar.updateTitleTooltip();
                page.onWindowRemoved(this);
                this.updateFocusEffect(Boolean.FALSE);
                // Iconifying collapses the window to 0 by 0 and takes the content out, leaving
                // only the title bar laid out.
                this.applyHeight(0.0);
                this.applyWidth(0.0);
                this.setCenter(null);
                break;
            }
        });

        selectedFlag = new SimpleBooleanProperty(this, "selected", false);
        selectedFlag.addListener((value, oldFlag, newFlag) -> {
            this.updateFocusEffect(newFlag);
        });

        this.getStyleClass().add("page-window");
        this.setFocusTraversable(false);

        // Event filters run before the plugin's own handlers, so the window sees mouse moves and
        // presses over its content; they do not consume the events.
        this.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
            this.updateCursor(event);
        });
        this.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            this.startDrag(event);
        });
        this.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            this.drag(event);
        });
        this.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            this.endDrag(event);
        });

        // The title bar is created here, before any state change or restoreState can use it.
        this.setTop(titleBar = new TitleBar(face, this, modal));

        content = new AnchorPane();
        content.getStyleClass().add("page-window-center");
        content.setFocusTraversable(false);
        this.setCenter(content);

        // The window stays hidden until addPlugin shows it, and it starts 5 pixels in from the
        // page's corner.
        this.setVisible(false);
        this.placeX(5.0);
        this.placeY(5.0);
    }
}
