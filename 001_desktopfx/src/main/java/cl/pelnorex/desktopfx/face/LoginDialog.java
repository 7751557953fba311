/*
 * A modal dialog that asks for a user name and password, checks them through the desktop, and
 * returns the matching user. promptUser builds the dialog, blocks in showAndWait, and then reads
 * the result, which stays null if the dialog is closed or cancelled. onAccept works in two phases.
 * In the first it parses and checks the credentials and asks the desktop for the user's profiles.
 * In the second it runs only when several profiles come back, and it lets the user pick one from a
 * table. Both phases end in loginWithProfile, which checks the chosen user against the filter
 * before it accepts.
 */
package cl.pelnorex.desktopfx.face;

import static cl.pelnorex.desktopfx.app.Common.trimOrEmpty;
import static cl.pelnorex.desktopfx.i18n.I18n.i18n;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.LoginProfile;
import cl.pelnorex.desktopfx.core.UserFilter;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/** User account selection dialog. */
final class LoginDialog extends Stage {
  
  private final TableView<LoginProfile> profileTable;
  private final PasswordField passwordField;
  private final TextField userField;
  private final Label profileLabel;
  private final UserFilter filter;
  private final VBox form;
  private final Desktop desktop;
  private final DesktopFace face;
  
  /**
   * Set only by loginWithProfile after the filter matches; promptUser returns it once the dialog
   * is hidden.
   */
  private DesktopUser result;
  /**
   * True while the profile table is shown, which switches what Accept and Cancel do.
   */
  private boolean selectingProfile;
  /**
   * Kept between the two phases because loginWithProfile reads these fields rather than the text
   * fields; resetForm clears both.
   */
  private char[] password;
  private String userName;
  
  private LoginDialog(Window owner, DesktopFace face, UserFilter filter, String windowTitle) {
    if (owner == null) {
      throw new NullPointerException("owner is null");
    }
    if (face == null) {
      throw new NullPointerException("face is null");
    }
    if (filter == null) {
      throw new NullPointerException("filter is null");
    }
    
    this.face = face;
    this.filter = filter;
    desktop = face.getDesktop();
    result = null;
    
    initOwner(owner);
    setResizable(false);
    initStyle(StageStyle.DECORATED);
    // Centering waits until the stage is shown, because the dialog's width and height are only
    // known after layout.
    setOnShown(event -> { centerOnOwner(); });
    getIcons().add(face.getWindowIcon());
    initModality(Modality.APPLICATION_MODAL);
    
    if (windowTitle != null && !windowTitle.isEmpty()) {
      setTitle(windowTitle);
    } else {
      setTitle(i18n("SearchUser"));
    }
    
    VBox outerPane = new VBox(10.0);
    outerPane.setPadding(new Insets(10, 10, 10, 10));

    form = new VBox(5.0);
      Label userLabel = new Label(i18n("User"));
      form.getChildren().add(userLabel);
      
      userField = new TextField();
      userLabel.setLabelFor(userField);
      userField.setPrefWidth(300);
      userField.setPromptText(i18n("User"));
      GridPane.setHgrow(userField, Priority.ALWAYS);
      form.getChildren().add(userField);

      Label passwordLabel = new Label(i18n("Password"));
      form.getChildren().add(passwordLabel);
      
      passwordField = new PasswordField();
      passwordLabel.setLabelFor(passwordField);
      passwordField.setPrefWidth(300);
      passwordField.setPromptText(i18n("Password"));
      GridPane.setHgrow(passwordField, Priority.ALWAYS);
      form.getChildren().add(passwordField);

      // The profile label and table are built here but stay out of the form until a user turns out
      // to have more than one profile.
      profileLabel = new Label(i18n("Profile"));
      
      profileTable = new TableView<>();
      profileLabel.setLabelFor(profileTable);
      profileTable.setPrefHeight(99);
      GridPane.setVgrow(profileTable, Priority.ALWAYS);
      profileTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<LoginProfile,String> columnProfileCode = new TableColumn<>(i18n("Code"));
        columnProfileCode.setCellFactory(cell -> {            
          TextFieldTableCell<LoginProfile, String> tableCell = new TextFieldTableCell<>();
          tableCell.setAlignment(Pos.CENTER_RIGHT);
          return tableCell;
        });
        // The numeric code is turned into a string binding so the right-aligned text cell can
        // display it.
        columnProfileCode.setCellValueFactory(feat -> { return feat.getValue().codeProperty().asString(); });
        columnProfileCode.setMinWidth(60);
        columnProfileCode.setMaxWidth(60);
        profileTable.getColumns().add(columnProfileCode);

        TableColumn<LoginProfile,String> columnProfileName = new TableColumn<>(i18n("Name"));
        columnProfileName.setCellValueFactory(feat -> { return feat.getValue().nameProperty(); });
        profileTable.getColumns().add(columnProfileName);

      outerPane.getChildren().add(form);

      HBox buttonPane = new HBox(5.0);
      buttonPane.setAlignment(Pos.CENTER_RIGHT);

        Button acceptButton = new Button(i18n("Accept"));
        acceptButton.setOnAction(event -> { onAccept(event); });
        acceptButton.setDefaultButton(true);
        acceptButton.setMinWidth(70.0);
        buttonPane.getChildren().add(acceptButton);

        Button cancelButton = new Button(i18n("Cancel"));
        cancelButton.setOnAction(event -> { onCancel(event); });
        cancelButton.setCancelButton(true);
        cancelButton.setMinWidth(70.0);
        buttonPane.getChildren().add(cancelButton);

        outerPane.getChildren().add(buttonPane);

    setScene(new Scene(outerPane));
    sizeToScene();
  }

