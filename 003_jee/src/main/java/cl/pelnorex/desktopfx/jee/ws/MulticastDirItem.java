/*
 * Serializable JAXB bean for one listed multicast item, bound as root element multicastDirItem. It
 * holds a decimal id, a name, a message, a validity window from validFrom to validTo and an
 * attachment type. Unlike MulticastGetResult, it holds only the attachment type, not the
 * attachment bytes.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "multicastDirItem")
@XmlType(name = "MulticastDirItem")
public class MulticastDirItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * BigDecimal keeps the id exact at any size, unlike a long or a double.
     */
    private BigDecimal id;

    private String name;

    private String message;

    /**
     * java.util.Date is mutable and held by reference, so changing the Date passed to a setter
     * changes this item.
     */
    private Date validFrom;

    private Date validTo;

    private String attachmentType;

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
        this.id = id;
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

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

}
