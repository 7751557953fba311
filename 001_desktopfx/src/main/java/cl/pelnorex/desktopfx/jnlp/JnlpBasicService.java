package cl.pelnorex.desktopfx.jnlp;

import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

/**
 * Servicio {@code BasicService} de JNLP.
 */
public final class JnlpBasicService {

	private JnlpBasicService() {
	}

	/**
	 * The lookup runs once, when the class is initialized. After that, every method depends on
	 * whether it succeeded.
	 */
	private static final BasicService service = lookupService();

	/**
	 * Any failure, including running outside a JNLP launcher, leaves the service null instead of
	 * propagating.
	 */
	private static BasicService lookupService() {
		try {
			return (BasicService) ServiceManager.lookup(BasicService.class.getName());
		} catch (Throwable t) {
			// no hay servicio JNLP
			return null;
		}
	}

	/**
	 * Indica si el servicio JNLP está disponible.
	 * @return {@code true} si el servicio JNLP está disponible; {@code false} si no lo está.
	 */
	public static boolean isAvailable() {
		return (service != null);
	}

	/**
	 * Obtiene el {@code codebase} de la aplicación.
	 * @return {@code codebase} de la aplicación o {@code null} si el servicio JNLP no está disponible.
	 */
	public static URL getCodeBase() {
		return (service != null) ? service.getCodeBase() : null;
	}

	/**
	 * Obtiene el modo <i>offline</i> de la aplicación.
	 * @return {@code true} si la aplicación está offline; {@code false} si la aplicación es online
	 *         o el servicio JNLP no está disponible.
	 */
	public static boolean isOffline() {
		return (service != null) ? service.isOffline() : false;
	}

}
