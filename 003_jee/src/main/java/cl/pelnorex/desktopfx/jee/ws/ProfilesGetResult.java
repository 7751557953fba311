/*
 * Result holding a list of ProfilesGetProfile entries, each written by JAXB as a repeated profiles
 * element inside a profilesGetResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "profilesGetResult")
@XmlType(name = "ProfilesGetResult")
public class ProfilesGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * A null list and an empty list both marshal to no profiles elements. The setter stores the
     * given list without copying.
     */
    private List<ProfilesGetProfile> profiles;

    public List<ProfilesGetProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfilesGetProfile> profiles) {
        this.profiles = profiles;
    }

}
