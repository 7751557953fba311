package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Common;
import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.ExpiredException;
import cl.pelnorex.desktopfx.core.LoginProfile;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.util.Convert;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

final class LoginPanel extends VBox {

  private final TableView<LoginProfile> profileTable;
  private final PasswordField passwordField;
  private final TextField userField;
  private final Hyperlink forgotPasswordLink;
  private final Button exitButton;
  private final Label profileLabel;
  private final DesktopFace face;
  private final VBox fieldsBox;
  private final Desktop desktop;

  private EventHandler<ActionEvent> exitHandler, loginHandler, changeHandler; // changeHandler is notified when the panel state changes.

  private boolean profileListShown;
  private char[] password;
  private String userName;

  /**
   * @param face parent face
   */
  LoginPanel(DesktopFace face) {
    this.face = face;
    desktop = face.getDesktop();

    getStyleClass().add("login-panel");
    setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
    setSpacing(10.0);

    // Create user and password fields.

    fieldsBox = new VBox(5.0);
    Label label;
    fieldsBox.getChildren().add(label = new Label(I18n.i18n("User")));
    label.setLabelFor(userField = new TextField());
    userField.setPrefWidth(300.0);
    userField.setPromptText(I18n.i18n("User"));
    GridPane.setHgrow(userField, Priority.ALWAYS);
    fieldsBox.getChildren().add(userField);
    fieldsBox.getChildren().add(label = new Label(I18n.i18n("Password")));
    label.setLabelFor(passwordField = new PasswordField());
    passwordField.setPrefWidth(300.0);
    passwordField.setPromptText(I18n.i18n("Password"));
    GridPane.setHgrow(passwordField, Priority.ALWAYS);
    fieldsBox.getChildren().add(passwordField);

    // Create but do not add profile table (added by method onAccept() only when needed).

    profileLabel = new Label(I18n.i18n("Profile"));
    profileTable = new TableView<>();
    profileLabel.setLabelFor(profileTable);
    profileTable.setPrefHeight(120.0);
    GridPane.setVgrow(profileTable, Priority.ALWAYS);
    profileTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

    // Add column for "code" field.

    TableColumn<LoginProfile, Integer> codeColumn = new TableColumn<>(I18n.i18n("Code"));
    codeColumn.setCellFactory(tableColumn
        -> {
      TableCell<LoginProfile, Integer> cell = new TextFieldTableCell<>();
      cell.setAlignment(Pos.CENTER_RIGHT);
      return cell;
    }
    );

    codeColumn.setCellValueFactory(features -> features.getValue().codeProperty().asObject());
    codeColumn.setMinWidth(75.0);
    codeColumn.setMaxWidth(75.0);
    profileTable.getColumns().add(codeColumn);

    // Add column for "name" field.

    TableColumn<LoginProfile, String> nameColumn = new TableColumn<>(I18n.i18n("Name"));
    nameColumn.setCellValueFactory(features -> features.getValue().nameProperty());
    profileTable.getColumns().add(nameColumn);

    // Add fields box to dialog.

    getChildren().add(fieldsBox);

    // Create buttons box.

    HBox bbox = new HBox(5.0);
    bbox.setAlignment(Pos.CENTER_LEFT);

    // Create forgot password link, accept and exit buttons.

    Region spc = null;

    forgotPasswordLink = new Hyperlink(I18n.i18n("ForgotPassword"));
    forgotPasswordLink.setFocusTraversable(false);
    forgotPasswordLink.setOnAction(e -> onForgotPassword(e));
    bbox.getChildren().add(forgotPasswordLink);
    HBox.setHgrow(spc = new Region(), Priority.ALWAYS);
    bbox.getChildren().add(spc);

    Button button = new Button(I18n.i18n("Accept"));
    button.setOnAction(e -> onAccept(e));
    button.setDefaultButton(true);
    button.setMinWidth(70.0);
    bbox.getChildren().add(button);

    exitButton = new Button(I18n.i18n("Exit"));
    exitButton.setOnAction(e -> onExit(e));
    exitButton.setCancelButton(true);
    exitButton.setMinWidth(70.0);
    bbox.getChildren().add(exitButton);

    getChildren().add(bbox);
  }

