/*
 * An image-only window control button. It swaps among images looked up from the cache by prefixing
 * the control name, for example "close_over_notfocused". Mouse handlers choose the hover, pressed
 * or normal image according to whether the owning window is selected. A listener on the selected
 * property keeps that flag current and redraws. Every mouse event is consumed so it never reaches
 * the title bar underneath.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.ImageCache;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/** Image button for window controls. */
final class WindowButton extends ImageView {
  
  private final Image disabledImage;
  private final Image enabledImage;
  private final Image enabledUnfocusedImage;
  private final Image overImage;
  private final Image overUnfocusedImage;
  private final Image pressedImage;
  private final Image pressedUnfocusedImage;

  /**
   * Handlers change the image only after the constructor sets this at its end.
   */
  private boolean ready;
  /**
   * Starts false whatever the property's current value is; it is updated only when the property
   * changes.
   */
  private boolean selected;
  
  WindowButton(String title, ImageCache imageCache, ReadOnlyBooleanProperty selectedProperty) {
    // A null title also fails here, with a NullPointerException from the isEmpty call.
    if (title.isEmpty()) {
      throw new NullPointerException("title icon name is null or empty");
    }
    if (imageCache == null) {
      throw new NullPointerException("image cache is null");
    }
    if (selectedProperty == null) {
      throw new NullPointerException("selected property is null");
    }
    
    disabledImage = imageCache.getImage(title + "_disabled");
    enabledImage = imageCache.getImage(title + "_enabled");
    enabledUnfocusedImage = imageCache.getImage(title + "_enabled_notfocused");
    overImage = imageCache.getImage(title + "_over");
    overUnfocusedImage = imageCache.getImage(title + "_over_notfocused");
    pressedImage = imageCache.getImage(title + "_pressed");
    pressedUnfocusedImage = imageCache.getImage(title + "_pressed_notfocused");
    
    setOnMouseEntered(event -> {
      if (ready) {
        setImage(selected ? overImage : overUnfocusedImage);
      }
      // The cursor is forced to the default arrow over the button, whatever the surrounding node
      // shows.
      setCursor(Cursor.DEFAULT);
      event.consume();
    });
    setOnMouseExited(event -> {
      if (ready) {
        setImage(selected ? enabledImage : enabledUnfocusedImage);
      }
      event.consume();
    });
    setOnMousePressed(event -> {
      if (ready) {
        setImage(selected ? pressedImage : pressedUnfocusedImage);
      }
      event.consume();
    });
    setOnMouseDragged(event -> {
      event.consume();
    });    
    setOnMouseMoved(event -> {
      event.consume();
    });
    setOnMouseReleased(event -> {
      if (ready) {
        // Release always shows the focused enabled image, regardless of the selected flag.
        setImage(enabledImage);
      }
      event.consume();
    });
    
    selectedProperty.addListener((o, f, n) -> {
      if (ready) {
        // The new value n is used directly because the selected field is only updated on the next
        // line.
        setImage(n ? enabledImage : enabledUnfocusedImage);
      }
      selected = n;
    });
    setImage(enabledImage);
    ready = true;
  }

}
