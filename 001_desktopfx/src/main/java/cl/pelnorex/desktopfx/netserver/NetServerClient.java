package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.app.MulticastHandlers;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.desktopfx.layout.Layout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.EventHandler;

/**
 * Client of a NetServer channel that executes NetServer services and handles multicast subscriptions.
 */
public abstract class NetServerClient implements AutoCloseable {

  /**
   * Service codes have the form [system.]module.[program][[c]]. The system is optional, the module
   * is required and followed by a dot, the program is optional, and an optional one-character
   * enquiry type goes between brackets.
   */
  private static final Pattern servicePattern;

  private final DesktopTask task;
  private final NetServerChannel channel;
  private final String description;
  private final int clientNumber;
  private final String clientKey;
  private final int sessionId;
  private final EventHandler<TaskEvent> releaseHandler;
  private final MulticastHandlers multicastHandlers;
  private final Map<String, String> multicastSystems = new ConcurrentHashMap<>();
  private final ConnectionListener subscriptionListener;
  private volatile RuntimeException failure;

  static {
    // Example: "GATEWA.[T]" gives module GATEWA and type T. "SYS.MOD.PRG" gives system SYS, module
    // MOD, program PRG and no type. The type character must lie in the range space to tilde.
    servicePattern = Pattern.compile("^(?:([\\w-]+)\\.)?([\\w-]+)\\.(?:([\\w-]+))?(?:\\[([ -~])\\])?$");
  }

  NetServerClient(NetServerChannel channel, int clientNumber, String description, DesktopTask task) {
    this.channel = channel;
    this.clientNumber = clientNumber;
    this.description = description;
    this.task = task;
    multicastHandlers = new MulticastHandlers();

    // For a non-negative client number the session id stays within 33..126. For example, client
    // 100 gives 100 % 94 = 6 and session id 39. Clients whose numbers differ by 94 share a session
    // id.
    int d = clientNumber % 94;
    sessionId = d + 33;

    // Example: client number 7 gives the key "K7", which is sent in every request of this client.
    clientKey = "K" + String.valueOf(clientNumber);

    // Renews the multicast subscriptions whenever the channel gets connected
    subscriptionListener = (nc, connected) -> {
      if (connected) {
        for (String multicastName : multicastHandlers.names()) {
          try {
            NetServerMessage reply;
            // A name subscribed with a system prefix must be renewed through that system's
            // gateway, so the system is looked up for each name.
            String system = multicastSystems.get(multicastName);
            reply = execute(system == null ? "GATEWA.[E]" : system + ".GATEWA.[E]", "Q " + String.valueOf(multicastName));
            if (reply.getReplyCode() != 35) {
              Log.error("Could not subscribe to %s: %s", multicastName, reply.getData());
            }
          } catch (Throwable e) {
            // Errors are logged per name, so one failed renewal does not stop the remaining
            // subscriptions.
            Log.severe(e, "Could not subscribe to %s", multicastName);
          }
        }
      }
    };

    // The listener is removed again in close; otherwise a closed client would keep renewing
    // subscriptions.
    channel.addListener(subscriptionListener);

    if (task == null) {
      releaseHandler = null;
    } else {
      releaseHandler = (TaskEvent e) -> {
        releaseResources(e);
      };
      // Lets the task close this client when it releases its resources; close unregisters this
      // handler.
      task.addEventHandler(TaskEvent.RELEASE_RESOURCES, releaseHandler);
    }
  }

  /**
   * Errors are logged and swallowed, so the task's resource release is not interrupted by this
   * client.
   */
  private void releaseResources(TaskEvent e) {
    try {
      close();
    } catch (Throwable x) {
      Log.severe(x, "Could not release NetServerClient resources");
    }
  }

  final int getClientNumber() {
    return clientNumber;
  }

  final String getClientKey() {
    return clientKey;
  }

  /**
   * Gets the task object associated with this client.
   *
   * @return a DesktopTask object
   */
  public final DesktopTask getTask() {
    return task;
  }

  /**
   * Gets the NetServer client description.
   *
   * @return the client description
   */
  public final String getDescription() {
    return description;
  }

  /**
   * Checks if this NetServer client is connected.
   *
   * @return true if connected, otherwise false
   */
  public final boolean isConnected() {
    // A failed or closed client reports not connected even while its channel is connected.
    return !(failure != null || !channel.isConnected());
  }

