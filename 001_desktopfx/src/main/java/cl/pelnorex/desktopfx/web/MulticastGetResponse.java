/*
 * Response wrapper holding one MulticastGetResult for a single multicast fetch; JAXB sets the
 * field directly, and it stays null when the reply has no such element.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multicastGetResponse", propOrder = {
    "multicastGetResult"
})
public class MulticastGetResponse {

    protected MulticastGetResult multicastGetResult;

    public MulticastGetResult getMulticastGetResult() {
        return multicastGetResult;
    }

    public void setMulticastGetResult(MulticastGetResult value) {
        this.multicastGetResult = value;
    }

}
