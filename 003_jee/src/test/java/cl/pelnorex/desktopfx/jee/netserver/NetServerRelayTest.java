/*
 * Exercises NetServerConnection and NetServerServlet against a NetServerGateway that is started
 * once, on a free port, for all tests. The request method builds a message with module, type and
 * client labels. Tests send it either straight through a connection or as an HTTP POST body to the
 * servlet. The helpers fake, post and response are dynamic proxies standing in for servlet
 * container objects; they are public static so that NetSwitchRelayTest can reuse them.
 */
package cl.pelnorex.desktopfx.jee.netserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.NetServerGateway;

/** The server's NetServer relay (connection and servlet) against the gateway stand-in. */
public class NetServerRelayTest {

  static NetServerGateway gateway;

  @BeforeAll
  static void startGateway() throws Exception {
    // Port 0 lets the system choose a free port; gatewayUri reads back the port actually bound.
    gateway = new NetServerGateway(0);
  }

  @AfterAll
  static void stopGateway() throws Exception {
    gateway.close();
  }

  static URI gatewayUri() {
    return URI.create("net://localhost:" + gateway.getPort());
  }

  static NetMessage request(String module, String data) {
    NetMessage msg = new NetMessage();
    msg.setLabelText('S', module);
    msg.setLabelText('T', "PROGRAM");
    // The 'C' label's "K7" is what replies report as getClientName.
    msg.setLabelText('C', "K7");
    msg.setPayloadText(data);
    return msg;
  }

  @Test
  void requestThroughDesHandshakeIsAnswered() throws Exception {
    // Each setting of cypherAll gets its own connection, so the handshake runs once per mode.
    for (boolean cypherAll : new boolean[] {true, false}) {
      NetServerConnection conn = new NetServerConnection("test", gatewayUri(), "STATION", "0123ABCD", cypherAll);
      try {
        // The payload ends in two U+0010 characters, and they must come back unchanged.
        NetMessage reply = conn.sendAndAwaitReply(request("ECHO", "hola mundo\u0010\u0010"), 5000);
        assertEquals("hola mundo\u0010\u0010", reply.getPayloadText());
        assertEquals('#', reply.getMarker());
        assertEquals("K7", reply.getClientName());
      } finally {
        conn.close();
      }
    }
  }

  @Test
  void unreachableGatewayAndHelloTimeout() throws Exception {
    int port;
    // Binding a port and closing it again gives a port where nothing listens, so the connect
    // attempt is refused.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    NetServerConnection down = new NetServerConnection("down", URI.create("net://localhost:" + port), "ST", "12345678", true);
    Exception e = assertThrows(Exception.class, () -> down.sendAndAwaitReply(request("ECHO", "x"), 1000));
    // The refusal surfaces as an ExecutionException whose cause is ConnectException, not as a bare
    // ConnectException.
    assertTrue(e instanceof ExecutionException && e.getCause() instanceof ConnectException, e.toString());
    // This socket is bound but never accepts or writes, so no reply to the handshake arrives and
    // the 1000 ms wait ends in SocketTimeoutException.
    try (ServerSocket silent = new ServerSocket(0)) {
      NetServerConnection mute = new NetServerConnection("mute", URI.create("net://localhost:" + silent.getLocalPort()), "ST", "12345678", true);
      assertThrows(SocketTimeoutException.class, () -> mute.sendAndAwaitReply(request("ECHO", "x"), 1000));
    }
  }

  // ---- servlet, as the desktop's HTTP channel posts to it ----

  static NetServerServlet servlet() throws Exception {
    ServletContext ctx = fake(ServletContext.class, Map.of());
    NetServerServlet servlet = new NetServerServlet();
    // The keys follow fake's "name:firstArgument" rule, so getInitParameter("netserver.uri")
    // answers the gateway URI and the wait timeout is 5000.
    servlet.init(fake(ServletConfig.class, Map.of("getServletContext", ctx,
        "getInitParameter:netserver.uri", gatewayUri().toString(), "getInitParameter:netserver.wait.timeout", "5000")));
    return servlet;
  }