  /**
   * Checks if this NetServer client is alive. That is, if it didn't fail yet and the underlying NetServer channel is
   * alive.
   *
   * @return true if alive, otherwise false
   */
  public final boolean isAlive() {
    return !(failure != null || !channel.isAlive());
  }

  /**
   * Gets the NetServer channel for this client.
   *
   * @return the channel
   */
  public final NetServerChannel getChannel() {
    // Once the client has failed or been closed, every method that goes through getChannel throws
    // the recorded failure. This includes execute.
    if (failure != null) {
      throw failure;
    }
    return channel;
  }

  /**
   * Checks if the NetServer channel encrypts all traffic.
   *
   * @return true if all traffic is encrypted, otherwise false.
   */
  public final boolean getEncryptAll() {
    return getChannel().getEncryptAll();
  }

  /**
   * Checks if the NetServer channel login is automatic.
   *
   * @return true if automatic login, otherwise false
   */
  public final boolean getAutoLogin() {
    return getChannel().getAutoLogin();
  }

  /**
   * Checks if the NetServer client should verify layout signatures.
   *
   * @return true if signature verification is enabled, otherwise false.
   */
  public final boolean getVerifyLayoutSignatures() {
    return getChannel().getVerifyLayoutSignatures();
  }

  /**
   * Sets the verification of layout signatures.
   *
   * @param enable iff true, will enable the layout signature verification
   */
  public final void setVerifyLayoutSignatures(boolean enable) {
    getChannel().setVerifyLayoutSignatures(enable);
  }

  /**
   * Gets the NetServer layout with the specified name from the channel.
   *
   * @param layoutSystem the layout system name
   *
   * @return the layout.
   */
  public final Layout getLayout(String layoutSystem) throws Exception {
    return getChannel().getLayout(layoutSystem);
  }

  /**
   * Checks automatic layout assignment is enabled for the NetServer client.
   *
   * @return true if enabled, otherwise false.
   */
  public final boolean getAutoAssignLayout() {
    return getChannel().getAutoAssignLayout();
  }

  /**
   * Enables automatic layout assignment for the NetServer client.
   *
   * @param enable iif true, will enable the client's automatic layout assignment
   */
  public final void setAutoAssignLayout(boolean enable) {
    getChannel().setAutoAssignLayout(enable);
  }

  /**
   * Assigns the layout of the specified NetServer response through the channel.
   *
   * @param response the NetServer response.
   */
  public final void assignLayout(NetServerMessage response) throws Exception {
    getChannel().assignLayout(response);
  }

  /**
   * Gets the service timestamp synchronously.
   *
   * @return the timestamp returned by the service
   *
   * @throws Exception if something fails
   */
  public final String getTimestamp() throws Exception {
    String service = "GATEWA.[T]";
    NetServerMessage reply;
    reply = execute(service, null);
    if (reply.getReplyCode() != 35) {
      throw new NetServerException(reply.getData());
    }
    // The first two characters of the reply data are skipped. A reply with fewer than two
    // characters makes substring throw.
    return reply.getDataAll().substring(2);
  }

  /**
   * Executes the specified NetServer service. This method is equivalent to calling the {@code execute} method with the
   * sync parameter set to false AND the {@code timeout} parameter set to 0L.
   *
   * @param service the service code
   * @param data a NetServer message, another object as String, or null
   *
   * @return the NetServer response
   *
   * @throws Exception if something fails
   *
   * @see #execute(String, Object, boolean, long)
   */
  public final NetServerMessage execute(String service, Object data) throws Exception { // NOPMD (throws Exception)
    return execute(service, data, false, 0L);
  }

  /**
   * Executes the specified NetServer service. This method is equivalent to calling the {@code execute} method with the
   * {@code timeout} parameter set to 0L.
   *
   * @param service the service code
   * @param data a NetServer message, another object as String, or null
   * @param sync true to execute the service synchronously
   *
   * @return the NetServer response
   *
   * @throws Exception if something fails
   *
   * @see #execute(String, Object, boolean, long)
   */
  public final NetServerMessage execute(String service, Object data, boolean sync) throws Exception { // NOPMD (throws Exception)
    return execute(service, data, sync, 0L);
  }

