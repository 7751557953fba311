/*
 * Result holding a list of ProfileGetProfile beans, each marshalled by JAXB as a repeated profiles
 * element within a profileGetResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "profileGetResult")
@XmlType(name = "ProfileGetResult")
public class ProfileGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private List<ProfileGetProfile> profiles;

    public List<ProfileGetProfile> getProfiles() {
        return profiles;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show in
     * this result.
     */
    public void setProfiles(List<ProfileGetProfile> profiles) {
        this.profiles = profiles;
    }

}
