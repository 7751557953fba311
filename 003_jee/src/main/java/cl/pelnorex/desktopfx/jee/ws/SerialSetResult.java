/*
 * Result type with no fields beyond its base, marshalled by JAXB as an empty serialSetResult root
 * element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "serialSetResult")
@XmlType(name = "SerialSetResult")
public class SerialSetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
