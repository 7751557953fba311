/*
 * Result carrying two byte arrays, bytes and gbytes, which JAXB encodes as base64 text inside an
 * objectGetResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "objectGetResult")
@XmlType(name = "ObjectGetResult")
public class ObjectGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private byte[] bytes;

    private byte[] gbytes;

    /**
     * Both getters return the stored array itself, not a copy, so writing into the returned array
     * alters the result.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getGbytes() {
        return gbytes;
    }

    public void setGbytes(byte[] gbytes) {
        this.gbytes = gbytes;
    }

}
