/*
 * Runs the client side of the NetServer protocol over a ChannelClient connection. Incoming bytes
 * are decoded by MessageDecoder and routed by opcode in onMessage; application and notification
 * frames then go to dispatchIncoming, which routes them by channel and by client-key label.
 * Outgoing messages are encoded by MessageEncoder. On connect, onConnected sends an INFO handshake
 * and blocks on lock2 until dispatchIncoming hands it a matching reply. sendAndAwaitReply tags
 * each request with a fresh "K<n>" client key and a rolling sequence, then parks on a Waiter until
 * a reply carrying that key arrives. With a "net" URI, both codecs share one DesCipher, which is
 * rekeyed after the handshake and on KEY frames.
 */
package cl.pelnorex.desktopfx.jee.netserver;

import cl.pelnorex.desktopfx.jee.ChannelClient;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

final class NetServerConnection extends ChannelClient {
  /**
   * Keyed by "K<id>"; an entry exists only while its sendAndAwaitReply call is running.
   */
  private final ConcurrentMap<String, Waiter> waiters;
  /**
   * Guards sequence and helloReply and is the monitor onConnected waits on.
   */
  private final Object lock2;
  /**
   * Cycles through 0..93 to produce request sequence characters.
   */
  private final AtomicInteger counter;
  private final SequenceCounter replyTracker;
  private final MessageDecoder codec;
  private final MessageEncoder writer2;
  /**
   * Holds the handshake's random character while onConnected waits and 0 otherwise; handshake
   * replies and ETOCLI frames are matched against it.
   */
  private int sequence; // @GuardedBy lock2
  private NetMessage helloReply; // @GuardedBy lock2
  private final String stationName;
  private final String serial;
  /**
   * Null for "nets", in which case the key-handling branches here do nothing.
   */
  private DesCipher keys;

  /**
   * response is written by dispatchIncoming and read by sendAndAwaitReply, both under this
   * object's monitor.
   */
  static final class Waiter {
    NetMessage response;
  }

  NetServerConnection(final String receiver, final URI uri,
      final String stationName, final String stationSerial, final boolean plain)
      throws Exception {
    super(receiver, uri);
    if (stationName == null || stationName.isEmpty())
      throw new NullPointerException("stationName is null or empty");
    // At least 8 characters are needed because onConnected interleaves the first 8 with key
    // digits.
    if (stationSerial == null || stationSerial.length() < 8)
      throw new NullPointerException("stationSerial is null or too short");
    this.stationName = stationName;
    this.serial = stationSerial;
    final String scheme = uri.getScheme();
    if ("nets".equals(scheme)) {
      keys = null;
    } else if ("net".equals(scheme)) {
      keys = new DesCipher();
    } else {
      throw new IllegalArgumentException("Invalid URI scheme: " + scheme);
    }
    codec = new MessageDecoder(keys, true);
    writer2 = new MessageEncoder(keys, plain);
    waiters = new ConcurrentHashMap<String, Waiter>(64);
    replyTracker = new SequenceCounter();
    counter = new AtomicInteger(0);
    lock2 = new Object();
  }

  @Override
  protected final void onConnected() throws Exception {
    // Long.toHexString drops leading zeros, so one long can yield fewer than 16 digits; longs are
    // appended until there are at least 16, so keyLength is 16 to 32.
    final SecureRandom rand = new SecureRandom();
    String aKey = Long.toHexString(rand.nextLong());
    while (aKey.length() < 16)
      aKey += Long.toHexString(rand.nextLong());
    aKey = aKey.toUpperCase();
    final int keyLength = aKey.length();
    final StringBuilder builder = new StringBuilder(200);
    // A printable character from 33 to 126 opens the payload and becomes the sequence a handshake
    // reply must echo.
    final int randomByte = 33 + rand.nextInt(94);
    builder.append((char) randomByte);

    // serial and random key characters are interleaved
    final StringBuilder keyBuilder = new StringBuilder(16);
    // Serial "12345678" with a key starting "A1B2" begins keyHex as "1A213B42"; these 16
    // characters later become the cipher key.
    for (int i = 0; i < 8; i++) {
      keyBuilder.append(this.serial.charAt(i));
      keyBuilder.append(aKey.charAt(i));
    }
    final String keyHex = keyBuilder.toString();
    builder.append(keyHex);
    final int nameLength = this.stationName.length();
    // The name is padded with spaces or cut to exactly 16 characters, each followed by a key
    // digit.
    for (int i = 0; i < 16; i++) {
      builder.append(i < nameLength ? this.stationName.charAt(i) : ' ');
      builder.append(aKey.charAt(i));
    }
    final String localAddress = getLocalAddress().toString();
    // i % keyLength cycles the key digits, because the address text can be longer than the key.
    for (int i = 0; i < localAddress.length(); i++) {
      builder.append(localAddress.charAt(i));
      builder.append(aKey.charAt(i % keyLength));
    }
    final NetMessage msg = new NetMessage();
    msg.setPayloadText(builder.toString());
    msg.setOpcode(NetMessage.OPCODE_INFO);
    msg.urgent = true;
    // Holding lock2 across send means a fast reply cannot set helloReply and notify before this
    // thread waits; dispatchIncoming blocks on lock2 until wait releases it.
    synchronized (this.lock2) {
      try {
        this.sequence = randomByte;
        if (keys == null) {
          send(msg);
        } else {
          // The cipher is reset before the handshake is encoded, and the send callback installs
          // keyHex afterwards whatever its argument, so only later frames use the new key.
          keys.resetKey();
          send(msg, (error) -> {
            keys.setKeyHex(keyHex);
            return true;
          });
        }
        final long timeout = 2500L;
        final long deadline = System.currentTimeMillis() + timeout;
        this.helloReply = null;
        // The loop rechecks helloReply after each wakeup and throws once 2500 ms have passed
        // without a reply.
        do {
          this.lock2.wait(timeout);
          if (deadline < System.currentTimeMillis())
            throw new SocketTimeoutException("Timeout while waiting for HELLO reply");
        } while (this.helloReply == null);
      } finally {
        // Runs on success and on timeout alike, so sequence reads 0 outside a handshake.
        this.helloReply = null;
        this.sequence = 0;
      }
    }
  }

