/*
 * JAXB root element userChange, carrying a user's code and word as the code and word elements.
 */
package cl.pelnorex.desktopfx.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="userChange")
public final class UserChange {

	@XmlElement(name="code")
	public String userCode;

	@XmlElement(name="word")
	public String userWord;
	
	/**
	 * Built from UserChange alone on the first request, then kept in this static field for later
	 * marshalling and unmarshalling.
	 */
	private static JAXBContext jaxbContext;
	
	public static JAXBContext getJAXBContext() throws JAXBException {
		if(jaxbContext == null)
			jaxbContext = JAXBContext.newInstance(UserChange.class);
		return jaxbContext;
	}
	
}
