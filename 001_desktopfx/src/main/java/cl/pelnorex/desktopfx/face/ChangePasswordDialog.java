/*
 * A modal dialog that collects a new password, checks it against local rules and hands it to the
 * desktop to change either the login password or an expired (logout) password. The mode comes from
 * the constructor's oldPassword: when it is null, a current-password field is shown, checked with
 * checkPassword and passed to changeLoginPassword; otherwise a read-only expired-password banner
 * replaces that field and the old string goes to changeLogoutPassword. onAccept runs its checks in
 * a fixed order and stops at the first failure, showing a warning and focusing the field at fault.
 * The dialog closes only after a successful change or on Cancel.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogType;
import cl.pelnorex.desktopfx.util.Convert;

import java.util.Arrays;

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
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog to change the password.<br>
 */
final class ChangePasswordDialog extends Stage
{
	/**
	 * Null in expired-password mode; onAccept relies on that null to skip the current-password
	 * checks.
	 */
	private final PasswordField currentPassword;
	private final PasswordField newPassword;
	private final PasswordField confirmPassword;
	/**
	 * Number of character classes (0 to 4) the new password must contain; the constructor clamps
	 * it to that range.
	 */
	private final int minStrength;
	private final int minLength;
	/**
	 * The expired password, or null in login mode; it is also compared with the new password to
	 * reject reuse.
	 */
	private final String oldPassword;
	private final DesktopFace face;

	private ChangePasswordDialog(DesktopFace face, Stage owner, String oldPassword)
	{
		super();
		if(face == null)
		{
			throw new NullPointerException("face is null");
		}
		if(owner == null)
		{
			throw new NullPointerException("owner is null");
		}
		this.face = face;
		this.oldPassword = oldPassword;
		// JavaFX only allows owner, style and modality to be set before the stage is first shown,
		// so they are set here in the constructor.
		this.initOwner(owner);
		this.setResizable(false);
		this.initStyle(StageStyle.DECORATED);
		// Centering waits until the window is shown, because its width and height are only known
		// then.
		this.setOnShown((event) -> {
			this.centerOnOwner(event);
		});
		this.setTitle(I18n.i18n("ChangePassword"));
		this.getIcons().add(this.face.getWindowIcon());
		this.initModality(Modality.APPLICATION_MODAL);
		VBox vbox = new VBox(10.0);
		vbox.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
		GridPane gpane = new GridPane();
		gpane.setHgap(5.0);
		gpane.setVgap(5.0);
		if(oldPassword == null)
		{
			this.currentPassword = new PasswordField();
			this.currentPassword.setPrefColumnCount(20);
			this.currentPassword.setPromptText(I18n.i18n("CurrentPassword"));
			GridPane.setHgrow(this.currentPassword, Priority.ALWAYS);
			gpane.add(this.currentPassword, 1, 0);
			Label label = new Label();
			label.setText(I18n.i18n("CurrentPassword"));
			label.setLabelFor(this.currentPassword);
			gpane.add(label, 0, 0);
		}
		else
		{
			this.currentPassword = null;
			TextField text = new TextField();
			text.setText(I18n.i18n("ExpiredPassword"));
			text.setFocusTraversable(false);
			text.setAlignment(Pos.CENTER);
			text.setEditable(false);
			// The banner spans the label and field columns, so it fills row 0 in place of the
			// current-password row.
			GridPane.setColumnSpan(text, 2);
			gpane.add(text, 0, 0);
		}
		this.newPassword = new PasswordField();
		this.newPassword.setPrefColumnCount(20);
		this.newPassword.setPromptText(I18n.i18n("NewPassword"));
		GridPane.setHgrow(this.newPassword, Priority.ALWAYS);
		gpane.add(this.newPassword, 1, 1);
		Label label = new Label();
		label.setText(I18n.i18n("NewPassword"));
		label.setLabelFor(this.newPassword);
		gpane.add(label, 0, 1);
		this.confirmPassword = new PasswordField();
		this.confirmPassword.setPrefColumnCount(20);
		this.confirmPassword.setPromptText(I18n.i18n("ConfirmPassword"));
		GridPane.setHgrow(this.confirmPassword, Priority.ALWAYS);
		gpane.add(this.confirmPassword, 1, 2);
		label = new Label();
		label.setText(I18n.i18n("ConfirmPassword"));
		label.setLabelFor(this.confirmPassword);
		gpane.add(label, 0, 2);
		vbox.getChildren().add(gpane);
		HBox hbox = new HBox(5.0);
		hbox.setAlignment(Pos.CENTER_RIGHT);
		Button button = new Button(I18n.i18n("Accept"));
		button.setOnAction((event) -> {
			this.onAccept(event);
		});
		// Enter fires Accept, and the Cancel button below reacts to Escape.
		button.setDefaultButton(true);
		button.setMinWidth(70.0);
		hbox.getChildren().add(button);
		button = new Button(I18n.i18n("Cancel"));
		// Cancel only hides the stage, so showAndWait returns with nothing changed.
		button.setOnAction((event) -> { this.hide(); });
		button.setCancelButton(true);
		button.setMinWidth(70.0);
		hbox.getChildren().add(button);
		vbox.getChildren().add(hbox);
		this.setScene(new Scene(vbox));
		this.sizeToScene();
		DesktopConfig config = this.face.getDesktop().getConfig();
		// At least 1, so an empty new password always fails the length check; a configured 0 or -5
		// becomes 1, and 8 stays 8.
		this.minLength = Math.max(config.getInteger("desktopfx.min.password.length", 1), 1);
		// Clamped to 0..4 to match the four classes counted in onAccept; for example 7 becomes 4
		// and -2 becomes 0.
		this.minStrength = Math.min(Math.max(config.getInteger("desktopfx.min.password.strength", 0), 0), 4);
	}