  final NetMessage sendAndAwaitReply(final NetMessage msg, final long timeout) throws InterruptedException, SocketTimeoutException, Exception {
    connect();
    final String name = msg.getClientName();
    int seq;
    int nextSequence, clientKey = replyTracker.nextId();
    // An id of 7 gives the key "K7"; a reply carrying it in label 'C' is routed to this call's
    // waiter.
    String name2 = "K" + clientKey;
    NetMessage answer;
    Waiter waiter;
    try {
      waiter = new Waiter();
      if (this.waiters.putIfAbsent(name2, waiter) != null)
        throw new IllegalStateException("Waiter name is already in use");

      msg.setLabelText(NetMessage.LABEL_CLIENT_KEY, name2);

      do {
        seq = counter.get();
        // The compare-and-set loop gives concurrent callers distinct values: counter 93 becomes 0,
        // giving sequence 33, and counter 5 becomes 6, giving 39.
        nextSequence = (seq + 1) % 94;
      } while (!counter.compareAndSet(seq, nextSequence));

      msg.setSequence((char) (33 + (nextSequence)));

      // Sending inside the waiter's monitor stops dispatchIncoming, which needs the same monitor,
      // from delivering before wait starts.
      synchronized (waiter) {
        send(msg);

        final long deadline = System.currentTimeMillis() + timeout;
        waiter.response = null;
        do {
          // A timeout of 0 waits without limit and skips the deadline check; Object.wait rejects
          // negative values.
          waiter.wait(timeout);
          if (0 < timeout && deadline < System.currentTimeMillis())
            throw new SocketTimeoutException("Timeout while waiting for reply");
        } while (waiter.response == null);
        answer = waiter.response;
        // The reply gets the caller's original client name back in place of the generated key.
        answer.setLabelText(NetMessage.LABEL_CLIENT_KEY, name);
        return answer;
      }
    } finally {
      // Restores the request label, returns the id and drops the waiter, which also covers
      // timeouts and exceptions, where dispatchIncoming never removed it.
      msg.setLabelText(NetMessage.LABEL_CLIENT_KEY, name);
      this.replyTracker.releaseId(clientKey);
      this.waiters.remove(name2);
    }
  }

