/*
 * Walks the user through a password change on four pages stacked in one StackPane: user name,
 * emailed verification code, new password with confirmation, and a done message. A single Next
 * button drives the flow. onNextClicked works out the current page from the topmost stack child
 * and either validates and advances, or, on the first page, starts a MailSendTask on a new thread
 * whose completion handler onMailSent moves on to the code page. switchPage keeps visibility,
 * stacking order, focus and the Next button state in step. The generated code stays in verCode
 * between the mail step and the code check.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogType;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.MailUtil;

import java.util.Arrays;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog for changing the current logged user password.
 */
final class ChangePasswordStage extends Stage {

    /**
     * Package-private rather than private because MailSendTask reads it to reach the desktop's
     * mail sender.
     */
    final DesktopFace face;
    /**
     * The number of character classes (upper, lower, digit, listed symbol) a new password must
     * contain; the constructor clamps it to 0..4.
     */
    private final int minPasswordStrength;
    /**
     * At least 1 after the constructor clamps the configured value.
     */
    private final int minPasswordLength;
    /**
     * Holds all four pages. The last child is treated as the current page, and switchPage keeps
     * that true through toFront.
     */
    private final StackPane pages;
    private final Button nextButton;
    private final Pane userNamePage;
    private final Pane verCodePage;
    private final Pane newPasswordPage;
    private final Pane donePage;
    private PasswordField newPasswordField;
    private PasswordField confirmPasswordField;
    /**
     * Generated on the user-name page and compared with what the user types on the code page; it
     * is replaced each time a mail is requested.
     */
    private String verCode;
    private TextField userNameField;
    private TextField verCodeField;

