package cl.pelnorex.desktopfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cl.pelnorex.desktopfx.xml.MailMessage;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

class XmlUtilTest {

	private static final URL menuXsd = MailMessage.class.getResource("menu.xsd");

	@Test
	void menuIsValidatedAndNamespaceAware() throws Exception {
		String menu = "<menu><menu text='Sales' if='normalUser'>"
			+ "<leaf name='orders' main='com.example.Orders' window-state='maximized'><property name='mode'>edit</property></leaf>"
			+ "</menu></menu>";
		byte[] plain = menu.getBytes(StandardCharsets.UTF_8);
		for (byte[] bytes : new byte[][] { plain, Convert.compressBytes(plain) }) {
			Document doc = XmlUtil.bytesToXml(bytes, menuXsd);
			assertEquals("menu", doc.getDocumentElement().getLocalName());
			assertEquals("leaf", doc.getElementsByTagName("leaf").item(0).getLocalName());
		}
	}

	@Test
	void menuOutsideTheSchemaIsRefused() {
		byte[] badState = "<menu><leaf name='x' window-state='huge'/></menu>".getBytes(StandardCharsets.UTF_8);
		byte[] badElement = "<menu><item/></menu>".getBytes(StandardCharsets.UTF_8);
		assertThrows(SAXParseException.class, () -> XmlUtil.bytesToXml(badState, menuXsd));
		assertThrows(SAXParseException.class, () -> XmlUtil.bytesToXml(badElement, menuXsd));
	}

}