  /**
   * Executes the specified NetServer service.
   *
   * @param service the service code
   * @param data a NetServer message, another object as String, or null
   * @param sync true to execute the service synchronously
   * @param timeout the timeout for this request, not negative
   *
   * @return the NetServer response
   *
   * @throws Exception if something fails
   */
  public final NetServerMessage execute(String service, Object data, boolean sync, long timeout) throws Exception { // NOPMD (throws Exception)

    if (service == null || service.isEmpty()) {
      throw new NullPointerException("service is null or empty");
    } else if (timeout < 0L) {
      throw new IllegalArgumentException("timeout is negative");
    }

    Matcher m;
    m = servicePattern.matcher(service);
    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid service: " + String.valueOf(service));
    }
    String system = m.group(1);
    String module = m.group(2);
    String program = m.group(3);
    String enqType = m.group(4);

    // A service needs at least a program or an enquiry type, so "MOD." alone is rejected.
    if (program == null && enqType == null) {
      throw new IllegalArgumentException("Invalid service: " + String.valueOf(service));
    }
    // Group 4 is exactly one character when present, so this only replaces a missing type with a
    // space.
    if (enqType == null || enqType.isEmpty()) {
      enqType = " ";
    }

    Object tmp;
    NetServerMessage msg;
    tmp = data;
    if (tmp == null) {
      msg = new NetServerMessage();
    } else if (tmp instanceof NetServerMessage) {
      // The caller's message object is used directly, so its session, sequence, transaction code
      // and labels are overwritten.
      msg = (NetServerMessage)tmp;
    } else {
      msg = new NetServerMessage(tmp.toString());
    }

    // All header fields are filled before connecting, and each request takes a new sequence number
    // from the channel.
    msg.setSessionID(sessionId);
    msg.setSequence(getChannel().nextSequence());
    msg.setTranCode(enqType.charAt(0));
    msg.setLabel(84, program);
    msg.setLabel(83, module);
    msg.setLabel(72, system);
    msg.setLabel(67, clientKey);

