/*
 * Modal JavaFX window for renaming the workstation; the static showDialog builds it and blocks in
 * showAndWait until the window is hidden. The constructor lays out a grid with a read-only current
 * name, a new-name field and a password field, adds Accept and Cancel buttons, and applies
 * faceStyles.css. Accept runs onAcceptClicked, which checks both fields and then calls
 * DesktopStation.changeName. On success it reports that a restart is needed and hides the window;
 * on any failure the window stays open for another try. A shown-handler centers the stage over its
 * owner once the stage's own size is known.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogType;

import java.net.URL;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog to rename the workstation: asks the new station name and the station password and registers the name.
 */
final class StationNameDialog extends Stage {

    /**
     * Source of the window icon, the desktop (primary stage and station) and the error display
     * used by onAcceptClicked.
     */
    private final DesktopFace face;
    private final TextField nameField;
    private final PasswordField passwordField;

    /**
     * Rejects a null face with NullPointerException before any stage setup, so a half-configured
     * stage is never created.
     */
    private StationNameDialog(final DesktopFace face) {
        // Do not call this constructor directly;
        // always call showDialog method instead
        if (face == null) {
            throw new NullPointerException("face is null");
        }
        this.face = face;

        setResizable(false);
        initStyle(StageStyle.DECORATED);
        // Centering waits for the shown event because the stage's width and height are only known
        // after layout.
        setOnShown(event -> centerOnOwner(event));
        setTitle(I18n.i18n("Change Station Name"));
        getIcons().add(face.getWindowIcon());
        // initModality and initOwner must run before the stage is first shown, which the
        // constructor guarantees.
        initModality(Modality.APPLICATION_MODAL);
        initOwner(face.getDesktop().getPrimaryStage());

        //
        // Build the UI
        //
        final VBox rootPanel = new VBox(10.0d);
        rootPanel.setPadding(new Insets(10.0d, 10.0d, 10.0d, 10.0d));

        final GridPane panel = new GridPane();
        panel.setHgap(10.0d);
        panel.setVgap(5.0d);

        // Holds the station name as it was when the dialog was built; it is read-only and skipped
        // by Tab, so focus starts on the new-name field.
        final TextField currentField = new TextField(face.getDesktop().getStation().getName());
        currentField.setEditable(false);
        currentField.setFocusTraversable(false);
        nameField = new TextField();
        passwordField = new PasswordField();

        panel.add(new Label(I18n.i18n("Current Station Name")), 0, 0);
        panel.add(currentField, 1, 0);
        panel.add(new Label(I18n.i18n("New Station Name")), 0, 1);
        panel.add(nameField, 1, 1);
        panel.add(new Label(I18n.i18n("Password")), 0, 2);
        panel.add(passwordField, 1, 2);

        rootPanel.getChildren().add(panel);

        // Build the button bar
        final HBox buttonBar = new HBox(5.0d);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        Button button;
        button = new Button(I18n.i18n("Accept"));
        button.setOnAction(event -> onAcceptClicked(event));
        // Enter fires Accept; Escape fires Cancel, which only hides the window and leaves the
        // station unchanged.
        button.setDefaultButton(true);
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);

        button = new Button(I18n.i18n("Cancel"));
        button.setOnAction(event -> hide());
        button.setCancelButton(true);
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);

        rootPanel.getChildren().add(buttonBar);

        Scene scene = new Scene(rootPanel);

        //
        // Apply CSS styles
        //
        final URL url = DesktopFace.class.getResource("faceStyles.css");
        if (url == null) {
            throw new NullPointerException("could not locate faceStyles.css");
        }
        scene.getStylesheets().add(url.toExternalForm());

        setScene(scene);
        // Fits the stage to the scene's preferred size, which centerOnOwner then uses.
        sizeToScene();
    }

    private void centerOnOwner(final WindowEvent event) {
        final Window owner = getOwner();
        if (owner != null) {
            // The owner's free width is split evenly on both sides; e.g. owner x=100, width 800,
            // dialog width 300 gives x = 100 + 250 = 350.
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2.0d);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2.0d);
        }
    }

    private void onAcceptClicked(ActionEvent event) {
        // The name is trimmed, so a name of only spaces counts as empty. The password is not
        // trimmed.
        final String name = nameField.getText().trim();
        final String password = passwordField.getText();
        if (name.isEmpty()) {
            Dialog.showMessage(this, I18n.i18n("You must supply a station name"), getTitle(), DialogType.WARNING);
            nameField.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            Dialog.showMessage(this, I18n.i18n("You must supply a station password"), getTitle(), DialogType.WARNING);
            passwordField.requestFocus();
            return;
        }
        final DesktopStation station = face.getDesktop().getStation();
        try {
            // The password is handed over as a char array.
            station.changeName(name, password.toCharArray());
        } catch (IllegalArgumentException error) {
            Dialog.showMessage(this, I18n.i18n("Invalid station name and/or password"), getTitle(), DialogType.WARNING);
            passwordField.clear();
            passwordField.requestFocus();
            return;
        } catch (Throwable error) {
            face.showError(error, getTitle());
            return;
        }
        // Reached only after changeName returned normally.
        Dialog.showMessage(this, I18n.i18n("The new name of the station has been registered.\nThe application must be restarted for this change to take effect."), getTitle(), DialogType.INFO);
        hide();
    }

    /**
     * Shows a modal window to rename the workstation.
     */
    static void showDialog(final DesktopFace face) {
        // showAndWait returns only after the Accept success path or Cancel hides the window.
        final StationNameDialog dialog = new StationNameDialog(face);
        dialog.showAndWait();
    }
}
