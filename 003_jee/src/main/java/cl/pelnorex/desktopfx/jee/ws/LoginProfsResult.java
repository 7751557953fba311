/*
 * Result holding a list of LoginProfsProfile entries, which JAXB marshals as one repeated profiles
 * element per entry under a loginProfsResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "loginProfsResult")
@XmlType(name = "LoginProfsResult")
public class LoginProfsResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private List<LoginProfsProfile> profiles;

    public List<LoginProfsProfile> getProfiles() {
        return profiles;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show in this
     * result.
     */
    public void setProfiles(List<LoginProfsProfile> profiles) {
        this.profiles = profiles;
    }

}
