/*
 * Abstract, field-free, serializable base that the result classes extend, so a caller can hold any
 * of them as one type. Because it has no XmlRootElement, it cannot be marshalled on its own.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcedureResult")
public abstract class ProcedureResult implements Serializable {

    private static final long serialVersionUID = 1L;

}
