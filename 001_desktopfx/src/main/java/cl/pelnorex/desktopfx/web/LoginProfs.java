/*
 * Request asking for login profiles, carrying profilesMax as a boxed Integer so that leaving it
 * null omits the element instead of sending zero.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loginProfs", propOrder = {
    "profilesMax"
})
public class LoginProfs {

    protected Integer profilesMax;

    public Integer getProfilesMax() {
        return profilesMax;
    }

    public void setProfilesMax(Integer value) {
        this.profilesMax = value;
    }

}
