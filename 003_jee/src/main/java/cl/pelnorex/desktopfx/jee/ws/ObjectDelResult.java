/*
 * Result type with no fields of its own, marshalled by JAXB as an empty objectDelResult root
 * element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "objectDelResult")
@XmlType(name = "ObjectDelResult")
public class ObjectDelResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
