/*
 * Result holding one Date, maxModified, which JAXB marshals as xs:dateTime inside a
 * pluginMaxResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "pluginMaxResult")
@XmlType(name = "PluginMaxResult")
public class PluginMaxResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless set, and a null value leaves the maxModified element out of the XML.
     */
    private Date maxModified;

    public Date getMaxModified() {
        return maxModified;
    }

    public void setMaxModified(Date maxModified) {
        this.maxModified = maxModified;
    }

}
