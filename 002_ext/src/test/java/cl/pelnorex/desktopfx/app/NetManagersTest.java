package cl.pelnorex.desktopfx.app;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.netserver.NetServerClient;
import cl.pelnorex.desktopfx.netserver.NetServerManager;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.desktopfx.netswitch.NetSwitchClient;
import cl.pelnorex.desktopfx.netswitch.NetSwitchException;
import cl.pelnorex.desktopfx.netswitch.NetSwitchManager;
import cl.pelnorex.desktopfx.netswitch.NetSwitchMessage;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.NetServerGateway;
import stubs.NetSwitchServer;

/**
 * A plugin-like caller of the desktop's NetServer and NetSwitch managers: socket channels to the stand-ins started
 * here; HTTP and websocket channels through the deployed server's relays (-Ddesktopfx.url), whose web.xml points
 * them at the stand-ins that .ci/run starts on ports 7001 and 7002.
 */
class NetManagersTest {

	/**
	 * Served for every codebase path except startup.jnlp; assertNetServerJobs asks the client for
	 * the ECO-LAYOUT layout and fills its NOMBRE and MONTO fields.
	 */
	static final String LAYOUT = "VR:1.0:ECO-LAYOUT\nA:10:NOMBRE\nN:5:MONTO\nCS:2:CHECKSUM:ZZ\n";
	/**
	 * Null unless the JVM was started with the property, in which case overTheServerRelays is
	 * skipped.
	 */
	static final String WAR = System.getProperty("desktopfx.url");

