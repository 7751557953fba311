/*
 * Request that adds a response to a multicast: it sends the multicast id, a request time, a text
 * message, an attachment type and optional attachment bytes, in that element order. The id is a
 * BigDecimal, so it travels as an XML decimal with no loss of precision, and each field left null
 * is omitted from the request.
 */
package cl.pelnorex.desktopfx.web;

import java.math.BigDecimal;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mresponseAdd", propOrder = {
    "multicastId",
    "requestTime",
    "message",
    "attachmentType",
    "attachment"
})
public class MresponseAdd {

    protected BigDecimal multicastId;
    // Written as an XML dateTime; an XMLGregorianCalendar whose time zone is undefined is written
    // without an offset.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar requestTime;
    protected String message;
    protected String attachmentType;
    // Optional bytes, written as base64; leave the field null to omit the element, since the
    // JAXBElement is what the marshaller writes.
    @XmlElementRef(name = "attachment", namespace = "http://ws.jee.desktopfx.pelnorex.cl/", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> attachment;

    public BigDecimal getMulticastId() {
        return multicastId;
    }

    public void setMulticastId(BigDecimal value) {
        this.multicastId = value;
    }

    public XMLGregorianCalendar getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(XMLGregorianCalendar value) {
        this.requestTime = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String value) {
        this.attachmentType = value;
    }

    public JAXBElement<byte[]> getAttachment() {
        return attachment;
    }

    public void setAttachment(JAXBElement<byte[]> value) {
        this.attachment = (value);
    }

}
