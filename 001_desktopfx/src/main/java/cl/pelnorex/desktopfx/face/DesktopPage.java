package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.TaskPage;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.state.PageState;
import cl.pelnorex.desktopfx.state.TaskState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;

/**
 * The DesktopPage class implements a desktop page. It is an AnchorPane that holds the page windows of the tasks opened
 * on this page.
 */
final class DesktopPage extends AnchorPane implements TaskPage {
  private final ToggleButton tabButton;
  private final DesktopFace face;
  private final boolean modal;
  private PageWindow activeWindow;
  private double savedLayoutX;
  private double savedLayoutY;
  private double savedPrefWidth;
  private double savedPrefHeight;
  private String pageName;

  /**
   * Constructor to be used when creating a modal page. Modal pages are not named and have no associated tab button;
   * they get the "modal-page" style class.
   */
  DesktopPage(DesktopFace face) {
    this(face, null, null);
  }

  /**
   * Constructor for normal desktop pages that sets all pertinent attributes, callbacks and state.
   */
  DesktopPage(DesktopFace face, String pageName, ToggleButton tabButton) {
    if (face == null) throw new NullPointerException("face is null");
    this.face = face;
    this.pageName = pageName;
    this.tabButton = tabButton;
    // A page is modal exactly when it has no tab button. A named page built with a null tab would
    // also count as modal.
    modal = tabButton == null;
    if (modal)
      getStyleClass().add("modal-page");
    else
      setBackground(face.getPageBackground());
    // Window selection follows child order. The last child is the front window, and toFront()
    // moves a window to the end of the list.
    getChildren().addListener(this::onChildrenChanged);
    activeWindow = null;
  }

  /**
   * Callback to detect addition and removal of windows. Marks the last PageWindow node in the page nodes collection as
   * selected and all others as not selected.
   */
  private void onChildrenChanged(ListChangeListener.Change<? extends Node> change) {
    ObservableList<Node> children = getChildren();
    int maxIndex = children.size() - 1;
    for (int i = 0; i <= maxIndex; i++) {
      // Every child must be a PageWindow. Adding any other node here throws ClassCastException in
      // this listener.
      PageWindow window = (PageWindow) children.get(i);
      // Only the last child is marked selected. An empty page runs no iterations.
      window.setSelected(i == maxIndex);
    }
  }

  /**
   * Returns only the addition of the left and right insets as the minimum width, so the page may shrink freely inside
   * its container.
   */
  @Override
  protected final double computeMinWidth(double height) {
    // Children are ignored, so large windows never force the page wider than its insets.
    Insets i = getInsets();
    return i.getLeft() + i.getRight();
  }

  /**
   * Returns only the addition of the top and bottom insets as the minimum height, so the page may shrink freely inside
   * its container.
   */
  @Override
  protected final double computeMinHeight(double width) {
    Insets i = getInsets();
    return i.getTop() + i.getBottom();
  }

  /**
   * Returns if this page is modal.
   */
  final boolean isModal() {
    return modal;
  }

  /**
   * Returns the toggle button associated with this page, or null if this page is modal.
   */
  final ToggleButton getTabButton() {
    return tabButton;
  }

  /**
   * Creates a new window without associated task and adds it to this page.
   */
  final PageWindow addWindow(boolean centered) {
    PageWindow window = new PageWindow(face, this, centered);
    getChildren().add(window);
    return window;
  }

  /**
   * Callback to be called after adding a window. Anchors the window to the top of the page and lays out the iconified
   * windows again.
   */
  final void onWindowAdded(PageWindow window) {
    // Only the top anchor is set, so the window keeps its own horizontal position and height.
    AnchorPane.setTopAnchor(window, 0d);
    layoutIconifiedWindows();
  }

  /**
   * Callback to be called after removing a given window, so the rest may be correctly placed in the page.
   */
  final void onWindowRemoved(PageWindow window) {
    // Drops every anchor, including the four set by setActiveWindow, so the window no longer
    // follows the page size.
    AnchorPane.clearConstraints(window);
    layoutIconifiedWindows();
  }

  /**
   * Stretches the given window over the whole page, restoring the previous active window to its saved position and
   * size. Passing null only restores the previous active window.
   */
  final void setActiveWindow(PageWindow window) {
    // Restore before saving. The saved fields hold the geometry of one window only. Saving first
    // would overwrite the previous window's geometry before it is put back.
    PageWindow currentWindow = activeWindow;
    if (currentWindow != null) {
      AnchorPane.clearConstraints(currentWindow);
      currentWindow.setLayoutX(savedLayoutX);
      currentWindow.setLayoutY(savedLayoutY);
      currentWindow.setPrefWidth(savedPrefWidth);
      currentWindow.setPrefHeight(savedPrefHeight);
    }
    if (window != null) {
      // Capture geometry before anchoring, because the four anchors override layout and preferred
      // size while they are set.
      savedLayoutX = window.getLayoutX();
      savedLayoutY = window.getLayoutY();
      savedPrefWidth = window.getPrefWidth();
      savedPrefHeight = window.getPrefHeight();
      AnchorPane.setTopAnchor(window, 0d);
      AnchorPane.setRightAnchor(window, 0d);
      AnchorPane.setBottomAnchor(window, 0d);
      AnchorPane.setLeftAnchor(window, 0d);
    }
    activeWindow = window;
  }

