/*
 * Abstract base for a message channel to a network server: it frames outgoing data (optionally
 * compressed and DES-encrypted), routes incoming messages to registered clients and runs
 * connection setup. Subclasses supply writeBytes and newClient and may override open,
 * prepareConnection and onError, while createChannel picks the subclass from the URI scheme.
 * connect runs prepareConnection and then login under connectLock. Any failure goes through
 * handleError, which notifies every client and clears the connected flag so listeners are told on
 * the JavaFX thread. sendHello waits on helloLock for dispatchHelloReply or failHello to hand over
 * the outcome. release sets closeException for good, after which checkOpen throws.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.layout.Layout;
import cl.pelnorex.desktopfx.layout.LayoutField;
import cl.pelnorex.desktopfx.layout.LayoutLoader;
import cl.pelnorex.desktopfx.layout.LayoutMessage;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

public abstract class NetServerChannel {
  private static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Padding source for encryption; send copies padCount bytes from it, so a pad longer than these
   * eight bytes would overrun the copy.
   */
  private static final byte[] SPACES = {(byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20};

  private final CopyOnWriteArrayList<ConnectionListener> listeners;
  private final ConcurrentHashMap<String, NetServerClient> clients;
  /**
   * Numbers of released clients, handed out again before the counter grows; every access
   * synchronizes on the deque itself.
   */
  private final ArrayDeque<Integer> freeClientIds;
  private final AtomicInteger clientIdCounter;
  private final NetServerManager manager;
  private final String name;
  private final boolean encryptAll;
  private final boolean autoLogin;
  private final URI netServerURI;
  private final URI layoutURI;
  /**
   * These counters are reset to zero by resetStats at each connect and wrap back to zero instead
   * of going negative on overflow.
   */
  private final AtomicInteger multicastMessages;
  private final AtomicInteger writerMessages;
  private final AtomicInteger readerMessages;
  private final AtomicInteger readerBytes;
  private final AtomicInteger writerBytes;
  private volatile boolean autoAssignLayout;
  private final LayoutLoader layoutLoader;
  private final Object sequenceLock;
  /**
   * Kept in the range 0..93 under sequenceLock and turned into a printable character by
   * nextSequence.
   */
  private int sequence;
  private volatile boolean logChannelErrors;
  private final AtomicBoolean connected;
  private volatile boolean connecting;
  private final Object connectLock;
  private final DesCipher encryptor;
  private final Object helloLock;
  /**
   * Holds either the HELLO reply message or the Throwable passed to failHello; null means the
   * waiter must keep waiting.
   */
  private Object helloReply;
  /**
   * Sequence character of the pending HELLO, or 0 when none is pending, in which case failHello
   * does nothing.
   */
  private int helloSequence;
  /**
   * Non-null once release has run; its presence alone is the closed state read by isAlive,
   * isClosed and checkOpen.
   */
  private volatile RuntimeException closeException;
  private volatile String masterKey;
  private volatile boolean propertiesLogged;

  private volatile String stationSerial;
  private volatile String stationName;
  private volatile String ecuLinkList;

  /**
   * Validates all required arguments before storing them. Passing noEncryptor leaves encryptor
   * null, which turns off padding and encryption in send and key handling in connect and
   * sendHello.
   */
  NetServerChannel(NetServerManager manager, String name, URI netserURI, URI layoutURI,
                   boolean encryptAll, boolean autoLogin, boolean noEncryptor)
          throws Exception {
    if (manager == null)
      throw new NullPointerException("manager is null");
    if (name == null || name.isEmpty())
      throw new NullPointerException("name is null or empty");
    if (netserURI == null)
      throw new NullPointerException("netserURI is null");
    if (layoutURI == null)
      throw new NullPointerException("layoutURI is null");
    this.manager = manager;
    this.name = name;
    this.netServerURI = netserURI;
    this.layoutURI = layoutURI;
    this.encryptAll = encryptAll;
    this.autoLogin = autoLogin;
    this.listeners = new CopyOnWriteArrayList<>();
    this.clients = new ConcurrentHashMap<>();
    this.clientIdCounter = new AtomicInteger(0);
    this.freeClientIds = new ArrayDeque<>();
    this.multicastMessages = new AtomicInteger(0);
    this.readerBytes = new AtomicInteger(0);
    this.readerMessages = new AtomicInteger(0);
    this.writerBytes = new AtomicInteger(0);
    this.writerMessages = new AtomicInteger(0);
    this.layoutLoader = new LayoutLoader(manager.getCore(), layoutURI);
    this.autoAssignLayout = true;
    // Random start so that sequence characters differ between channel instances; the value is
    // always within 0..93.
    this.sequence = new Random().nextInt(94);
    this.sequenceLock = new Object();
    this.encryptor = noEncryptor ? null : new DesCipher();
    this.connected = new AtomicBoolean(false);
    this.connectLock = new Object();
    this.logChannelErrors = true;
    this.helloLock = new Object();
  }

  public final NetServerManager getManager() {
    return manager;
  }

  public final String getName() {
    return name;
  }

  public final URI getNetServerURI() {
    return netServerURI;
  }

  public final URI getLayoutURI() {
    return layoutURI;
  }

  public final boolean isConnected() {
    return connected.get();
  }

  public final boolean isAlive() {
    return (closeException == null);
  }

  public final boolean getEncryptAll() {
    return encryptAll;
  }

  public final boolean getAutoLogin() {
    return autoLogin;
  }

  final DesktopConfig getDesktopConfig() {
    return manager.getCore().getConfig();
  }

  final DesCipher getEncryptor() {
    return encryptor;
  }

  /**
   * A channel-level override set through setStationName wins, otherwise the station known to the
   * manager supplies the name.
   */
  public final String getStationName() {
    String name;
    if ((name = stationName) != null)
      return name;
    return manager.getStation().getName();
  }

  /**
   * Null clears the override so getStationName falls back to the manager's station; an empty name
   * is rejected.
   */
  final void setStationName(String name) {
    if (name != null && name.isEmpty())
      throw new IllegalArgumentException("station name is invalid");
    stationName = name;
  }

  public final String getStationSerial() {
    String serial;
    if ((serial = stationSerial) != null)
      return serial;
    return manager.getStation().getSerial();
  }

  final void setStationSerial(String serial) {
    // An override must have exactly 8 characters, because sendHello reads the first 8 characters
    // of the serial.
    if (serial != null && serial.length() != 8)
      throw new IllegalArgumentException("station serial is invalid");
    stationSerial = serial;
  }

  public final String getStationMasterKey() {
    return masterKey;
  }

  final void setStationMasterKey(String key) {
    // Null clears the key; any other value must have exactly 16 characters.
    if (key != null && key.length() != 16)
      throw new IllegalArgumentException("station master key is invalid");
    masterKey = key;
  }

  public final String getEcuLinkList() {
    return ecuLinkList;
  }

  final void setEcuLinkList(String ecuLinkList) {
    this.ecuLinkList = ecuLinkList;
  }

  public final void addListener(ConnectionListener listener) {
    if (listener == null)
      throw new NullPointerException("connection listener is null");
    // Registering the same listener twice keeps one entry, so it is called once per state change.
    listeners.addIfAbsent(listener);
  }

  public final void removeListener(ConnectionListener listener) {
    if (listener == null)
      throw new NullPointerException("connection listener is null");
    listeners.remove(listener);
  }

  final void setConnected(boolean connected) {
    // getAndSet makes only a real transition notify listeners; the calls run later on the JavaFX
    // thread, and each listener's exception is logged so the remaining listeners still run.
    if (this.connected.getAndSet(connected) != connected)
      Platform.runLater(() -> {
        for (ConnectionListener listener : listeners) {
          try {
            listener.connectionStateChanged(this, connected);
          }
          catch (Throwable e) {
            Log.severe(e, "Error calling connection listener of %s", name);
          }
        }
      });
  }

  @SuppressWarnings("WeakerAccess")
  public final boolean isTracing() {
    return manager.isTracing();
  }

  final void traceIncoming(int type, byte[] bytes, int offset, int length, boolean encrypted) {
    // Messages of type 69 are never traced on input, just as type 65 is skipped on output below.
    if (!isTracing() || type == 69) {
      return;
    }
    String prefix = (encrypted) ? "<=" : "<-";
    String line = formatTrace(name, prefix, type, bytes, offset, length);
    Log.info(line);
  }

  final void traceOutgoing(int type, byte[] bytes, int length, boolean encrypted) {
    if (!isTracing() || type == 65) {
      return;
    }
    String prefix = (encrypted) ? "=>" : "->";
    String line = formatTrace(name, prefix, type, bytes, 0, length);
    Log.info(line);
  }

  /**
   * Builds "name prefix N[T...]", where N counts the type character plus the payload. Separators
   * 0x1c, 0x1d, 0x1e, 0x1a and space are shown as visible symbols, other printable ASCII as itself
   * and anything else as its decimal value in angle brackets. Example: name "CH", prefix "->",
   * type 'D', bytes 41 20 05 gives "CH -> 4[DA·<5>]".
   */
  private static String formatTrace(String name, String prefix, int type, byte[] bytes, int offset, int length) {
    int size = name.length() + prefix.length() + length;
    //noinspection boxing
    StringBuilder line = new StringBuilder(size + 10);
    line.append(name).append(' ').append(prefix).append(' ');
    line.append(length + 1).append('[').append((char) type);
    byte b;
    for (int i = offset, n = offset + length; i < n; i++) {
      switch (b = bytes[i]) {
        case 0x1c:
          line.append('¬');
          break;
        case 0x1d:
          line.append('»');
          break;
        case 0x1e:
          line.append('«');
          break;
        case 0x20:
          line.append('·');
          break;
        case 0x1a:
          line.append('¤');
          break;
        default:
          // A Java byte is signed, so values from 0x80 up are negative and fall to the else
          // branch, where masking with 0xff prints them as 128..255.
          if (0x20 < b && b <= 0x7e)
            line.append((char) b);
          else
            //noinspection boxing
            line.append('<').append(b & 0xff).append('>');
      }
    }
    line.append(']');
    return line.toString();
  }

  public final int getMulticastMessages() {
    return multicastMessages.get();
  }

  @SuppressWarnings("WeakerAccess")
  public final int getReaderBytes() {
    return readerBytes.get();
  }

  public final int getReaderMessages() {
    return readerMessages.get();
  }

  @SuppressWarnings("WeakerAccess")
  public final int getWriterBytes() {
    return writerBytes.get();
  }

  public final int getWriterMessages() {
    return writerMessages.get();
  }

  /**
   * One call counts one message; a negative result after addAndGet means the int overflowed, so
   * the counter restarts at zero.
   */
  final void recordReadStats(int bytes) {
    int value = readerBytes.addAndGet(bytes);
    if (value < 0)
      readerBytes.set(0);
    value = readerMessages.incrementAndGet();
    if (value < 0)
      readerMessages.set(0);
  }

  final void recordWriteStats(int bytes) {
    int value = writerBytes.addAndGet(bytes);
    if (value < 0)
      writerBytes.set(0);
    value = writerMessages.incrementAndGet();
    if (value < 0)
      writerMessages.set(0);
  }

  final void resetStats() {
    multicastMessages.set(0);
    readerBytes.set(0);
    readerMessages.set(0);
    writerBytes.set(0);
    writerMessages.set(0);
  }

  public final boolean getVerifyLayoutSignatures() {
    return layoutLoader.getVerifyLayoutSignatures();
  }

  public final void setVerifyLayoutSignatures(boolean verifyLayoutSignatures) {
    layoutLoader.setVerifyLayoutSignatures(verifyLayoutSignatures);
  }

  public final Layout getLayout(String layoutName) throws Exception {
    return layoutLoader.getLayout(layoutName);
  }

  public final boolean getAutoAssignLayout() {
    return autoAssignLayout;
  }

  public final void setAutoAssignLayout(boolean autoAssignLayout) {
    this.autoAssignLayout = autoAssignLayout;
  }

  /**
   * The layout name comes from label 70; a missing or empty name leaves the message unchanged. If
   * label 77 is present it must equal the loaded layout's signature, otherwise
   * IllegalArgumentException is thrown before the layout is attached.
   */
  public final void assignLayout(NetServerMessage message) throws Exception {
    if (message == null)
      throw new NullPointerException("message is null");
    String layoutName;
    if ((layoutName = message.getLabel(70)) == null || layoutName.isEmpty())
      return;
    Layout layout;
    layout = getLayout(layoutName);
    String layoutSign;
    // An absent or empty signature label skips the check and the layout is attached anyway.
    if ((layoutSign = message.getLabel(77)) != null && !layoutSign.isEmpty())
      if (!layoutSign.equals(layout.getSignature()))
        throw new IllegalArgumentException("Message with invalid layout signature");
    message.setLayout(layout);
  }

  public final Collection<NetServerClient> getClients() {
    // Read-only view over the live map, so it reflects clients created or released after the call.
    return Collections.unmodifiableCollection(clients.values());
  }

  public final NetServerClient createClient(String description, DesktopTask desktopTask) {
    if (description == null || description.isEmpty())
      throw new NullPointerException("description is null or empty");
    // The channel properties are logged once, on the first client creation.
    if (!propertiesLogged) {
      logChannelProperties();
      propertiesLogged = true;
    }
    NetServerClient client = newClient(nextClientId(), description, desktopTask);
    clients.put(client.getClientKey(), client);
    return client;
  }

  @SuppressWarnings("WeakerAccess")
  protected void logChannelProperties() {
    Log.info("NetServerChannel=[%s] serverURI=[%s] layoutURI=[%s] encryptAll=[%s] autoLogin=[%s]",
            getName(), getNetServerURI(), getLayoutURI(), getEncryptAll(), getAutoLogin());
  }

  /**
   * Released numbers are reused first-in first-out before new ones are drawn; the counter starts
   * at 0, so fresh numbers begin at 1. Example: after 1, 2 and 3 are issued and 2 is released, the
   * next calls return 2 and then 4.
   */
  private int nextClientId() {
    synchronized (freeClientIds) {
      Integer id;
      if ((id = freeClientIds.pollFirst()) != null)
        return id;
    }
    return clientIdCounter.addAndGet(1);
  }

  /**
   * Removes the client from routing and queues its number for reuse by nextClientId.
   */
  final void releaseClient(NetServerClient client) {
    clients.remove(client.getClientKey());
    synchronized (freeClientIds) {
      //noinspection boxing
      freeClientIds.addLast(client.getClientNumber());
    }
  }

  @SuppressWarnings("SameParameterValue")
  abstract NetServerClient newClient(int clientNumber, String description, DesktopTask desktopTask);

  /**
   * Returns a printable ASCII code from 33 to 126; the value wraps, so stored sequence 93 becomes
   * 0 and yields 33.
   */
  final int nextSequence() {
    synchronized (sequenceLock) {
      sequence = (sequence + 1) % 94;
      return sequence + 33;
    }
  }

  /**
   * Plain messages get type and op code 32; when encryption is asked for or encryptAll is set they
   * get type 66 and op code 69. The result is the encrypt flag to pass to send.
   */
  final boolean markEncryption(NetServerMessage message, boolean encryption) {
    if (!encryption && !getEncryptAll()) {
      message.setType(32);
      message.setOpCode(32);
      return false;
    }
    message.setType(66);
    message.setOpCode(69);
    return true;
  }

  /**
   * Turns data into bytes (null as empty, byte[] as is, a NetServerMessage serialized, anything
   * else through toString in ISO-8859-1). It traces that plain payload, then compresses, pads and
   * encrypts, adds the 8-byte header, writes the frame and records its full length.
   */
  final void send(int type, Object data, boolean compress, boolean encrypt) throws Exception {
    byte[] dataBytes = (data == null) ? EMPTY_BYTES :
            ((data instanceof byte[]) ? (byte[]) data :
                    ((data instanceof NetServerMessage) ? ((NetServerMessage) data).serialize() :
                            data.toString().getBytes(StandardCharsets.ISO_8859_1)));
    int dataLength = dataBytes.length;
    traceOutgoing(type, dataBytes, dataLength, encrypt);
    // Run-length coding: the first two bytes are copied as is, byte 16 is the escape, runs longer
    // than 3 become the triple 16, byte, count, and shorter runs are written literally. Example:
    // "ab" followed by five 'x' then 'c' becomes a b 16 x 5 c. Payloads under 3 bytes are sent
    // uncompressed.
    if (compress && dataLength >= 3) {
      byte[] bytes = dataBytes;
      byte nextByte, byteToCompress;
      int limit = dataLength;
      int length = 2;
      int count;
      ByteArrayOutputStream block = new ByteArrayOutputStream(limit);
      block.write(bytes[0]);
      block.write(bytes[1]);
      while (length < limit) {
        // A literal 16 is written twice so it cannot be read as an escape; runs of 16 are not
        // counted, so each one is doubled separately.
        if ((nextByte = bytes[length++]) == 16) {
          block.write(16);
          block.write(16);
          continue;
        }
        byteToCompress = nextByte;
        count = 1;
        while (length < limit && bytes[length] == byteToCompress) {
          count++;
          length++;
        }
        // Counts are capped at 255 per triple. Example: a run of 258 gives 16 x 255, and the
        // remaining 3 are then written literally below.
        while (count > 3) {
          int chunk = (count > 0xff) ? 0xff : count;
          block.write(16);
          block.write(byteToCompress);
          block.write(chunk);
          count -= chunk;
        }
        // A remainder of 1 to 3 repeats costs no more as literal bytes than as a 3-byte escape
        // triple.
        if (count > 0) {
          block.write(byteToCompress);
          if (count >= 2) {
            block.write(byteToCompress);
            if (count == 3) {
              block.write(byteToCompress);
            }
          }
        }
      }
      dataBytes = block.toByteArray();
      dataLength = dataBytes.length;
    }
    int padCount = 0;
    // Padding and encryption happen only with an encryptor and a non-empty payload; otherwise
    // padCount stays 0 and the data goes out as it is.
    if (encrypt && dataLength > 0 && encryptor != null) {
      if ((padCount = encryptor.getPadLength(dataLength)) > 0) {
        byte[] newData = new byte[dataLength + padCount];
        System.arraycopy(dataBytes, 0, newData, 0, dataLength);
        System.arraycopy(SPACES, 0, newData, dataLength, padCount);
        dataBytes = newData;
      }
      dataBytes = encryptor.encrypt(dataBytes, dataBytes.length);
      dataLength = dataBytes.length;
    }
    // The length in the header counts the 8 header bytes as well as the payload.
    int msgLength = dataLength + 8;
    int tempValue = msgLength;
    int digit0, digit1, digit2, digit3, digit4;
    // Lengths up to 99999 are five ASCII decimal digits, most significant first; for example 1242
    // becomes "01242".
    if (msgLength <= 99999) {
      digit0 = (tempValue % 10) + 48;
      digit1 = ((tempValue /= 10) % 10) + 48;
      digit2 = ((tempValue /= 10) % 10) + 48;
      digit3 = ((tempValue /= 10) % 10) + 48;
      digit4 = ((tempValue / 10) % 10) + 48;
    }
    else {
      // Longer frames subtract 100000 and use five base-94 digits offset by 33. Example: 100095
      // leaves 95, giving digit0 = 1+33 and digit1 = 1+33, so the header reads "!!!\"\"".
      digit0 = ((tempValue -= 100000) % 94) + 33;
      digit1 = ((tempValue /= 94) % 94) + 33;
      digit2 = ((tempValue /= 94) % 94) + 33;
      digit3 = ((tempValue /= 94) % 94) + 33;
      digit4 = ((tempValue / 94) % 94) + 33;
    }

    // Frame layout: 0x1e start byte, five length characters, pad count plus 32, the type byte,
    // then the payload.
    byte[] newMessage = new byte[msgLength];
    newMessage[0] = (byte) 0x1e;
    newMessage[1] = (byte) digit4;
    newMessage[2] = (byte) digit3;
    newMessage[3] = (byte) digit2;
    newMessage[4] = (byte) digit1;
    newMessage[5] = (byte) digit0;
    // Storing pad count plus 32 keeps the byte printable; it ranges from 32 with no padding up to
    // 40.
    newMessage[6] = (byte) (padCount + 32);
    newMessage[7] = (byte) type;
    System.arraycopy(dataBytes, 0, newMessage, 8, dataLength);
    writeBytes(newMessage);
    // The statistics count the whole frame, header included.
    recordWriteStats(msgLength);
  }

  abstract void writeBytes(byte[] newMessage) throws Exception;

  /**
   * An empty key is rejected, but a key with no registered client drops the message without an
   * error.
   */
  final void routeToClient(NetServerMessage message, String clientKey) throws Exception {
    NetServerClient client;
    if (clientKey == null || clientKey.isEmpty())
      throw new NullPointerException("client name is null or empty");
    if ((client = clients.get(clientKey)) != null)
      client.onMessage(message);
  }

  /**
   * Messages without a multicast name are ignored and not counted. The layout may be attached
   * first, then every client is offered the message, not just the first that accepts it.
   */
  final void routeMulticast(NetServerMessage message) throws Exception {
    String multicastName;
    if ((multicastName = message.getMulticatName()) == null || multicastName.isEmpty())
      return;
    int value = multicastMessages.incrementAndGet();
    if (value < 0)
      multicastMessages.set(0);
    if (getAutoAssignLayout())
      assignLayout(message);
    // Iteration over ConcurrentHashMap values is weakly consistent, so clients added or released
    // during dispatch may or may not see this message.
    Collection<NetServerClient> clients = this.clients.values();
    boolean dispatched = false;
    for (NetServerClient client : clients)
      if (client.dispatchMulticast(multicastName, message))
        dispatched = true;
    // When no client took the message, a compressed reply with transaction code 68 and data "Q "
    // plus the multicast name is sent back.
    if (!dispatched) {
      NetServerMessage reply = new NetServerMessage();
      reply.setTranCode(68);
      reply.setData("Q " + multicastName);
      reply.setLabel(83, "GATEWA");
      reply.setLabel(67, ("K" + getName()));
      boolean encryption = markEncryption(reply, false);
      send(reply.getType(), reply, true, encryption);
    }
  }

  @SuppressWarnings("EmptyMethod")
  void open() throws Exception {
  }

  /**
   * Returns at once if the channel is already connected or another thread is connecting, so a
   * caller may return before that other attempt has finished. A failure is passed to handleError
   * (logged, clients notified, marked disconnected) and rethrown.
   */
  void connect(NetServerClient requestor, long timeout) throws Exception {
    checkOpen();
    if (connected.get() || connecting)
      return;
    // The check is repeated under the lock because another thread may have connected between the
    // unlocked check and acquiring the lock.
    synchronized (connectLock) {
      if (connected.get() || connecting)
        return;
      try {
        connecting = true;
        resetStats();
        if (encryptor != null)
          encryptor.reset();
        // Any call back into connect during these steps returns at once because connecting is
        // already set, so login can send its requests through the requestor.
        prepareConnection(requestor, timeout);
        login(requestor, timeout);
        setConnected(true);
      }
      catch (Throwable e) {
        handleError(e, true);
        throw e;
      }
      finally {
        // Cleared on success and failure alike, otherwise every later connect would return without
        // doing anything.
        connecting = false;
      }
    }
  }

  @SuppressWarnings({"EmptyMethod", "WeakerAccess"})
  void prepareConnection(NetServerClient requestor, long timeout) throws Exception {
  }

  /**
   * Builds the HELLO line: a random sequence character, the serial interleaved with key
   * characters, the station name padded or cut to 16 and interleaved with key characters, then the
   * local IP address interleaved with the key repeated. It then connects, sends the line
   * encrypted, switches the encryptor key and waits for the reply.
   */
  final void sendHello(NetServerClient requestor, long timeout) throws Exception {
    Random random = new SecureRandom();
    String key = Long.toHexString(random.nextLong());
    // Long.toHexString drops leading zeros, so one value may give fewer than 16 digits; more are
    // appended until there are at least 16, and the key may end up longer.
    while (key.length() < 16)
      key += Long.toHexString(random.nextLong());
    key = key.toUpperCase();
    int keyLength = key.length();
    StringBuilder line = new StringBuilder(200);
    int rnd = random.nextInt(94) + 0x21;
    line.append((char) rnd);
    String value = getStationSerial();
    StringBuilder sb = new StringBuilder(16);
    // Example: serial "12345678" with key "ABCDEF01..." gives "1A2B3C4D5E6F7081". That same string
    // is sent in the line and then becomes the encryptor key.
    for (int i = 0; i < 8; i++) {
      sb.append(value.charAt(i));
      sb.append(key.charAt(i));
    }
    String serialKey = sb.toString();
    line.append(serialKey);
    value = getStationName();
    int length, limit = value.length();
    // A name shorter than 16 is padded with spaces, and a longer one is cut to 16.
    for (length = 0; length < 16; length++) {
      line.append((length < limit) ? value.charAt(length) : ' ');
      line.append(key.charAt(length));
    }
    // The address characters take the key characters in turn, wrapping to the key's start, so an
    // address longer than the key reuses them.
    value = InetAddress.getLocalHost().getHostAddress();
    length = 0;
    limit = value.length();
    while (length < limit) {
      line.append(value.charAt(length));
      line.append(key.charAt(length++ % keyLength));
    }
    // helloLock is held until wait releases it, so dispatchHelloReply cannot store a reply before
    // helloReply is reset to null below.
    synchronized (helloLock) {
      try {
        helloSequence = rnd;
        connect(requestor, timeout);
        // The HELLO itself goes out under the key in effect before this call; only afterwards does
        // the encryptor switch to serialKey.
        send(78, line, false, true);
        if (encryptor != null)
          encryptor.setKey(Convert.hexToBytes(serialKey));
        // A timeout of 0 or less sets no deadline, and wait(0) blocks until notified. The loop
        // goes on waiting after wakeups that leave helloReply null, until the deadline has passed.
        long stopAt = (timeout > 0) ? System.currentTimeMillis() + timeout : 0L;
        helloReply = null;
        do {
          helloLock.wait(timeout);
          if (0 < stopAt && stopAt < System.currentTimeMillis())
            throw new SocketTimeoutException("Timeout while waiting for HELLO reply");
        }
        while (helloReply == null);
        if (helloReply instanceof Throwable)
          throw new NetServerException("Error while waiting for HELLO reply", (Throwable) helloReply);
      }
      finally {
        // Cleared whether the wait succeeded or failed, so a later failHello does nothing until
        // the next HELLO is pending.
        helloReply = null;
        helloSequence = 0;
      }
    }
  }

  /**
   * Accepts a reply whose sequence equals the pending HELLO's, or any reply with sequence 32;
   * clearing helloSequence makes a later failHello a no-op.
   */
  void dispatchHelloReply(NetServerMessage message) {
    int sequence = message.getSequence();
    synchronized (helloLock) {
      // Any other sequence is dropped without waking the waiter.
      if (sequence != 32 && sequence != helloSequence)
        return;
      helloSequence = 0;
      helloReply = message;
      helloLock.notify();
    }
  }

  /**
   * Works only while a HELLO is pending; it wakes sendHello, which then throws a
   * NetServerException wrapping e.
   */
  final void failHello(Throwable e) {
    synchronized (helloLock) {
      if (helloSequence == 0)
        return;
      helloSequence = 0;
      helloReply = e;
      helloLock.notify();
    }
  }

  /**
   * Runs only with autoLogin. The first request sends the user code and the manager's options as
   * password; the profile password is taken from its reply and sent with the profile code in the
   * second request. Any unexpected reply code throws NetServerException carrying the reply data.
   */
  final void login(NetServerClient requestor, long timeout) throws Exception {
    if (!autoLogin)
      return;
    final String logonMethod = "ACASER.ACA-LOGON";
    final String loginMethod = "ACASER.ACA-LOGPRO";
    DesktopUser user = manager.getUser();
    LayoutMessage message = new NetServerMessage();
    message.setLayout(getLayout("ACA-LOGON"));
    message.initFields();
    message.setString("CODIGO_ADI", user.getCode());
    message.setString("PASSWORD", new String(manager.getOptions()));
    NetServerMessage reply = requestor.execute(logonMethod, message, true, timeout);
    int code = reply.getReplyCode();
    // The first step accepts reply code 35 or 59, while the second step below accepts only 35.
    if (code != 35 && code != 59)
      throw new NetServerException(reply.getData());
    int profileCode = user.getProfileCode();
    // Buscar clave del perfil seleccionado.
    String password;
    // Without a matching entry for the user's profile code the second request is never sent.
    if ((password = findProfilePassword(reply, profileCode)) == null)
      throw new NetServerException("User profile not found: " + profileCode);
    message = new NetServerMessage();
    message.setLayout(getLayout("ACC-LOGIN"));
    message.initFields();
    //noinspection boxing
    message.setInteger("CODE", profileCode);
    message.setString("PASSWORD", password);
    reply = requestor.execute(loginMethod, message, true, timeout);
    code = reply.getReplyCode();
    if (code != 35)
      throw new NetServerException(reply.getData());
  }

  /**
   * Walks as many occurrences as PERFILES has and reads CODIGO_ECU and PASSW_ECU at the same
   * index; the first matching code wins and null means no match.
   */
  private static String findProfilePassword(NetServerMessage reply, int profileCode) {
    LayoutField profiles = reply.getField("PERFILES");
    LayoutField codes = reply.getField("CODIGO_ECU");
    LayoutField passwords = reply.getField("PASSW_ECU");
    int occurs = profiles.getOccurs();
    for (int i = 0; i < occurs; i++)
      if (codes.getInteger(reply, i) == profileCode)
        return passwords.getString(reply, i);
    return null;
  }

  public final boolean getLogChannelErrors() {
    return logChannelErrors;
  }

  public final void setLogChannelErrors(boolean logChannelErrors) {
    this.logChannelErrors = logChannelErrors;
  }

  /**
   * Only the first call has an effect; it stores the close error so checkOpen throws it, reports
   * it through handleError without logging, passes it to the clients and removes the channel from
   * the manager.
   */
  public void release() {
    RuntimeException error;
    if ((error = closeException) != null)
      return;
    error = new NetServerException("NetServerChannel has been closed");
    closeException = error;
    handleError(error, false);
    for (NetServerClient client : clients.values())
      client.onError(error);
    manager.removeChannel(this);
  }

  /**
   * Logs only when asked and logChannelErrors is on. Each client's onError runs in its own try so
   * one failing client does not stop the rest, and setConnected(false) notifies listeners only if
   * the channel was connected.
   */
  final void handleError(Throwable e, boolean logError) {
    if (logError && logChannelErrors)
      Log.severe(e, "Communication channel is stopping");
    onError(e);
    for (NetServerClient client : clients.values()) {
      try {
        client.onError(e);
      }
      catch (Throwable e2) {
        Log.severe(e2, "Could not cancel client request sender");
      }
    }
    setConnected(false);
  }

  @SuppressWarnings({"EmptyMethod", "SameParameterValue"})
  void onError(Throwable e) {
  }

  final boolean isClosed() {
    return (closeException != null);
  }

  /**
   * Throws the stored close error itself, so every caller after release sees the same exception
   * instance.
   */
  final void checkOpen() {
    RuntimeException error;
    if ((error = closeException) != null)
      throw error;
  }

  /**
   * "net" gives a socket channel with an encryptor; "nets" gives a socket channel with encryptAll
   * forced false and no encryptor; "term" gives EcuLinkChannel; "ws" and "wss" give the WebSocket
   * channel. For "http" the last two arguments are encryptAll and false, and for "https" false and
   * true, so the autoLogin argument is not passed in either case.
   */
  static NetServerChannel createChannel(NetServerManager manager, String name, URI netserURI, URI layoutURI,
                                        boolean encryptAll, boolean autoLogin)
          throws Exception {
    String scheme = netserURI.getScheme();
    // A URI without a scheme yields null here, and switching on a null String throws
    // NullPointerException.
    switch (scheme) {
      case "net":
        return new SocketNetServerChannel(manager, name, netserURI, layoutURI, encryptAll, autoLogin, false);
      case "nets":
        return new SocketNetServerChannel(manager, name, netserURI, layoutURI, false, autoLogin, true);
      case "term":
        return new EcuLinkChannel(manager, name, netserURI, layoutURI, encryptAll, autoLogin);
      case "ws":
      case "wss":
        return new WebSocketNetServerChannel(manager, name, netserURI, layoutURI, encryptAll, autoLogin);
      case "http":
        return new HttpNetServerChannel(manager, name, netserURI, layoutURI, encryptAll, false);
      case "https":
        return new HttpNetServerChannel(manager, name, netserURI, layoutURI, false, true);
      default:
        throw new IllegalArgumentException("Unsupported protocol scheme: " + scheme);
    }
  }

}
