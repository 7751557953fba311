/*
 * Bean with a single nullable Integer, profileCode. It is the entry type of ProfilesGetResult and
 * can also be marshalled on its own as a profilesGetProfile root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "profilesGetProfile")
@XmlType(name = "ProfilesGetProfile")
public class ProfilesGetProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when unset, in which case JAXB writes no profileCode element instead of a zero.
     */
    private Integer profileCode;

    public Integer getProfileCode() {
        return profileCode;
    }

    public void setProfileCode(Integer profileCode) {
        this.profileCode = profileCode;
    }

}
