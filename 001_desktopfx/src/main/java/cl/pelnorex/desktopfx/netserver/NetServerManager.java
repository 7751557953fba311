package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.DesktopCore;
import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.util.Settings;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * This class manages the NetServer channels of the desktop, identified by their names.
 *
 */
public final class NetServerManager {

  private final DesktopCore core;
  private final DesktopConfig config;
  private final ConcurrentHashMap<String, NetServerChannel> channels;
  private final URI secureCodebase;
  private final URI codebase;
  private final char[] options;
  private IllegalStateException closedError;

  /**
   * Builds a desktop NetServer manager and creates the channels defined in the "desktopfx.netserver" login service
   * settings.
   *
   * @param owner the owner desktop core
   *
   * @param options a char array with options
   *
   * @throws Exception if something fails
   */
  public NetServerManager(Object owner, Object options) throws Exception { // NOPMD

    // Both parameters are typed Object and checked at run time: owner must be a DesktopCore and
    // options a char array.
    if (!(owner instanceof DesktopCore)) {
      throw new IllegalArgumentException("owner is invalid");
    } else if (!(options instanceof char[])) {
      throw new IllegalArgumentException("options is invalid");
    }
    core = (DesktopCore)owner;
    // The array is kept by reference, not copied, so release blanks the caller's array too.
    this.options = (char[])options;
    config = core.getConfig();
    secureCodebase = core.getSecureCodebase().toURI();
    codebase = core.getCodebase().toURI();
    channels = new ConcurrentHashMap<>();

    LoginService loginService;
    loginService = (LoginService)core.getLoginServices().get("desktopfx.netserver");
    if (loginService == null) {
      // No NetServer login service configured
      return;
    }

    Settings loginSettings;
    loginSettings = loginService.getSettings();

    if (loginSettings == null) {
      throw new NullPointerException("NetServerManager settings is null");
    }
    NetServerChannel ns;
    URI netserURI;
    URI layoutURI;
    String s;
    boolean encryptAll;
    boolean autoLogin;
    String addr;
    String key;
    String layoutExt;
    String channelName;
    String stationName;
    String stationSerial;
    String stationMaster;
    String ecuLinkList;
    layoutExt = core.getServerPageExtension();
    // Reads channel1 to channel10 in order and stops at the first missing or empty name. Channels
    // defined after a gap are not created.
    for (int i = 1; i <= 10; i++) { // No more than 10 channels
      s = "channel" + i;
      addr = s + ".name";
      addr = readSetting(loginSettings, addr);
      if (addr == null || addr.isEmpty()) {
        break;
      } else if (channels.get(addr) != null) {
        throw new IllegalArgumentException(String.valueOf(addr) + " is defined");
      }
      channelName = addr;
      key = s + ".server.uri";
      addr = readSetting(loginSettings, key);
      if (addr == null || addr.isEmpty()) {
        throw new IllegalArgumentException(key + " is not defined");
      }
      netserURI = new URI(addr);
      key = s + ".layout.uri";
      addr = readSetting(loginSettings, key);
      if (addr == null || addr.isEmpty()) {
        throw new IllegalArgumentException(key + " is not defined");
      }
      // Example: "pages/layout.useDefaultExt" becomes "pages/layout" followed by the server page
      // extension of the core.
      if (addr.endsWith(".useDefaultExt")) {
        // Replace the flag suffix with the server page extension
        int ln = addr.length();
        int ld = ".useDefaultExt".length();
        addr = addr.substring(0, ln - ld);
        addr = addr + layoutExt;
      }
      layoutURI = new URI(addr);
      addr = s + ".encrypt.all";
      addr = readSetting(loginSettings, addr);
      // A missing or empty value defaults to true. Any value other than "true", ignoring case,
      // gives false.
      if (addr == null || addr.isEmpty()) {
        addr = "true";
      }
      encryptAll = Boolean.parseBoolean(addr);
      addr = s + ".auto.login";
      addr = readSetting(loginSettings, addr);
      // Same default rule as encrypt.all.
      if (addr == null || addr.isEmpty()) {
        addr = "true";
      }
      autoLogin = Boolean.parseBoolean(addr);
      addr = s + ".station.name";
      addr = readSetting(loginSettings, addr);
      // An empty station name is ignored; only non-empty values reach the channel.
      if (addr == null || !addr.isEmpty()) {
        stationName = addr;
      } else {
        stationName = null;
      }
      addr = s + ".station.serial";
      addr = readSetting(loginSettings, addr);
      // A serial of any length other than 8 is silently ignored, as is a master key of any length
      // other than 16.
      if (addr == null || addr.length() == 8) {
        stationSerial = addr;
      } else {
        stationSerial = null;
      }
      addr = s + ".station.master";
      addr = readSetting(loginSettings, addr);
      if (addr == null || addr.length() == 16) {
        stationMaster = addr;
      } else {
        stationMaster = null;
      }
      addr = s + ".eculink.list";
      addr = readSetting(loginSettings, addr);
      if (addr == null || !addr.isEmpty()) {
        ecuLinkList = addr;
      } else {
        ecuLinkList = null;
      }
      ns = createChannel(channelName, netserURI, layoutURI, encryptAll, autoLogin);
      if (stationName != null) {
        ns.setStationName(stationName);
      }
      if (stationSerial != null) {
        ns.setStationSerial(stationSerial);
      }
      if (stationMaster != null) {
        ns.setStationMasterKey(stationMaster);
      }
      if (ecuLinkList != null) {
        ns.setEcuLinkList(ecuLinkList);
      }
      // Each channel is opened right after its station settings are applied. An exception here
      // stops the remaining channels from being read.
      ns.open();
    }
  }

