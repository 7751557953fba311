/*
 * Turns the raw bytes read by NetServerReader into NetServerMessage objects and acts on them. feed
 * appends each chunk to a working buffer, then repeatedly peeks a 6-byte length header, waits
 * until the whole frame is buffered, and cuts out a padding byte, a type byte and the body. Key
 * frames replace the cipher key and 'E' frames are answered at once. 'B', 'b' and ' ' frames are
 * decrypted as needed, DLE-unescaped, unserialized and routed by opcode and name label to the
 * channel, a client or the JavaFX thread. Between calls the buffer stays in read mode, with
 * unconsumed bytes between position and limit.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

/**
 * Parses incoming NetServer messages.
 */

final class MessageDecoder {

  /**
   * Always in read mode: position marks the next unparsed byte and limit the end of received data.
   * The flip in the constructor makes it start empty.
   */
  private volatile ByteBuffer buffer;
  private final NetServerChannel channel;
  /**
   * The channel's encryptor, taken once. When it is null, encrypted frames pass through as
   * received and key frames are ignored.
   */
  private final DesCipher cipher;

  MessageDecoder(NetServerChannel channel) {
    this.channel = channel;
    this.cipher = channel.getEncryptor();
    buffer = ByteBuffer.allocate(256);
    buffer.flip();
  }

  final void feed(final ByteBuffer input) throws Exception {
    channel.recordReadStats(input.remaining());

    /*
     * Breaks down incoming socket data into (potentially multiple) NetServer
     * messages.
     * 
     * The working buffer grows in blocks of 256 bytes.
     * 
     * Wait for at least 6 bytes of message length indicator before scanning
     * since we need to know the message length before processing the message.
     */

    /* append incoming bytes to working buffer */
    buffer = compact(input, buffer);

    while (true) {

      /* 6 bytes are required to determine total message length */
      final int msgLength;

      // With 5 or fewer bytes buffered, the length digits at offsets 1 to 5 are not all present,
      // so the loop exits and waits for more input.
      if (buffer.remaining() <= 5) {
        msgLength = 0; /* is a no-op... not enough data */
      } else {

        /* peek 5 bytes of message length header */
        final int pos = buffer.position();
        final byte length1 = buffer.get(pos + 1);
        final byte length2 = buffer.get(pos + 2);
        final byte length3 = buffer.get(pos + 3);
        final byte length4 = buffer.get(pos + 4);
        final byte length5 = buffer.get(pos + 5);

        // A first digit of '0' or higher selects five decimal digits, e.g. 00120 gives 120.
        // Otherwise each digit is a base-94 value counted from '!' and 100000 is added, so !!!!"
        // gives 1 + 100000 = 100001, letting lengths pass 99999.
        if (length1 >= '0') {
          if (length1 < '0' || length1 > '9')
            throw new IllegalArgumentException("Invalid message length digit1: " + length1);
          if (length2 < '0' || length2 > '9')
            throw new IllegalArgumentException("Invalid message length digit2: " + length2);
          if (length3 < '0' || length3 > '9')
            throw new IllegalArgumentException("Invalid message length digit3: " + length3);
          if (length4 < '0' || length4 > '9')
            throw new IllegalArgumentException("Invalid message length digit4: " + length4);
          if (length5 < '0' || length5 > '9')
            throw new IllegalArgumentException("Invalid message length digit5: " + length5);

          final int len12 = (length1 - '0') * 10 + (length2 - '0');
          final int len123 = len12 * 10 + (length3 - '0');
          final int len1234 = len123 * 10 + (length4 - '0');
          msgLength = len1234 * 10 + (length5 - '0');

        } else {
          if (length1 < '!' || length1 > '/')
            throw new IllegalArgumentException("Invalid message length digit1: " + length1);
          if (length2 < '!' || length2 > '~')
            throw new IllegalArgumentException("Invalid message length digit2: " + length2);
          if (length3 < '!' || length3 > '~')
            throw new IllegalArgumentException("Invalid message length digit3: " + length3);
          if (length4 < '!' || length4 > '~')
            throw new IllegalArgumentException("Invalid message length digit4: " + length4);
          if (length5 < '!' || length5 > '~')
            throw new IllegalArgumentException("Invalid message length digit5: " + length5);

          final int len12 = (length1 - '!') * 94 + (length2 - '!');
          final int len123 = len12 * 94 + (length3 - '!');
          final int len1234 = len123 * 94 + (length4 - '!');
          msgLength = len1234 * 94 + (length5 - '!') + 100000;
        }
      }

      /* ensure capacity */
      if (msgLength > 0) {
        // msgLength counts the whole frame, header included; the buffer is grown first so that a
        // frame larger than its capacity can be fully held.
        buffer = ensureCapacity(buffer, msgLength);

        // For a partial frame the loop breaks with position untouched, and the next feed appends
        // to the same bytes.
        if (msgLength <= buffer.remaining()) {

          final int start = buffer.position();
          buffer.position(start + 6); /* skip: message length indicator */

          final int padding;
          {
            // The padding count is stored offset by 32, so only bytes 32 to 39 are valid, meaning
            // 0 to 7 padding bytes.
            final int x = buffer.get() - 32;
            if (x < 0 || x > 7) throw new IOException("Invalid message padding: " + x);
            padding = x;
          }

          final int type;
          {
            final int x = buffer.get();
            if (x < 32) throw new IOException("Invalid message type: " + x);
            type = x;
          }

          /* allocate data array, padding (if any) included */
          final int length = msgLength - 8;
          if (length < padding) throw new IOException("Invalid message length: " + length);

          final byte[] data = new byte[length];
          buffer.get(data, 0, length);

          /* dispatch message type */
          switch (type) {

            case 'E': /* answered with 'A' */
              channel.traceIncoming(type, null, 0, 0, false);
              // An 'E' frame's body is not used; an unencrypted 'A' frame with no body is sent
              // back straight away.
              channel.send('A', (byte[]) null, false, false);
            break;

            case 'K': /* Station Key Reply */
              // The body must be 32 bytes; after decryption its first 16 characters are read as
              // hex to form the next key.
              if (length != 32) throw new IllegalArgumentException("Invalid exchange key length");
              if (cipher != null) {
                final byte[] newKey = cipher.decrypt(data, length);

                channel.traceIncoming(type, newKey, 0, newKey.length, true);

                final String keyStr = new String(newKey, 0, 16, StandardCharsets.ISO_8859_1);
                final byte[] secret = Convert.hexToBytes(keyStr);

                // The echo is sent before setKey, so the cipher still holds the previous key while
                // the echo goes out.
                channel.send('K', newKey, false, true); /* Echo New Station Key Reply */

                cipher.setKey(secret); /* Set New Station Key */
              }
            break;

            case 'B': /* encrypted messages */
            case 'b':
              dispatchEncrypted(type, data, length, padding);
            break;

            case ' ': /* plain messages */
              dispatch(type, data, length, padding, false);
            break;

            default:
              throw new IllegalArgumentException("Unknown message type: " + type);
          }
          // One read may hold several frames, so scanning continues after each complete one.
          continue;
        }
      }
      break;
    }
  }

