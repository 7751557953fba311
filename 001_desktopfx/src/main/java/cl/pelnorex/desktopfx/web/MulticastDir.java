/*
 * Request listing multicasts, sending a validFrom dateTime and then an upper bound multicastsMax,
 * both optional and both left out of the XML when null.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multicastDir", propOrder = {
    "validFrom",
    "multicastsMax"
})
public class MulticastDir {

    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validFrom;
    // Boxed so that a null leaves the element out instead of sending zero as the maximum.
    protected Integer multicastsMax;

    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }

    public Integer getMulticastsMax() {
        return multicastsMax;
    }

    public void setMulticastsMax(Integer value) {
        this.multicastsMax = value;
    }

}
