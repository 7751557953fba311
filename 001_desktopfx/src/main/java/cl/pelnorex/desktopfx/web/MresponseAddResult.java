/*
 * Result of adding a multicast response: the ProcedureResult base plus tresponseId, a BigDecimal
 * that is null when the server sends no id element.
 */
package cl.pelnorex.desktopfx.web;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MresponseAddResult", propOrder = {
    "tresponseId"
})
public class MresponseAddResult
    extends ProcedureResult
{

    protected BigDecimal tresponseId;

    public BigDecimal getTresponseId() {
        return tresponseId;
    }

    public void setTresponseId(BigDecimal value) {
        this.tresponseId = value;
    }

}
