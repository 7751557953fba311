/*
 * Result carrying a single BigDecimal, tresponseId, which JAXB writes as xs:decimal inside an
 * mresponseAddResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "mresponseAddResult")
@XmlType(name = "MresponseAddResult")
public class MresponseAddResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * BigDecimal keeps every digit exactly, so a value too large for long still round-trips. A
     * null value omits the element.
     */
    private BigDecimal tresponseId;

    public BigDecimal getTresponseId() {
        return tresponseId;
    }

    public void setTresponseId(BigDecimal tresponseId) {
        this.tresponseId = tresponseId;
    }
}
