/*
 * Result pairing two timestamps, receiveTime and transmitTime, with a list of MulticastDirItem
 * entries. JAXB writes both dates as xs:dateTime and each list entry as a repeated items element
 * under a multicastDirResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "multicastDirResult")
@XmlType(name = "MulticastDirResult")
public class MulticastDirResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * Date is mutable, and both setters keep the caller's instance, so changing that Date
     * afterwards changes this result.
     */
    private Date receiveTime;

    private Date transmitTime;

    private List<MulticastDirItem> items;

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Date getTransmitTime() {
        return transmitTime;
    }

    public void setTransmitTime(Date transmitTime) {
        this.transmitTime = transmitTime;
    }

    public List<MulticastDirItem> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself. Whether it is null or empty, marshalling writes no items
     * elements.
     */
    public void setItems(List<MulticastDirItem> items) {
        this.items = items;
    }

}
