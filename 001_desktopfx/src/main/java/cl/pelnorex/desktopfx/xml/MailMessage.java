/*
 * JAXB root element mailMessage, holding the recipients, the subject and repeated part elements,
 * each read into a MailPart.
 */
package cl.pelnorex.desktopfx.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="mailMessage")
public final class MailMessage {

	@XmlElement(name="recipients")
	public String recipients;
	
	@XmlElement(name="subject")
	public String subject;

	@XmlElement(name="part")
	public MailPart[] parts;
	
	/**
	 * Created on the first getJAXBContext call with MailPart registered alongside, then returned
	 * on each later call.
	 */
	private static JAXBContext jaxbContext;
	
	public static JAXBContext getJAXBContext() throws JAXBException {
		if(jaxbContext == null)
			jaxbContext = JAXBContext.newInstance(MailMessage.class, MailPart.class);
		return jaxbContext;
	}
	
}
