package cl.pelnorex.desktopfx.jfx;

import cl.pelnorex.desktopfx.core.ImageCache;

import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * <p>
 * The image button implementation that tolerates different visual states. On each state a different image is used.
 * </p>
 */
public class ImageButton extends Button {
    /**
     * <p>
     * The normal image.
     * </p>
     */
    private final Image normalImage;

    /**
     * <p>
     * The rollover image.
     * </p>
     */
    private final Image rolloverImage;

    /**
     * <p>
     * The selected image.
     * </p>
     */
    private final Image selectedImage;

    /**
     * <p>
     * The image view holding the images and allowing switching between them.
     * </p>
     */
    private final ImageView imageView;

    /**
     * <p>
     * Creates a new instance with the given images and prefix.
     * </p><p>
     * The prefix is used to load the corresponding images within the image cache.
     * For each image a suffix is appended: <tt>_normal</tt>, <tt>_rollover</tt> and
     * <tt>_selected</tt>.
     * </p>
     * 
     * @param images the image cache to use for loading the different states.
     * 
     * @param prefix the prefix to append before inserting the state suffixes.
     */
    public ImageButton(ImageCache images, String prefix) {
        // Validate.
        if (images == null) {
            throw new NullPointerException("images is null");
        } else if (prefix == null || prefix.isEmpty()) {
            throw new NullPointerException("prefix is null or empty");
        }

        // Load images.
        this.normalImage = images.getImage(prefix + "_normal");
        this.rolloverImage = images.getImage(prefix + "_rollover");
        this.selectedImage = images.getImage(prefix + "_selected");

        // Show the normal image.
        this.imageView = new ImageView(this.normalImage);
        setGraphic(imageView);
        // Empty padding makes the button's size follow the image.
        setPadding(Insets.EMPTY);

        // Add mouse rollover handlers.
        setOnMouseEntered((MouseEvent event) -> {
            imageView.setImage(rolloverImage);
            // The cursor is reset to the default on every entry.
            setCursor(Cursor.DEFAULT);
            event.consume();
        });
        setOnMouseExited((MouseEvent event) -> {
            imageView.setImage(normalImage);
            event.consume();
        });

        // Add mouse click handlers.
        setOnMousePressed((MouseEvent event) -> {
            imageView.setImage(selectedImage);
            event.consume();
        });
        setOnMouseReleased((MouseEvent event) -> {
            // Releasing shows the normal image even while the pointer is still over the button.
            // The rollover image returns only on the next entry.
            imageView.setImage(normalImage);
            event.consume();
        });
    }
}
