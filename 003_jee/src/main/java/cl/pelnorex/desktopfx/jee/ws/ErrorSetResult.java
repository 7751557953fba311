/*
 * Result type that adds no fields to its base, so it marshals as an empty errorSetResult root
 * element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "errorSetResult")
@XmlType(name = "ErrorSetResult")
public class ErrorSetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
