package cl.pelnorex.desktopfx.jee.netsocket;

import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Groups common properties of a websocket endpoint.
 */
final class EndpointSettings {
  /**
   * Immutable after construction. One instance is shared by every websocket session of its
   * endpoint.
   */
  private final String name;
  private final URI uri;
  private final int readerBufferMin;
  private final int readerBufferFree;
  private final int readerBufferWarn;
  private final int readerBufferMax;
  private final int writerQueueSize;
  private final boolean keepAlive;
  private final boolean tcpNoDelay;
  private final Map<String, String> settings;

  /**
   * Builds properties group for a websocket endpoint.
   *
   * @param ctx servlet context where web.xml is defined.
   * @param name endpoint name, used as web.xml property (name/value) prefix.
   */
  EndpointSettings(final ServletContext ctx, final String name) {
    if (ctx == null)
      throw new NullPointerException("servlet context is null");

    // A null name throws from isEmpty itself.
    if (name.isEmpty())
      throw new NullPointerException("name is null or empty");

    // Keeps only "name."-prefixed parameters and strips the prefix, so "netswitch.uri" is stored
    // as "uri".
    final String prefix = name + ".";
    final int keyOffset = prefix.length();
    final Map<String, String> map = new HashMap<String, String>();
    final Enumeration<String> keys = ctx.getInitParameterNames();
    String key, text;
    while (keys.hasMoreElements()) {
      key = keys.nextElement();
      if (key == null)
        continue;

      if (key.startsWith(prefix)) {
        text = ctx.getInitParameter(key);
        if (text != null) {
          map.put(key.substring(keyOffset), text);
        }
      }
    }
    settings = map;
    // Put after reading, so it replaces any "<name>.name" parameter and shows up in toString.
    settings.put("name", this.name = name);

    // The URI is the only required setting; the others fall back to the defaults below.
    uri = getUri("uri");

    readerBufferMin = getInt("reader.buffer.min", 8192);
    readerBufferFree = getInt("reader.buffer.free", 4096);
    readerBufferWarn = getInt("reader.buffer.warn", 8192);
    readerBufferMax = getInt("reader.buffer.max", 0);

    writerQueueSize = getInt("writer.queue.size", 10);

    keepAlive = getBoolean("keep.alive", false);
    tcpNoDelay = getBoolean("tcp.nodelay", true);
  }

  /**
   * Retrieves a boolean parameter from the endpoint settings.
   *
   * @param key parameter name.
   * @param defval default value.
   * @return parameter value or default value if undefined.
   */
  private boolean getBoolean(final String key, final boolean defval) {
    final String text = settings.get(key);
    if (text != null)
      return Boolean.parseBoolean(text);

    return defval;
  }

  /**
   * Retrieves an integer parameter from the endpoint settings.
   *
   * @param key parameter name.
   * @param defval default value.
   * @return parameter value or default value if undefined.
   */
  private int getInt(final String key, final int defval) {
    final String text = settings.get(key);
    // Non-numeric text throws NumberFormatException, and Boolean.parseBoolean reads anything other
    // than "true" (any case) as false.
    if (text != null)
      return Integer.parseInt(text);

    return defval;
  }

  /**
   * Retrieves an URI parameter from the endpoint settings.
   *
   * @param name parameter name.
   * @return parameter value.
   */
  private URI getUri(final String name) {
    // Requires a scheme, a host and an explicit port in 1..65535. A URI without a port reports -1
    // and is rejected.
    final String text = settings.get(name);
    if (text == null || text.isEmpty())
      throw new NullPointerException("URI is null or empty: " + name);

    URI uri;
    try {
      uri = new URI(text);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Invalid URI: " + text, e);
    }
    final String scheme = uri.getScheme();
    if (scheme == null || scheme.isEmpty())
      throw new IllegalArgumentException("Invalid URI scheme: " + text);

    final String host = uri.getHost();
    if (host == null || host.isEmpty())
      throw new IllegalArgumentException("Invalid URI host: " + text);

    final int port = uri.getPort();
    if (port <= 0 || port > 65535)
      throw new IllegalArgumentException("Invalid URI port: " + text);

    return uri;
  }

  /**
   * Creates a new TCP/IP client configured to connect to the target server.
   *
   * @param handler event handler.
   * @return configured TCP/IP client.
   */
  final EndpointConnection createConnection(final WebNetEndpoint handler) {
    // Mapping: reader.buffer.min sets the read buffer, reader.buffer.free the write buffer,
    // reader.buffer.warn the receive buffer, reader.buffer.max the retries, and writer.queue.size
    // the maximum pending.
    final EndpointConnection connection = new EndpointConnection(name, uri, handler);
    connection.setReadBufferSize(readerBufferMin);
    connection.setWriteBufferSize(readerBufferFree);
    connection.setReceiveBufferSize(readerBufferWarn);
    connection.setRetries(readerBufferMax);
    connection.setMaxPending(writerQueueSize);
    connection.setKeepAlive(keepAlive);
    connection.setNoDelay(tcpNoDelay);
    return connection;
  }

  /**
   * Creates a new websocket endpoint configuration that carries these settings.
   *
   * @param defpath default endpoint path.
   * @return server endpoint configuration.
   */
  final ServerEndpointConfig createEndpointConfig(final String defpath) {
    if (defpath.isEmpty())
      throw new NullPointerException("defpath is null or empty");

    // A "path" setting overrides defpath, and "/" is always prepended.
    String path = settings.get("path");
    if (path == null)
      path = defpath;

    final ServerEndpointConfig.Builder builder = ServerEndpointConfig.Builder.create(WebNetEndpoint.class, "/" + path);
    final ServerEndpointConfig config = builder.build();
    final Map<String, Object> props = config.getUserProperties();
    // WebNetEndpoint.onOpen reads this back under the key "properties".
    props.put("properties", this);
    return config;
  }

  @Override
  public final String toString() {
    final StringBuilder chain = new StringBuilder(64);
    String text, key;
    // HashMap order, so entries print in no fixed order.
    for (final Map.Entry<String, String> entry : settings.entrySet()) {
      if (chain.length() > 0) {
        chain.append(", ");
      }
      key = entry.getKey();
      text = entry.getValue();
      chain.append(key).append("=[").append(text).append("]");
    }
    return chain.toString();
  }
}
