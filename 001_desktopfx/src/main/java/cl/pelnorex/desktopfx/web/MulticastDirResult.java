/*
 * Multicast listing result: the ProcedureResult base plus a list of MulticastDirItem entries and
 * two dateTime stamps, receiveTime and transmitTime, written in that order. The list has no setter
 * and is read through a getter that creates it on demand, while the two stamps have plain
 * accessors.
 */
package cl.pelnorex.desktopfx.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MulticastDirResult", propOrder = {
    "items",
    "receiveTime",
    "transmitTime"
})
public class MulticastDirResult
    extends ProcedureResult
{

    // Nillable: null entries keep their place in the sequence as nil elements.
    @XmlElement(nillable = true)
    protected List<MulticastDirItem> items;
    // Stored as given; this class neither compares the two stamps nor checks their order.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar receiveTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar transmitTime;

    // Callers add to this live list; it is created empty on first access, so the getter never
    // returns null.
    public List<MulticastDirItem> getItems() {
        if (items == null) {
            items = new ArrayList<MulticastDirItem>();
        }
        return this.items;
    }

    public XMLGregorianCalendar getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(XMLGregorianCalendar value) {
        this.receiveTime = value;
    }

    public XMLGregorianCalendar getTransmitTime() {
        return transmitTime;
    }

    public void setTransmitTime(XMLGregorianCalendar value) {
        this.transmitTime = value;
    }

}