  /**
   * The new capacity is the next multiple of 256 above size, e.g. 300 gives 512 and 512 gives 768;
   * the unread bytes are copied to the start of the new buffer.
   */
  private ByteBuffer ensureCapacity(final ByteBuffer buffer, final int size) {
    final int desired = size;
    if (desired > buffer.capacity()) {
      final ByteBuffer dst = ByteBuffer.allocate((desired / 256 + 1) * 256);
      dst.put(buffer);
      dst.flip();
      return dst;
    }
    return buffer;
  }

  /**
   * Appends src to dst, keeps the result in read mode, and returns the buffer to use, which may be
   * a new one.
   */
  private ByteBuffer compact(final ByteBuffer src, final ByteBuffer dst) {
    final int dstPos = dst.limit();
    final int dstSize = dst.capacity();
    final int srcSize = src.remaining();

    /* Simples cases, where data fits into pre-existing buffer. */
    if (srcSize <= (dstSize - dstPos)) {
      /* 1 copy operation... simples case of all */
      {
        // Fast path when there is room after limit; mark and reset put the read position back
        // after writing past it.
        dst.mark();

        dst.position(dstPos);
        dst.limit(dstSize);
        dst.put(src); /* 1 copy operation.. */

        dst.limit(dstPos + srcSize);
        dst.reset();
      }

      return dst;

    } else {
      // Space that would exist if the consumed bytes before position were reclaimed.
      final int free = dstSize - dst.remaining();
      if (srcSize <= free) {
        /* data fits if is compacted */
        dst.compact(); /* 1 copy operation */
        dst.put(src); /* 1 copy operation... */
        dst.flip();

        return dst;

      } else {
        /* data does not fit... always require 2 copy operations, new allocate */
        final ByteBuffer newbuffer = ByteBuffer.allocate(((srcSize + dst.remaining()) / 256
            + 1) * 256);
        newbuffer.put(dst); /* 1 copy operation... */
        newbuffer.put(src); /* 1 copy operation... */
        newbuffer.flip();

        return newbuffer;
      }
    }
  }

