/*
 * Request payload for the startup operation, bound by JAXB through its fields. Serial is written
 * before nonce because propOrder sets that order, whatever order the fields are declared in.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "startup", propOrder = {
	"serial",
	"nonce"
})
public class Startup {

	// Kept as a JAXBElement rather than a plain byte array so the optional nonce element can be
	// left out entirely when the field is null.
	@XmlElementRef(name = "nonce", namespace = "http://ws.jee.desktopfx.pelnorex.cl/", type = JAXBElement.class, required = false)
	protected JAXBElement<byte[]> nonce;
	protected String serial;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String value) {
		this.serial = value;
	}

	public JAXBElement<byte[]> getNonce() {
		return nonce;
	}

	public void setNonce(JAXBElement<byte[]> value) {
		this.nonce = value;
	}

}
