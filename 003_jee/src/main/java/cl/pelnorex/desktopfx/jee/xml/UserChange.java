package cl.pelnorex.desktopfx.jee.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class used to produce XML documents containing a user code and password.
 */
@XmlRootElement(name = "userChange")
public final class UserChange {

    /** code identifying the user */
    @XmlElement(name = "code")
    public String userCode;
    /** user password */
    @XmlElement(name = "word")
    public String userWord;
    /** JAXB context for XML to object binding */
    private static JAXBContext jaxbContext;

    /**
     * Create or use existent context to bind JAXB XML objects.
     *
     * @return JAXBContext to create XML representation of userChange.
     * @throws JAXBException if the context cannot be created
     */
    public static JAXBContext getJAXBContext() throws JAXBException {
        // Lazily built and cached, separate from the MailMessage context.
        if (jaxbContext == null) {
            // Binds UserChange only, so this context cannot read or write mail documents.
            jaxbContext = JAXBContext.newInstance(
                    UserChange.class
            );
        }
        return jaxbContext;
    }

}
