/*
 * Result type that adds nothing to its base, so JAXB marshals it as an empty wordUpdateResult root
 * element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "wordUpdateResult")
@XmlType(name = "WordUpdateResult")
public class WordUpdateResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