	private void centerOnOwner(WindowEvent event)
	{
		Window owner = this.getOwner();
		if(owner != null)
		{
			// For example, an owner at x=100 with width 800 and a dialog 300 wide gives x = 100 +
			// 250 = 350.
			this.setX(owner.getX() + ((owner.getWidth() - this.getWidth()) / 2.0));
			this.setY(owner.getY() + ((owner.getHeight() - this.getHeight()) / 2.0));
		}
	}

	private void onAccept(ActionEvent event)
	{
		try
		{
			char[] valueCurrentPassword = null;
			if(this.currentPassword != null)
			{
				// An empty current password is rejected before the desktop is asked to verify it.
				if((valueCurrentPassword = Convert.charsToArray(this.currentPassword.getCharacters())) == null || valueCurrentPassword.length == 0)
				{
					Dialog.showMessage(this, I18n.i18n("MissingCurPassword"), this.getTitle(), DialogType.WARNING);
					this.currentPassword.requestFocus();
					return;
				}
				if(!this.face.getDesktop().checkPassword(valueCurrentPassword))
				{
					Dialog.showMessage(this, I18n.i18n("InvalidCurPassword"), this.getTitle(), DialogType.WARNING);
					this.currentPassword.requestFocus();
					return;
				}
			}
			char[] valueNewPassword;
			// Only null is rejected here; an empty array is caught by the length check, since
			// minLength is at least 1.
			if((valueNewPassword = Convert.charsToArray(this.newPassword.getCharacters())) == null)
			{
				String message = I18n.i18n("MissingNewPassword");
				Dialog.showMessage(this, message, this.getTitle(), DialogType.WARNING);
				this.newPassword.requestFocus();
				return;
			}
			if(valueNewPassword.length < this.minLength)
			{
				String message = I18n.i18n("MinPasswordLen", this.minLength);
				Dialog.showMessage(this, message, this.getTitle(), DialogType.WARNING);
				this.newPassword.requestFocus();
				return;
			}
			// Each character counts toward at most one class, checked in this order; characters in
			// none of them, such as a space, add nothing to the strength.
			int uppercase = 0, lowercase = 0, digit = 0, symbol = 0;
			for(char ch: valueNewPassword)
			{
				if(Character.isUpperCase(ch))
				{
					uppercase++;
				}
				else if(Character.isLowerCase(ch))
				{
					lowercase++;
				}
				else if(Character.isDigit(ch))
				{
					digit++;
				}
				else if("!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(ch) >= 0)
				{
					symbol++;
				}
			}
			// Strength is the number of distinct classes present: "Abc123" has upper, lower and
			// digit, so 3, which fails when minStrength is 4.
			int strength = 0;
			if(uppercase > 0) { strength++; }
			if(lowercase > 0) { strength++; }
			if(digit > 0) { strength++; }
			if(symbol > 0) { strength++; }
			if(strength < this.minStrength)
			{
				String message = I18n.i18n("PassValidChars");
				Dialog.showMessage(this, message, this.getTitle(), DialogType.WARNING);
				this.newPassword.requestFocus();
				return;
			}
			// In expired mode the new password may not equal the old one.
			if(this.oldPassword != null && Arrays.equals(valueNewPassword, this.oldPassword.toCharArray()))
			{
				Dialog.showMessage(this, I18n.i18n("InvalidPassword"), this.getTitle(), DialogType.WARNING);
				this.newPassword.requestFocus();
				return;
			}
			char[] valueConfirmPassword;
			if((valueConfirmPassword = Convert.charsToArray(this.confirmPassword.getCharacters())) == null || valueConfirmPassword.length == 0)
			{
				Dialog.showMessage(this, I18n.i18n("MissingConPassword"), this.getTitle(), DialogType.WARNING);
				this.confirmPassword.requestFocus();
				return;
			}
			// On a mismatch focus goes to the new-password field, not the confirmation field.
			if(!Arrays.equals(valueNewPassword, valueConfirmPassword))
			{
				Dialog.showMessage(this, I18n.i18n("NewConDifferent"), this.getTitle(), DialogType.WARNING);
				this.newPassword.requestFocus();
				return;
			}
			// valueCurrentPassword is non-null exactly in login mode, because that mode returns
			// early on an empty current password.
			if(valueCurrentPassword != null)
			{
				this.face.getDesktop().changeLoginPassword(valueCurrentPassword, valueNewPassword);
			}
			else
			{
				this.face.getDesktop().changeLogoutPassword(this.oldPassword, valueNewPassword);
			}
			// The dialog hides only after the change call returns; if it throws, the catch below
			// shows the error and the dialog stays open for another try.
			this.hide();
		}
		catch(Throwable ex)
		{
			this.face.showError(ex, this.getTitle());
		}
	}

	/**
	 * Shows a dialog to change the login password.<br>
	 * @param face - the face object.<br>
	 */
	static void show(DesktopFace face)
	{
		// Owned by the primary stage with no old password, so the dialog runs in login mode.
		ChangePasswordDialog.showWithOwner(face, face.getDesktop().getPrimaryStage(), null);
	}

	/**
	 * Shows a dialog to change the password.<br>
	 * @param face - the face object.
	 * @param owner - the owner window.
	 * @param password - the old (expired) password; the dialog then shows the expired password banner
	 *   and changes the logout password.<br>
	 *   null to ask for the current password and change the login password.<br>
	 */
	static void showWithOwner(DesktopFace face, Stage owner, String password)
	{
		// Blocks until the dialog is hidden by a successful change or by Cancel.
		new ChangePasswordDialog(face, owner, password).showAndWait();
	}
}
