/*
 * A task window's title bar. It is laid out as an optional menu button, a title label that absorbs
 * spare width, an optional iconify button, a maximize or restore button, and a close button. Each
 * button changes the PageWindow's state, and double-clicking the bar toggles between normal and
 * maximized. The close button is always the last child, so the maximize and restore buttons are
 * swapped into the slot just before it. Popup windows get neither a menu button nor an iconify
 * button.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.ImageCache;
import cl.pelnorex.desktopfx.core.TaskWindow.State;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Task window title bar. */
final class TitleBar extends HBox {
  
  /**
   * The default padding adds a two-pixel bottom gap; updateTitleTooltip switches to flat padding
   * and the show*Button methods switch back.
   */
  private static final Insets defaultPadding = new Insets(0, 0, 2, 0);
  private static final Insets flatPadding = new Insets(0, 0, 0, 0);
  
  private final WindowButton closeButton;
  private final WindowButton iconifyButton;
  private final WindowButton maximizeButton;
  private final WindowButton restoreButton;
  private final WindowButton menuButton;
  private final PageWindow taskWindow;
  private final Label titleLabel;
  
  TitleBar(DesktopFace face, PageWindow taskWindow, boolean popupEffect) {
    if (face == null) {
      throw new NullPointerException("face is null");
    }
    
    this.taskWindow = taskWindow;    
    getStyleClass().add("page-window-title");
    setFocusTraversable(false);
    setPadding(defaultPadding);
    
    // Every button follows the window's selected state so it can draw focused or unfocused images.
    ReadOnlyBooleanProperty selectedProperty = taskWindow.selectedProperty();
    ImageCache imageCache = face.getImageCache();

    if (popupEffect) {
      menuButton = null;
    } else {
      menuButton = new WindowButton("menu", imageCache, selectedProperty);
      // The click is consumed so it does not bubble up to the bar's double-click handler.
      menuButton.setOnMouseClicked(event -> {
        event.consume();
      });
      menuButton.setFocusTraversable(false);
      getChildren().add(menuButton);
    }
    
    titleLabel = new Label();
    titleLabel.setMinWidth(80);
    titleLabel.setFocusTraversable(false);
    titleLabel.setMaxWidth(Double.MAX_VALUE);    
    HBox.setHgrow(titleLabel, Priority.ALWAYS);
    getChildren().add(titleLabel);

    if (popupEffect) {
      iconifyButton = null;
    } else {
      iconifyButton = new WindowButton("iconify", imageCache, selectedProperty);
      iconifyButton.setOnMouseClicked(event -> {
        // The same button both iconifies and de-iconifies, depending on the current state.
        if (taskWindow.getState() == State.ICONIFIED) {
          taskWindow.setState(State.NORMAL);
        } else {
          taskWindow.setState(State.ICONIFIED);
        }
        event.consume();
      });
      iconifyButton.setFocusTraversable(false);
      getChildren().add(iconifyButton);
    }

    maximizeButton = new WindowButton("maximize", imageCache, selectedProperty);
    maximizeButton.setOnMouseClicked(event -> { toggleMaximized(event); });
    maximizeButton.setFocusTraversable(false);
    getChildren().add(maximizeButton);

    // The restore button is created but not added; showRestoreButton inserts it in place of
    // maximize.
    restoreButton = new WindowButton("restore", imageCache, selectedProperty);
    restoreButton.setOnMouseClicked(event -> { toggleMaximized(event); });
    restoreButton.setFocusTraversable(false);
    
    closeButton = new WindowButton("close", imageCache, selectedProperty);
    closeButton.setOnMouseClicked(event -> {
      taskWindow.handleEvent(true, null);
      event.consume();
    });
    closeButton.setFocusTraversable(false);
    getChildren().add(closeButton);
    
    setOnMouseClicked(event -> {
      // Clicks on the buttons are consumed, so only clicks on the label or empty bar reach this. A
      // double-click from ICONIFIED goes to NORMAL, not MAXIMIZED.
      if (event.getClickCount() >= 2) {
        switch (taskWindow.getState()) {
          case NORMAL:
            taskWindow.setState(State.MAXIMIZED);
            break;
          case MAXIMIZED:
            taskWindow.setState(State.NORMAL);
            break;
          case ICONIFIED:
            taskWindow.setState(State.NORMAL);
            break;
        }
      }
    });
  }
  
  final String getTitle() {
    return titleLabel.getText();
  }
  
  final void setTitle(String title) {
    titleLabel.setText(title);
  }

  private void toggleMaximized(MouseEvent event) {
    if (taskWindow.getState() == State.MAXIMIZED) {
      taskWindow.setState(State.NORMAL);
    } else {
      taskWindow.setState(State.MAXIMIZED);
    }
    event.consume();
  }
  
  final void updateTitleTooltip() {
    String title;
    // A tooltip is set only for a non-empty title, so hovering an empty title shows nothing.
    if ((title = titleLabel.getText()) == null || title.isEmpty()) {
      titleLabel.setTooltip(null);
    } else {
      titleLabel.setTooltip(new Tooltip(title));
    }
    setPadding(flatPadding);
  }

  final void showMaximizeButton() { 
    ObservableList<Node> children;
    children = getChildren();
    children.remove(restoreButton);
    if (!children.contains(maximizeButton)) {
      // The insertion point is size - 1 because close is last. With menu, label, iconify and close
      // it lands at index 3, just before close.
      children.add(children.size() - 1, maximizeButton);
    }
    titleLabel.setTooltip(null);
    setPadding(defaultPadding);
  }
  
  final void showRestoreButton() {
    ObservableList<Node> children;
    children = getChildren();
    children.remove(maximizeButton);
    if (!children.contains(restoreButton)) {
      children.add(children.size() - 1, restoreButton);
    }
    titleLabel.setTooltip(null);
    setPadding(defaultPadding);
  }

}
