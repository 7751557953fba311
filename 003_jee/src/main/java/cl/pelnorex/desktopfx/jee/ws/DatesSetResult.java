/*
 * Result type with no fields of its own, so JAXB marshals it as an empty datesSetResult root
 * element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "datesSetResult")
@XmlType(name = "DatesSetResult")
public class DatesSetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
