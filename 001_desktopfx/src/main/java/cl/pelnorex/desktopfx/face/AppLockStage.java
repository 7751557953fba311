package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogType;
import cl.pelnorex.desktopfx.util.Convert;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog that comes up when the app is locked and needs to be unlocked.
 */
final class AppLockStage extends Stage {

    /**
     * Kept so promptUnlock can read the outcome after the dialog closes; only a verified password
     * clears it.
     */
    private final DesktopFace face;
    private final PasswordField passwordField;
    private final EventHandler<InputEvent> inputFilter;
    private boolean locked;

    /**
     * To prompt if indeed the app has to be unlocked.
     */
    private AppLockStage(DesktopFace face) {
        // Do not call this constructor directly;
        // always call promptUnlock method instead
        if (face == null) {
            throw new NullPointerException("face is null");
        }

        this.face = face;
        // Starts locked, so closing by Exit or by the window's close button reports the app as
        // still locked.
        locked = true;

        setResizable(false);
        initStyle(StageStyle.DECORATED);
        // Centering waits until the window is shown, when its own width and height are set.
        setOnShown(event -> centerOnOwner(event));
        getIcons().add(face.getWindowIcon());
        initModality(Modality.APPLICATION_MODAL);
        initOwner(face.getDesktop().getPrimaryStage());

        final String user = face.getUser().getCode();
        setTitle(I18n.i18n("AppLocked", user));

        //
        // Build the UI
        //
        final VBox rootPanel = new VBox(10.0d);
        rootPanel.setPadding(new Insets(10.0d, 10.0d, 10.0d, 10.0d));

        final GridPane panel = new GridPane();
        panel.setHgap(5.0d);
        panel.setVgap(5.0d);

        passwordField = new PasswordField();
        passwordField.setPrefColumnCount(20);
        passwordField.setPromptText(I18n.i18n("Password"));
        GridPane.setHgrow(passwordField, Priority.ALWAYS);
        panel.add(passwordField, 1, 1);

        final Label label = new Label();
        label.setText(I18n.i18n("Password"));
        label.setLabelFor(passwordField);
        panel.add(label, 0, 1);
        rootPanel.getChildren().add(panel);

        // Build the button bar
        final HBox buttonBar = new HBox(5.0d);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        Button button;
        button = new Button(I18n.i18n("Exit"));
        button.setOnAction(event -> hide());
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);
        button = new Button(I18n.i18n("Unlock"));
        button.setOnAction(event -> onUnlockClicked(event));
        button.setDefaultButton(true);
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);
        rootPanel.getChildren().add(buttonBar);

        final Scene scene = new Scene(rootPanel);
        setScene(scene);
        sizeToScene();

        // This is the receiver for all input event-filters of the unlock dialog
        final InactivityTimer monitor = face.getActivityMonitor();
        // Input inside this modal dialog is forwarded to the inactivity monitor, so typing the
        // password counts as activity. The handler is kept in a field because removal needs the
        // same instance.
        inputFilter = monitor::onInput;
        addEventFilter(InputEvent.ANY, inputFilter);
        // Removed on hiding so the dialog stops feeding the monitor once it is closed.
        setOnHiding(event -> removeInputFilter(event));
    }

    // Detaches the input filter once the dialog is hiding
    private void removeInputFilter(WindowEvent event) {
        removeEventFilter(InputEvent.ANY, inputFilter);
    }

    private void centerOnOwner(final WindowEvent event) {
        final Window owner = getOwner();
        if (owner != null) {
            // For example, an owner at x=100 with width 800 and a dialog 300 wide gives x = 100 +
            // (800 - 300) / 2 = 350.
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2.0d);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2.0d);
        }
    }

    private void onUnlockClicked(ActionEvent event) {
        try {
            char[] password;
            // A null and an empty password are both treated as missing and never reach the desktop
            // check.
            if ((password = Convert.charsToArray(passwordField.getCharacters())) == null || password.length == 0) {
                Dialog.showMessage(this, I18n.i18n("MissingCurPassword"), getTitle(), DialogType.WARNING);
                passwordField.requestFocus();
                return;
            }
            if (!face.getDesktop().checkPassword(password)) {
                Dialog.showMessage(this, I18n.i18n("InvalidCurPassword"), getTitle(), DialogType.WARNING);
                passwordField.requestFocus();
                return;
            }

            // If we got here the password was successfully verified
            locked = false;
            hide();

        } catch (Throwable error) {
            face.showError(error, getTitle());
        }
    }

    /**
     * Prompts for the app lock password and verifies it. Returns false once a
     * correct password was entered, or true if the dialog was closed without one.
     */
    static boolean promptUnlock(DesktopFace face) {
        final AppLockStage lockStage = new AppLockStage(face);
        lockStage.showAndWait();
        return lockStage.locked;
    }
}
