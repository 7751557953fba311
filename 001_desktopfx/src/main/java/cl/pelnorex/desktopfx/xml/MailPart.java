/*
 * One mail part: its content type, its name and its raw bytes, with the bytes carried as base64 in
 * the XML.
 */
package cl.pelnorex.desktopfx.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="mailPart")
public final class MailPart {
	
	@XmlElement(name="type")
	public String contentType;
	
	@XmlElement(name="bytes")
	public byte[] contentBytes;
	
	@XmlElement(name="name")
	public String contentName;

}