  private void dispatchIncoming(final NetMessage msg) throws Exception {
    // Routing here uses the channel field, not the opcode.
    final int opcode = msg.getChannel();
    switch (opcode) {
    case NetMessage.OPCODE_APPLICATION: {
      final String clientName = msg.getClientName();
      if (clientName == null || clientName.isEmpty())
        throw new NullPointerException("Client name is null or empty");
      switch (clientName) {
      // Type '5' is taken as a handshake reply when its sequence matches the pending handshake or
      // is a space; it then wakes onConnected. Other types are dropped.
      case "K*":
        switch (msg.getType()) {
        case '5':
          final int sequence = msg.getSequence();
          synchronized (this.lock2) {
            if (sequence == this.sequence || sequence == ' ') {
              this.sequence = 0;
              this.helloReply = msg;
              this.lock2.notify();
            }
          }
          return;
        default:
          return;
        }
      case "KH":
        switch (msg.getType()) {
        case '5':
          final int sequence = msg.getSequence();
          synchronized (this.lock2) {
            if (sequence == this.sequence || sequence == ' ') {
              this.sequence = 0;
              this.helloReply = msg;
              this.lock2.notify();
            }
          }
          return;
        default:
          return;
        }
      default:
        switch (clientName.charAt(0)) {
        case 'K': {
          // Removing the waiter means a second reply for the same key is logged rather than
          // delivered twice.
          final Waiter waiter = this.waiters.remove(clientName);
          if (waiter == null) {
            logWarning("Reply message for undefined client [%s]", clientName);
            return;
          }
          synchronized (waiter) {
            waiter.response = msg;
            waiter.notify();
          }
          return;
        }
        case '*': {
          return;
        }
        default: {
          // ETOCLI is accepted only when it carries TERMINATOR_FINAL_NEW_KEY, a sequence equal to
          // the field (nonzero only during onConnected) and at least 64 payload characters;
          // characters 48..63 then become the cipher key.
          if ("ETOCLI".equals(clientName)) {
            String text = msg.getPayloadText();
            if (msg.getTerminator() != NetMessage.TERMINATOR_FINAL_NEW_KEY)
              throw new IllegalArgumentException("ETOCLI: " + text.trim());
            int forwardingTable = msg.getSequence();

            if (forwardingTable != this.sequence) {
              throw new IllegalArgumentException("ETOCLI: wrong sequence");
            } else if (text.length() < 64) {
              throw new IllegalArgumentException("ETOCLI: data is too short");
            }
            if (keys != null) {
              keys.setKeyHex(text.substring(48, 64));
            }

            // The reply's type is the version string's first character and its payload the rest;
            // the incoming sequence is echoed back.
            String version = "NetServer " + NetServerServlet.getVersion();
            NetMessage reply = new NetMessage();
            reply.setOpcode(NetMessage.OPCODE_NOTIFICATION);
            reply.setChannel(NetMessage.OPCODE_APPLICATION);
            reply.setLabelText(NetMessage.LABEL_DESTINATION, "*");
            reply.setLabelText(NetMessage.LABEL_CLIENT_KEY, "K*");
            reply.setLabelText(NetMessage.LABEL_SOURCE, "PDTSER");
            reply.setType(version.charAt(0));
            reply.setPayloadText(version.substring(1));
            reply.setSequence(forwardingTable);
            reply.setAck('!');
            reply.setMarker('*');
            send(reply);
            return;
          }
          throw new IllegalArgumentException("Unknown client name: " + clientName);
        }
        }
      }
    }
    case NetMessage.OPCODE_CONNEXTION: {
      final CharSequence content = msg.getPayloadText();
      // At most 10 payload characters are echoed: "2.1" replies "Q 2.1", while "ABCDEFGHIJKL"
      // replies "Q ABCDEFGHIJ".
      final int maxClientVersion = 10;
      final int len = content.length() < maxClientVersion ? content.length() : maxClientVersion;
      String clientVersion = content.subSequence(0, len).toString();
      final NetMessage response = new NetMessage();
      response.setOpcode(NetMessage.OPCODE_APPLICATION);
      response.setChannel(NetMessage.OPCODE_APPLICATION);
      response.setLabelText(NetMessage.LABEL_SOURCE, "GATEWA");
      response.setLabelText(NetMessage.LABEL_CLIENT_KEY, "K*");
      response.setMarker(NetMessage.MARKER_NOTIFICATION_LINK);
      response.setPayloadText("Q " + clientVersion);
      send(response);
      return;
    }
    default: {
      throw new IllegalArgumentException("Unknown message opcode: " + opcode);
    }
    }
  }

  @Override
  protected final Object decode(final ByteBuffer data) throws Exception {
    return codec.readMessage(data);
  }

  @Override
  protected final ByteBuffer encode(final Object msg0) throws Exception {
    final NetMessage msg = (NetMessage) msg0;
    return writer2.encodeMessage(msg);
  }

  @Override
  protected final void onMessage(final Object msg0) throws Exception {
    final NetMessage msg = (NetMessage) msg0;
    final int opcode = msg.getOpcode();
    switch (opcode) {
    // A CLOSE_LINK frame is answered by an urgent OPEN_LINK frame with an empty payload.
    case NetMessage.OPCODE_ADDRESS_CLOSE_LINK: {
      final NetMessage refresh = new NetMessage();
      refresh.setOpcode(NetMessage.OPCODE_ADDRESS_OPEN_LINK);
      refresh.urgent = true;
      send(refresh);
      break;
    }
    case NetMessage.OPCODE_APPLICATION: {
      dispatchIncoming(msg);
      break;
    }
    // The whole payload is echoed and its first 16 characters are installed only after the write,
    // so the echo goes out under the old key. A payload shorter than 16 characters makes substring
    // throw.
    case NetMessage.OPCODE_KEY: {
      if (keys != null) {
        final String key = msg.getPayloadText();
        final String keyHex = key.substring(0, 16);
        final NetMessage refresh = new NetMessage();
        refresh.setOpcode(NetMessage.OPCODE_KEY);
        refresh.urgent = true;
        refresh.setPayloadText(key);
        send(refresh, (error) -> {
          keys.setKeyHex(keyHex);
          return true;
        });
      }
      break;
    }
    case NetMessage.OPCODE_NOTIFICATION: {
      dispatchIncoming(msg);
      break;
    }
    // Any other opcode throws out of onMessage.
    default: {
      throw new IllegalArgumentException("Unsupported message type: " + opcode);
    }}
  }
}