    // The client connects on every request, using the same timeout that is then passed to
    // transmit.
    getChannel().connect(this, timeout);
    NetServerMessage response;
    response = transmit(msg, sync, timeout);
    if (getAutoAssignLayout()) {
      assignLayout(response);
    }
    return response;
  }

  /**
   * This method is implemented by channel providers.
   *
   * @param msg the NetServer request
   * @param sync true iff the service has to be performed synchronously
   * @param timeout the request timeout
   *
   * @return the NetServer response
   *
   * @throws Exception if something fails
   */
  abstract NetServerMessage transmit(NetServerMessage msg, boolean sync, long timeout) throws Exception;

  /**
   * Handles an incoming NetServer message. Does nothing by default.
   *
   * @param incoming the incoming NetServer message
   *
   * @throws Exception any exception thrown by the client
   *
   * @see #onError(Throwable)
   */
  void onMessage(NetServerMessage incoming) throws Exception {
    // Does nothing by default
  }

  /**
   * Handles a NetServer client error. Does nothing by default. Called with the closing exception when this client is
   * closed.
   *
   * @param failure the failure exception
   *
   * @see #onMessage(NetServerMessage)
   */
  void onError(Throwable failure) {
    // Does nothing by default
  }

  /**
   * Subscribes the specified multicast message handler in the NetServer server. Many multicast handlers can be set to
   * the same multicast name. The multicast name may be prefixed with a system name and a dot.
   *
   * @param name the multicast name
   * @param handler the multicast handler
   *
   * @throws Exception iif the NetServer client has failed, or iif the subscription fails
   */
  public final void subscribe(String name, EventHandler<MulticastEvent> handler) throws Exception {
    if (name == null || name.isEmpty()) {
      throw new NullPointerException("name is null or empty");
    } else if (handler == null) {
      throw new NullPointerException("multicast handler is null");
    }
    String system;
    String program;
    String[] s;
    // Names are trimmed and upper-cased, so "sys.news" and "SYS.NEWS" subscribe the same
    // multicast.
    s = splitMulticastName(name);
    system = s[0];
    program = s[1];
    String service;
    service = "GATEWA.[E]";
    if (system != null) {
      service = system + "." + service;
    }
    NetServerMessage reply;
    // The local handler is added only after the server accepts the subscription. A failed request
    // leaves no handler registered.
    reply = execute(service, "Q " + String.valueOf(program));
    if (reply.getReplyCode() != 35) {
      throw new NetServerException(reply.getData());
    }
    // The system is stored per multicast name only. Resubscribing the same name with another
    // system, or with none, replaces the earlier entry.
    if (system != null) {
      multicastSystems.put(program, system);
    } else {
      multicastSystems.remove(program);
    }
    multicastHandlers.addMulticastHandler(program, handler);
  }

  /**
   * Unsubscribes the specified multicast message handler in the NetServer server. The multicast name may be prefixed
   * with a system name and a dot. If the multicast name is "*", ALL the multicast handlers of this client are removed
   * and the handler may be null.
   *
   * @param name the multicast name
   * @param handler the multicast handler
   *
   * @throws Exception iif the NetServer client has failed, or iif the unsubscription fails
   */
  public final void unsubscribe(String name, EventHandler<MulticastEvent> handler) throws Exception {
    if (name == null || name.isEmpty()) {
      throw new NullPointerException("name is null or empty");
    }
    String system;
    String program;
    String[] s;
    s = splitMulticastName(name);
    system = s[0];
    program = s[1];
    boolean all;
    // "*" unsubscribes everything; any other name requires a handler.
    all = "*".equals(program);
    String service;
    service = "GATEWA." + (all ? "[F]" : "[D]");
    if (handler == null && !all) {
      throw new NullPointerException("multicast handler is null");
    }
    if (system != null) {
      service = system + "." + service;
    }
    NetServerMessage reply;
    reply = execute(service, "Q " + String.valueOf(program));
    if (reply.getReplyCode() != 35) {
      throw new NetServerException(reply.getData());
    }
    // With "*" all local handlers are cleared, whatever their names or systems.
    if (all) {
      multicastHandlers.clear();
    } else {
      multicastHandlers.removeEventHandler(program, handler);
    }
  }

  @SuppressWarnings("null")
  private static String[] splitMulticastName(String name) {
    String[] split;
    // String.split drops trailing empty strings, so "news." has length 1 and becomes program
    // "NEWS" with no system. ".news" yields an empty system, which becomes null.
    split = name.split("\\.");
    String[] s;
    switch (split.length) {
      case 1:
        s = new String[2];
        s[0] = null;
        s[1] = split[0].trim().toUpperCase();
        break;
      case 2:
        // The split array is reused as the result.
        s = split;
        s[0] = s[0].trim().toUpperCase();
        s[1] = s[1].trim().toUpperCase();
        if (s[0].isEmpty()) {
          s[0] = null;
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid multicast name: " + String.valueOf(name));
    }
    // Multicast names are limited to 10 characters after trimming.
    if (s[1].isEmpty()) {
      throw new IllegalArgumentException("Multicast name is empty: " + String.valueOf(name));
    } else if (s[1].length() > 10) {
      throw new IllegalArgumentException("Multicast name too long: " + String.valueOf(name));
    }
    return s;
  }

  /**
   * Dispatches the multicast names received by this client.
   *
   * @param name the name of the multicast
   * @param msg the multicast message
   *
   * @return the result of dispatching the multicast to the registered handlers
   *
   * @throws Exception if something fails
   */
  final boolean dispatchMulticast(String name, NetServerMessage msg) throws Exception {
    return multicastHandlers.dispatchMulticast(name, msg);
  }

  /**
   * Sets the failure, unless one is already set.
   *
   * A failed client throws the failure when its channel is requested.
   *
   * @param failure the failure
   */
  final void setFailure(RuntimeException failure) {
    // Only the first failure is kept. Later failures, including the one raised by close, do not
    // replace it.
    if (this.failure != null) {
      return;
    }
    this.failure = failure;
  }

  /**
   * Closes this client.
   *
   * After method execution the client state is the same as if the {@code setFailure} method were called.
   *
   * It will always cause an exception if execute is called.
   */
  @Override
  public final void close() {
    // Handlers are cleared and the listener removed before the client is marked failed. onError is
    // called last, after the failure is set.
    multicastHandlers.clear();
    channel.releaseClient(this);
    channel.removeListener(subscriptionListener);
    if (task != null) {
      if (releaseHandler != null) {
        task.removeEventHandler(TaskEvent.RELEASE_RESOURCES, releaseHandler);
      }
    }
    NetServerException t = new NetServerException("NetServerClient is closed");
    // Calling close twice keeps the first closing exception as the failure but calls onError
    // again.
    setFailure(t);
    onError(t);
  }
}
