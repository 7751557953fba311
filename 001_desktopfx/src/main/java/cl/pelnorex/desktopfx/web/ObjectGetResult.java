/*
 * Object fetch result: the ProcedureResult base plus two byte arrays, bytes and gbytes, each
 * carried as base64 in the XML.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectGetResult", propOrder = {
    "bytes",
    "gbytes"
})
public class ObjectGetResult
    extends ProcedureResult
{

    // Both arrays are stored and returned as given, not copied, so changing one changes this
    // result.
    protected byte[] bytes;
    protected byte[] gbytes;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] value) {
        this.bytes = value;
    }

    public byte[] getGbytes() {
        return gbytes;
    }

    public void setGbytes(byte[] value) {
        this.gbytes = value;
    }

}
