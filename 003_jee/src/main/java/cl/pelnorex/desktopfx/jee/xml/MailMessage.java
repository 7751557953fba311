package cl.pelnorex.desktopfx.jee.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class used to produce XML documents containing the mail message and
 * attachments.
 */
@XmlRootElement(name = "mailMessage")
public final class MailMessage {

    /** mail recipients address */
    @XmlElement(name = "recipients")
    public String recipients;
    /** mail text subject */
    @XmlElement(name = "subject")
    public String subject;
    /** mail text + attached files (optional) */
    @XmlElement(name = "part")
    public MailPart[] parts;
    /** JAXB context for XML to object binding */
    private static JAXBContext jaxbContext;

    /**
     * Create or use existent context to bind JAXB XML objects.
     *
     * @return JAXBContext to create XML representation of mail (and optional)
     * file attachments.
     * @throws JAXBException if the context cannot be created
     */
    public static JAXBContext getJAXBContext() throws JAXBException {
        // Built once on first call and reused afterwards. There is no locking, so concurrent first
        // calls may each build a context, and the last one assigned is kept.
        if (jaxbContext == null) {
            // MailPart is registered too, so a mailPart element can also be read or written as a
            // document root.
            jaxbContext = JAXBContext.newInstance(
                    MailMessage.class, MailPart.class
            );
        }
        return jaxbContext;
    }
}
