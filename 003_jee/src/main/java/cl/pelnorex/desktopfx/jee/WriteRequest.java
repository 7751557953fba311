/*
 * Pairs an outgoing buffer with an optional callback and a close-after flag. A close-after request
 * never reports pending bytes, whatever is left in its buffer. With no callback, completion
 * reports true.
 */
package cl.pelnorex.desktopfx.jee;

import java.nio.ByteBuffer;

final class WriteRequest {

	private final ByteBuffer buffer;
	private final WriteCallback callback;
	private final boolean closeAfter;


	/**
	 * The buffer must be non-null; the callback may be null.
	 */
	WriteRequest(ByteBuffer buffer, boolean closeAfter, WriteCallback callback) {
		if (buffer == null) {
			throw new NullPointerException("write buffer is null");
		}
		this.buffer = buffer;
		this.callback = callback;
		this.closeAfter = closeAfter;
	}


	final boolean isCloseAfter () {
		return closeAfter;
	}


	final boolean hasPendingBytes() {
		if (closeAfter) {
			return false;
		}
		return buffer.hasRemaining();
	}


	final ByteBuffer getBuffer() {
		return buffer;
	}


	final boolean notifyWriteCompleted(Throwable error) throws Exception {
		if (callback != null) {
			return callback.writeCompleted(error);
		}
		return true;
	}
}
