/*
 * Shows a modal dialog, owned by the desktop's primary stage and centered on it once shown, where
 * the user picks a whole number of minutes for the inactivity monitor. The spinner starts at the
 * monitor's current timeout. Accept passes the spinner value to the monitor's start method and
 * closes the dialog; Cancel closes it with nothing changed. Construction goes only through
 * openAutoLockTime, which blocks in showAndWait until the dialog is hidden.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * A UI input for defining in how many minutes of inactivity of a user the app
 * gets automatically locked.
 */
final class AutoLockTimeStage extends Stage {

    /**
     * Supplies the window icon, the primary stage used as owner, the activity monitor that this
     * dialog reads and restarts, and the error display.
     */
    private final DesktopFace face;
    private final Spinner<Integer> timeSpinner;

    private AutoLockTimeStage(final DesktopFace face) {
        // Do not call this constructor directly;
        // always call openAutoLockTime method instead
        if (face == null) {
            throw new NullPointerException("face is null");
        }
        this.face = face;

        setResizable(false);
        initStyle(StageStyle.DECORATED);
        setOnShown(event -> centerOnOwner(event));
        setTitle(I18n.i18n("ChangeAutoLockTime"));
        getIcons().add(face.getWindowIcon());
        initModality(Modality.APPLICATION_MODAL);
        initOwner(face.getDesktop().getPrimaryStage());

        //
        // Build the UI
        //
        final VBox rootPanel = new VBox(10.0d);
        rootPanel.setPadding(new Insets(10.0d, 10.0d, 10.0d, 10.0d));

        final GridPane panel = new GridPane();
        panel.setHgap(10.0d);

        int minutes = face.getActivityMonitor().getTimeoutMinutes();
        // The range is 0 to Integer.MAX_VALUE, so negative minutes cannot be chosen. The initial
        // value is the monitor's current timeout; for example, 15 when the monitor runs with 15
        // minutes.
        timeSpinner = new Spinner<>(0, Integer.MAX_VALUE, minutes);
        timeSpinner.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL);
        // When focus leaves the spinner, increment(0) keeps the number unchanged but makes the
        // spinner commit the text typed in its editor. A typed value therefore reaches getValue
        // even if Enter was never pressed.
        timeSpinner.focusedProperty().addListener((ChangeListener<Boolean>) (ov, t, t1) -> {
            if (!t1) {
                timeSpinner.increment(0);
            }
        });
        timeSpinner.getStyleClass().add("auto-lock-time-spinner");

        GridPane.setValignment(timeSpinner, VPos.CENTER);
        timeSpinner.setEditable(true);

        // Spans one column and two rows, so the vertically centred spinner sits beside both label
        // rows.
        panel.add(timeSpinner, 1, 0, 1, 2);
        Label tmpLabel;
        tmpLabel = new Label();
        GridPane.setHalignment(tmpLabel, HPos.CENTER);
        tmpLabel.setText(I18n.i18n("AutoLockTime"));
        tmpLabel.setLabelFor(timeSpinner);
        panel.add(tmpLabel, 0, 0);
        tmpLabel = new Label();
        tmpLabel.setText(I18n.i18n("AutoLockMins"));
        GridPane.setHalignment(tmpLabel, HPos.CENTER);
        tmpLabel.setLabelFor(timeSpinner);
        panel.add(tmpLabel, 0, 1);

        rootPanel.getChildren().add(panel);

        // Build the button bar
        final HBox buttonBar = new HBox(5.0d);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        Button button;
        button = new Button(I18n.i18n("Accept"));
        button.setOnAction(event -> onAcceptClicked(event));
        // As the default button, Accept is triggered by Enter.
        button.setDefaultButton(true);
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);

        button = new Button(I18n.i18n("Cancel"));
        button.setOnAction(event -> hide());
        // As the cancel button, this one is triggered by Escape and closes the dialog without
        // applying a value.
        button.setCancelButton(true);
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);

        rootPanel.getChildren().add(buttonBar);

        // Now we can complete building the root panel
        Scene scene = new Scene(rootPanel);

        //
        // Apply CSS styles
        //
        final URL url = DesktopFace.class.getResource("faceStyles.css");
        // The stylesheet is resolved relative to the DesktopFace class, and a missing file aborts
        // construction before the scene is set.
        if (url == null) {
            throw new NullPointerException("could not locate faceStyles.css");
        }
        scene.getStylesheets().add(url.toExternalForm());

        setScene(scene);
        sizeToScene();
    }

    /**
     * Runs on shown, when the dialog's width and height are known. For example, an owner at x=100
     * with width 800 and a dialog width of 300 gives x = 100 + (800 - 300) / 2 = 350.
     */
    private void centerOnOwner(final WindowEvent event) {
        final Window owner = getOwner();
        if (owner != null) {
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2.0d);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2.0d);
        }
    }

    private void onAcceptClicked(ActionEvent event) {
        try {
            // Unboxes the spinner's committed value.
            final int newAutoLockMinutes = timeSpinner.getValue();
            // Start now an inactivity time-out with the given time
            face.getActivityMonitor().start(newAutoLockMinutes);
            // Requests to leave the dialog
            hide();
        } catch (Throwable error) {
            // A failure while restarting the monitor is shown as an error, and the dialog stays
            // open because hide is skipped.
            face.showError(error, getTitle());
        }
    }

    /**
     * Shows a modal window to enter a new number of minutes the face will wait
     * since no user activity is detected until the app is automatically locked.
     */
    static void openAutoLockTime(final DesktopFace face) {

        // showAndWait blocks the caller until Accept, Cancel or the window's close control hides
        // the dialog.
        final AutoLockTimeStage dialog = new AutoLockTimeStage(face);
        dialog.showAndWait();
    }
}
