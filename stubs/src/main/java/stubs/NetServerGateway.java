/*
 * STAND-IN for the NetServer gateway, an outside server that is not part of this project.
 *
 * It speaks the NetServer frames that the desktop (001 netserver package) and the server relays
 * (003 jee.netserver, jee.netsocket) write and read: 0x1E, 5 length digits, padding+32, type, body;
 * data bodies are DLE run-length coded and, for types 'B'/'b'/'N', DES/ECB encrypted with space padding.
 * Handshake: hello 'N' (under the default key of eight zero bytes) gives the serial key; the gateway
 * answers ETOCLI with a session key, and the "K*" version reply with the control message '5'.
 * Requests: GATEWA.[T] timestamp, GATEWA.[E]/[D]/[F] multicast subscriptions; any other service gets
 * its own labels and data back with reply code '#'. publish() sends a multicast to its subscribers.
 * Only the DES scheme ("net") is served, not TLS ("nets").
 *
 * Start: java -cp stubs/target/classes stubs.NetServerGateway [port]   (default port 7001)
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
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class NetServerGateway implements Closeable {

  private final ServerSocket server;
  private final Set<Conn> conns = ConcurrentHashMap.newKeySet();

  public NetServerGateway(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::accept, "NetServerGateway");
    t.setDaemon(true);
    t.start();
  }

  public static void main(String[] args) throws Exception {
    NetServerGateway gateway = new NetServerGateway(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
    System.out.println("NetServer gateway stand-in on port " + gateway.getPort());
    Thread.currentThread().join();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Sends a multicast message to every connection subscribed to {@code name}; returns how many. */
  public int publish(String name, String data) throws Exception {
    int count = 0;
    for (Conn c : conns) {
      if (c.multicasts.contains(name)) {
        Msg m = new Msg();
        m.op = 'U';
        m.data = String.format("%-10s", name) + data;
        c.send(66, m);
        count++;
      }
    }
    return count;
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
        Thread t = new Thread(c, "NetServerGateway connection");
        t.setDaemon(true);
        t.start();
      }
    } catch (Exception e) {
      // closed
    }
  }

  private final class Conn implements Runnable {
    final Socket socket;
    final Set<String> multicasts = ConcurrentHashMap.newKeySet();
    private Cipher encryptor;
    private Cipher decryptor;

    Conn(Socket socket) throws Exception {
      this.socket = socket;
      setKey(new byte[8]);
    }

    private void setKey(byte[] key) throws Exception {
      SecretKeySpec spec = new SecretKeySpec(key, 0, 8, "DES");
      encryptor = Cipher.getInstance("DES/ECB/NoPadding");
      encryptor.init(Cipher.ENCRYPT_MODE, spec);
      decryptor = Cipher.getInstance("DES/ECB/NoPadding");
      decryptor.init(Cipher.DECRYPT_MODE, spec);
    }

    @Override
    public void run() {
      try (socket) {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[8];
        while (true) {
          in.readFully(head);
          if (head[0] != 0x1E)
            throw new IOException("Invalid frame start: " + head[0]);
          int length = 0;
          for (int i = 1; i <= 5; i++)
            length = head[1] >= '0' ? length * 10 + head[i] - '0' : length * 94 + head[i] - '!';
          if (head[1] < '0')
            length += 100000;
          byte[] body = new byte[length - 8];
          in.readFully(body);
          handle(head[7], body, head[6] - 32);
        }
      } catch (Exception e) {
        // connection ends
      } finally {
        conns.remove(this);
      }
    }

    private void handle(int type, byte[] body, int padding) throws Exception {
      if (type == 'B' || type == 'b' || type == 'N' || type == 'K')
        body = decryptor.doFinal(body);
      body = Arrays.copyOf(body, body.length - padding);
      switch (type) {
        case 'N':
          hello(new String(body, StandardCharsets.ISO_8859_1));
          break;
        case ' ':
        case 'B':
        case 'b':
          request(Msg.parse(undle(body)), type);
          break;
        default: // 'A' poll answer, 'K' key echo
          break;
      }
    }

    private void hello(String line) throws Exception {
      setKey(hex(line.substring(1, 17)));
      String sessionKey = "";
      SecureRandom random = new SecureRandom();
      while (sessionKey.length() < 16)
        sessionKey += Long.toHexString(random.nextLong()).toUpperCase();
      Msg m = new Msg();
      m.sequence = line.charAt(0);
      m.labels.put((int) 'C', "ETOCLI");
      m.tran = '#';
      m.data = String.format("%-48s", "NETSERVER GATEWAY STAND-IN") + sessionKey.substring(0, 16);
      // a remote gateway answers after the network's delay: the server relay takes up the serial key only
      // when its write of the hello completes, so an answer on the same machine could come before that
      Thread.sleep(100);
      send('B', m);
      setKey(hex(sessionKey.substring(0, 16)));
    }

    private void request(Msg m, int type) throws Exception {
      Msg r = new Msg();
      r.sequence = m.sequence;
      if ("K*".equals(m.labels.get((int) 'C'))) { // version reply after ETOCLI: the hello is granted
        r.labels.put((int) 'C', "K*");
        r.prot = '5';
        send(type, r);
        return;
      }
      r.labels.putAll(m.labels);
      r.session = m.session;
      r.server = m.server;
      r.form = m.form;
      r.prot = m.prot;
      r.data = m.data;
      if ("GATEWA".equals(m.labels.get((int) 'S'))) {
        String name = m.data.length() > 2 ? m.data.substring(2).trim().toUpperCase() : "";
        switch (m.tran) {
          case 'T':
            r.data = "T " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            break;
          case 'E':
            multicasts.add(name);
            break;
          case 'D':
            multicasts.remove(name);
            break;
          case 'F':
            multicasts.clear();
            break;
          default:
            r.tran = '$';
            r.data = "Unknown GATEWA service [" + (char) m.tran + "]";
        }
      }
      send(type == ' ' ? ' ' : 'B', r);
    }

    synchronized void send(int type, Msg m) throws Exception {
      byte[] body = dle(m.toBytes());
      int padding = 0;
      if (type != ' ') {
        padding = (8 - body.length % 8) % 8;
        body = Arrays.copyOf(body, body.length + padding);
        Arrays.fill(body, body.length - padding, body.length, (byte) ' ');
        body = encryptor.doFinal(body);
      }
      OutputStream out = socket.getOutputStream();
      out.write(0x1E);
      out.write(String.format("%05d", body.length + 8).getBytes(StandardCharsets.ISO_8859_1));
      out.write(padding + 32);
      out.write(type);
      out.write(body);
      out.flush();
    }
  }

  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** DLE coding: the first two bytes as they are, then DLE doubled (runs are left uncompressed). */
  private static byte[] dle(byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 8);
    for (int i = 0; i < b.length; i++) {
      out.write(b[i]);
      if (i >= 2 && b[i] == 16)
        out.write(16);
    }
    return out.toByteArray();
  }

  /** DLE decoding: DLE DLE is one DLE, DLE c n is n times c. */
  private static byte[] undle(byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      if (i < 2 || b[i] != 16) {
        out.write(b[i]);
      } else if (b[++i] == 16) {
        out.write(16);
      } else {
        byte c = b[i];
        for (int n = b[++i] & 0xff; n > 0; n--)
          out.write(c);
      }
    }
    return out.toByteArray();
  }

  /** One message body: sequence, operation, labels, header and data. */
  private static final class Msg {
    int sequence = ' ';
    int op = ' ';
    final Map<Integer, String> labels = new TreeMap<>();
    int server;
    int session = ' ';
    int tran = '#';
    int form;
    int prot = ' ';
    String data = "";

    static Msg parse(byte[] b) {
      Msg m = new Msg();
      int p = 0;
      m.sequence = b[p++] & 0xff;
      m.op = b[p++] & 0xff;
      while (b[p] == 28) {
        int key = b[p + 1];
        int start = p += 2;
        while (b[p] != 28 && b[p] != 29)
          p++;
        m.labels.put(key, new String(b, start, p - start, StandardCharsets.ISO_8859_1));
      }
      p++; // <GS>
      m.server = (b[p] - 32) * 96 + b[p + 1] - 32;
      m.session = b[p + 2] & 0xff;
      m.tran = b[p + 3] & 0xff;
      m.form = (b[p + 4] - 32) * 96 + b[p + 5] - 32;
      m.prot = b[p + 6] & 0xff;
      p += 7;
      m.data = new String(b, p, b.length - p, StandardCharsets.ISO_8859_1);
      return m;
    }

    byte[] toBytes() {
      ByteArrayOutputStream out = new ByteArrayOutputStream(64 + data.length());
      out.write(sequence);
      out.write(op);
      for (Map.Entry<Integer, String> e : labels.entrySet()) {
        out.write(28);
        out.write(e.getKey());
        out.writeBytes(e.getValue().getBytes(StandardCharsets.ISO_8859_1));
      }
      out.write(29);
      out.write(server / 96 % 96 + 32);
      out.write(server % 96 + 32);
      out.write(session);
      out.write(tran);
      out.write(form / 96 % 96 + 32);
      out.write(form % 96 + 32);
      out.write(prot);
      out.writeBytes(data.getBytes(StandardCharsets.ISO_8859_1));
      return out.toByteArray();
    }
  }
}
