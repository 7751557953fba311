/*
 * Field-free result type, marshalled by JAXB as an empty wordStateResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "wordStateResult")
@XmlType(name = "WordStateResult")
public class WordStateResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

}
