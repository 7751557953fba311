package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.app.DesktopCore;
import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.util.Settings;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Manages the NetSwitch channels of a desktop, keyed by channel name.<br>
 * Channels predefined in the "desktopfx.netswitch" login service settings are
 * created on construction; further channels can be created with
 * {@link #createChannel(String, URI, URI, String, String)}.<br>
 * <br>
 * To be just a client of a NetSwitch server, see {@link NetSwitchClient}.
 */
public final class NetSwitchManager {

	private final DesktopCore core;
	private final DesktopConfig config;
	private final URI secureCodebase, codebase;
	private final ConcurrentHashMap<String, NetSwitchChannel> channels;
	private IllegalStateException closedError;

	public NetSwitchManager(Object owner, Object options) throws Exception {
		if (!(owner instanceof DesktopCore))
			throw new IllegalArgumentException("owner is invalid");
		// options is only type-checked; its contents are not read here.
		if (!(options instanceof char[]))
			throw new IllegalArgumentException("options is invalid");
		this.core = (DesktopCore) owner;
		this.config = core.getConfig();
		this.secureCodebase = core.getSecureCodebase().toURI();
		this.codebase = core.getCodebase().toURI();
		this.channels = new java.util.concurrent.ConcurrentHashMap<>();
		LoginService loginService;
		// Without this login service no channel is predefined and the map stays empty.
		if ((loginService = (LoginService) core.getLoginServices().get("desktopfx.netswitch")) == null)
			return;
		Settings s = loginService.getSettings();
		Objects.requireNonNull(s, "NetSwitchManager settings is null");
		// Create all predefined channels (max. 10)
		String ext = core.getServerPageExtension(), pfx, sfx;
		String chName, scUri, lyUri, cName, cPass;
		// Loading stops at the first channel index without a name, so a gap ends the list.
		for (int i = 1; i <= 10; ++i) {
			// Get definitions for channel i
			pfx = "channel" + i + '.';
			// Gets name or aborts
			if ((chName = readSetting(s, pfx + "name")) == null || chName.isEmpty())
				return;
			// Duplicate names in the settings are an error, unlike createChannel, which returns
			// the existing channel.
			if (channels.get(chName) != null)
				throw new IllegalArgumentException(chName + " is defined");
			// Gets one switch server definition
			sfx = "switch.uri";
			if ((scUri = readSetting(s, pfx + sfx)) == null || scUri.isEmpty())
				throw new IllegalArgumentException(pfx + sfx + " is not defined");
			URI switchURI = new URI(scUri);
			// Gets one layout definition according to the server page extension
			sfx = "layout.uri";
			if ((lyUri = readSetting(s, pfx + sfx)) == null || lyUri.isEmpty())
				throw new IllegalArgumentException(pfx + sfx + " is not defined");
			else if (lyUri.endsWith(".useDefaultExt"))
				lyUri = lyUri.substring(0, lyUri.length() - 14) + ext;
			URI layoutURI = new URI(lyUri);
			// Gets name and password to access a channel
			sfx = "client.name";
			if ((cName = readSetting(s, pfx + sfx)) == null || cName.isEmpty())
				throw new IllegalArgumentException(pfx + sfx + " is not defined");
			sfx = "client.pass";
			// An empty password is treated as no password.
			if ((cPass = readSetting(s, pfx + sfx)) != null && cPass.isEmpty())
				cPass = null;
			// Create one channel
			createChannel(chName, switchURI, layoutURI, cName, cPass);
		}
	}

	/** Reads a setting, preferring the "netswitch."-prefixed desktop config value. */
	private String readSetting(Settings s, String k) {
		String v;
		// A "netswitch."-prefixed desktop config value overrides the login service setting.
		if ((v = config.getString("netswitch." + k)) != null)
			return v;
		return s.getString(k);
	}

	final DesktopCore getCore() {
		return core;
	}

	final SSLSocket openSocket(String host, int port) throws Exception {
		SSLSocket s = (SSLSocket) core.getConfig().getSSLContext().getSocketFactory().createSocket();
		// Only TLSv1.2 is enabled on the socket.
		s.setEnabledProtocols(new String[] { "TLSv1.2" });
		// Host name checking is skipped only when unsecure mode is enabled.
		if (!config.isUnsecureEnabled()) {
			SSLParameters p = s.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(p);
		}
		// The socket is created unconnected so protocols and parameters are set before connecting.
		s.connect(new InetSocketAddress(host, port));
		return s;
	}

	/**
	 * Verify if this manager is in tracing mode.
	 * 
	 * @return true if this manager is in tracing mode.
	 */
	public final boolean isTracing() {
		return core.netSwitchTracing().get();
	}

	/**
	 * Start tracing mode if true, or stop it if false.
	 * 
	 * @param enabled true to enable tracing, false to disable it
	 */
	public final void setTracing(boolean enabled) {
		core.netSwitchTracing().set(enabled);
	}

	/**
	 * Unmodifiable view of the channels of this manager.
	 * 
	 * @return all the channels in this manager
	 */
	public final Collection<NetSwitchChannel> getChannels() {
		checkOpen();
		// The view is live and reflects later additions and removals.
		return Collections.unmodifiableCollection(channels.values());
	}

	/**
	 * Gets one channel by its name, or null if doesn't exists.
	 * 
	 * @param chName name of channel
	 * @return a NetSwitchChannel, or null if there is no channel defined
	 */
	public final NetSwitchChannel getChannel(String chName) {
		if (chName == null || chName.isEmpty())
			throw new NullPointerException("channelName is null or empty");
		checkOpen();
		return channels.get(chName);
	}

	/**
	 * Create a new client in a channel.
	 * 
	 * @param chName      must be a channel name reachable from this manager
	 * @param cDesc       description of the client
	 * @param eventThread task passed to the new client
	 * @return a new client of the channel
	 */
	public final NetSwitchClient createClient(String chName, String cDesc, DesktopTask eventThread) {
		if (chName == null || chName.isEmpty())
			throw new NullPointerException("channelName is null or empty");
		if (cDesc == null || cDesc.isEmpty())
			throw new NullPointerException("description is null or empty");
		NetSwitchChannel ch = getChannel(chName);
		if (ch == null)
			throw new IllegalArgumentException("NetSwitch channel is not defined: " + chName);
		return ch.createClient(cDesc, eventThread);
	}

	public final NetSwitchChannel createChannel(String chName, URI switchURI, URI layoutURI, String cName, String cPass)
			throws Exception {
		if (chName == null || chName.isEmpty())
			throw new NullPointerException("name is null or empty");
		if (switchURI == null)
			throw new NullPointerException("switchURI is null");
		if (layoutURI == null)
			throw new NullPointerException("layoutURI is null");
		if (cName == null || cName.isEmpty())
			throw new NullPointerException("clientName is null or empty");
		checkOpen();
		// Return the existing channel of that name, if any
		NetSwitchChannel channel, channel2;
		// An existing channel is returned as is; the URIs and client values passed in are then
		// ignored.
		if ((channel = channels.get(chName)) != null)
			return channel;
		// Switch definition: "sec", "wss" and "secure:" resolve against the secure codebase
		String scheme = switchURI.getScheme();
		// "tcp", "ws" and any other scheme resolve against the plain codebase.
		if ("tcp".equals(scheme) || "ws".equals(scheme))
			switchURI = resolveUri(codebase, switchURI);
		else if ("sec".equals(scheme) || "wss".equals(scheme))
			switchURI = resolveUri(secureCodebase, switchURI);
		else if ("secure".equals(scheme))
			switchURI = resolveUri(secureCodebase, //
					new URI(switchURI.toString().substring(7)));
		else
			switchURI = resolveUri(codebase, switchURI);
		// Layout definition: "secure:" resolves against the secure codebase
		if ("secure".equals(layoutURI.getScheme()))
			layoutURI = resolveUri(secureCodebase, //
					new URI(layoutURI.toString().substring(7)));
		else
			layoutURI = resolveUri(codebase, layoutURI);
		// Build channel
		channel = NetSwitchChannel.createChannel(this, chName, switchURI, layoutURI, cName, cPass);
		// Record channel and allow only one per channel name
		if ((channel2 = channels.putIfAbsent(chName, channel)) == null)
			return channel;
		// Channel exists
		channel.release();
		return channel2;
	}

	final void removeChannel(NetSwitchChannel channel) {
		channels.remove(channel.getName());
	}

	/** Close and clear all channels of this manager. */
	public final void release() {
		// Set first so that every later call fails through checkOpen with this same exception.
		closedError = new IllegalStateException("NetSwitchManager has been closed");
		// Iterates a copy, since the map can change while channels are released.
		List<NetSwitchChannel> l = new ArrayList<>(channels.values());
		for (NetSwitchChannel channel : l) {
			try {
				channel.release();
			} catch (Throwable t) {
				// A failing channel is logged and the rest are still released.
				String n = channel.getName();
				Log.severe(t, "Could not release channel: %s", n);
			}
		}
		channels.clear();
	}

	private void checkOpen() {
		if (closedError != null)
			throw closedError;
	}

	/** Fills the parts missing in {@code h} from {@code ref}; relative paths resolve against ref's path. */
	private static URI resolveUri(URI ref, URI h) throws URISyntaxException {
		String scheme = h.getScheme();
		if (scheme == null)
			scheme = ref.getScheme();
		String user = h.getUserInfo();
		if (user == null)
			user = ref.getUserInfo();
		String host = h.getHost();
		// A host of "0" counts as missing and takes the codebase host.
		if (host == null || "0".equals(host))
			host = ref.getHost();
		int port = h.getPort();
		// getPort() is -1 when no port is given; 0 is replaced too.
		if (port <= 0)
			port = ref.getPort();
		String path = h.getPath();
		// For an opaque URI such as "tcp:chan", "chan" resolves against ref's path, so "/app/x"
		// gives "/app/chan".
		if (h.isOpaque())
			// Opaque URI: the scheme-specific part is used as the path
			path = new URI(ref.getPath()).resolve(h.getSchemeSpecificPart()).getPath();
		else if (path == null || path.isEmpty())
			path = ref.getPath();
		else if (path.charAt(0) != '/')
			path = new URI(ref.getPath()).resolve(path).getPath();
		String query = h.getQuery();
		if (query == null)
			query = ref.getQuery();
		String fragment = h.getFragment();
		if (fragment == null)
			fragment = ref.getFragment();
		return new URI(scheme, user, host, port, path, query, fragment);
	}
}
