package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Port allocator and validator.
 *
 */
final class PortAllocator {
	private final ServerSocket socket;
	private final int maxCount;
	private final int basePort;
	private final int portIndex;
	
	/**
	 * Initialize the port allocator and create a server socket listening on an available port. Throws
	 * an exception if no port is available.
	 *
	 * @param config the application configuration
	 * 
	 * @throws IOException if no port is available
	 */
	PortAllocator(final PropertyConfig config) throws IOException {
		if (config == null) {
			throw new NullPointerException("config is null");
		}
		
		// The window is basePort to basePort + maxCount - 1; with the defaults, ports 59000 to
		// 59049.
		this.basePort = config.getInteger("desktopfx.unique.base.port", 59_000);
		this.maxCount = config.getInteger("desktopfx.unique.max.count", 50);
		this.socket = bindFirstFree();
		
		if (socket == null) {
			throw new IOException(I18n.i18n("NoSocketAvail", basePort, basePort + maxCount - 1));
		}
		
		// Zero-based position in the window, e.g. a socket bound to 59003 gives index 3.
		this.portIndex = socket.getLocalPort() - basePort;
	}
	
	/**
	 * Returns a server socket listening on the first free port found, between the configured port
	 * window. If no free port is found, returns null instead.
	 *
	 * @return a socket or null
	 */
	private ServerSocket bindFirstFree() {
		for (int i = 0; i < maxCount; i++) {
			try {
				// The first port that binds is kept open for the life of this object, holding that
				// slot until close(); busy ports are skipped.
				return new ServerSocket(basePort + i);
			} catch (IOException e) {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the port index in the configured range.
	 *
	 * @return the physical port index
	 */
	final int getPortIndex() {
		return portIndex;
	}
	
	/**
	 * Check if the opened port given in the constructor is also unique to the current running application.
	 * A port is unique if every other port in the range can still be opened.
	 *
	 * @return true if the opened port is unique; false otherwise
	 */
	final boolean isUnique() {
		// The own port is skipped; any other port in the window that cannot be opened counts as
		// taken and makes the port not unique.
		for (int port, i = 0; i < maxCount; i++) {
			if (portIndex == i) {
				continue;
			}

			port = basePort + i;
			try (ServerSocket tested = new ServerSocket(port)) {
				if (tested.isClosed()) {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Close the socket allocated by the constructor.
	 *
	 * @throws IOException if the port allocation socket cannot be closed
	 */
	final void close() throws IOException {
		socket.close();
	}
}
