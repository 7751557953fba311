package cl.pelnorex.desktopfx.jee.netswitch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cl.pelnorex.desktopfx.jee.netserver.NetServerRelayTest;
import stubs.NetSwitchServer;

/** The server's NetSwitch relay (client and servlet) against the NetSwitch stand-in and a named echo client. */
class NetSwitchRelayTest {

  static NetSwitchServer netswitch;
  static Socket echo;
  static Socket silent;

  @BeforeAll
  static void start() throws Exception {
    netswitch = new NetSwitchServer(0);
    echo = program("ECHO", true);
    silent = program("SILENT", false);
  }

  @AfterAll
  static void stop() throws Exception {
    echo.close();
    silent.close();
    netswitch.close();
  }

  static URI switchUri() {
    return URI.create("tcp://localhost:" + netswitch.getPort());
  }

  /** A server program connected to the switch under a name; it answers each request with its own text. */
  static Socket program(String name, boolean answers) throws Exception {
    // Connects a plain socket to the switch and sends a Connect message that carries the program's
    // name.
    Socket socket = new Socket("localhost", netswitch.getPort());
    NetSwitchMessage connect = new NetSwitchMessage(NetSwitchMessage.Type.Connect);
    connect.setProperty("clientName", name);
    write(socket, connect);
    // Waiting for the switch's first answer ensures the name is registered before any test routes
    // a request to it.
    read(socket);
    Thread t = new Thread(() -> {
      try {
        while (true) {
          NetSwitchMessage request = read(socket);
          NetSwitchMessage reply = new NetSwitchMessage(NetSwitchMessage.Type.Reply);
          // Copying ReplyPath from the request is what lets the switch route the reply back to the
          // sender.
          reply.setLabel(NetSwitchMessage.Label.ReplyPath, request.getLabel(NetSwitchMessage.Label.ReplyPath));
          reply.setTextData(name + ":" + request.getTextData());
          // SILENT builds the reply but never sends it, which produces the timeout case.
          if (answers)
            write(socket, reply);
        }
      } catch (Exception e) {
        // closed
      }
    });
    // Daemon threads do not keep the JVM alive after the tests end.
    t.setDaemon(true);
    t.start();
    return socket;
  }

  static void write(Socket socket, NetSwitchMessage msg) throws Exception {
    ByteBuffer buf = msg.toByteBuffer();
    OutputStream out = socket.getOutputStream();
    // Writes the backing array from its position for the remaining bytes, so toByteBuffer must
    // return a heap buffer.
    out.write(buf.array(), buf.position(), buf.remaining());
    out.flush();
  }

  static NetSwitchMessage read(Socket socket) throws IOException, Exception {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    // A frame starts with a 4-byte big-endian length of the rest. The buffer keeps room for that
    // prefix, the body is read after it, and the length is put back in front, so decode sees the
    // whole frame. For example, a length of 10 gives a 14-byte array, with bytes 4 to 13 read and
    // 10 written at offset 0.
    byte[] b = new byte[in.readInt() + 4];
    in.readFully(b, 4, b.length - 4);
    ByteBuffer.wrap(b).putInt(b.length - 4);
    NetSwitchMessage msg = new NetSwitchMessage();
    msg.decode(ByteBuffer.wrap(b));
    return msg;
  }

  static NetSwitchMessage request(String server, String text) {
    NetSwitchMessage msg = new NetSwitchMessage(NetSwitchMessage.Type.Request);
    msg.setLabel(NetSwitchMessage.Label.ServerName, server);
    msg.setLabel(NetSwitchMessage.Label.ServiceName, "SERVICE");
    msg.setTextData(text);
    return msg;
  }

  @Test
  void requestRoutedToNamedClientAndBack() throws Exception {
    NetSwitchClient client = new NetSwitchClient("test", switchUri(), "RELAY", null);
    try {
      NetSwitchMessage reply = client.sendAndWait(request("ECHO", "hola"), 5000);
      assertEquals("ECHO:hola", reply.getTextData());
      // Although ECHO copied the ReplyPath label, the reply handed to the client carries none.
      assertNull(reply.getLabel(NetSwitchMessage.Label.ReplyPath));
      reply = client.sendAndWait(request("NOBODY", "x"), 5000);
      // A server name nobody registered still gets a reply: status 1, with text that names the
      // missing server.
      assertEquals(1, reply.getStatus());
      assertTrue(reply.getTextData().contains("NOBODY"));
      // SILENT never answers, so the 500 ms wait ends in SocketTimeoutException.
      assertThrows(SocketTimeoutException.class, () -> client.sendAndWait(request("SILENT", "x"), 500));
    } finally {
      client.close();
    }
  }

  @Test
  void unreachableSwitch() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    NetSwitchClient client = new NetSwitchClient("down", URI.create("tcp://localhost:" + port), "RELAY", null);
    Exception e = assertThrows(Exception.class, () -> client.sendAndWait(request("ECHO", "x"), 1000));
    // As with NetServer, a refused connection arrives wrapped in an ExecutionException.
    assertTrue(e instanceof ExecutionException && e.getCause() instanceof ConnectException, e.toString());
  }

  @Test
  void servletRelaysPostAndTimestamp() throws Exception {
    ServletContext ctx = NetServerRelayTest.fake(ServletContext.class, Map.of());
    NetSwitchServlet servlet = new NetSwitchServlet();
    servlet.init(NetServerRelayTest.fake(ServletConfig.class, Map.of("getServletContext", ctx,
        "getInitParameter:netswitch.uri", switchUri().toString(), "getInitParameter:netswitch.wait.timeout", "5000")));
    try {
      NetSwitchMessage msg = request("ECHO", "por http");
      // A caller's ReplyPath sent through the servlet must come back unchanged in its reply.
      msg.setLabel(NetSwitchMessage.Label.ReplyPath, "HTTP1/7");
      ByteBuffer buf = msg.toByteBuffer();
      // The body is the whole frame, including the 4-byte length prefix, and the servlet answers
      // with a whole frame that decode accepts directly.
      byte[] body = new byte[buf.remaining()];
      buf.get(body);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int[] status = {200};
      servlet.doPost(NetServerRelayTest.post(body), NetServerRelayTest.response(out, status));
      NetSwitchMessage reply = new NetSwitchMessage();
      reply.decode(ByteBuffer.wrap(out.toByteArray()));
      assertEquals("ECHO:por http", reply.getTextData());
      assertEquals("HTTP1/7", reply.getLabel(NetSwitchMessage.Label.ReplyPath));

      out.reset();
      servlet.doGet(NetServerRelayTest.fake(HttpServletRequest.class, Map.of("getParameter:action", "timestamp")),
          NetServerRelayTest.response(out, status));
      reply = new NetSwitchMessage();
      reply.decode(ByteBuffer.wrap(out.toByteArray()));
      // The timestamp reply text is exactly 14 digits starting with "20", with no "T " prefix as
      // on the NetServer servlet.
      assertTrue(reply.getTextData().matches("20\\d{12}"), reply.getTextData());
      // The status is still 200, so neither call went through sendError.
      assertEquals(200, status[0]);
    } finally {
      servlet.destroy();
    }
  }
}
