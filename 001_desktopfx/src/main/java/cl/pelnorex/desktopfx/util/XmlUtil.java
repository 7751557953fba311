package cl.pelnorex.desktopfx.util;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML documents: parsing with schema validation, new documents and transformers.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Parses XML bytes (plain, or compressed as {@link Convert#compressBytes(byte[])} does) into a
	 * namespace-aware document, validated against the schema.
	 *
	 * @param xml the XML bytes
	 * @param xsd the schema location
	 * @return the document
	 * @throws Exception if the bytes are no valid document of the schema
	 */
	public static Document bytesToXml(byte[] xml, URL xsd) throws Exception {
		// A first byte of '<' or 0xEF, the start of a UTF-8 byte order mark, marks plain XML;
		// anything else is decompressed, so plain XML starting with whitespace would be taken as
		// compressed.
		if (xml.length > 0 && xml[0] != '<' && xml[0] != (byte) 0xEF) {
			xml = Convert.uncompressBytes(xml);
		}
		final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The schema is loaded again on every call.
		final Schema schema = schemaFactory.newSchema(xsd);
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		factory.setSchema(schema);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		// Validation errors are thrown instead of being reported and passed over; warnings are
		// dropped.
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e) {
			}

			@Override
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return builder.parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Returns a new empty document.
	 *
	 * @return the document
	 */
	public static Document getDocument() {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace aware like the parsed documents, so both kinds can be mixed.
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e) {
			// The default factory configuration is not expected to fail, so the checked exception
			// is turned unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a new identity transformer.
	 *
	 * @return the transformer
	 */
	public static Transformer getTransformer() {
		try {
			// The identity transformer copies its source to its result unchanged.
			return TransformerFactory.newInstance().newTransformer();
		}
		catch (TransformerConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

}
