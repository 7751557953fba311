package cl.pelnorex.desktopfx.jee.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class used to produce XML documents containing single file attachment
 * belonging to this mail.
 */
@XmlRootElement(name = "mailPart")
public final class MailPart {

    /** file type of the attachment */
    @XmlElement(name = "type")
    public String contentType;
    /** binary data = file bytes */
    @XmlElement(name = "bytes")
    public byte[] contentBytes;
    /** name of the attached file */
    @XmlElement(name = "name")
    public String contentName;

}
