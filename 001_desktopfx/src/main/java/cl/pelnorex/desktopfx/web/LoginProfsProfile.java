/*
 * JAXB-bound, serializable holder of a profile's code and name. Field access binds both fields to
 * XML elements in propOrder sequence; the accessors only read and write them.
 */
package cl.pelnorex.desktopfx.web;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoginProfsProfile", propOrder = {
    "profileCode",
    "profileName"
})
public class LoginProfsProfile
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    // Integer, so it is null when the element is absent, and callers must check before unboxing.
    protected Integer profileCode;
    protected String profileName;

    public Integer getProfileCode() {
        return profileCode;
    }

    public void setProfileCode(Integer value) {
        this.profileCode = value;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String value) {
        this.profileName = value;
    }

}