  /**
   * Sets the handler called after a successful login.
   *
   * @param handler the loginHandler to set
   */
  final void setLoginHandler(EventHandler<ActionEvent> handler) {
    loginHandler = handler;
  }

  /**
   * Sets the handler called when the user exits the login panel.
   *
   * @param handler the exitHandler to set
   */
  final void setExitHandler(EventHandler<ActionEvent> handler) {
    exitHandler = handler;
  }

  private void onForgotPassword(ActionEvent event) {
    ChangePasswordStage.openChangePassword(face, getWindowStage());
  }

  private void onAccept(ActionEvent event) {

    try {
      // Treat case accept was called on the profile selection table.

      LoginProfile profile;
      int row;

      // On the second Accept the fields are read-only. The user name and password stored by the
      // first Accept are reused with the selected row.
      if (profileListShown) { // Use the selected row.
        if ((row = profileTable.getSelectionModel().getSelectedIndex()) < 0
            || row >= profileTable.getItems().size()) {
          showMessage(I18n.i18n("SelectProfile"));
          return;
        }

        profile = profileTable.getItems().get(row);
        loginWithProfile(profile.getCode());
        return;
      }

      // Retrieve user name and optional profile code ("user/code") from the user name field.
      
      int ch, code = -1;
      
      userName = Common.trimOrNull(userField.getText());
      // Accepts "name/code". For example, "abc/12" gives the user name "abc" and profile code 12.
      // An unparsable or out-of-range code, as in "abc/x", sets userName to null, and the missing
      // user name warning follows.
      if (userName != null && (ch = userName.indexOf('/')) != -1) {
        if ((code = parseProfileCode(userName.substring(ch + 1).trim())) >= 0) // If profile code is valid.
          userName = userName.substring(0, ch).trim();
        else
          userName = null;
      }
      
      if (!isPrintableAscii(userName)) {
        showMessage(I18n.i18n("MissingUserName"));
        userField.requestFocus();
        return;
      }

      // Retrieve password from specified edit box.

      CharSequence cs = passwordField.getCharacters();
      if (!isPrintableAscii(cs)) {
        showMessage(I18n.i18n("MissingPassword"));
        passwordField.requestFocus();
        return;
      }
      // The password is kept in a field because a later Accept on the profile table logs in with
      // it.
      password = Convert.charsToArray(cs);

      // Get user login profiles.

      List<LoginProfile> logProfiles = desktop
          .loginProfiles(userName, password);
      if (logProfiles.size() == 0) {
        showMessage(I18n.i18n("NoProfiles"));
        return;
      }

      // Check if user typed a profile code.

      if (code >= 0) {
        boolean found = false;
        for (LoginProfile aux : logProfiles) {
          if (aux.getCode() == code) {
            found = true;
            break;
          }
        }
        if (found)
          loginWithProfile(code);
        else
          showMessage(I18n.i18n("NoProfile", code));
        return;
      }

      // If only one profile was found, login directly.

      if (logProfiles.size() == 1) {
        profile = logProfiles.get(0);
        loginWithProfile(profile.getCode());
        return;
      }

      // Add and fill profiles table, show user just profile table and ...
      // Note: Components are added only if not already present.

      profileListShown = true;
      ObservableList<Node> nodes = fieldsBox.getChildren();
      // JavaFX rejects a node added twice to the same children list, so the table is added only on
      // the first multi-profile login.
      if (!nodes.contains(profileLabel)) {
        nodes.add(profileLabel);
        nodes.add(profileTable);
      }
      exitButton.setText(I18n.i18n("Cancel"));
      forgotPasswordLink.setVisible(false);
      userField.setEditable(false);
      passwordField.setEditable(false);
      profileTable.getItems().clear();
      profileTable.getItems().addAll(logProfiles);
      // The first row is preselected so that pressing Accept at once chooses it.
      profileTable.getSelectionModel().clearSelection();
      profileTable.getSelectionModel().select(0);
      profileTable.requestFocus();

      // ... advise change of login panel state.

      if (changeHandler != null)
        changeHandler.handle(new ActionEvent());
    }
    catch (ExpiredException ee) {
      try {
        // reset clears userName, so the name is saved first and passed to the password change
        // dialog.
        String savedUserName = userName;
        reset();
        if (savedUserName == null || savedUserName.isEmpty())
          throw new IllegalStateException(I18n.i18n("MissingUserName"));
        ChangePasswordDialog.showWithOwner(face, getWindowStage(), savedUserName);
      }
      catch (Exception e2) {
        showException(e2);
      }
    }
    catch (Throwable t) {
      // After any other failure the panel returns to its initial state, and the user must enter
      // the credentials again.
      showException(t);
      reset();
    }
  }