    private ChangePasswordStage(final DesktopFace face, final Stage owner) {
        // Do not call this constructor directly;
        // always call openChangePassword method instead
        if (face == null) {
            throw new NullPointerException("face is null");
        }
        this.face = face;
        initOwner(owner);
        setResizable(false);
        initStyle(StageStyle.DECORATED);
        setOnShown(event -> centerOnOwner(event));
        setTitle(I18n.i18n("UpdatePassword"));
        getIcons().add(face.getWindowIcon());
        initModality(Modality.APPLICATION_MODAL);

        //
        // Build the UI controls
        //
        final VBox rootPanel = new VBox(10.0d);
        rootPanel.setPadding(new Insets(10.0d, 10.0d, 10.0d, 10.0d));
        rootPanel.setPrefWidth(380.0d);

        pages = new StackPane();

        GridPane panel;

        // Prompt for user name to change password

        panel = new GridPane();
        panel.setHgap(10.0d);
        panel.setVgap(10.0d);

        Label label = new Label();
        label.setText(I18n.i18n("EnterUserName"));
        label.setTextAlignment(TextAlignment.JUSTIFY);
        GridPane.setColumnSpan(label, 2);
        label.setWrapText(true);
        panel.add(label, 0, 0);

        userNameField = new TextField();
        userNameField.setPromptText(I18n.i18n("User"));
        GridPane.setHgrow(userNameField, Priority.ALWAYS);
        panel.add(userNameField, 1, 1);

        label = new Label();
        label.setText(I18n.i18n("User"));
        label.setLabelFor(userNameField);
        panel.add(label, 0, 1);

        userNamePage = panel;
        pages.getChildren().add(userNamePage);

        // Prompt for verification code sent via the email

        panel = new GridPane();
        panel.setHgap(10.0d);
        panel.setVgap(10.0d);

        label = new Label();
        label.setText(I18n.i18n("ReadEmail"));
        label.setTextAlignment(TextAlignment.JUSTIFY);
        GridPane.setColumnSpan(label, 2);
        label.setWrapText(true);
        panel.add(label, 0, 0);

        verCodeField = new TextField();
        verCodeField.setPromptText(I18n.i18n("VerCode"));
        GridPane.setHgrow(verCodeField, Priority.ALWAYS);
        panel.add(verCodeField, 1, 1);

        label = new Label();
        label.setText(I18n.i18n("VerCode"));
        label.setLabelFor(verCodeField);
        panel.add(label, 0, 1);

        verCodePage = panel;
        pages.getChildren().add(verCodePage);

        // Prompt for the new password

        panel = new GridPane();
        panel.setHgap(10.0d);
        panel.setVgap(10.0d);

        label = new Label();
        label.setText(I18n.i18n("EnterPasswordCon"));
        label.setTextAlignment(TextAlignment.JUSTIFY);
        GridPane.setColumnSpan(label, 2);
        label.setWrapText(true);
        panel.add(label, 0, 0);

        newPasswordField = new PasswordField();
        newPasswordField.setPromptText(I18n.i18n("NewPassword"));
        GridPane.setHgrow(newPasswordField, Priority.ALWAYS);
        panel.add(newPasswordField, 1, 1);

        label = new Label();
        label.setText(I18n.i18n("NewPassword"));
        label.setLabelFor(newPasswordField);
        panel.add(label, 0, 1);

        confirmPasswordField = new PasswordField();
        confirmPasswordField.setPromptText(I18n.i18n("ConfirmPassword"));
        GridPane.setHgrow(confirmPasswordField, Priority.ALWAYS);
        panel.add(confirmPasswordField, 1, 2);

        label = new Label();
        label.setText(I18n.i18n("ConfirmPassword"));
        label.setLabelFor(confirmPasswordField);
        panel.add(label, 0, 2);

        newPasswordPage = panel;
        pages.getChildren().add(newPasswordPage);

        // Message saying that the password was successfully changed

        panel = new GridPane();

        label = new Label();
        label.setText(I18n.i18n("PasswordUpdated"));
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setWrapText(true);
        panel.add(label, 0, 0);

        donePage = panel;
        // donePage is added last, so right after these adds it is the top child. The switchPage
        // call below is what makes the user-name page current.
        pages.getChildren().add(donePage);

        // $: Remember to create and add more pages as needed...

        // puts current page into the root panel
        rootPanel.getChildren().add(pages);

        // Build the button bar
        final HBox buttonBar = new HBox(5.0d);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        nextButton = new Button(I18n.i18n("Next"));
        nextButton.setOnAction(event -> onNextClicked(event));
        nextButton.setDefaultButton(true);
        nextButton.setMinWidth(70.0d);
        buttonBar.getChildren().add(nextButton);

        Button button;
        button = new Button(I18n.i18n("Close"));
        button.setOnAction(event -> hide());
        button.setCancelButton(true);
        button.setMinWidth(70.0d);
        buttonBar.getChildren().add(button);
        rootPanel.getChildren().add(buttonBar);

        // Now we can complete building the root panel
        Scene scene = new Scene(rootPanel);
        setScene(scene);

        // Initialize current page and resize
        switchPage(userNamePage);
        sizeToScene();

        // Finally get some security configuration
        final DesktopConfig config = face.getDesktop().getConfig();
        // A configured length below 1, for example 0, becomes 1, so an empty new password is
        // always rejected by the length check.
        minPasswordLength = Math.max(config.getInteger("desktopfx.min.password.length", 1), 1);
        // Clamped to 0..4 to match the four classes counted in onNextClicked. For example, a
        // configured 7 becomes 4 and -1 becomes 0; a value of 0 lets any password pass the class
        // check.
        minPasswordStrength = Math.min(Math.max(config.getInteger("desktopfx.min.password.strength", 0), 0), 4);
    }

