/*
 * Result carrying one nullable Integer, updated, which JAXB writes inside a wordSetResult root
 * element via its getter and setter.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "wordSetResult")
@XmlType(name = "WordSetResult")
public class WordSetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and while null JAXB omits the updated element rather than writing zero.
     */
    private Integer updated;

    public Integer getUpdated() {
        return updated;
    }

    public void setUpdated(Integer updated) {
        this.updated = updated;
    }
}
