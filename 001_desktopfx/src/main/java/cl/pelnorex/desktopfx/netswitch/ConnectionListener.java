/*
 * Callback through which a channel reports its connection going up or down.
 */
package cl.pelnorex.desktopfx.netswitch;

/**
 * Netswitch connection listener.
 * 
 *
 */
public interface ConnectionListener {
	
	/**
	 * Channels call this on the JavaFX thread, only when the state flips.
	 */
	abstract void connectionStateChanged(NetSwitchChannel netswitchChannel, boolean connected);

}	//	ConnectionListener.
