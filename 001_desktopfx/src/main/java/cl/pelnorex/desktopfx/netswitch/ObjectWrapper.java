/*
 * Holds a Serializable value either as a live object or as serialized bytes, and converts between
 * the two through CoderPool on demand. Both constructors reject null, so exactly one field is set
 * at creation.
 */
package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;

/**
 * A {@link Serializable} object marshalling wrapper.
 * Holds an object either as such or in its serialized byte array form.
 */
final class ObjectWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private Serializable objectData;
    private byte[] objectBytes;

    ObjectWrapper(Serializable object) {
        if (object != null) {
            objectData = object;
            objectBytes = null;
        } else {
            throw new NullPointerException("object is null");
        }
    }

    ObjectWrapper(byte[] bytes) {
        if (bytes != null) {
            objectBytes = bytes;
            objectData = null;
        } else {
            throw new NullPointerException("object bytes is null");
        }
    }

    /**
     * Deserializes at most once: the decoded object replaces the bytes, so later calls return the
     * same instance without touching CoderPool.
     */
    final Serializable getObject() {
        if (objectData == null && objectBytes != null) {
            objectData = CoderPool.deserialize(objectBytes);
            objectBytes = null;
        }
        return objectData;
    }

    /**
     * Does not cache: while only the object is held, every call serializes it again.
     */
    final byte[] getBytes() {
        if (objectBytes != null) {
            return objectBytes;
        } else if (objectData != null) {
            return CoderPool.serialize(objectData);
        }
        return null;
    }
}
