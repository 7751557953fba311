/*
 * JAXB-bound, serializable holder for one multicast directory item: an id, name, message,
 * attachment type and a validity interval. Field access binds the six fields to XML elements in
 * propOrder sequence, and the accessors only read and write them.
 */
package cl.pelnorex.desktopfx.web;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MulticastDirItem", propOrder = {
    "attachmentType",
    "id",
    "message",
    "name",
    "validFrom",
    "validTo"
})
public class MulticastDirItem
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    protected String attachmentType;
    // BigDecimal is JAXB's default mapping of xs:decimal, so ids keep their exact value.
    protected BigDecimal id;
    protected String message;
    protected String name;
    // dateTime maps to XMLGregorianCalendar, which keeps the time-zone offset when one is sent. No
    // order between validFrom and validTo is checked here.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validFrom;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validTo;

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String value) {
        this.attachmentType = value;
    }

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal value) {
        this.id = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Returns the stored calendar object itself, which is mutable, so changes made by the caller
    // affect this item.
    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }

}
