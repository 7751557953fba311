package cl.pelnorex.desktopfx.loader;

import cl.pelnorex.desktopfx.loader.database.ItemLauncher;
import cl.pelnorex.desktopfx.loader.db.LoaderApp;

import java.util.logging.Logger;

/**
 * Clase principal de PELNOREX DesktopFX Loader: abre la ventana del cargador,
 * o ejecuta el cargador de l\u00ednea de comandos cuando se indica la propiedad 'jdbc'.
 */
public final class Main {

	/**
	 * Registro de mensajes del cargador.
	 */
	public static final Logger logger = Logger.getLogger(Main.class.getPackage().getName());

	public static void main(String[] args) throws Exception {
		String jdbc = System.getProperty("jdbc", System.getProperty("jdbcURL"));
		if (jdbc != null && !jdbc.isEmpty()) {
			ItemLauncher.run();
		} else {
			LoaderApp.main(args);
		}
	}

	private Main() {
	}

}
