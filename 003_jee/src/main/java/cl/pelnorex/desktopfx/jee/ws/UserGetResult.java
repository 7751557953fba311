/*
 * Result holding a list of UserGetUser beans, each marshalled by JAXB as a repeated users element
 * inside a userGetResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetResult")
@XmlType(name = "UserGetResult")
public class UserGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private List<UserGetUser> users;

    public List<UserGetUser> getUsers() {
        return users;
    }

    /**
     * Keeps the given list itself rather than a copy, and a null list marshals as no users
     * elements.
     */
    public void setUsers(List<UserGetUser> users) {
        this.users = users;
    }

}
