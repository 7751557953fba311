package cl.pelnorex.desktopfx.jee.netswitch;

import java.io.Serializable;

/**
 * Wraps an object to be serialized as a property value.
 *
 */
final class ObjectWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    // Only one of both fields must be not-null at any time:
    private final byte[] objectBytes;
    private final Serializable objectData;
    
    /**
     * Rejects null, so every instance holds bytes and objectData stays null.
     */
    ObjectWrapper(byte[] objectBytes) {
        if (objectBytes == null) {
            throw new NullPointerException("object bytes is null");
        }
        this.objectBytes = objectBytes;
        objectData = null;
    }

    /**
     * The stored array is returned as is, not copied.
     */
    final byte[] getObjectBytes() {
        if (null != this.objectBytes) {
            return this.objectBytes;
        }
        if (null == this.objectData) {
            return null;
        }
        throw new IllegalStateException("Cannot serialize message object");
    }
}
