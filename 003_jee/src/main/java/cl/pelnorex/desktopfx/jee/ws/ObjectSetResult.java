/*
 * Field-free result type that JAXB marshals as an empty objectSetResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "objectSetResult")
@XmlType(name = "ObjectSetResult")
public class ObjectSetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
