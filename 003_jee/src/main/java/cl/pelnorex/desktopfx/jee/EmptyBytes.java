/*
 * Holds a shared zero-capacity ByteBuffer for callers that need an empty buffer.
 */
package cl.pelnorex.desktopfx.jee;

import java.nio.ByteBuffer;

public final class EmptyBytes {
    public static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
}
