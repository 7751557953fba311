/*
 * Response wrapper holding one MulticastDirResult for the multicast listing; JAXB fills the field
 * directly and leaves it null if the element is absent.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multicastDirResponse", propOrder = {
    "multicastDirResult"
})
public class MulticastDirResponse {

    protected MulticastDirResult multicastDirResult;

    public MulticastDirResult getMulticastDirResult() {
        return multicastDirResult;
    }

    public void setMulticastDirResult(MulticastDirResult value) {
        this.multicastDirResult = value;
    }

}
