package cl.pelnorex.desktopfx.loader;

import cl.pelnorex.desktopfx.util.Convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Utilidades del cargador: textos, XML, propiedades y formato de los objetos almacenados.
 * Los menus y servicios se guardan como XML UTF-8 comprimido con Deflate, y las propiedades
 * serializadas y comprimidas, igual que los leen el escritorio y el servidor.
 */
public final class AppUtil {

	private AppUtil() {
	}

	// ---- textos

	/** Texto sin espacios al inicio ni al final; nunca nulo. */
	public static String trimText(String s) {
		return s == null ? "" : s.trim();
	}

	/** Texto de b\u00fasqueda: sin acentos y en may\u00fasculas. */
	public static String normalize(String s) {
		if (s == null) {
			return null;
		}
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
	}

	/** Llave de b\u00fasqueda del nombre de un objeto. */
	public static String key(String name) {
		return normalize(name);
	}

	/** Versi\u00f3n del cargador. */
	public static String version() {
		try (InputStream in = Main.class.getResourceAsStream("res/version.txt")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getVersion() {
		return version();
	}

	// ---- compresion

	public static byte[] compress(byte[] data) throws Exception {
		return Convert.compressBytes(data);
	}

	public static byte[] decompress(byte[] data) throws Exception {
		return Convert.uncompressBytes(data);
	}

	public static String toText(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	// ---- XML

	/** Lee el archivo XML validandolo con el esquema indicado y retorna su elemento raiz. */
	public static Element parseXml(File file, URL xsd) throws Exception {
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		sf.newSchema(xsd).newValidator().validate(new StreamSource(file));
		try (InputStream in = new FileInputStream(file)) {
			return parse(new InputSource(in));
		}
	}

	/** Inverso de {@link #serialize(Element)}. */
	public static Element parseXml(byte[] data) throws Exception {
		return parse(new InputSource(new ByteArrayInputStream(decompress(data))));
	}

	private static Element parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(source).getDocumentElement();
	}

	/** XML del elemento, sin cambiar su formato. */
	private static String xmlString(Element root, boolean indent) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (indent) {
			removeBlanks(root);
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		StringWriter writer = new StringWriter();
		t.transform(new DOMSource(root), new StreamResult(writer));
		return writer.toString();
	}

	private static void removeBlanks(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				removeBlanks(child);
			}
			child = next;
		}
	}

	/** Bytes XML del archivo validado con el esquema indicado (sin comprimir). */
	public static byte[] compileXml(File file, URL xsd) throws Exception {
		return validateFile(file, xsd).getBytes(StandardCharsets.UTF_8);
	}

	/** Texto XML del archivo validado con el esquema indicado. */
	public static String validateFile(File file, URL xsd) throws Exception {
		return xmlString(parseXml(file, xsd), false);
	}

	/** Bytes almacenados de un documento XML: UTF-8 comprimido. */
	public static byte[] serialize(Element root) throws Exception {
		return toBytes(xmlString(root, false));
	}

	public static byte[] toXmlBytes(Element root) throws Exception {
		return serialize(root);
	}

	public static byte[] toBytes(String xml) throws Exception {
		return compress(xml.getBytes(StandardCharsets.UTF_8));
	}

	public static String fromBytes(byte[] data) throws Exception {
		return toText(decompress(data));
	}

	public static String bytesToXml(byte[] data) throws Exception {
		return fromBytes(data);
	}

	/** XML indentado del elemento. */
	public static String toText(Element root) throws Exception {
		return xmlString(root, true);
	}

	/** XML indentado del texto indicado. */
	public static String format(String xml) throws Exception {
		return toText(parse(new InputSource(new StringReader(xml))));
	}

	public static String formatXml(String xml) throws Exception {
		return format(xml);
	}

	public static String formatText(String xml) throws Exception {
		return format(xml);
	}

	/** Texto de un archivo de plugin (UTF-8). */
	public static String readText(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static String readXml(File file) throws Exception {
		return readText(file);
	}

	// ---- propiedades

	public static Properties loadProperties(File file) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	/** Propiedades serializadas y comprimidas, como las lee el escritorio. */
	public static byte[] toBytes(Properties props) throws Exception {
		return Convert.serializeObject(props);
	}

	public static byte[] serializeProperties(Properties props) throws Exception {
		return toBytes(props);
	}

	public static Object toProperties(byte[] data) throws Exception {
		return Convert.unserializeObject(data);
	}

	public static Object deserializeObject(byte[] data) throws Exception {
		return toProperties(data);
	}

	/** Texto de las propiedades en formato .properties (ISO-8859-1 con escapes), ordenado por nombre. */
	public static String fromProperties(Properties props) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		String[] lines = out.toString(StandardCharsets.ISO_8859_1).split("\\R");
		Arrays.sort(lines);
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			if (!line.startsWith("#")) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	public static String propertiesToString(Properties props) throws Exception {
		return fromProperties(props);
	}

}
