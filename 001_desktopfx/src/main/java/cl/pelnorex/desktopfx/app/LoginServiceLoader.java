package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.Settings;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the login services of a login: the "services" XML that the loader stores compressed (type 5),
 * one "service" element (id, plugin, main, title) with its "property" settings each.
 */
final class LoginServiceLoader {

	private LoginServiceLoader() {
	}

	/**
	 * Parses the login services.
	 *
	 * @param core the desktop
	 * @param bytes the compressed services XML, or null when the login has none
	 * @return the login services by id
	 * @throws Exception if the bytes are no services document
	 */
	static Map<String, LoginService> load(DesktopCore core, byte[] bytes) throws Exception {
		final Map<String, LoginService> services = new LinkedHashMap<>();
		// Null or empty bytes give an empty map.
		if (bytes != null && bytes.length > 0) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A document with a DOCTYPE fails to parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(Convert.uncompressBytes(bytes))).getDocumentElement();
			// Only direct children of the root are read; text and other elements are skipped.
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && "service".equals(node.getLocalName())) {
					final Element element = (Element) node;
					final Settings settings = new Settings();
					for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child instanceof Element && "property".equals(child.getLocalName())) {
							// A property without a name attribute is stored under ""; the value is
							// the untrimmed text of all its descendants.
							settings.put(((Element) child).getAttribute("name"), child.getTextContent());
						}
					}
					// A missing id becomes "" through getAttribute, while the other attributes
					// become null.
					final Service service = new Service(element.getAttribute("id"), attribute(element, "plugin"),
						attribute(element, "main"), attribute(element, "title"), settings);
					// A duplicate id replaces the earlier service but keeps its first place in the
					// order.
					services.put(service.getId(), service);
				}
			}
		}
		// Read-only view that keeps the order of the document.
		return Collections.unmodifiableMap(services);
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * A login service.
	 */
	private static final class Service implements LoginService {

		private final String id;
		private final String plugin;
		private final String main;
		private final String title;
		private final Settings settings;

		Service(String id, String plugin, String main, String title, Settings settings) {
			this.id = id;
			this.plugin = plugin;
			this.main = main;
			this.title = title;
			this.settings = settings;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getPlugin() {
			return plugin;
		}

		@Override
		public String getMain() {
			return main;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public Settings getSettings() {
			return settings;
		}

	}

}
