/*
 * Request for a login check, sending a single serialNumber element; its XML shape matches Login,
 * and only the wrapper name loginCheck differs.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loginCheck", propOrder = {
    "serialNumber"
})
public class LoginCheck {

    protected String serialNumber;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = value;
    }

}
