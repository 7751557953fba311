/*
 * Collects a database type, server address, database name, user name and password in a modal
 * dialog, prefilling all but the password from the owner's preferences. On Accept it requires a
 * type and a server address, writes the non-password values back to the preferences, then asks the
 * chosen DatabaseType instance to connect. Only when that connection succeeds does it record the
 * instance and hide, so prompt returns null after cancel, window close, or failed attempts
 * followed by closing. Connection errors go to the owner's error display while the dialog stays
 * open for another try.
 */
package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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

/**
 * Dialog to get the database type, server address, database name, user name and password.
 *
 */
final class ConnectionDialog extends Stage {

	/**
	 * Holds one instance of each of the four vendor classes; the selected instance is the one
	 * connected and then returned by prompt.
	 */
	private final ComboBox<DatabaseType> dbTypeBox;
	private final PasswordField passwordField;
	private final TextField databaseField;
	private final TextField serverField;
	private final TextField userField;
	private final ObjectBrowser owner;
	/**
	 * Stays null unless connectTo returned without throwing; prompt reads it after the dialog
	 * hides.
	 */
	private DatabaseType selected;
	/**
	 * Created lazily on the first warning and reused for later ones.
	 */
	private Alert warningAlert;

	/**
	 * Creates a new connection dialog.
	 */
	private ConnectionDialog(final ObjectBrowser owner) {
		super();
		this.owner = owner;
		final java.util.prefs.Preferences preferences = owner.getPreferences();
		this.setResizable(true);
		this.setTitle(I18n.translate("ConnDbServer"));
		this.initStyle(StageStyle.DECORATED);
		this.setOnShown(this::centerOnOwner);
		this.initOwner(owner.getScene().getWindow());
		this.initModality(Modality.APPLICATION_MODAL);
		this.getIcons().add(LoaderApp.loadIcon());
		final VBox vbox = new VBox(10.0);
		vbox.setPadding(new Insets(10.0));
		final GridPane gridPane = new GridPane();
		gridPane.setHgap(5.0);
		gridPane.setVgap(5.0);
		this.dbTypeBox = new ComboBox<>();
		this.dbTypeBox.setPromptText(I18n.translate("DbType"));
		this.dbTypeBox.getItems().add(new MySqlDriver());
		this.dbTypeBox.getItems().add(new OracleVendor());
		this.dbTypeBox.getItems().add(new PostgresVendor());
		this.dbTypeBox.getItems().add(new SqlServerVendor());
		this.dbTypeBox.setMaxWidth(Double.MAX_VALUE);
		GridPane.setHgrow(this.dbTypeBox, Priority.ALWAYS);
		gridPane.add(this.dbTypeBox, 1, 0);
		// The last type is matched by its display name, the same toString value onAccept stores;
		// with no match nothing is selected and the prompt text shows.
		final String lastDbType = preferences.get("database.type", "");
		final ObservableList<DatabaseType> comboItems = this.dbTypeBox.getItems();
		for (int i = 0; i < comboItems.size(); i++) {
			if (lastDbType.equals(comboItems.get(i).toString())) {
				this.dbTypeBox.getSelectionModel().select(i);
				break;
			}
		}
		final Label serverTypeLabel = new Label(I18n.translate("SerType"));
		serverTypeLabel.setLabelFor(this.dbTypeBox);
		GridPane.setHalignment(serverTypeLabel, HPos.RIGHT);
		gridPane.add(serverTypeLabel, 0, 0);
		// These keys are the ones onAccept writes; the password is never stored, so its field
		// always starts empty.
		this.serverField = new TextField(preferences.get("server.address", ""));
		this.serverField.setPrefColumnCount(15);
		GridPane.setHgrow(this.serverField, Priority.ALWAYS);
		gridPane.add(this.serverField, 1, 1);
		final Label serverLabel = new Label(I18n.translate("SerAddr"));
		serverLabel.setLabelFor(this.serverField);
		GridPane.setHalignment(serverLabel, HPos.RIGHT);
		gridPane.add(serverLabel, 0, 1);
		this.databaseField = new TextField(preferences.get("database.name", ""));
		GridPane.setHgrow(this.databaseField, Priority.ALWAYS);
		gridPane.add(this.databaseField, 1, 2);
		final Label databaseLabel = new Label(I18n.translate("DbName"));
		databaseLabel.setLabelFor(this.databaseField);
		GridPane.setHalignment(databaseLabel, HPos.RIGHT);
		gridPane.add(databaseLabel, 0, 2);
		this.userField = new TextField(preferences.get("user.name", ""));
		GridPane.setHgrow(this.userField, Priority.ALWAYS);
		gridPane.add(this.userField, 1, 3);
		final Label userLabel = new Label(I18n.translate("UserName"));
		userLabel.setLabelFor(this.userField);
		GridPane.setHalignment(userLabel, HPos.RIGHT);
		gridPane.add(userLabel, 0, 3);
		this.passwordField = new PasswordField();
		GridPane.setHgrow(this.passwordField, Priority.ALWAYS);
		gridPane.add(this.passwordField, 1, 4);
		final Label passwordLabel = new Label(I18n.translate("Password"));
		passwordLabel.setLabelFor(this.passwordField);
		GridPane.setHalignment(passwordLabel, HPos.RIGHT);
		gridPane.add(passwordLabel, 0, 4);
		vbox.getChildren().add(gridPane);
		final HBox buttonsBox = new HBox(5.0);
		buttonsBox.setAlignment(Pos.CENTER);
		final Button acceptButton = new Button(I18n.translate("Accept"));
		acceptButton.setOnAction(this::onAccept);
		acceptButton.setDefaultButton(true);
		acceptButton.setMinWidth(70.0);
		buttonsBox.getChildren().add(acceptButton);
		final Button cancelButton = new Button(I18n.translate("Cancel"));
		cancelButton.setOnAction(ev -> this.hide());
		cancelButton.setCancelButton(true);
		cancelButton.setMinWidth(70.0);
		buttonsBox.getChildren().add(cancelButton);
		vbox.getChildren().add(buttonsBox);
		this.setScene(new Scene(vbox));
		this.sizeToScene();
	}

