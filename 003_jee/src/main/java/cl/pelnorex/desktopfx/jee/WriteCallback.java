/*
 * Receives a write's outcome as a Throwable, and its boolean result passes back through
 * WriteRequest.
 */
package cl.pelnorex.desktopfx.jee;

public interface WriteCallback {

	public boolean writeCompleted(Throwable error) throws Exception;

}