	static NetServerGateway gateway;
	static NetSwitchServer netswitch;
	static HttpServer codebase;
	/**
	 * Built once in start and shared by every test; no test releases it.
	 */
	static DesktopCore core;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets each stub bind a free port, which the tests read back through getPort.
		gateway = new NetServerGateway(0);
		netswitch = new NetSwitchServer(0);
		// the codebase: the startup data (HTTPS port 8443, empty startup) and the layouts
		codebase = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The context takes every path under /desktopfx/; only a path ending in /startup.jnlp gets
		// the fixed bytes, any other gets LAYOUT.
		codebase.createContext("/desktopfx/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("/startup.jnlp")
				? new byte[] { 0, (byte) 0x94, 0, 0x20, (byte) 0xFB, 0, 0 }
				: LAYOUT.getBytes(StandardCharsets.UTF_8);
			// The exact length is sent up front, so the body is written with a fixed length and
			// the exchange is closed after it.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		codebase.start();
		// Must be set before the DesktopCore below is constructed so the core loads from this
		// local codebase.
		System.setProperty("desktopfx.codebase", "http://localhost:" + codebase.getAddress().getPort() + "/desktopfx/");
		CountDownLatch started = new CountDownLatch(1);
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs in this
			// JVM; the catch counts the latch down so await does not block forever.
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyStarted) {
			started.countDown();
		}
		started.await();
		// The Stage and core must be created on the FX thread, so the constructor runs through
		// runLater and the test thread waits up to 30 seconds for it.
		FutureTask<DesktopCore> task = new FutureTask<>(() -> new DesktopCore(null, new Stage()));
		Platform.runLater(task);
		core = task.get(30, TimeUnit.SECONDS);
	}

	@AfterAll
	static void stop() throws Exception {
		gateway.close();
		netswitch.close();
		codebase.stop(0);
	}

	static void assertNetServerJobs(NetServerClient client) throws Exception {
		assertEquals("hola", client.execute("ECHO.PROGRAM", "hola", false, 10000).getData());
		// Fourteen digits beginning with 20.
		assertTrue(client.getTimestamp().matches("20\\d{12}"));
		NetServerMessage msg = new NetServerMessage();
		msg.setLayout(client.getLayout("ECO-LAYOUT"));
		msg.initFields();
		msg.setString("NOMBRE", "JUAN");
		msg.setInteger("MONTO", 42);
		NetServerMessage reply = client.execute("ECHO.PROGRAM", msg, true, 10000);
		// The reply must reuse the very layout object the client returned, not an equal copy.
		assertSame(msg.getLayout(), reply.getLayout());
		assertEquals("JUAN", reply.getString("NOMBRE"));
		assertEquals(42, reply.getInteger("MONTO"));
	}

	@Test
	void netServerOverSocketThenReleased() throws Exception {
		NetServerManager manager = new NetServerManager(core, "clave".toCharArray());
		manager.createChannel("GW", new URI("net://localhost:" + gateway.getPort()), new URI("layouts"), true, false);
		NetServerClient client = manager.createClient("GW", "plugin", null);
		assertNetServerJobs(client);

		CompletableFuture<MulticastEvent> received = new CompletableFuture<>();
		client.subscribe("NOTICIAS", received::complete);
		assertEquals(1, gateway.publish("NOTICIAS", "nueva"));
		MulticastEvent event = received.get(10, TimeUnit.SECONDS);
		assertEquals("NOTICIAS", event.getName());
		assertEquals("nueva", event.getData(NetServerMessage.class).getData());

		manager.release();
		// After release the client is no longer alive and any further execute fails.
		assertFalse(client.isAlive());
		assertThrows(Exception.class, () -> client.execute("ECHO.PROGRAM", "x"));
	}

	@Test
	void netServerUnreachableAndHelloTimeout() throws Exception {
		NetServerManager manager = new NetServerManager(core, "clave".toCharArray());
		// Nobody calls accept on this socket, yet the OS still completes connections into its
		// backlog, so a client connects and then waits for a hello that never comes.
		try (ServerSocket silent = new ServerSocket(0)) {
			int free;
			// A port found free by binding and closing; nothing listens on it afterwards, so
			// connecting is refused.
			try (ServerSocket s = new ServerSocket(0)) {
				free = s.getLocalPort();
			}
			manager.createChannel("DOWN", new URI("net://localhost:" + free), new URI("layouts"), true, false);
			// ConnectException comes from the closed port, SocketTimeoutException from the silent
			// one after the 1000 ms limit.
			assertThrows(ConnectException.class, () -> manager.createClient("DOWN", "plugin", null).execute("ECHO.X", "x", false, 1000));
			manager.createChannel("MUTE", new URI("net://localhost:" + silent.getLocalPort()), new URI("layouts"), true, false);
			assertThrows(SocketTimeoutException.class, () -> manager.createClient("MUTE", "plugin", null).execute("ECHO.X", "x", false, 1000));
		} finally {
			manager.release();
		}
	}

	/**
	 * A server program on the switch under the name ECHO: answers each request with its text, but service MUDO;
	 * service ROTO gets a reply with a label code that no desktop knows.
	 */
	static Socket echoProgram(int port) throws Exception {
		Socket socket = new Socket("localhost", port);
		NetSwitchMessage connect = new NetSwitchMessage(NetSwitchMessage.Type.Connect);
		connect.putText("clientName", "ECHO");
		// The switch's answer to the connect is read and dropped here, so the loop below sees only
		// requests.
		write(socket, connect);
		read(socket);
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					NetSwitchMessage request = read(socket);
					NetSwitchMessage reply = new NetSwitchMessage(NetSwitchMessage.Type.Reply);
					// Copying the request's ReplyPath lets the switch route the reply back to the
					// caller.
					reply.putLabel(NetSwitchMessage.Label.ReplyPath, request.getLabel(NetSwitchMessage.Label.ReplyPath));
					reply.setText("ECHO:" + request.getText());
					if ("ROTO".equals(request.getLabel(NetSwitchMessage.Label.ServiceName))) {
						// The encoded reply is split after its first 9 bytes and three bytes are
						// inserted there; the leading length is rewritten to cover them, so a
						// 30-byte reply becomes 33 bytes with 29 in its prefix.
						ByteBuffer buffer = reply.toBuffer();
						byte[] bytes = new byte[buffer.remaining() + 3];
						buffer.get(bytes, 0, 9);
						bytes[9] = (byte) 200;
						bytes[10] = 1;
						bytes[11] = 'x';
						buffer.get(bytes, 12, buffer.remaining());
						ByteBuffer.wrap(bytes).putInt(0, bytes.length - 4);
						socket.getOutputStream().write(bytes);
					}
					else if (!"MUDO".equals(request.getLabel(NetSwitchMessage.Label.ServiceName)))
						write(socket, reply);
				}
			} catch (Exception closed) {
				// ends with the socket
			}
		});
		// Daemon, so a thread blocked on the socket does not keep the JVM alive; it ends when the
		// socket closes.
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	static void write(Socket socket, NetSwitchMessage msg) throws Exception {
		ByteBuffer buffer = msg.toBuffer();
		OutputStream out = socket.getOutputStream();
		// Writes only the buffer's remaining bytes from its backing array, honouring its offset
		// and position.
		out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		out.flush();
	}

	static NetSwitchMessage read(Socket socket) throws Exception {
		// DataInputStream does not read ahead, so a fresh one per call loses no bytes of the next
		// message.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readInt();
		// The 4-byte prefix counts only the bytes after it; it is put back in front because
		// fromBuffer is given the whole frame.
		ByteBuffer buffer = ByteBuffer.allocate(length + 4).putInt(length);
		in.readFully(buffer.array(), 4, length);
		NetSwitchMessage msg = new NetSwitchMessage();
		msg.fromBuffer(buffer.rewind());
		return msg;
	}

	static void assertNetSwitchJobs(NetSwitchClient client) throws Exception {
		assertEquals("ECHO:hola", client.sendRequest("ECHO.SERVICIO", "hola", 10000).getText());
		// A service with no program behind it yields a reply with a non-zero status rather than an
		// exception.
		assertNotEquals(0, client.sendRequest("NADIE.SERVICIO", "x", 10000).getStatus());
	}

	@Test
	void netSwitchBetweenClientsOverSocketThenReleased() throws Exception {
		try (Socket program = echoProgram(netswitch.getPort())) {
			NetSwitchManager manager = new NetSwitchManager(core, "clave".toCharArray());
			manager.createChannel("SW", new URI("tcp://localhost:" + netswitch.getPort()), new URI("layouts"), "DESKTOP", "clave");
			NetSwitchClient client = manager.createClient("SW", "plugin", null);
			assertNetSwitchJobs(client);
			// The 500 ms limit expires because MUDO is never answered.
			assertThrows(SocketTimeoutException.class, () -> client.sendRequest("ECHO.MUDO", "x", 500));

			CompletableFuture<MulticastEvent> received = new CompletableFuture<>();
			client.subscribe("AVISOS", received::complete);
			NetSwitchMessage multicast = new NetSwitchMessage(NetSwitchMessage.Type.Multicast);
			multicast.putLabel(NetSwitchMessage.Label.ServiceName, "AVISOS");
			multicast.setText("aviso");
			// Written through the ECHO program's socket, so the switch delivers it to the AVISOS
			// subscriber.
			write(program, multicast);
			MulticastEvent event = received.get(10, TimeUnit.SECONDS);
			assertEquals("aviso", event.getData(NetSwitchMessage.class).getText());

			manager.release();
			assertFalse(client.isAlive());
		}
	}

	@Test
	void netSwitchUnreachable() throws Exception {
		int free;
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		NetSwitchManager manager = new NetSwitchManager(core, "clave".toCharArray());
		manager.createChannel("DOWN", new URI("tcp://localhost:" + free), new URI("layouts"), "DESKTOP", "clave");
		assertThrows(ConnectException.class, () -> manager.createClient("DOWN", "plugin", null).sendRequest("ECHO.X", "x", 1000));
		manager.release();
	}

	@Test
	void overTheServerRelays() throws Exception {
		// A failed assumption marks the test skipped, not failed.
		assumeTrue(WAR != null, "no deployed server (-Ddesktopfx.url)");
		URI war = URI.create(WAR.endsWith("/") ? WAR : WAR + "/");
		URI ws = URI.create("ws" + war.toString().substring(4));
		NetServerManager servers = new NetServerManager(core, "clave".toCharArray());
		NetSwitchManager switches = new NetSwitchManager(core, "clave".toCharArray());
		try (Socket program = echoProgram(7002)) {
			servers.createChannel("HTTP", war.resolve("netserver"), new URI("layouts"), true, false);
			servers.createChannel("WS", ws.resolve("netserverws"), new URI("layouts"), true, false);
			switches.createChannel("HTTP", war.resolve("netswitch"), new URI("layouts"), "DESKTOP", "clave");
			switches.createChannel("WS", ws.resolve("netswitchws"), new URI("layouts"), "DESKTOP", "clave");
			// The same jobs as on the socket channels, once through each relay.
			for (String channel : new String[] { "HTTP", "WS" }) {
				assertNetServerJobs(servers.createClient(channel, "plugin", null));
				assertNetSwitchJobs(switches.createClient(channel, "plugin", null));
			}
			// the websocket channel (HTTP has no multicasts): three multicasts written back to back, which the relay may
			// forward in one frame
			NetSwitchClient client = switches.createClient("WS", "plugin", null);
			BlockingQueue<MulticastEvent> received = new LinkedBlockingQueue<>();
			client.subscribe("AVISOS", received::add);
			// The three frames are concatenated and sent in one write so they reach the switch
			// together.
			ByteArrayOutputStream three = new ByteArrayOutputStream();
			for (int i = 1; i <= 3; i++) {
				NetSwitchMessage multicast = new NetSwitchMessage(NetSwitchMessage.Type.Multicast);
				multicast.putLabel(NetSwitchMessage.Label.ServiceName, "AVISOS");
				multicast.setText("aviso" + i);
				ByteBuffer buffer = multicast.toBuffer();
				three.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
			}
			program.getOutputStream().write(three.toByteArray());
			// A full request round trip through the same websocket, made before the multicasts are
			// polled.
			assertEquals("ECHO:hola", client.sendRequest("ECHO.SERVICIO", "hola", 10000).getText());
			for (int i = 1; i <= 3; i++) {
				// poll returns null after 10 seconds, which assertNotNull then reports.
				MulticastEvent event = received.poll(10, TimeUnit.SECONDS);
				assertNotNull(event);
				assertEquals("aviso" + i, event.getData(NetSwitchMessage.class).getText());
			}
			// a reply that the websocket channel cannot read ends the request that waits without a timeout
			NetSwitchClient waiting = switches.createClient("WS", "plugin", null);
			// Runs the call on another thread and aborts it after 30 seconds, so a hang fails the
			// test instead of blocking it.
			assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> assertThrows(NetSwitchException.class, () -> waiting.sendRequest("ECHO.ROTO", "x", 0)));
		} finally {
			// In finally, so both managers are released even when an assertion fails;
			// try-with-resources then closes the program socket, ending its thread.
			servers.release();
			switches.release();
		}
	}
}