    /**
     * Runs once the dialog is shown, so its size is known. With a null owner the default placement
     * is kept.
     */
    private void centerOnOwner(final WindowEvent event) {
        final Window owner = getOwner();
        if (owner != null) {
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2.0d);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2.0d);
        }
    }

    private void onNextClicked(ActionEvent event) {
        try {
            ObservableList<Node> stack = pages.getChildren();
            // The current page is the last child of the stack, because switchPage calls toFront on
            // the shown page, which moves it to the end of the children list.
            Node childAtTop = stack.get(stack.size() - 1);

            if (childAtTop == userNamePage) { // Send a verification code for use in the step that follows

                final ChangePasswordStage thisStage = this;

                String userName = userNameField.getText();
                // An empty name stops here with a warning; no code is generated and no mail is
                // sent.
                if (userName == null || userName.isEmpty()) {
                    Dialog.showMessage(thisStage, I18n.i18n("MissingUserName"), thisStage.getTitle(), DialogType.WARNING);
                    userNameField.requestFocus();
                    return;
                }

                // A fresh code is made on every attempt, so after a failed mail and a retry only
                // the latest code is accepted.
                verCode = MailUtil.newMailVerificationCode();

                // The recipient list is the entered name upper-cased with an = prefix; for
                // example, jdoe becomes =JDOE.
                String recipients = new StringBuilder("=").append(userName.toUpperCase()).toString();
                String subject = I18n.i18n("DesktopVerCode");
                String message = I18n.i18n("VerCodeIs", verCode);

                userNameField.setCursor(null);
                // Next stays disabled and the wait cursor stays shown until onMailSent runs, so a
                // second click cannot start a second mail while one is in flight.
                nextButton.setDisable(true);
                thisStage.getScene().setCursor(Cursor.WAIT);

                // Kick off the mail-sending task. When it succeeds or fails,
                // the onMailSent method will be invoked, where we finally move to verify the code

                Task<?> mailTask = new MailSendTask(thisStage, recipients, subject, message);
                // Both outcomes go to the same handler. JavaFX calls these handlers on the
                // application thread, so onMailSent can touch controls directly.
                mailTask.setOnSucceeded(workerEvent -> onMailSent(workerEvent));
                mailTask.setOnFailed(workerEvent -> onMailSent(workerEvent));
                // Sending runs off the JavaFX thread, so the modal dialog keeps responding while
                // the mail is delivered.
                new Thread(mailTask).start();

            } else if (childAtTop == verCodePage) { // Switch to change password if the code is correct

                final ChangePasswordStage thisStage = this;

                String code = verCodeField.getText();

                if (code == null || code.isEmpty()) {
                    Dialog.showMessage(thisStage, I18n.i18n("MissingVerCode"), thisStage.getTitle(), DialogType.WARNING);
                    verCodeField.requestFocus();
                    return;
                }

                // Exact, case-sensitive comparison with the most recently generated code.
                if (!code.equals(verCode)) { // Keep staying in this very code page
                    Dialog.showMessage(thisStage, I18n.i18n("InvalidVerCode"), thisStage.getTitle(), DialogType.WARNING);
                    verCodeField.requestFocus();
                    return;
                }

                switchPage(newPasswordPage);

            } else if (childAtTop == newPasswordPage) { // Assign the new password and leave this dialog

                final ChangePasswordStage thisStage = this;

                char[] newPassword = Convert.charsToArray(newPasswordField.getCharacters());
                // A null result is treated as missing input. An empty array passes here and is
                // then rejected by the length check, since minPasswordLength is at least 1.
                if (newPassword == null) {
                    Dialog.showMessage(thisStage, I18n.i18n("MissingNewPassword"), thisStage.getTitle(), DialogType.WARNING);
                    newPasswordField.requestFocus();
                    return;
                }

                if (newPassword.length < minPasswordLength) {
                    Dialog.showMessage(thisStage, I18n.i18n("MinPasswordLen", minPasswordLength), thisStage.getTitle(), DialogType.WARNING);
                    newPasswordField.requestFocus();
                    return;
                }

                // Each character falls into at most one class, checked in this order. Characters
                // in none of them, such as a space, still count toward the length.
                int uppers = 0, lowers = 0, digits = 0, symbols = 0;
                // Symbols are counted only from this fixed set of ASCII punctuation.
                final String symbolChars = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

                for (char c : newPassword) {
                    if (Character.isUpperCase(c)) {
                        uppers++;
                    } else if (Character.isLowerCase(c)) {
                        lowers++;
                    } else if (Character.isDigit(c)) {
                        digits++;
                    } else if (symbolChars.indexOf(c) >= 0) {
                        symbols++;
                    }
                }

                // Strength is the number of classes present, not the number of characters. Abc1
                // has upper, lower and digit, giving 3; AAAA1 gives 2.
                int strength = 0;
                if (uppers > 0)
                    strength++;
                if (lowers > 0)
                    strength++;
                if (digits > 0)
                    strength++;
                if (symbols > 0)
                    strength++;

                if (strength < minPasswordStrength) {
                    Dialog.showMessage(thisStage, I18n.i18n("PassValidChars"), thisStage.getTitle(), DialogType.WARNING);
                    newPasswordField.requestFocus();
                    return;
                }

                // The confirmation is checked only after the new password passes length and
                // strength, so those warnings come first.
                char[] confirmPassword = Convert.charsToArray(confirmPasswordField.getCharacters());
                if (confirmPassword == null || confirmPassword.length == 0) {
                    Dialog.showMessage(thisStage, I18n.i18n("MissingConPassword"), thisStage.getTitle(), DialogType.WARNING);
                    confirmPasswordField.requestFocus();
                    return;
                }

                // Compares length and every char. On a mismatch, focus returns to the new password
                // field.
                if (!Arrays.equals(newPassword, confirmPassword)) {
                    Dialog.showMessage(thisStage, I18n.i18n("NewConDifferent"), thisStage.getTitle(), DialogType.WARNING);
                    newPasswordField.requestFocus();
                    return;
                }

                // Reads the name entered on the first page; that page is hidden by now, so the
                // field cannot have been edited since the mail was sent.
                String userName = userNameField.getText();
                face.getDesktop().changeLogoutPassword(userName, newPassword);

                // The done page disables Next, leaving Close as the only way out.
                switchPage(donePage);
            }
        } catch (Throwable error) {
            // Any exception in a step, including the password change call, is reported, and the
            // current page stays where it was.
            face.showError(error, getTitle());
        }
    }

    /**
     * Invoked on the JavaFX thread for both success and failure of the mail task. Next and the
     * cursor are restored first in either case.
     */
    private void onMailSent(WorkerStateEvent event) {
        nextButton.setDisable(false);
        getScene().setCursor(Cursor.DEFAULT);

        // getException is null after success. On failure the user stays on the user-name page and
        // can press Next again, which generates a new code.
        Throwable error = event.getSource().getException();
        if (error != null) {
            face.showError(error, getTitle());
            return;
        }

        switchPage(verCodePage);
    }

    // Hides the old page if any, and shows the specified page and sets proper widgets
    private void switchPage(Pane newPage) {
        // Every page is hidden first, so exactly one is visible afterwards, or none if newPage is
        // not one of the four.
        userNamePage.setVisible(false);
        verCodePage.setVisible(false);
        newPasswordPage.setVisible(false);
        donePage.setVisible(false);
        // $: Remember to apply changes when new pages are added...

        if (newPage == userNamePage) {
            nextButton.setDisable(false);
            userNamePage.setVisible(true);
            // toFront moves the page to the end of the stack's children, which is how
            // onNextClicked recognises it as current.
            userNamePage.toFront();
            userNameField.requestFocus();
        } else if (newPage == verCodePage) {
            nextButton.setDisable(false);
            verCodePage.setVisible(true);
            verCodePage.toFront();
            verCodeField.requestFocus();
        } else if (newPage == newPasswordPage) {
            nextButton.setDisable(false);
            newPasswordPage.setVisible(true);
            newPasswordPage.toFront();
            newPasswordField.requestFocus();
        } else if (newPage == donePage) {
            // The done page has no fields, so Next is disabled and no focus is requested.
            nextButton.setDisable(true);
            donePage.setVisible(true);
            donePage.toFront();
        }
    }

    /**
     * Shows a modal dialog with fields to change currently logged user password
     * using a verification code sent to the user's email. When the method returns,
     * the password may have been successfully changed. If an unexpected error occurs,
     * an error dialog will be shown instead.
     */
    static void openChangePassword(DesktopFace face, Stage owner) {

        // showAndWait blocks until Close or the window's close control hides the dialog; reaching
        // the done page does not close it by itself.
        final ChangePasswordStage dialog = new ChangePasswordStage(face, owner);
        dialog.showAndWait();
    }
}
