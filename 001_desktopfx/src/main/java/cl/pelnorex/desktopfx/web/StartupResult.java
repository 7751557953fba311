/*
 * JAXB-bound holder for the answer to a startup call. It extends ProcedureResult with the startup
 * bytes, their digest and a version. Field access binds them as XML in the order bytes, digest,
 * version.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartupResult", propOrder = {
    "bytes",
    "digest",
    "version"
})
public class StartupResult
    extends ProcedureResult
{

    private static final long serialVersionUID = 1L;

    protected byte[] bytes;
    protected byte[] digest;
    // Boxed, so an absent version stays null rather than 0.
    protected Integer version;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] value) {
        this.bytes = value;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] value) {
        this.digest = value;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer value) {
        this.version = value;
    }

}
