/*
 * Builds the main window of a JavaFX application around an ObjectBrowser and restores its position
 * and size from user preferences. If no size has been saved, the window takes two thirds of the
 * primary screen, centered. When the window hides, its geometry is saved for the next start. The
 * window icon is loaded once and cached in a static field, and other classes in the package can
 * reuse it through loadIcon.
 */
package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.Main;

import java.net.URL;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

public final class LoaderApp extends Application {

	private final Preferences preferences;
	private static Image icon = null;

	{
		// This preferences node is keyed by the package of Main; it is passed to ObjectBrowser,
		// and MainMenuBar reads the same node through it.
		preferences = Preferences.userNodeForPackage(Main.class);
	}

	@Override
	public final void start(Stage stage) throws Exception {
		stage.setTitle("PELNOREX DesktopFX Loader");
		stage.getIcons().add(loadIcon());

		ObjectBrowser root = new ObjectBrowser(preferences);
		Scene scene = new Scene(root);
		stage.setScene(scene);

		double x = preferences.getDouble("primary.stage.x", 0);
		double y = preferences.getDouble("primary.stage.y", 0);
		double w = preferences.getDouble("primary.stage.width", 0);
		double h = preferences.getDouble("primary.stage.height", 0);
		// The defaults of 0 mean nothing was saved. For example, with visual bounds of 1920x1080
		// at the origin, w=1280, h=720, x=round(0+640/2)=320 and y=round(0+360/2)=180.
		if (w <= 0 || h <= 0) {
			// no saved size: use two thirds of the screen, centered
			Screen screen = Screen.getPrimary();
			Rectangle2D bounds = screen.getVisualBounds();
			double sx = bounds.getMinX();
			double sy = bounds.getMinY();
			double sw = bounds.getWidth();
			double sh = bounds.getHeight();
			w = (double) Math.ceil(sw * 2.0 / 3.0);
			h = (double) Math.ceil(sh * 2.0 / 3.0);
			x = (double) Math.round(sx + (sw - w) / 2.0);
			y = (double) Math.round(sy + (sh - h) / 2.0);
		}
		stage.setX(x);
		stage.setY(y);
		stage.setWidth(w);
		stage.setHeight(h);

		stage.setOnHiding((e) -> {
			// Geometry is not saved while the window is maximized or minimized, so the next start
			// does not restore full-screen or minimized bounds.
			if (!stage.isMaximized() && !stage.isIconified()) {
				preferences.putDouble("primary.stage.x", stage.getX());
				preferences.putDouble("primary.stage.y", stage.getY());
				preferences.putDouble("primary.stage.width", stage.getWidth());
				preferences.putDouble("primary.stage.height", stage.getHeight());
			}
		});

		stage.show();
	}

	static Image loadIcon() {
		// The icon is cached after the first call. The resource is resolved relative to the
		// package of Main, and a missing file raises a NullPointerException with a message.
		if (icon == null) {
			URL url = Main.class.getResource("res/app.jpg");
			if (url == null) {
				throw new NullPointerException("Application image not found");
			}
			icon = new Image(url.toExternalForm());
		}
		return icon;
	}

	public static void main(String[] args) {
		launch(LoaderApp.class, args);
	}

}
