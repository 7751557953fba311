package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogType;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.MailUtil;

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
 * Dialog to get user current password, her new email address, send a verification code to that new mail address and once the
 * user enters the code seen in her mail program asks the <code>Desktop</code> instance to change the user email address.
 */
final class ChangeEmailDialog extends Stage {

  final DesktopFace face;
  private TextField emailField;
  private PasswordField currentPasswordField;
  private TextField codeField;
  private final Pane passwordPage, emailPage, codePage, registeredPage;
  private final StackPane pageStack;
  private final Button nextButton;
  private String verificationCode;

  /**
   * Creates instance and builds UI.
   *
   * @param face parent face
   */
  private ChangeEmailDialog(DesktopFace face) {
    if (face == null)
      throw new NullPointerException("face is null");
    this.face = face;

    // Set dialog attributes.

    setResizable(false);
    initStyle(StageStyle.DECORATED);
    // Centering is done once the dialog is shown, because its own width and height are only known
    // then.
    setOnShown(e -> centerOnOwner(e));

    setTitle(I18n.i18n("RegEmailAddress"));
    getIcons().add(face.getWindowIcon());
    initModality(Modality.APPLICATION_MODAL);
    initOwner(face.getDesktop().getPrimaryStage());

    // Create center pane.

    VBox cbox = new VBox(10.0);
    cbox.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
    cbox.setPrefWidth(380.0);

    // Add password panel.

    pageStack = new StackPane();

    GridPane pane = new GridPane();
    pane.setHgap(10.0);
    pane.setVgap(10.0);
    Label label = new Label();
    label.setText(I18n.i18n("EnterPassword"));
    label.setTextAlignment(TextAlignment.JUSTIFY);
    GridPane.setColumnSpan(label, 2);
    label.setWrapText(true);
    pane.add(label, 0, 0);
    currentPasswordField = new PasswordField();
    currentPasswordField.setPromptText(I18n.i18n("Password"));
    GridPane.setHgrow(currentPasswordField, Priority.ALWAYS);
    pane.add(currentPasswordField, 1, 1);
    label = new Label();
    label.setText(I18n.i18n("Password"));
    label.setLabelFor(currentPasswordField);
    pane.add(label, 0, 1);
    passwordPage = pane;
    pageStack.getChildren().add(passwordPage);

    // Create new email panel.

    pane = new GridPane();
    pane.setHgap(10.0);
    pane.setVgap(10.0);
    label = new Label();
    label.setText(I18n.i18n("EnterEmail"));
    label.setTextAlignment(TextAlignment.JUSTIFY);
    GridPane.setColumnSpan(label, 2);
    label.setWrapText(true);
    pane.add(label, 0, 0);
    emailField = new TextField();
    emailField.setPromptText(I18n.i18n("EmailAddress"));
    GridPane.setHgrow(emailField, Priority.ALWAYS);
    pane.add(emailField, 1, 1);
    label = new Label();
    label.setText(I18n.i18n("EmailAddress"));
    label.setLabelFor(emailField);
    pane.add(label, 0, 1);
    emailPage = pane;
    pageStack.getChildren().add(emailPage);

    // Create verification code panel.

    pane = new GridPane();
    pane.setHgap(10.0);
    pane.setVgap(10.0);
    label = new Label();
    label.setText(I18n.i18n("ReadEmail"));
    label.setTextAlignment(TextAlignment.JUSTIFY);
    GridPane.setColumnSpan(label, 2);
    label.setWrapText(true);
    pane.add(label, 0, 0);
    codeField = new TextField();
    codeField.setPromptText(I18n.i18n("VerCode"));
    GridPane.setHgrow(codeField, Priority.ALWAYS);
    pane.add(codeField, 1, 1);
    label = new Label();
    label.setText(I18n.i18n("VerCode"));
    label.setLabelFor(codeField);
    pane.add(label, 0, 1);
    codePage = pane;
    pageStack.getChildren().add(codePage);

    // Create registered mail panel.

    pane = new GridPane();
    label = new Label();
    label.setText(I18n.i18n("EmailRegistered"));
    label.setTextAlignment(TextAlignment.JUSTIFY);
    label.setWrapText(true);
    pane.add(label, 0, 0);
    registeredPage = pane;
    pageStack.getChildren().add(registeredPage);

    cbox.getChildren().add(pageStack); // Add page stack to center box.

    // Create buttons box.

    HBox bbox = new HBox(5.0);
    bbox.setAlignment(Pos.CENTER_RIGHT);

    // Create next and close buttons.

    nextButton = new Button(I18n.i18n("Next"));
    nextButton.setOnAction(e -> onNext(e));
    nextButton.setDefaultButton(true);
    nextButton.setMinWidth(70.0);
    bbox.getChildren().add(nextButton);

    Button button = new Button(I18n.i18n("Close"));
    button.setOnAction(e -> this.hide());
    button.setCancelButton(true);
    button.setMinWidth(70.0);
    bbox.getChildren().add(button);

    cbox.getChildren().add(bbox);

    // Show user first panel and set dialog size to preferred ...

    setScene(new Scene(cbox));
    // Without this call the registered page, added last, would count as the current page and the
    // first Next would do nothing.
    showPage(passwordPage);
    sizeToScene();
  }

  private void centerOnOwner(WindowEvent e) {
    Window owner = getOwner();
    if (owner != null) {
      // Puts the dialog's center on the owner's center. For example, an owner at x 100 with width
      // 800 and a dialog 400 wide gives x = 100 + (800 - 400) / 2 = 300.
      setX(owner.getX() + (owner.getWidth() - getWidth()) / 2.0);
      setY(owner.getY() + (owner.getHeight() - getHeight()) / 2.0);
    }
  }