  private void onExit(ActionEvent event) {
    try {
      // While the profile list is shown, this button reads Cancel and returns to the initial state
      // instead of exiting.
      if (profileListShown) { // Cancel the profile selection.
        reset();
        return;
      }

      if (exitHandler == null)
        return;

      exitHandler.handle(new ActionEvent());
    }
    catch (Throwable t) {
      showException(t);
      reset();
    }
  }

  /**
   * Removes profile table if visible and cleans password, user and profile fields.
   */
  final void reset() {
    profileListShown = false;
    // Drops the stored credentials as well as the field contents, so no login can reuse them after
    // a reset.
    password = null;
    userName = null;

    ObservableList<Node> children = fieldsBox.getChildren();
    if (children.contains(profileTable)) {
      children.remove(profileTable);
      children.remove(profileLabel);
    }
    exitButton.setText(I18n.i18n("Exit"));
    forgotPasswordLink.setVisible(true);
    userField.setText(null);
    userField.setEditable(true);
    userField.requestFocus();
    passwordField.setText(null);
    passwordField.setEditable(true);

    if (changeHandler != null)
      changeHandler.handle(new ActionEvent());
  }

  private void loginWithProfile(int profileCode) {
    desktop.login(userName, password, profileCode);
    if (loginHandler != null)
      loginHandler.handle(new ActionEvent());
  }

  private void showMessage(String message) {
    face.showWarning(message, getWindowStage().getTitle());
  }

  private void showException(Throwable t) {
    face.showError(t, getWindowStage().getTitle());
  }
  
  private Stage getWindowStage() {
    // Assumes the panel sits in a scene whose window is a Stage.
    return (Stage)getScene().getWindow();
  }

  private static int parseProfileCode(String s) {
    int code;
    try {
      code = Integer.parseInt(s);
    }
    catch (Throwable t) {
      return -1;
    }
    
    // Profile codes run from 0 to 9999999, and -1 means no valid code. Any parse failure,
    // including an empty string, also yields -1.
    return (code < 0 || code > 9999999) ? -1 : code;
  }
  
  /**
   * Tests that a character sequence is not null, not empty, at most 70 characters long and made only of
   * printable non-space ASCII characters.
   *
   * @param cs char sequence to test
   *
   * @return true if previous statement is true, false otherwise.
   */
  private static boolean isPrintableAscii(CharSequence cs) {
    if (cs == null)
      return false;

    int n = cs.length();
    // Both the user name and the password must be 1 to 70 characters long.
    if (n == 0 || n > 70)
      return false;

    char c;
    for (int i = 0; i < n; i++) {
      // Only characters from 0x21 to 0x7E pass. Spaces, control characters and non-ASCII
      // characters are rejected.
      if ((c = cs.charAt(i)) <= '\u0020' || (c > '\u007E'))
        return false;
    }

    return true;
  }
}
