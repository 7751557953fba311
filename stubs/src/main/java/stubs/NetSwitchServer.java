/*
 * STAND-IN for the NetSwitch server, an outside server that is not part of this project.
 *
 * It speaks the NetSwitch messages that the desktop (001 netswitch package) and the server relays
 * (003 jee.netswitch, jee.netsocket) write and read: 4-byte big-endian length, type ordinal, int status,
 * labels (code, varint-prefixed UTF-8) below 0xEF, then 0xEF text, 0xF0 bytes, 0xF1 object,
 * properties (tag, key, value) and 0xFF.
 * Connect registers the connection under its "clientName" and answers protocolVersion 10.
 * A Request to server NETSWITCH runs TIMESTAMP, or MCAST_ENABLE / MCAST_DISABLE (text = group) for its connection;
 * a Request to another server name goes to the client connected under that name, with a hop pushed
 * on its ReplyPath; that client's Reply pops the hop and goes back. A Multicast goes to every
 * connection that enabled its ServiceName group. An unknown server gets a Reply with status 1.
 *
 * Start: java -cp stubs/target/classes stubs.NetSwitchServer [port]   (default port 7002)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NetSwitchServer implements Closeable {

  private static final int CONNECT = 0, REQUEST = 2, REPLY = 3, MULTICAST = 4;
  private static final int REPLY_PATH = 5, SERVER_NAME = 7, SERVICE_NAME = 8;

  private final ServerSocket server;
  private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
  private final Map<String, Conn> named = new ConcurrentHashMap<>();
  private final Map<String, Conn> routes = new ConcurrentHashMap<>();
  private final AtomicLong hops = new AtomicLong();

  public NetSwitchServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::accept, "NetSwitchServer");
    t.setDaemon(true);
    t.start();
  }

  public static void main(String[] args) throws Exception {
    NetSwitchServer netswitch = new NetSwitchServer(args.length > 0 ? Integer.parseInt(args[0]) : 7002);
    System.out.println("NetSwitch server stand-in on port " + netswitch.getPort());
    Thread.currentThread().join();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    server.close();
    for (Conn c : conns)
      c.socket.close();
  }

  private void accept() {
    try {
      while (true) {
        Conn c = new Conn(server.accept());
        conns.add(c);
        Thread t = new Thread(c, "NetSwitchServer connection");
        t.setDaemon(true);
        t.start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  private final class Conn implements Runnable {
    final Socket socket;
    final Set<String> groups = ConcurrentHashMap.newKeySet();

    Conn(Socket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      try (socket) {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
          byte[] b = new byte[in.readInt()];
          in.readFully(b);
          handle(new Msg(b));
        }
      } catch (Exception e) {
        // connection ends
      } finally {
        conns.remove(this);
        named.values().removeIf(c -> c == this);
      }
    }

    private void handle(Msg m) throws Exception {
      switch (m.type) {
        case CONNECT:
          String name = (String) m.properties().get("clientName");
          if (name != null)
            named.put(name, this);
          send(m.reply(0, null, "protocolVersion", 10, "netSwitchVersion", "1.0-stand-in",
              "netSwitchName", "NETSWITCH", "channelName", String.valueOf(name)));
          break;
        case REQUEST:
          request(m);
          break;
        case REPLY:
          String path = m.labels.get(REPLY_PATH);
          int slash = path == null ? -1 : path.indexOf('/');
          Conn origin = slash > 0 ? routes.remove(path.substring(0, slash)) : null;
          if (origin != null) {
            m.label(REPLY_PATH, path.substring(slash + 1));
            origin.send(m);
          }
          break;
        case MULTICAST:
          for (Conn c : conns)
            if (c.groups.contains(String.valueOf(m.labels.get(SERVICE_NAME))))
              c.send(m);
          break;
        default:
          break;
      }
    }

    private void request(Msg m) throws Exception {
      String serverName = m.labels.get(SERVER_NAME);
      String path = m.labels.get(REPLY_PATH);
      if ("NETSWITCH".equals(serverName)) {
        String group = String.valueOf(m.text()).toUpperCase();
        int status = 0;
        if ("TIMESTAMP".equals(m.labels.get(SERVICE_NAME))) {
          send(m.reply(0, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
          return;
        } else if ("MCAST_ENABLE".equals(m.labels.get(SERVICE_NAME)))
          groups.add(group);
        else if ("MCAST_DISABLE".equals(m.labels.get(SERVICE_NAME)))
          groups.remove(group);
        else
          status = 1;
        if (path != null)
          send(m.reply(status, status == 0 ? null : "Unknown NETSWITCH service"));
        return;
      }
      Conn target = serverName == null ? null : named.get(serverName);
      if (target == null) {
        if (path != null)
          send(m.reply(1, "Server is not connected: " + serverName));
        return;
      }
      if (path != null) {
        String hop = "S" + hops.incrementAndGet();
        routes.put(hop, this);
        m.label(REPLY_PATH, hop + "/" + path);
      }
      target.send(m);
    }

    /** Sends to this connection; a connection that cannot take it is closed (not the sender's). */
    synchronized void send(Msg m) {
      try {
        OutputStream out = socket.getOutputStream();
        out.write(m.toBytes());
        out.flush();
      } catch (IOException e) {
        try {
          socket.close();
        } catch (IOException ignored) {
          // closed anyway
        }
      }
    }
  }

  /** A message: type, status and labels read; the rest (data, properties, end flag) kept as is. */
  private static final class Msg {
    int type;
    int status;
    final Map<Integer, String> labels = new TreeMap<>();
    byte[] tail;

    Msg(byte[] b) {
      ByteBuffer buf = ByteBuffer.wrap(b);
      type = buf.get() & 0xff;
      status = buf.getInt();
      int flag;
      while ((flag = buf.get() & 0xff) < 0xEF)
        labels.put(flag, readString(buf));
      tail = Arrays.copyOfRange(b, buf.position() - 1, b.length);
    }

    Msg(int type, int status) {
      this.type = type;
      this.status = status;
    }

    void label(int code, String value) {
      if (value == null || value.isEmpty())
        labels.remove(code);
      else
        labels.put(code, value);
    }

    String text() {
      return (tail[0] & 0xff) == 0xEF ? readString(ByteBuffer.wrap(tail, 1, tail.length - 1)) : null;
    }

    /** The String and Integer properties; other kinds are skipped. */
    Map<String, Object> properties() {
      Map<String, Object> props = new HashMap<>();
      ByteBuffer buf = ByteBuffer.wrap(tail);
      int flag = buf.get() & 0xff;
      for (int data = 0xEF; data <= 0xF1; data++) {
        if (flag == data) {
          readBytes(buf);
          flag = buf.get() & 0xff;
        }
      }
      while (flag != 0xFF) {
        String key = readString(buf);
        switch (flag) {
          case 0xFE: props.put(key, readString(buf)); break;
          case 0xFA: props.put(key, buf.getInt()); break;
          case 0xF2: case 0xF3: case 0xF6: case 0xFC: readBytes(buf); break;
          case 0xF4: case 0xF5: buf.get(); break;
          case 0xFD: buf.getShort(); break;
          case 0xF9: buf.getInt(); break;
          default: buf.getLong(); break;
        }
        flag = buf.get() & 0xff;
      }
      return props;
    }

    /** A Reply on the same ReplyPath, with an optional text and String/Integer properties. */
    Msg reply(int status, String text, Object... props) {
      Msg r = new Msg(REPLY, status);
      r.label(REPLY_PATH, labels.get(REPLY_PATH));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (text != null) {
        out.write(0xEF);
        writeString(out, text);
      }
      for (int i = 0; i < props.length; i += 2) {
        boolean isInt = props[i + 1] instanceof Integer;
        out.write(isInt ? 0xFA : 0xFE);
        writeString(out, (String) props[i]);
        if (isInt)
          out.writeBytes(ByteBuffer.allocate(4).putInt((Integer) props[i + 1]).array());
        else
          writeString(out, (String) props[i + 1]);
      }
      out.write(0xFF);
      r.tail = out.toByteArray();
      return r;
    }

    byte[] toBytes() {
      ByteArrayOutputStream out = new ByteArrayOutputStream(64 + tail.length);
      out.writeBytes(new byte[4]);
      out.write(type);
      out.writeBytes(ByteBuffer.allocate(4).putInt(status).array());
      for (Map.Entry<Integer, String> e : labels.entrySet()) {
        out.write(e.getKey());
        writeString(out, e.getValue());
      }
      out.writeBytes(tail);
      byte[] b = out.toByteArray();
      ByteBuffer.wrap(b).putInt(b.length - 4);
      return b;
    }

    private static byte[] readBytes(ByteBuffer buf) {
      int length = 0;
      for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7)
        length |= ((b = buf.get() & 0xff) & 0x7F) << shift;
      byte[] bytes = new byte[length];
      buf.get(bytes);
      return bytes;
    }

    private static String readString(ByteBuffer buf) {
      return new String(readBytes(buf), StandardCharsets.UTF_8);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
      byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
      for (int n = bytes.length; ; n >>>= 7) {
        out.write(n > 0x7F ? 0x80 | (n & 0x7F) : n);
        if (n <= 0x7F)
          break;
      }
      out.writeBytes(bytes);
    }
  }
}
