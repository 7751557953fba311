/*
 * Request body with one optional binary element, data; the JAXBElement wrapper lets the XML tell
 * an element left out apart from one that is present.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "emailSend", propOrder = {
    "data"
})
public class EmailSend {

    // A null field leaves the element out, while a JAXBElement whose value is null is written as a
    // nil element.
    @XmlElementRef(name = "data", namespace = "http://ws.jee.desktopfx.pelnorex.cl/", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> data;

    public JAXBElement<byte[]> getData() {
        return data;
    }

    public void setData(JAXBElement<byte[]> value) {
        this.data = value;
    }

}
