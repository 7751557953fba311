/*
 * Result of the email set call: the ProcedureResult base plus an updated count, boxed so a missing
 * element stays null rather than reading as zero.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmailSetResult", propOrder = {
    "updated"
})
public class EmailSetResult
    extends ProcedureResult
{

    protected Integer updated;

    public Integer getUpdated() {
        return updated;
    }

    public void setUpdated(Integer value) {
        this.updated = value;
    }

}
