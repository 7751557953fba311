/*
 * Request fetching one multicast by its id, sent as an XML decimal through BigDecimal; a null id
 * leaves the element out of the request.
 */
package cl.pelnorex.desktopfx.web;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multicastGet", propOrder = {
    "multicastId"
})
public class MulticastGet {

    protected BigDecimal multicastId;

    public BigDecimal getMulticastId() {
        return multicastId;
    }

    public void setMulticastId(BigDecimal value) {
        this.multicastId = value;
    }

}
