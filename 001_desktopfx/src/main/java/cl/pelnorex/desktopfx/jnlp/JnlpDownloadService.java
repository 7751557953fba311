package cl.pelnorex.desktopfx.jnlp;

import java.io.IOException;
import java.net.URL;

import javax.jnlp.DownloadService;
import javax.jnlp.ServiceManager;

/**
 * Servicio {@code DownloadService} de JNLP.
 */
public final class JnlpDownloadService {

	/**
	 * Looked up once at class load. It stays null when no JNLP service can be found.
	 */
	private static final DownloadService service = lookupService();

	private static DownloadService lookupService() {
		try {
			return (DownloadService) ServiceManager.lookup(DownloadService.class.getName());
		} catch (Throwable t) {
			// no hay servicio JNLP
			return null;
		}
	}

	/**
	 * Indica si un recurso está en caché.
	 * @param url URL del recurso.
	 * @param version Versión del recurso.
	 * @return {@code true} si el recurso está en caché.
	 * @see DownloadService#isResourceCached(URL url, String version)
	 */
	public static boolean isResourceCached(URL url, String version) {
		// Without a JNLP service, every resource is reported as not cached.
		return (service != null) ? service.isResourceCached(url, version) : false;
	}

	/**
	 * Carga explícitamente una parte de extensión.
	 * @param url URL de la extensión.
	 * @param version Versión de la extensión.
	 * @param part Nombre de la parte.
	 * @param listener Listener del progreso de carga o {@code null}.
	 * @throws IOException
	 * @see DownloadService#loadExtensionPart(URL url, String version, String part, DownloadServiceListener listener)
	 */
	public static void loadExtensionPart(URL url, String version, String part, JnlpDownloadListener listener) throws IOException {
		// Without a JNLP service, this returns without loading anything or throwing.
		if (service != null) {
			// A null listener is passed through as null, because the adapter constructor rejects
			// null.
			if (listener == null) {
				service.loadExtensionPart(url, version, part, null);
			} else {
				DownloadListenerAdapter adapter = new DownloadListenerAdapter(listener);
				service.loadExtensionPart(url, version, part, adapter);
			}
		}
	}

}
