package cl.pelnorex.desktopfx.face;

import static cl.pelnorex.desktopfx.i18n.I18n.i18n;

import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Resizable task menu window that can be attached back to the face.
 */
final class TreeWindow extends BorderPane {

    private final DesktopFace face;
    private boolean resizing;

    /**
     * Creates the task menu window for the specified face.
     */
    TreeWindow(DesktopFace face) {
        this.face = face;
        getStyleClass().add("tree-window");
        // The right padding of 5 is wider than the others because the right inset is the strip
        // that updateResizeCursor treats as the resize grip.
        setPadding(new Insets(3, 5, 3, 3));

        // Menu caption
        HBox hbox = new HBox();
        hbox.setPadding(new Insets(0, 0, 3, 0));
        Label label = new Label(i18n("TaskMenu"));
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        hbox.getChildren().add(label);
        // Attach button
        Image image = face.getImageCache().getImage("pin");
        Button button = new Button();
        button.setGraphic(new ImageView(image));
        button.setTooltip(new Tooltip(i18n("AttachTaskMenu")));
        button.setStyle("-fx-background-radius: 0;");
        button.setPadding(new Insets(0, 2, 0, 1));
        button.setOnAction((ActionEvent e) -> onAttachClicked(e));
        button.setFocusTraversable(false);
        hbox.getChildren().add(button);
        setTop(hbox);

        // Setup window resizing
        setOnMouseDragged((MouseEvent e) -> resizeByDrag(e));
        setOnMouseMoved((MouseEvent e) -> updateResizeCursor(e));
    }

    /**
     * Attaches the menu to the face when the attach button is clicked.
     */
    private void onAttachClicked(ActionEvent e) {
        // Attaching only changes the face's mode property. This window does not remove itself.
        face.modeProperty.set(PanelVisibility.ATTACHED);
    }

    /**
     * Resizes the window when the dragging mouse is in resize mode.
     */
    private void resizeByDrag(MouseEvent e) {
        // The resizing flag comes from the last mouse move before the drag began. A drag that
        // starts outside the grip does not resize.
        if (!resizing) {
            return;
        }
        Bounds bounds = getBoundsInLocal();
        Bounds rel = localToScene(bounds);
        double minX = rel.getMinX();
        double minin = getInsets().getRight();
        double x2 = e.getSceneX();
        // With the window at scene x=0, a right inset of 5 and the mouse at x=300, w = 295 and the
        // preferred width becomes 305.
        double w = x2 - minX - minin;
        setPrefWidth(w + 10);
    }

    /**
     * Updates the cursor if the window is on resize mode.
     */
    private void updateResizeCursor(MouseEvent e) {
        double x = e.getX();
        Bounds bounds = getLayoutBounds();
        double maxX = bounds.getMaxX();
        double maxin = getInsets().getRight();
        // The grip is the band from maxX minus the right inset to maxX. For example, it runs 195
        // to 200 on a 200-wide window with a 5 inset.
        if (maxX - maxin <= x && x <= maxX) {
            resizing = true;
            setCursor(Cursor.E_RESIZE);
        } else {
            resizing = false;
            setCursor(Cursor.DEFAULT);
        }
    }
}