  /**
   * Validates the current page and advances the dialog to the next one.
   *
   * @param e action event
   */
  private void onNext(ActionEvent e) {

    try {
      ObservableList<Node> children = pageStack.getChildren();
      // showPage calls toFront, which moves a page to the end of the stack's children, so the last
      // child is always the current page. Ordering children any other way would break this
      // dispatch.
      Node lastPage = children.get(children.size() - 1);

      if (lastPage == passwordPage) {
        char[] password;
        if ((password = Convert.charsToArray(currentPasswordField.getCharacters())) == null
            || password.length == 0) {
          Dialog.showMessage(this, I18n.i18n("MissingCurPassword"), getTitle(), DialogType.WARNING);
          currentPasswordField.requestFocus();
          return;
        }
        if (!face.getDesktop().checkPassword(password)) {
          Dialog.showMessage(this, I18n.i18n("InvalidCurPassword"), getTitle(), DialogType.WARNING);
          currentPasswordField.requestFocus();
          return;
        }

        // Go to email panel.

        showPage(emailPage);
      }
      else if (lastPage == emailPage) {
        String email = emailField.getText();
        if (email == null || email.isEmpty()) {
          Dialog.showMessage(this, I18n.i18n("MissingEmail"), getTitle(), DialogType.WARNING);
          emailField.requestFocus();
          return;
        }
        if (!MailUtil.checkMailAddress(email)) {
          Dialog.showMessage(this, I18n.i18n("InvalidEmail"), getTitle(), DialogType.WARNING);
          emailField.requestFocus();
          return;
        }

        // Generate a verification code and save it for later use.

        verificationCode = MailUtil.newMailVerificationCode();

        // Send mail with verification code to user's email address.

        final String subject = I18n.i18n("DesktopVerCode");
        final String msg = I18n.i18n("VerCodeIs", verificationCode);

        // Next stays disabled until onSendFinished runs. This keeps a second click from generating
        // another code and sending another mail while the first is still in progress.
        emailField.setCursor(null);
        nextButton.setDisable(true);
        Cursor cursor = Cursor.WAIT;
        getScene().setCursor(cursor);

        // The mail is sent on a separate thread so the dialog keeps repainting. The task's state
        // handlers run back on the JavaFX application thread, so they may touch the UI.
        Task<Void> task = new Task<Void>() {
          @Override
          protected final Void call() throws Exception {

            face.getDesktop().createMailSender().addRecipients(email).setSubject(subject).setMessage(msg).send();

            return null;
          }
        };
        task.setOnSucceeded(e2 -> onSendFinished(e2));
        // Success and failure share one handler, which always restores the button and cursor.
        task.setOnFailed(e2 -> onSendFinished(e2));
        new Thread(task).start();
      }
      else if (lastPage == codePage) { // Check verification code and if ok, save mail address.
        String code;
        if ((code = codeField.getText()) == null || code.isEmpty()) {
          Dialog.showMessage(this, I18n.i18n("MissingVerCode"), getTitle(), DialogType.WARNING);
          codeField.requestFocus();
          return;
        }

        // Check that the verification code is the same that was mailed.

        if (!code.equals(verificationCode)) {
          Dialog.showMessage(this, I18n.i18n("InvalidVerCode"), getTitle(), DialogType.WARNING);
          codeField.requestFocus();
          return;
        }

        // Save mail address and show registered email panel.

        char[] curPassword = Convert.charsToArray(currentPasswordField.getCharacters());
        String email = emailField.getText();
        face.getDesktop().changeMailAddress(curPassword, email);

        showPage(registeredPage);
      }
    }
    catch (Throwable t) {
      face.showError(t, getTitle());
    }
  }

  /**
   * Treat the end of sending mail to user, not waiting anymore and continue processing.
   *
   * @param e event context
   */
  private void onSendFinished(WorkerStateEvent e) {

    // Enable button and default cursor.

    nextButton.setDisable(false);
    getScene().setCursor(Cursor.DEFAULT);

    Throwable t;
    // When sending fails, the dialog stays on the email page so the user can correct the address
    // or retry.
    if ((t = e.getSource().getException()) != null) {
      face.showError(t, getTitle());
      return;
    }

    // Show retrieval code panel to user.

    showPage(codePage);
  }

  /**
   * Shows the specified page made visible and hides all others.
   *
   * @param pane the page to show
   */
  private void showPage(Pane pane) {
    // All pages overlap in the StackPane, so every page is hidden first and exactly one is then
    // made visible.
    passwordPage.setVisible(false);
    emailPage.setVisible(false);
    codePage.setVisible(false);
    registeredPage.setVisible(false);
    if (pane == passwordPage) {
      nextButton.setDisable(false);
      passwordPage.setVisible(true);
      passwordPage.toFront();
      currentPasswordField.requestFocus();
    }
    else if (pane == emailPage) {
      nextButton.setDisable(false);
      emailPage.setVisible(true);
      emailPage.toFront();
      emailField.requestFocus();
    }
    else if (pane == codePage) {
      nextButton.setDisable(false);
      codePage.setVisible(true);
      codePage.toFront();
      codeField.requestFocus();
    }
    else if (pane == registeredPage) {
      // After registration only Close remains usable.
      nextButton.setDisable(true);
      registeredPage.setVisible(true);
      registeredPage.toFront();
    }
  }

  /**
   * Static method used to create one dialog for use.
   *
   * @param face instance
   */
  static void showDialog(DesktopFace face) {
    // Each call builds a new dialog, so every opening starts on the password page with empty
    // fields. showAndWait blocks until the dialog is closed.
    new ChangeEmailDialog(face).showAndWait();
  }
}