  private void onAccept(ActionEvent event) {
    try {
      // Second phase: the credentials are already stored, so only the selected row's code is
      // needed; an out-of-range index means nothing is selected.
      if (selectingProfile) {
        int index = profileTable.getSelectionModel().getSelectedIndex();
        if (index < 0 || index >= profileTable.getItems().size()) {
          showError(i18n("SelectProfile"));
          return;
        }
        loginWithProfile(profileTable.getItems().get(index).getCode());
        return;
      }
      // Integer.MAX_VALUE marks "no profile typed". For example, "bob / 12" gives userName "BOB"
      // and profileCode 12, while "bob" leaves the sentinel.
      int profileCode = Integer.MAX_VALUE;

      userName = trimOrEmpty(userField.getText());
      int i = userName.indexOf('/');
      if (i != -1) {
        // A non-numeric suffix makes parseInt throw, which lands in the catch below: the error is
        // shown and the form is cleared.
        profileCode = Integer.parseInt(userName.substring(i + 1).trim());
        userName = userName.substring(0, i).trim();
      }
      if (userName.isEmpty()) {
        showError(i18n("MissingUserName"));
        userField.requestFocus();
        return;
      }
      // The name is upper-cased only after the empty check, so the stored name is always
      // non-empty.
      userName = userName.toUpperCase();

      String pw = trimOrEmpty(passwordField.getText());
      if (pw.isEmpty()) {
        showError(i18n("MissingPassword"));
        passwordField.requestFocus();
        return;
      }
      password = pw.toCharArray();

      List<LoginProfile> profiles = desktop.loginProfiles(userName, password);
      if (profiles.size() == 0) {
        showError(i18n("NoProfiles"));
        return;
      }
      // An explicit profile code skips the table. It is accepted only if it is among the profiles
      // returned for these credentials.
      if (profileCode != Integer.MAX_VALUE) { //Profile code was defined: check if the profile exists
        boolean profileFound = false;
        for (LoginProfile profile : profiles) {
          if (profile.getCode() == profileCode) {
            profileFound = true;
            break;
          }
        }
        if (profileFound) {
          loginWithProfile(profileCode); //Profile exists: login with it
        } else { //Profile does not exist: notify it
          showError(i18n("NoProfile", profileCode));
        }
        return;
      }

      if (profiles.size() == 1) { //Only one profile: select it
        loginWithProfile(profiles.get(0).getCode());
        return;
      }

      selectingProfile = true;
      // The table is added only once, and the window is resized and re-centered to fit the taller
      // form.
      if (!form.getChildren().contains(profileLabel)) {
        form.getChildren().add(profileLabel);
        form.getChildren().add(profileTable);
        sizeToScene();
        centerOnOwner();
      }

      // The credential fields are locked so the displayed values keep matching the stored userName
      // and password while a profile is chosen.
      userField.setEditable(false);
      passwordField.setEditable(false);

      profileTable.getItems().clear();
      profileTable.getItems().addAll(profiles);
      profileTable.getSelectionModel().clearSelection();
      // The first profile is preselected, so pressing Accept (the default button) at once logs in
      // with it.
      profileTable.getSelectionModel().select(0);
      profileTable.requestFocus();
    } catch (Throwable t) {
      showError(t);
      resetForm();
    }
  }

  private void onCancel(ActionEvent event) {
    try {
      // During profile selection, Cancel returns to credential entry instead of closing the
      // dialog.
      if (selectingProfile) {
        resetForm();
      } else {
        hide();
      }
    } catch (Throwable t) {
      showError(t);
      resetForm();
    }
  }

  private void resetForm() {
    selectingProfile = false;
    password = null;
    userName = null;

    // This undoes the resize done in onAccept only if the table was actually added.
    if (form.getChildren().contains(profileTable)) {
      form.getChildren().remove(profileTable);
      form.getChildren().remove(profileLabel);
      sizeToScene();
      centerOnOwner();
    }

    userField.setText(null);
    userField.setEditable(true);
    userField.requestFocus();

    passwordField.setText(null);
    passwordField.setEditable(true);
  }

  private void centerOnOwner() {
    Window owner = getOwner();
    if (owner != null) {
      // The dialog is placed in the middle of the owner. For example, owner x 100 and width 800
      // with a dialog width 320 gives x = 100 + (800 - 320) / 2 = 340.
      setX(owner.getX() + (owner.getWidth() - getWidth()) / 2);
      setY(owner.getY() + (owner.getHeight() - getHeight()) / 2);
    }
  }

  private void loginWithProfile(int profileCode) throws Exception {
    // This relies on userName and password set by the first phase of onAccept. Exceptions
    // propagate to the caller's catch.
    DesktopUser user = desktop.loginCheck(userName, password, profileCode);
    // On a filter mismatch the dialog stays open with its current state, so the user can pick
    // another profile or cancel.
    if (!filter.matchUser(user)) {
      showError(i18n("NotMatchCriteria"));
      return;
    }
    result = user;
    hide();
  }

  private void showError(String message) {
    // Plain messages are shown as warnings, titled with this dialog's title.
    face.showWarning(message, getTitle());
  }

  private void showError(Throwable t) {
    face.showError(t, getTitle());
  }
  
  static DesktopUser promptUser(Window owner, DesktopFace face, UserFilter filter, String windowTitle) {
    LoginDialog dialog = new LoginDialog(owner, face, filter, windowTitle);
    dialog.showAndWait();
    return dialog.result;
  }
  
}
