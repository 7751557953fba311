/*
 * Result type that adds no fields, marshalled by JAXB as an empty objectRenResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "objectRenResult")
@XmlType(name = "ObjectRenResult")
public class ObjectRenResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
