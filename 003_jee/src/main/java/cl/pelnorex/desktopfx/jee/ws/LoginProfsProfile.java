/*
 * Serializable JAXB bean pairing a profile code with a profile name, bound as root element
 * loginProfsProfile.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "loginProfsProfile")
@XmlType(name = "LoginProfsProfile")
public class LoginProfsProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an absent code is null instead of 0, and unboxing it unchecked would throw.
     */
    private Integer profileCode;

    private String profileName;

    public Integer getProfileCode() {
        return profileCode;
    }

    public void setProfileCode(Integer profileCode) {
        this.profileCode = profileCode;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

}
