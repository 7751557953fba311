package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.face.DesktopFace;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jfx.Dialog;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The DesktopFX JavaFX application: builds the desktop and its face on the primary stage.
 */
public final class DesktopApp extends Application {

	private DesktopCore core;

	/**
	 * Launches the application.
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		Application.launch(DesktopApp.class, args);
	}

	@Override
	public void start(Stage stage) {
		try {
			core = new DesktopCore(this, stage);
			final DesktopFace face = new DesktopFace(core, stage);
			stage.setScene(new Scene(face, 1024, 768));
			stage.show();
			core.start(face);
		}
		catch (Throwable thrown) {
			Dialog.showError(null, null, I18n.i18n("PELNOREX DesktopFX Startup Error"), thrown);
			Platform.exit();
		}
	}

	@Override
	public void stop() {
		if (core != null) {
			core.stop();
		}
	}

}
