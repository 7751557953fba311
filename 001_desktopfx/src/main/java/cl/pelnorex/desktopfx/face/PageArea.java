package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Common;
import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;
import cl.pelnorex.desktopfx.jfx.DialogOption;
import cl.pelnorex.desktopfx.jfx.DialogType;
import cl.pelnorex.desktopfx.state.PageState;
import cl.pelnorex.desktopfx.state.PagesState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * This class implements the page area of the desktop face: a stack of desktop pages plus a tool bar with one toggle
 * button per page, which must be selected to bring its associated page to the front. The tool bar is shown at the top,
 * at the bottom or hidden, following the position property of the face.
 */
final class PageArea extends BorderPane {
  private final ToggleGroup tabGroup;
  private final ToolBar tabBar;
  private final StackPane pageStack;
  private final DesktopFace face;

  /**
   * Constructor that populates and configures all internal nodes of the page area.
   */
  PageArea(DesktopFace face) {
    this.face = face;
    pageStack = new StackPane();
    pageStack.setBackground(face.getPageBackground());
    setCenter(pageStack);
    tabBar = new ToolBar();
    tabBar.setPadding(new Insets(2d, 2d, 2d, 2d));
    tabBar.setContextMenu(face.getContextMenu());
    tabGroup = new ToggleGroup();
    // Selecting a tab moves its page to the end of the stack's children, which getActivePage
    // treats as the active page. A null toggle (deselection) is ignored, so the last page stays in
    // front.
    tabGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
      if (newToggle == null) return;
      Object pageObj = newToggle.getUserData();
      if (pageObj instanceof DesktopPage) ((DesktopPage) pageObj).toFront();
    });
    // The bar starts at the bottom. The listener below only reacts to later changes of the
    // position property.
    setBottom(tabBar);
    face.positionProperty.addListener((observable, oldPosition, newPosition) -> {
      // There is no default case, so any other position value leaves the bar where it is.
      switch (newPosition) {
        case HIDDEN:
          setTop(null);
          setBottom(null);
          break;
        case TOP:
          setBottom(null);
          setTop(tabBar);
          break;
        case BOTTOM:
          setTop(null);
          setBottom(tabBar);
          break;
      }
    });
  }

  /**
   * Terminates the tasks of all pages and removes all pages and their tabs.
   */
  final void closeAllPages() {
    ObservableList<Node> pageNodes = pageStack.getChildren();
    // Each page is terminated in its own try, so one failure does not keep the other pages' tasks
    // running.
    for (Node node : pageNodes) {
      try {
        DesktopPage page = (DesktopPage) node;
        page.terminateTasks();
      } catch (Throwable t) {
        Log.severe(t, "Error terminating desktop page");
      }
    }
    pageNodes.clear();
    tabBar.getItems().clear();
  }

  /**
   * This method performs a complete state save of all the desktop pages and tasks in the desktop area. The returned
   * object serves to restore again this same screen.
   */
  final PagesState saveState() {
    PagesState state = new PagesState();
    // Stored as the enum name. restoreState reads it back with fromName, which falls back to
    // BOTTOM.
    state.pageBarState = face.positionProperty.get().name();
    List<PageState> pageStates = new ArrayList<>();
    // Pages are saved in tab order, not stack order, so restoring with append keeps the tabs in
    // the same order.
    for (Node buttonNode : tabBar.getItems())
      pageStates.add(((DesktopPage) ((Toggle) buttonNode).getUserData()).saveState());
    state.pages = pageStates.toArray(new PageState[pageStates.size()]);
    return state;
  }

  /**
   * This method re-creates all the pages and tasks for the desktop area of the application taking the state data
   * provided in the given PagesState object.
   */
  final void restoreState(PagesState state) {
    // Every current page and task is discarded before the saved ones are built.
    closeAllPages();
    DesktopPage toPage = null;
    // For a login that is not NORMAL, the bar is hidden and saved pages are ignored. Only the
    // initial page below is created.
    if (face.getUser().getLoginType() != LoginType.NORMAL) {
      face.positionProperty.set(PanelPosition.HIDDEN);
    } else if (state == null) {
      face.positionProperty.set(PanelPosition.BOTTOM);
    } else {
      String name = state.pageBarState;
      face.positionProperty.set(PanelPosition.fromName(name, PanelPosition.BOTTOM));
      if (state.pages != null && state.pages.length > 0) {
        for (PageState ps : state.pages) {
          // If several saved pages are marked selected, the last one wins.
          DesktopPage page = addPage(ps.pageName, true);
          if (ps.selected) toPage = page;
          page.restoreState(ps);
        }
      }
    }
    ObservableList<Node> pageNodes = pageStack.getChildren();
    int numPages = pageNodes.size();
    // The area always ends with at least one page and exactly one selected tab.
    if (numPages == 0) {
      toPage = addPage(I18n.i18n("InitialPage"), true);
    } else if (toPage == null) {
      toPage = (DesktopPage) pageNodes.get(0);
    }
    selectPage(toPage);
  }

  /**
   * Obtains all active desktop page nodes and their tasks, placing a reference to them into the given HashSet object.
   */
  final void collectTasks(HashSet<Object> tasks) {
    for (Node node : tabBar.getItems()) ((DesktopPage) ((Toggle) node).getUserData()).collectTasks(tasks);
  }

  /**
   * Dispatches a multicast value with the given name to the tasks of all windows in all pages.
   */
  final void sendToAllTasks(String multicastName, Object multicastValue) {
    for (Node n1 : pageStack.getChildren()) {
      DesktopPage page = (DesktopPage) n1;
      ObservableList<Node> children = page.getChildren();
      if (children.size() > 0) {
        // Iterates over a copy, so a task that opens or closes windows while handling the
        // multicast does not disturb the loop.
        for (Node n2 : new ArrayList<>(children)) {
          PluginTaskPane pane = ((PageWindow) n2).getPlugin();
          if (pane != null) pane.dispatchMulticast(multicastName, multicastValue);
        }
      }
    }
  }

  /**
   * Creates a new page with a name entered by the user. If a page with that name is already open, the previous page
   * is selected.
   */
  final void newPage() {
    String pageName = Common.trimOrNull(Dialog.showInput(this, I18n.i18n("NameNewPage"), I18n.i18n("NewPage")));
    if (pageName == null || pageName.isEmpty()) return;

    DesktopPage page = findPage(pageName);
    // Names match case-insensitively, so entering an open name in another case selects that page.
    if (page == null) page = addPage(pageName, false);
    selectPage(page);
  }

  /**
   * Opens the desired page by user choice in the open page dialog window.
   */
  final void openPage() throws Exception {
    String pageName = OpenPageDialog.choosePage(face);
    if (pageName == null || pageName.isEmpty()) return;

    DesktopPage page = findPage(pageName);
    if (page != null) {
      Dialog.showMessage(this, I18n.i18n("PageIsOpen", pageName), I18n.i18n("OpenPage"), DialogType.WARNING);
      return;
    }

    Object state = face.getDesktop().readObject(AccessLevel.USER, ObjectType.PAGE, pageName);
    // The instanceof check alone already excludes null.
    if (state == null || !(state instanceof PageState)) {
      Dialog.showMessage(this, I18n.i18n("CouldNotOpenPage", pageName), I18n.i18n("OpenPage"), DialogType.WARNING);
      return;
    }

    page = addPage(pageName, false);
    page.restoreState((PageState) state);
    selectPage(page);
  }

  /**
   * Closes the desired page by user choice. If the user chooses to save modifications, it is. If the user chooses to
   * cancel, no closing page is done and no saving configuration is performed either.
   */
  final void closePage() throws Exception {
    // The last remaining page can never be closed.
    if (pageStack.getChildren().size() <= 1) return;

    DesktopPage page = getActivePage();
    if (page == null) return;
    String pageName = page.getName();

    DialogAction action = Dialog.showConfirm(this, I18n.i18n("SaveConfPage", pageName),
        I18n.i18n("ClosePage"), DialogOption.YES_NO_CANCEL);
    // YES saves and then closes, and NO closes without saving. Any other answer, such as cancel,
    // keeps the page open.
    if (action == DialogAction.YES) {
      PageState state = page.saveState();
      face.getDesktop().writeObject(AccessLevel.USER, ObjectType.PAGE, pageName, state);
    } else if (action != DialogAction.NO) return;

    removePage(page);
  }

  /**
   * Saves the current configured page under a different name provided by the user.
   */
  final void savePageAs() throws Exception {
    DesktopPage page = getActivePage();
    if (page == null) return;
    String pageName = page.getName();

    String newName = Common.trimOrNull(Dialog.showInput(this, I18n.i18n("PageName"),
        I18n.i18n("SavePageAs"), pageName));
    if (newName == null || newName.isEmpty()) return;

    DesktopPage otherPage = findPage(newName);
    if (otherPage != null && otherPage != page) {
      Dialog.showMessage(this, I18n.i18n("PageIsOpen", newName), I18n.i18n("SavePageAs"), DialogType.WARNING);
      return;
    }

    PageState ps = page.saveState();
    face.getDesktop().writeObject(AccessLevel.USER, ObjectType.PAGE, newName, ps);
    // A change of case alone is written to storage under the new spelling but does not rename the
    // page. For example, saving "Sales" as "SALES" stores "SALES" while the tab still reads
    // "Sales".
    if (!newName.equalsIgnoreCase(pageName)) page.setName(newName);
    Dialog.showMessage(this, I18n.i18n("PageSaved", newName), I18n.i18n("SavePageAs"), DialogType.INFO);
  }

  /**
   * Renames the active page by user choice.
   */
  final void renamePage() {
    DesktopPage page = getActivePage();
    if (page == null) return;
    String pageName = page.getName();

    String newName = Common.trimOrNull(Dialog.showInput(this, I18n.i18n("NewPageName"),
        I18n.i18n("RenamePage"), pageName));
    if (newName == null || newName.isEmpty()) return;

    DesktopPage otherPage = findPage(newName);
    if (otherPage != null && otherPage != page) {
      Dialog.showMessage(this, I18n.i18n("PageIsOpen", newName), I18n.i18n("RenamePage"), DialogType.WARNING);
      return;
    }

    // A change of case alone is ignored, because findPage already treats both spellings as the
    // same page.
    if (!newName.equalsIgnoreCase(pageName)) page.setName(newName);
  }

  /**
   * Deletes the desired page by user choice.
   */
  final void deletePage() {
    // At least one page is always kept.
    if (pageStack.getChildren().size() <= 1) return;

    DesktopPage page = getActivePage();
    if (page == null) return;
    String pageName = page.getName();

    DialogAction action = Dialog.showConfirm(this, I18n.i18n("ConfDeletePage", pageName),
        I18n.i18n("DeletePage"), DialogOption.YES_NO);
    if (action != DialogAction.YES) return;
    // The stored copy is deleted before the page and its tasks are removed from the screen.
    face.getDesktop().deleteObject(AccessLevel.USER, ObjectType.PAGE, pageName);

    removePage(page);
  }

  /**
   * Gets the current active DesktopPage, or null if no such page is active.
   */
  final DesktopPage getActivePage() {
    ObservableList<Node> pages = pageStack.getChildren();
    int maxIndex = pages.size() - 1;
    // The active page is the last child of the stack, which is the front-most one.
    return maxIndex >= 0 ? (DesktopPage) pages.get(maxIndex) : null;
  }

  /**
   * Gets an alphabetically sorted list of all opened DesktopPage pages.
   */
  final List<DesktopPage> getPages() {
    ObservableList<Node> toggles = tabBar.getItems();
    List<DesktopPage> resultList = new ArrayList<>(toggles.size());
    for (Node toggle : toggles) resultList.add((DesktopPage) ((Toggle) toggle).getUserData());
    // Sorting uses String's natural order, which is case-sensitive, so "Zeta" sorts before
    // "alpha".
    Collections.sort(resultList, Comparator.comparing(DesktopPage::getName));
    return Collections.unmodifiableList(resultList);
  }

  /**
   * Selects the given page making it visible on front of the other pages.
   */
  private static void selectPage(DesktopPage page) {
    if (page == null) throw new NullPointerException("page is null");
    ToggleButton tab = page.getTabButton();
    // A modal page has no tab, so nothing is selected for it.
    if (tab != null) tab.setSelected(true);
  }

  /**
   * Terminates the tasks of the given page and removes it from the page stack and its associated tab from the tool
   * bar.
   */
  private void removePage(DesktopPage page) {
    if (page == null) throw new NullPointerException("page is null");
    page.terminateTasks();
    pageStack.getChildren().remove(page);
    ToggleButton tab = page.getTabButton();
    if (tab != null) tabBar.getItems().remove(tab);
  }

  /**
   * Searches a page given its name. Pages are compared case-insensitive so this method does not perform a HashMap
   * search and it does a linear step by step search instead. Modal pages never match any name.
   */
  private DesktopPage findPage(String name) {
    if (name == null || name.isEmpty()) throw new NullPointerException("page name is null or empty");
    for (Node node : pageStack.getChildren()) {
      DesktopPage page = (DesktopPage) node;
      if (name.equalsIgnoreCase(page.getName())) return page;
    }
    return null;
  }

  /**
   * This method scans the current selected toggle in the toggle group by the page tabs to determine its position in the
   * toolbar items collection. Its result allows newly created pages to appear just after the current page and not at
   * the end of the tabs.
   */
  private int indexOfSelectedToggle() {
    Toggle toggle = tabGroup.getSelectedToggle();
    ObservableList<Node> items = tabBar.getItems();
    // Tabs are compared by identity. The result is -1 when no tab is selected.
    for (int num = items.size(), i = 0; i < num; i++) if (items.get(i) == toggle) return i;
    return -1;
  }

  /**
   * Adds a new page for any needed use.
   */
  private DesktopPage addPage(String pageName, boolean append) {
    if (pageName == null || pageName.isEmpty()) throw new NullPointerException("page name is null or empty");
    ToggleButton tabButton = new ToggleButton(pageName);
    tabButton.setToggleGroup(tabGroup);
    DesktopPage page = new DesktopPage(face, pageName, tabButton);
    tabButton.setUserData(page);
    // Added at the end of the stack, the new page is the active page even before its tab is
    // selected.
    pageStack.getChildren().add(page);
    if (append) {
      tabBar.getItems().add(tabButton);
    } else {
      int selIndex = indexOfSelectedToggle();
      if (selIndex < 0)
        tabBar.getItems().add(tabButton);
      else
        tabBar.getItems().add(selIndex + 1, tabButton);
    }
    return page;
  }
}
