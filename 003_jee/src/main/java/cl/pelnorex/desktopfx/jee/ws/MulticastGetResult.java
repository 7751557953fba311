/*
 * ProcedureResult subclass carrying one multicast message, bound as root element
 * multicastGetResult. It holds the name, the validity dates, the attachment type and the
 * attachment bytes themselves.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "multicastGetResult")
@XmlType(name = "MulticastGetResult")
public class MulticastGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * Dates are mutable and kept by reference, as is the attachment array.
     */
    private Date validFrom;

    private Date validTo;

    private String name;

    private String message;

    private String attachmentType;

    /**
     * Raw attachment bytes, while attachmentType is a separate string; nothing here checks that
     * the two agree.
     */
    private byte[] attachment;

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getAttachment() {
        return attachment;
    }

    public void setAttachment(byte[] attachment) {
        this.attachment = attachment;
    }

}