	/**
	 * Centers the dialog on the owner window.
	 *
	 * @param ev triggering event
	 */
	private void centerOnOwner(final javafx.stage.WindowEvent ev) {
		// Same centering as the owner-relative formula in the about dialog: offset by half the
		// width and height difference.
		final javafx.stage.Window owner;
		if ((owner = this.getOwner()) != null) {
			this.setX(owner.getX() + (owner.getWidth() - (double) this.getWidth()) / 2.0);
			this.setY(owner.getY() + (owner.getHeight() - (double) this.getHeight()) / 2.0);
		}
	}

	/**
	 * Handles the accept action.
	 *
	 * @param ev the triggering event
	 */
	private void onAccept(final ActionEvent ev) {
		try {
			final DatabaseType dbType;
			// Only the type and server address are required; database name, user name and password
			// may be empty.
			if ((dbType = this.dbTypeBox.getValue()) == null) {
				this.showWarning(I18n.translate("MissDbType"));
				return;
			}
			final String serverAddress;
			if ((serverAddress = AppUtil.trimText(this.serverField.getText())).isEmpty()) {
				this.showWarning(I18n.translate("MissSerAddr"));
				return;
			}
			final String databaseName = AppUtil.trimText(this.databaseField.getText());
			final String userName = AppUtil.trimText(this.userField.getText());
			final String password = AppUtil.trimText(this.passwordField.getText());
			final java.util.prefs.Preferences preferences = this.owner.getPreferences();
			// Preferences are written before the connection attempt, so the entered values persist
			// even when connecting fails.
			preferences.put("database.type", dbType.toString());
			preferences.put("server.address", serverAddress);
			preferences.put("database.name", databaseName);
			preferences.put("user.name", userName);
			// The finally block restores the normal cursor even when connectTo throws.
			this.getScene().setCursor(Cursor.WAIT);
			try {
				dbType.connectTo(serverAddress, databaseName, userName, password);
			} finally {
				this.getScene().setCursor(Cursor.DEFAULT);
			}
			// Setting selected before hide means showAndWait in prompt returns with the connected
			// type.
			this.selected = dbType;
			this.hide();
		} catch (final Throwable error) {
			this.owner.showError(error);
		}
	}

	/**
	 * Shows the specified warning in alert.
	 *
	 * @param warning the warning message to show
	 */
	private void showWarning(final String warning) {
		// The alert is owned by this dialog and gets its title and icon so it appears as part of
		// it.
		if (this.warningAlert == null) {
			this.warningAlert = new Alert(Alert.AlertType.WARNING);
			this.warningAlert.setTitle(this.getTitle());
			this.warningAlert.setHeaderText(null);
			this.warningAlert.initOwner(this);
			((Stage) this.warningAlert.getDialogPane().getScene().getWindow()).getIcons().add(LoaderApp.loadIcon());
		}
		// Each call replaces the message text and blocks until the user dismisses the alert.
		this.warningAlert.setContentText(warning);
		this.warningAlert.showAndWait();
	}

	/**
	 * Opens a new connection dialog, waits for its termination and returns the selected
	 * database type, or null if the user cancelled the dialog.
	 *
	 * @return the user selected database type, or null
	 */
	static DatabaseType prompt(final ObjectBrowser owner) {
		// A fresh dialog per call, so no selection or warning state carries over between prompts.
		final ConnectionDialog dialog = new ConnectionDialog(owner);
		dialog.showAndWait();
		return dialog.selected;
	}

}
