/*
 * Field-free result type that JAXB marshals as an empty logoutResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "logoutResult")
@XmlType(name = "LogoutResult")
public class LogoutResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