  @Test
  void servletRelaysEncryptionMarkedPostAndTimestamp() throws Exception {
    NetServerServlet servlet = servlet();
    try {
      // encrypted transaction as the desktop marks it: type 'B' (66), operation 'E' (69)
      NetMessage msg = request("ECHO", "datos");
      msg.setChannel(69);
      byte[] payload = MessageEncoder.buildPlainPayload(msg).toByteArray();
      // The body is one type byte followed by the plain payload, hence one byte longer than the
      // payload.
      byte[] body = new byte[payload.length + 1];
      body[0] = 66;
      System.arraycopy(payload, 0, body, 1, payload.length);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A one-element array lets the response proxy's lambda write the code back; it stays 200
      // unless sendError is called.
      int[] status = {200};
      servlet.doPost(post(body), response(out, status));
      assertEquals(200, status[0]);
      byte[] reply = out.toByteArray();
      // The reply has the same layout as the request: its first byte is the type, passed apart
      // from the remaining bytes.
      NetMessage answer = new MessageDecoder(null, false).parseBody(reply[0], ByteBuffer.wrap(Arrays.copyOfRange(reply, 1, reply.length)), 0);
      assertEquals("datos", answer.getPayloadText());
      assertEquals("K7", answer.getClientName());

      out.reset();
      servlet.doGet(fake(HttpServletRequest.class, Map.of("getParameter:action", "timestamp")), response(out, status));
      // The first byte is skipped, and ISO-8859-1 maps each remaining byte to exactly one
      // character.
      String text = new String(out.toByteArray(), 1, out.size() - 1, "ISO-8859-1");
      // The text must end with "T " and then 14 digits starting with "20".
      assertTrue(text.matches("(?s).*T 20\\d{12}$"), text);

      // A type byte followed by only two bytes is rejected through sendError(400), which the
      // status array records.
      servlet.doPost(post(new byte[] {66, 1, 2}), response(out, status));
      assertEquals(400, status[0]);
    } finally {
      servlet.destroy();
    }
  }

  public static HttpServletRequest post(byte[] body) {
    ByteArrayInputStream in = new ByteArrayInputStream(body);
    // Reading blocks on an in-memory array, so isReady is always true and the read listener is
    // ignored; isFinished turns true once no bytes remain.
    ServletInputStream sis = new ServletInputStream() {
      public int read() { return in.read(); }
      public boolean isFinished() { return in.available() == 0; }
      public boolean isReady() { return true; }
      public void setReadListener(ReadListener l) { }
    };
    return fake(HttpServletRequest.class, Map.of("getContentLength", body.length, "getInputStream", sis));
  }

  public static HttpServletResponse response(ByteArrayOutputStream out, int[] status) {
    ServletOutputStream sos = new ServletOutputStream() {
      public void write(int b) { out.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener l) { }
    };
    return (HttpServletResponse) Proxy.newProxyInstance(NetServerRelayTest.class.getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (p, m, args) -> {
          // Only sendError is recorded; setStatus and other calls have no effect on the captured
          // code.
          if (m.getName().equals("sendError"))
            status[0] = (Integer) args[0];
          // Boolean methods answer false and everything else except getOutputStream answers null.
          return m.getName().equals("getOutputStream") ? sos : m.getReturnType() == boolean.class ? false : null;
        });
  }

  /** An interface whose methods answer from the map, by "name:firstArgument" or "name"; else null, 0 or false. */
  @SuppressWarnings("unchecked")
  public static <T> T fake(Class<T> type, Map<String, Object> answers) {
    return (T) Proxy.newProxyInstance(NetServerRelayTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      // The lookup key is the method name, plus ":" and the first argument when there is one. For
      // example, getInitParameter("netserver.wait.timeout") looks up
      // "getInitParameter:netserver.wait.timeout", while getServletContext() looks up
      // "getServletContext".
      Object a = answers.get(m.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
      // With no answer, int methods give 0, boolean methods give false and all others give null.
      return a != null ? a : m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
    });
  }
}