  /**
   * Places the iconified windows one after the other along the horizontal axis.
   */
  private void layoutIconifiedWindows() {
    double x = 0d;
    for (Node node : getChildren()) {
      PageWindow window = (PageWindow) node;
      if (window.getState() == TaskWindow.State.ICONIFIED) {
        window.setLayoutX(x);
        // Iconified windows are placed left to right, each one pixel over its neighbour. For
        // widths of 120, they land at x = 0, 119 and 238. This uses the current laid-out width,
        // which is 0 before the first layout pass.
        x += window.getWidth() - 1d;
      }
    }
  }

  /**
   * Terminates all attached tasks and clears the attached windows list.
   */
  final void terminateTasks() {
    for (Node node : getChildren()) {
      // Each task is released in its own try, so one failing task does not stop the rest from
      // being released.
      try {
        PluginTaskPane plugin = ((PageWindow) node).getPlugin();
        if (plugin != null) plugin.releaseTask(null);
      } catch (Throwable t) {
        Log.severe(t, "Error terminating attached task");
      }
    }
    // Cleared only after the loop, so the list is not changed while it is being iterated.
    getChildren().clear();
  }

  /**
   * Takes the current page and generates a state object to contain its windows and tasks state.
   */
  final PageState saveState() {
    PageState state = new PageState();
    state.pageName = pageName;
    // Modal pages have no tab and are always saved as unselected.
    state.selected = tabButton != null ? tabButton.isSelected() : false;
    List<TaskState> tasks = new ArrayList<>();
    for (Node node : getChildren()) {
      PageWindow window = (PageWindow) node;
      PluginTaskPane plugin = window.getPlugin();
      if (plugin != null) {
        Object taskState = plugin.queryTaskState();
        // A task that reports null state is left out of the saved page and will not be restored.
        if (taskState != null) {
          TaskState ts = new TaskState();
          window.saveState(ts);
          ts.pluginState = taskState;
          ts.ddeTopicName = plugin.getDdeTopicName();
          String proxyId = plugin.getLeafName();
          // A leaf name is stored as "@" plus the name, with no main name. restoreState passes
          // ts.plugin and ts.main back to openPlugin unchanged.
          if (proxyId != null) {
            ts.plugin = "@" + proxyId;
            ts.main = null;
          } else {
            ts.plugin = plugin.getPluginName();
            ts.main = plugin.getMainName();
          }
          tasks.add(ts);
        }
      }
    }
    // Yields an empty array, never null, when no task could be saved.
    state.tasks = tasks.toArray(new TaskState[tasks.size()]);
    return state;
  }

  /**
   * Takes from an already created state object the current window and task information to restore its state inside
   * the page.
   */
  final void restoreState(PageState state) {
    // A null state, or one without tasks, leaves the page unchanged.
    if (state == null || state.tasks == null || state.tasks.length <= 0) return;
    for (TaskState ts : state.tasks) {
      if (ts == null) continue;
      // Each task is restored in its own try. A failure shows an error and the loop continues with
      // the next task.
      try {
        // The window is added and restored before its plugin is opened, so openPlugin receives the
        // window it belongs to.
        PageWindow window = addWindow(false);
        window.restoreState(ts);
        PluginTaskPane plugin = face.openPlugin(ts.plugin, ts.main, ts.title, ts.pluginState, null, window, null);
        plugin.setDdeTopicName(ts.ddeTopicName);
        window.addPlugin(plugin);
      } catch (Throwable t) {
        face.showError(t, I18n.i18n("CreateTask"));
      }
    }
  }

  /**
   * Collects all task references currently active on this page into the given hash set.
   */
  final void collectTasks(HashSet<Object> tasks) {
    for (Node node : getChildren()) {
      PluginTaskPane plugin = ((PageWindow) node).getPlugin();
      // The set collapses repeated references to the same plugin.
      if (plugin != null) tasks.add(plugin);
    }
  }

  /**
   * Implements the bringToFront() method of the TaskPage interface, selecting the associated tab button to bring this
   * page to the front of the desktop pages.
   */
  @Override
  public final void bringToFront() {
    // A modal page has no tab, so this does nothing for it.
    if (tabButton != null) tabButton.setSelected(true);
  }

  /**
   * Returns the name of this page, or null if this page is modal.
   */
  @Override
  public final String getName() {
    return pageName;
  }

  /**
   * Sets a new name for this page.
   */
  @Override
  public final void setName(String pageName) {
    // An empty name is rejected with NullPointerException, the same as null. The tab text follows
    // the new name.
    if (pageName == null || pageName.isEmpty()) throw new NullPointerException("page name is null or empty");
    this.pageName = pageName;
    if (tabButton != null) tabButton.setText(pageName);
  }
}