  /**
   * Dispatch encrypted message.
   */
  private void dispatchEncrypted(final int type, final byte[] input, final int length,
      final int padding) throws Exception {
    final byte[] data;

    if (cipher == null) data = input;
    else data = cipher.decrypt(input, length);

    dispatch(type, data, length, padding, true);
  }

  /**
   * Dispatch decrypted message.
   */
  private void dispatch(final int type, final byte[] bytes, final int length, final int padding,
      final boolean encrypted) throws Exception {
    final byte[] data;
    final int msgLength;

    /* unescape the content, padding excluded */
    {
      // The trailing padding bytes are excluded before DLE unescaping, so msgLength below is the
      // size of the unescaped payload.
      final int before = length - padding;
      data = DesCipher.unescapeDle(bytes, before);
      msgLength = data.length;
    }

    /* decode the unescaped content */
    final NetServerMessage msg;

    channel.traceIncoming(type, data, 0, msgLength, encrypted);

    msg = NetServerMessage.unserialize(data, 0, msgLength);

    final int opcode = msg.getOpCode();
    switch (opcode) {
      // Routing uses the label 67 value. "K*" and "KH" are tested before the general 'K' prefix,
      // so those names go to handleControl and never reach routeToClient.
      case ' ': /* Point-to-Point */
        final String name = msg.getLabel(67);
        if (name == null || name.isEmpty())
          throw new NullPointerException("Client name is null or empty");
        /* Control messages */
        if ("K*".equals(name) || "KH".equals(name)) {
          handleControl(msg);
        }
        /* Hello Reply */
        else if ("ETOCLI".equals(name)) {
          handleHandshakeReply(msg);
        }
        /* Client Reply */
        else if (name.charAt(0) == 'K') {
          channel.routeToClient(msg, name);
        }
        /* Broadcast */
        else if (name.charAt(0) == '*') {
          logBroadcast(msg);
        } else throw new IllegalArgumentException("Unknown client name: " + name);
      break;

      case 'U': /* MultiCast */
        dispatchMulticast(msg);
      break;

      default:
        throw new IllegalArgumentException("Unknown message opcode: " + opcode);
    }
  }

  /*
   * --------------------------------------------------------------------
   * HELLO
   * --------------------------------------------------------------------
   */

  /**
   * Hello Reply.
   */
  private void handleHandshakeReply(final NetServerMessage msg) throws Exception {
    final String data = msg.getData();

    final int replyCode = msg.getReplyCode();
    // Any reply code other than '#' throws with the trimmed data as message, which ends the reader
    // and reaches handleError.
    if (replyCode != '#')
      throw new IllegalArgumentException("ETOCLI: " + data.trim());

    if (data.length() < 64)
      throw new IllegalArgumentException("ETOCLI: data is too short");

    // Characters 48 to 63 of the reply data become the next key, and setKey runs before the reply
    // below is sent.
    final byte[] secret = Convert.hexToBytes(data.substring(48, 64));
    if (cipher != null) cipher.setKey(secret);

    final NetServerMessage reply = new NetServerMessage();

    reply.setType('B');
    reply.setOpCode(32);
    reply.setLabel(72, "*");
    reply.setLabel(67, "K*");
    reply.setLabel(83, "PDTSER");

    // Echoes the incoming sequence; the other fields match the request that
    // EcuLinkChannel.handshake sends.
    reply.setSequence(msg.getSequence());
    reply.setSessionID(33);
    reply.setTranCode('*');

    final String version = channel.getManager().getVersion();

    reply.setProtCode(version.charAt(0));
    reply.setData(version.substring(1));

    channel.send('B', reply, true, true);
  }

  /**
   * Control messages.
   */
  private void handleControl(final NetServerMessage msg) throws Exception {
    final int protCode = msg.getProtCode();
    switch (protCode) {
      case 53: /* Hello Reply */
        channel.dispatchHelloReply(msg);
      break;

      case 51: /* Remote Host Message */
        // Throwing here ends NetServerReader's loop, and the remote text reaches
        // channel.handleError.
        throw new NetServerException(msg.getData());

      case 49: /* Release channel */
        channel.release();
      break;

      // Protocol codes not listed above are ignored.
      default:
      break;
    }
  }

  private void dispatchMulticast(final NetServerMessage msg) {
    // Runs on the JavaFX thread; failures are only logged, not passed to handleError, so a
    // multicast error does not end the connection.
    final Runnable action = () -> {
      try {
        channel.routeMulticast(msg);
      } catch (Throwable t) {
        Log.severe(t, "Error dispatching multicast message");
      }
    };
    Platform.runLater(action);
  }

  private static void logBroadcast(NetServerMessage msg) throws Exception {
    // Broadcast messages are only logged, never routed.
    Log.warn("Received broadcast messages: [%s]", msg.getDataAll());
  }
}
