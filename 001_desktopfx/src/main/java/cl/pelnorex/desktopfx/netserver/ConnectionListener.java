/*
 * Callback implemented by code that must react when a NetServerChannel gains or loses its
 * connection.
 */
package cl.pelnorex.desktopfx.netserver;

public interface ConnectionListener {

  void connectionStateChanged(NetServerChannel channel, boolean connected);

}