  private String readSetting(Settings loginSettings, String key) {
    // A desktop configuration value prefixed with "netserver." takes precedence over the login settings.
    String s;
    // Example: "netserver.channel1.name" in the desktop configuration wins over "channel1.name" in
    // the login settings.
    s = config.getString("netserver." + key);
    if (s != null) {
      return s;
    }
    return loginSettings.getString(key);
  }

  final DesktopCore getCore() {
    return core;
  }

  final DesktopUser getUser() {
    return core.getUser();
  }

  /**
   * Gets the desktop options.
   *
   * @return a char array
   */
  final char[] getOptions() { // NOPMD
    return options;
  }

  final DesktopStation getStation() {
    return core.getStation();
  }

  final String getVersion() {
    return core.getVersion();
  }

  final SSLSocket openSocket(String host, int port) throws Exception {
    SSLContext sslContext = core.getConfig().getSSLContext();
    SSLSocketFactory sslFactory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket)sslFactory.createSocket();
    // Only TLS 1.2 is enabled on this socket.
    socket.setEnabledProtocols(new String[]{"TLSv1.2"});
    // Host name checking is set before connect, so it applies during the handshake. It is skipped
    // only when unsecure mode is enabled.
    if (!core.getConfig().isUnsecureEnabled()) {
      SSLParameters sslParameters = socket.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(sslParameters);
    }
    socket.connect(new InetSocketAddress(host, port));
    return socket;
  }

  /**
   * Determines if the NetServer tracing is enabled.
   *
   * @return the value of the tracing flag
   */
  public final boolean isTracing() {
    return core.netServerTracing().get();
  }

  /**
   * Sets the current status of the tracing flag.
   *
   * @param on true to enable NetServer tracing, or false
   */
  public final void setTracing(boolean on) {
    core.netServerTracing().set(on);
  }

  /**
   * Returns an unmodifiable collection object with the channels handled by this manager.
   *
   * @return a collection object
   */
  public final Collection<NetServerChannel> getChannels() {
    checkNotClosed();
    Collection<NetServerChannel> values;
    values = channels.values();
    // This is a read-only live view, so channels added or removed later show up in it.
    return Collections.unmodifiableCollection(values);
  }

  /**
   * Gets a channel by its name.
   *
   * @param name the name of the channel
   *
   * @return the channel or null if it doesn't exist
   */
  public final NetServerChannel getChannel(String name) {
    if (name == null || name.isEmpty()) {
      throw new NullPointerException("name is null or empty");
    }
    // The name is validated before the closed check, so an empty name throws NullPointerException
    // even after release.
    checkNotClosed();
    return channels.get(name);
  }

  public final NetServerClient createClient(String channelName, String description, DesktopTask task) {

    if (channelName == null || channelName.isEmpty()) {
      throw new NullPointerException("channelName is null or empty");
    } else if (description == null || description.isEmpty()) {
      throw new NullPointerException("description is null or empty");
    }

    NetServerChannel channel;
    channel = getChannel(channelName);
    if (channel == null) {
      throw new IllegalArgumentException("NetServer channel is not defined: " + String.valueOf(channelName));
    }
    return channel.createClient(description, task);
  }

  /**
   * Create a new NetServer channel to manage the connection to a NetServer server. Each channel must define the
   * server URI, the layout server URI, the encryption flag, and the automatic login flag. If a channel with the same
   * name exists, it is returned instead.
   *
   * @param name the name of the channel
   * @param netserURI the URI of the NetServer server
   * @param layoutURI the URI of the layout server
   * @param encryptAll true iff transmission must be encrypted globally
   * @param autoLogin true iff login operations must be performed automatically
   *
   * @return the NetServer channel
   *
   * @throws Exception if something fails
   */
  public final NetServerChannel createChannel(String name, URI netserURI, URI layoutURI, boolean encryptAll, boolean autoLogin) throws Exception {
    if (name == null || name.isEmpty()) {
      throw new NullPointerException("name is null or empty");
    } else if (netserURI == null) {
      throw new NullPointerException("netserURI is null");
    } else if (layoutURI == null) {
      throw new NullPointerException("layoutURI is null");
    }

    checkNotClosed();
    NetServerChannel channel;
    channel = channels.get(name);
    // An existing channel is returned as is, and the new URIs and flags are ignored.
    if (channel != null) {
      return channel;
    }

    URI netserURI2;
    URI layoutURI2;

    String scheme;
    URI u;
    scheme = netserURI.getScheme();
    // The net and ws schemes take missing parts from the plain codebase, and nets and wss from the
    // secure one. Any other scheme uses the plain codebase.
    if ("net".equals(scheme)) {
      netserURI2 = resolveUri(codebase, netserURI);
    } else if ("nets".equals(scheme)) {
      netserURI2 = resolveUri(secureCodebase, netserURI);
    } else if ("ws".equals(scheme)) {
      netserURI2 = resolveUri(codebase, netserURI);
    } else if ("wss".equals(scheme)) {
      netserURI2 = resolveUri(secureCodebase, netserURI);
    } else if ("secure".equals(scheme)) {
      // Drops the 7-character "secure:" prefix. For example, "secure:/ns" is resolved as "/ns"
      // against the secure codebase.
      u = new URI(netserURI.toString().substring(7));
      netserURI2 = resolveUri(secureCodebase, u);
    } else {
      netserURI2 = resolveUri(codebase, netserURI);
    }

    if ("secure".equals(layoutURI.getScheme())) {
      u = new URI(layoutURI.toString().substring(7));
      layoutURI2 = resolveUri(secureCodebase, u);
    } else {
      layoutURI2 = resolveUri(codebase, layoutURI);
    }
    channel = NetServerChannel.createChannel(this, name, netserURI2, layoutURI2, encryptAll, autoLogin);
    NetServerChannel other;
    // Another thread may have added the same name in the meantime. In that case the new channel is
    // released and the existing one returned.
    other = channels.putIfAbsent(name, channel);
    if (other == null) {
      return channel;
    }
    // Already exists
    channel.release();
    return other;
  }

  final void removeChannel(NetServerChannel channel) {
    channels.remove(channel.getName());
  }

  /**
   * Closes and releases all the channels.
   */
  public final void release() {
    // Set first, so calls made during and after release fail with this error.
    closedError = new IllegalStateException("NetServerManager has been closed");
    NetServerChannel channel;
    List<NetServerChannel> arrayList;
    // A copy is taken so the loop does not iterate the map while channels are being released and
    // removed.
    arrayList = new ArrayList<>(channels.values());
    for (NetServerChannel element : arrayList) {
      channel = element;
      try {
        channel.release();
      } catch (Throwable x) {
        String m = channel.getName();
        Log.severe(x, "Could not release channel: %s", m);
      }
    }
    channels.clear();
    // Overwrites the options array in place.
    Arrays.fill(options, ' ');
  }

  private void checkNotClosed() {
    if (closedError != null) {
      throw closedError;
    }
  }

  private static URI resolveUri(URI defaultUri, URI originalUri) throws URISyntaxException {
    String scheme = originalUri.getScheme();
    String userInfo = originalUri.getUserInfo();
    String host = originalUri.getHost();
    int port = originalUri.getPort();
    String path = originalUri.getPath();
    String query = originalUri.getQuery();
    String fragment = originalUri.getFragment();

    if (scheme == null) {
      scheme = defaultUri.getScheme();
    }
    if (userInfo == null) {
      userInfo = defaultUri.getUserInfo();
    }
    // Host "0" counts as missing and takes the default host.
    if (host == null || "0".equals(host)) {
      host = defaultUri.getHost();
    }
    // getPort returns -1 when no port is given, so this falls back to the default port.
    if (port <= 0) {
      port = defaultUri.getPort();
    }
    URI u;
    // An opaque URI such as "net:gw" has no path. Its scheme-specific part is resolved against the
    // default path, so default "/app/" gives "/app/gw".
    if (originalUri.isOpaque()) {
      u = new URI(defaultUri.getPath()).resolve(originalUri.getSchemeSpecificPart());
      path = u.getPath();
    } else {
      if (path == null || path.isEmpty()) {
        path = defaultUri.getPath();
      } else if (path.charAt(0) != '/') {
        u = new URI(defaultUri.getPath()).resolve(path);
        path = u.getPath();
      }
    }
    if (query == null) {
      query = defaultUri.getQuery();
    }
    if (fragment == null) {
      fragment = defaultUri.getFragment();
    }
    return new URI(scheme, userInfo, host, port, path, query, fragment);
  }
}
