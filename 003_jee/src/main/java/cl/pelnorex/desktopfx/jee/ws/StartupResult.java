/*
 * ProcedureResult subclass carrying a version number, a byte payload and a digest, bound as root
 * element startupResult. The digest is stored as given and is never checked against the bytes
 * here.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "startupResult")
@XmlType(name = "StartupResult")
public class StartupResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null means no version was set.
     */
    private Integer version;

    private byte[] bytes;

    private byte[] digest;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

}
