package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Application about dialog.
 *
 */
final class AboutDialog extends Stage {

	/**
	 * Creates a new about dialog.
	 *
	 * @param owner the owner of this dialog
	 */
	private AboutDialog(final ObjectBrowser owner) {
		super();
		this.setResizable(false);
		this.setTitle(I18n.translate("AboutLoader"));
		this.initStyle(StageStyle.DECORATED);
		// Centering waits for the shown event because the dialog's width and height are not laid
		// out before it is displayed.
		this.setOnShown(this::centerOnOwner);
		// Owner and modality must be set before the stage is first shown, and the owner browser
		// must already sit in a scene attached to a window.
		this.initOwner(owner.getScene().getWindow());
		this.initModality(Modality.APPLICATION_MODAL);
		this.getIcons().add(LoaderApp.loadIcon());
		final VBox vbox = new VBox(10.0);
		vbox.setPadding(new Insets(10.0));
		vbox.setPrefWidth(520.0);
		final GridPane gridPane = new GridPane();
		gridPane.setHgap(5.0);
		gridPane.setVgap(5.0);
		final TextField applicationName = new TextField();
		applicationName.setText(new StringBuilder("PELNOREX DesktopFX Loader (").append(AppUtil.getVersion()).append(")").toString());
		applicationName.setFocusTraversable(false);
		applicationName.setAlignment(Pos.CENTER);
		applicationName.setEditable(false);
		// The two header fields span both grid columns; the later rows put a right-aligned label
		// in column 0 and the value in column 1.
		GridPane.setColumnSpan(applicationName, 2);
		gridPane.add(applicationName, 0, 0);
		final TextField copyright = new TextField();
		copyright.setText(I18n.translate("Copyright"));
		copyright.setFocusTraversable(false);
		copyright.setAlignment(Pos.CENTER);
		copyright.setEditable(false);
		GridPane.setColumnSpan(copyright, 2);
		gridPane.add(copyright, 0, 1);
		final TextField java = new TextField();
		final String vendor = System.getProperty("java.vendor");
		final String version = System.getProperty("java.version");
		// Both properties may be absent, so each becomes either an empty string or a suffix with a
		// leading space; for example vendor "V", version "17", data model "64" and no JavaFX
		// property give "V 17 64-bit".
		String bitsProperty = System.getProperty("sun.arch.data.model");
		String jfxVersion = System.getProperty("javafx.version");
		if (bitsProperty == null || bitsProperty.isEmpty()) {
			bitsProperty = "";
		} else {
			bitsProperty = " " + bitsProperty + "-bit";
		}
		if (jfxVersion == null || jfxVersion.isEmpty()) {
			jfxVersion = "";
		} else {
			jfxVersion = " JavaFX " + jfxVersion;
		}
		java.setText(vendor + " " + version + bitsProperty + jfxVersion);
		java.setFocusTraversable(false);
		java.setEditable(false);
		GridPane.setHgrow(java, Priority.ALWAYS);
		gridPane.add(java, 1, 2);
		final Label javaLabel = new Label(I18n.translate("JavaVersion"));
		javaLabel.setLabelFor(java);
		GridPane.setHalignment(javaLabel, HPos.RIGHT);
		gridPane.add(javaLabel, 0, 2);
		final TextField home = new TextField();
		home.setText(System.getProperty("java.home"));
		home.setFocusTraversable(false);
		home.setEditable(false);
		GridPane.setHgrow(home, Priority.ALWAYS);
		gridPane.add(home, 1, 3);
		final Label homeLabel = new Label(I18n.translate("JavaHome"));
		homeLabel.setLabelFor(home);
		GridPane.setHalignment(homeLabel, HPos.RIGHT);
		gridPane.add(homeLabel, 0, 3);
		vbox.getChildren().add(gridPane);
		final HBox buttonsBox = new HBox(5.0);
		buttonsBox.setAlignment(Pos.CENTER);
		final Button acceptButton = new Button(I18n.translate("Accept"));
		acceptButton.setOnAction(ev -> this.hide());
		// Accept is both the default and the cancel button, so Enter and Escape both close the
		// dialog.
		acceptButton.setDefaultButton(true);
		acceptButton.setCancelButton(true);
		acceptButton.setMinWidth(70.0);
		buttonsBox.getChildren().add(acceptButton);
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
		// With the owner at x=100 and 800 wide and the dialog 520 wide, x becomes 100 + (800 -
		// 520) / 2 = 240; without an owner the platform placement is kept.
		final javafx.stage.Window owner;
		if ((owner = this.getOwner()) != null) {
			this.setX(owner.getX() + (owner.getWidth() - (double) this.getWidth()) / 2.0);
			this.setY(owner.getY() + (owner.getHeight() - (double) this.getHeight()) / 2.0);
		}
	}

	/**
	 * Opens a new about dialog with the specified owner and waits for its termination.
	 *
	 * @param owner the owner of this dialog
	 */
	static void open(final ObjectBrowser owner) {
		// showAndWait returns only after Accept or the window close hides the dialog.
		final AboutDialog dialog = new AboutDialog(owner);
		dialog.showAndWait();
	}

}
