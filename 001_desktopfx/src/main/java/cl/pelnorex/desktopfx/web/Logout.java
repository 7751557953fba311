/*
 * Logout request sending the last desktop number and then an optional binary login state, in the
 * order propOrder fixes.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logout", propOrder = {
    "lastDesktop",
    "loginState"
})
public class Logout {

    protected Integer lastDesktop;
    // Wrapped in JAXBElement so a null field omits the element, while a JAXBElement with a null
    // value is sent as nil.
    @XmlElementRef(name = "loginState", namespace = "http://ws.jee.desktopfx.pelnorex.cl/", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> loginState;

    public Integer getLastDesktop() {
        return lastDesktop;
    }

    public void setLastDesktop(Integer value) {
        this.lastDesktop = value;
    }

    public JAXBElement<byte[]> getLoginState() {
        return loginState;
    }

    public void setLoginState(JAXBElement<byte[]> value) {
        this.loginState = value;
    }

}
