package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.layout.Layout;
import cl.pelnorex.desktopfx.layout.LayoutLoader;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

/**
 * Communication channel to a NetSwitch hub.
 * 
 *
 */
public abstract class NetSwitchChannel {

	/**
	 * A channel belongs to one manager and removes itself from it in release().
	 */
	private final NetSwitchManager	manager;
	private final String			name;
	private final URI				netSwitchURI;
	private final URI				layoutURI;
	private final String			clientName;
	private final String			clientPass;
	private final LayoutLoader		layoutLoader;
	private final CopyOnWriteArrayList<ConnectionListener>	listeners;
	/**
	 * Live clients, keyed by client id. Replies are routed through this map, so a client that is
	 * not registered here gets none.
	 */
	private final ConcurrentHashMap<String, NetSwitchClient> clients;
	private final AtomicInteger 	multicastMessages;
	private final AtomicInteger 	writerMessages;
	private final AtomicInteger 	readerMessages;
	private final AtomicInteger 	readerBytes;
	private final AtomicInteger 	writerBytes;
	/**
	 * One counter feeds both client ids and reply paths, so no two values handed out by a channel
	 * repeat. resetCounters() leaves it alone, so ids stay unique across reconnects.
	 */
	private final AtomicInteger		clientSequence;
	private volatile boolean 		logChannelErrors;
	private final AtomicBoolean		connected;
	/**
	 * This flag is set only while holding lock. It is read without the lock for the fast path in
	 * connect().
	 */
	private volatile boolean 		connecting;
	private final Object 			lock;
	/**
	 * A non-null value means the channel has been released. It is never cleared, and connect()
	 * throws it.
	 */
	private volatile RuntimeException failure;
	private volatile boolean		clientCreateTraced;


	///	----------------------------------------------------------------
	///	Constructor and teardown:
	///	----------------------------------------------------------------

	/**
	 * Creates a new NetSwitchChannel.
	 * 
	 * @param manager NetSwitchManager.
	 * @param name Channel name.
	 * @param netSwitchURI NetSwitch URI.
	 * @param layoutURI Layouts base URI.
	 * @param clientName Client name.
	 * @param clientPass Client password.
	 * @throws Exception If an error occurs during initialization.
	 */
	NetSwitchChannel(NetSwitchManager manager,
			String name, URI netSwitchURI, URI layoutURI,
			String clientName, String clientPass) throws Exception {
		///	Sanity checks:
		if (manager == null) 
			throw new NullPointerException("manager is null");
		if ((name == null) || (name.isEmpty()))
			throw new NullPointerException("name is null or empty");
		if (netSwitchURI == null)
			throw new NullPointerException("switchURI is null");
		if (layoutURI == null)
			throw new NullPointerException("layoutURI is null");
		if ((clientName == null) || (clientName.isEmpty()))
			throw new NullPointerException("clientName is null or empty");
		///	Initialize:
		this.manager		= manager;
		this.name			= name;
		this.netSwitchURI	= netSwitchURI;
		this.layoutURI		= layoutURI;
		this.clientName		= clientName;
		// clientPass is not checked and may be null. It is sent as is in the connect handshake.
		this.clientPass		= clientPass;
		// Each channel has its own loader, built from the manager's core, so the manager must
		// already hold a usable core.
		this.layoutLoader	= new LayoutLoader(this.manager.getCore(), this.layoutURI);
		this.listeners		= new CopyOnWriteArrayList<ConnectionListener>();
		this.clients		= new ConcurrentHashMap<String, NetSwitchClient>();
		this.multicastMessages = new AtomicInteger(0);
		this.readerBytes	= new AtomicInteger(0);
		this.readerMessages = new AtomicInteger(0);
		this.writerBytes	= new AtomicInteger(0);
		this.writerMessages = new AtomicInteger(0);
		this.connected		= new AtomicBoolean(false);
		this.clientSequence	= new AtomicInteger(0);
		this.lock			= new Object();
		// Channel errors are logged unless a caller turns this off.
		this.logChannelErrors = true;
	}	//	NetSwitchChannel()


	///	----------------------------------------------------------------
	///	General properties, both configuration and state:
	///	----------------------------------------------------------------

	/**
	 * Gets the associated NetSwitchManager.
	 * 
	 * @return NetSwitch manager.
	 */
	public final NetSwitchManager getManager() {
		return (this.manager);
	}	//	getManager()

	/**
	 * Gets the channel name.
	 * 
	 * @return Channel name.
	 */
	public final String getName() {
		return (this.name);
	}	//	getName()

	/**
	 * Gets the NetSwitch URI;
	 * 
	 * @return NetSwitch URI.
	 */
	public final URI getNetSwitchURI() {
		return (this.netSwitchURI);
	}	//	getNetSwitchURI()

	/**
	 * Gets the net layouts base URI.
	 * 
	 * @return Layouts URI.
	 */
	public final URI getLayoutURI() {
		return (this.layoutURI);
	}	//	getLayoutURI()

	/**
	 * Gets the configured client name.
	 * 
	 * @return Client name.
	 */
	public final String getClientName() {
		return (this.clientName);
	}	//	getClientName()

	/**
	 * Gets the configured client password.
	 * 
	 * @return Client password.
	 */
	public final String getClientPass() {
		return (this.clientPass);
	}	//	getClientPass()

	/**
	 * Tests whether the NetSwitchChannel is connected.
	 * 
	 * @return Connection state.
	 */
	public final boolean isConnected() {
		return (this.connected.get());
	}	//	isConnected()

	/**
	 * Checks whether the channel is with no errors.
	 * 
	 * @return Channel state: True if it is working properly, or false if it has reported an error.
	 */
	public final boolean isAlive() {
		return ((this.failure == null));
	}	//	isAlive()

	/**
	 * Gets the DesktopCore configuration.
	 */
	final DesktopConfig getConfig2() {
		return (this.manager.getCore().getConfig());
	}	//	getConfig2()


	///	----------------------------------------------------------------
	///	Connection listeners:
	///	----------------------------------------------------------------

	/**
	 * Adds a connection listener to this NetSwitchChannel.
	 * 
	 * @param listener Connection listener.
	 */
	public final void addListener(ConnectionListener listener) {
		///	Sanity checks:
		if (listener == null)
			throw new NullPointerException("connection listener is null");
		this.listeners.addIfAbsent(listener);
	}	//	addListener()

	/**
	 * Removes a connection listener from this NetSwitchChannel.
	 * 
	 * @param listener Connection listener.
	 */
	public final void removeListener(ConnectionListener listener) {
		///	Sanity checks:
		if (listener == null)
			throw new NullPointerException("connection listener is null");
		this.listeners.remove(listener);
	}	//	removeListener()

	/**
	 * Fires only on a real transition: getAndSet returns the old value, so repeated calls with the
	 * same state notify nobody. Listeners run later on the JavaFX thread, not on the caller's
	 * thread.
	 */
	private void setConnected(boolean state) {
		///	Do we have a state change?
		if (this.connected.getAndSet(state) == state) {
			///	No: Nothing else to do.
			return;
		}
		///	Notify listeners:
		Platform.runLater(() -> {
			// State and channel are captured by value, so the callback reports the transition that
			// queued it even if the state changed again since.
			final boolean					connected = state;
			final NetSwitchChannel			channel = this;
			// This iterates a copy-on-write snapshot, so listeners added or removed during
			// notification do not affect this round.
			for (ConnectionListener listener : this.listeners) {
				// A throwing listener is logged and skipped, so the rest are still notified.
				try {
					///	Notify:
					listener.connectionStateChanged(channel, connected);
				} catch(Throwable t) {
					Log.severe(t, "Error calling connection listener of %s", channel.getName());
				}
			}
		});
	}	//	setConnected()


	///	----------------------------------------------------------------
	///	Tracing management:
	///	----------------------------------------------------------------

	/**
	 * Checks if the NetSwitchChannel is under trace.
	 * 
	 * @return Trace state.
	 */
	public final boolean isTracing() {
		return (this.manager.isTracing());
	}	//	isTracing()

	/**
	 * Does nothing unless the manager is tracing, so the hex dump is built only when it will be
	 * logged.
	 */
	final void traceMessage(ByteBuffer buffer, boolean asText) {
		///	Sanity checks:
		if (this.isTracing() == false)
			return;
		///	Emit a trace entry:
		Log.info(ByteBufferUtils.hexDump(buffer, asText));
	}	//	traceMessage()


	///	----------------------------------------------------------------
	///	Statistics counters:
	///	----------------------------------------------------------------

	/**
	 * Gets the number of received multicast messages.
	 * 
	 * @return Message count.
	 */
	public final int getMulticastMessages() {
		return (this.multicastMessages.get());
	}	//	getMulticastMessages()

	/**
	 * Gets the total number of bytes that have been read from the NetSwitchChannel.
	 * 
	 * @return Byte count.
	 */
	public final int getReaderBytes() {
		return (this.readerBytes.get());
	}	//	getReaderBytes()

	/**
	 * Gets the total number of messages that have been read from the NetSwitchChannel.
	 * 
	 * @return Message count.
	 */
	public final int getReaderMessages() {
		return (this.readerMessages.get());
	}	//	getReaderMessages()

	/**
	 * Gets the total number of bytes that have been written to the NetSwitchChannel.
	 * 
	 * @return Byte count.
	 */
	public final int getWriterBytes() {
		return (this.writerBytes.get());
	}	//	getWriterBytes()

	/**
	 * Gets the total number of messages that have been written to the NetSwitchChannel.
	 * 
	 * @return Message count.
	 */
	public final int getWriterMessages() {
		return (this.writerMessages.get());
	}	//	getWriterMessages()

	/**
	 * On int overflow a counter drops back to 0 instead of staying negative. The message counter
	 * is bumped once per call, whatever byteCount is.
	 */
	final void recordRead(int byteCount) {
		///	Increment read bytes:
		if (this.readerBytes.addAndGet(byteCount) < 0)
			this.readerBytes.set(0);
		///	Increment message counter:
		if (this.readerMessages.incrementAndGet() < 0)
			this.readerMessages.set(0);
	}	//	recordRead()

	final void recordWrite(int byteCount) {
		///	Increment write bytes:
		if (this.writerBytes.addAndGet(byteCount) < 0)
			this.writerBytes.set(0);
		///	Increment message counter:
		if (this.writerMessages.incrementAndGet() < 0)
			this.writerMessages.set(0);
	}	//	recordWrite()

	/**
	 * clientSequence is not reset, see the field note.
	 */
	private void resetCounters() {
		this.multicastMessages.set(0);
		this.readerBytes.set(0);
		this.readerMessages.set(0);
		this.writerBytes.set(0);
		this.writerMessages.set(0);
	}	//	resetCounters()


	///	----------------------------------------------------------------
	///	Layouts management:
	///	----------------------------------------------------------------

	/**
	 * Checks, whether layout signatures will be verified.
	 * 
	 * @return On/off.
	 */
	public final boolean getVerifyLayoutSignatures() {
		return (this.layoutLoader.getVerifyLayoutSignatures());
	}	//	getVerifyLayoutSignatures()

	/**
	 * Allows or denies verification of layouts signatures during layout loading.
	 * 
	 * @param state On/off.
	 */
	public final void setVerifyLayoutSignatures(boolean state) {
		this.layoutLoader.setVerifyLayoutSignatures(state);
	}	//	setVerifyLayoutSignatures()

	/**
	 * Retrieves an UI layout from the server.
	 * 
	 * @param layoutName Layout name.
	 * @return UI layout.
	 * @throws Exception If an error occurs when loading the layout.
	 */
	public final Layout getLayout(String layoutName) throws Exception {
		///	Retrieve layout through the layout loader:
		return (this.layoutLoader.getLayout(layoutName));
	}	//	getLayout()


	///	----------------------------------------------------------------
	///	NetSwitchClient management:
	///	----------------------------------------------------------------

	/**
	 * Gets all the NetSwitch clients that are registered to this NetSwitchChannel.
	 * 
	 * @return Clients collection.
	 */
	public final Collection<NetSwitchClient> getClients() {
		// Returns a read-only live view of the map values. Clients created or closed later show up
		// in it.
		return (Collections.unmodifiableCollection(this.clients.values()));
	}	//	getClients()

	/**
	 * Creates and returns a client to the NetSwitch channel.
	 * 
	 * @param description Client description.
	 * @return NetSwitchClient.
	 */
	public final NetSwitchClient createClient(String description, DesktopTask task) {
		///	Sanity checks:
		if ((description == null) || (description.isEmpty()))
			throw new NullPointerException("description is null or empty");
		///	Notify trace:
		if (this.clientCreateTraced == false) {
			// This is logged once per channel, on the first client created.
			Log.info("NetSwitchChannel=[%s] switchURI=[%s] layoutURI=[%s] clientName=[%s] trace=[%s]", 
					this.getName(), this.getNetSwitchURI(), this.getLayoutURI(), this.getClientName(), this.isTracing());
			this.clientCreateTraced = true;
		}
		///	Create and register the client:
		final NetSwitchClient	client = this.newClient(this.name + ((Integer)this.clientSequence.incrementAndGet()).toString(), description, task);
		// Client ids are the channel name followed by the next sequence value, e.g. channel "main"
		// gives "main1", then "main2" after another id or reply path has used 2.
		this.clients.put(client.getId(), client);
		return (client);
	}	//	createClient()

	/**
	 * After this, replies addressed to the client are discarded by routeReply().
	 */
	final void removeClient(NetSwitchClient client) {
		this.clients.remove(client.getId());
	}	//	removeClient()

	/**
	 * Each transport builds its own client type. The id it receives is already unique within the
	 * channel.
	 */
	abstract NetSwitchClient newClient(String clientId, String description, DesktopTask task);


	///	----------------------------------------------------------------
	///	Message handling:
	///	----------------------------------------------------------------

	final String nextReplyPath(String clientId) {
		// Reply paths are "<clientId>/<n>", e.g. "main1/7". routeReply() splits at the first '/',
		// so a client id, and therefore a channel name, must not contain '/'.
		return (clientId + '/' + ((Integer)this.clientSequence.incrementAndGet()).toString());
	}	//	nextReplyPath()

	/**
	 * The message is traced and counted before writing. The byte count is remaining() taken before
	 * writeBuffer() consumes the buffer.
	 */
	final void sendMessage(NetSwitchMessage nsmsg) throws Exception {
		///	Convert to buffer and write to channel:
		final ByteBuffer	buffer = nsmsg.toBuffer();
		this.traceMessage(buffer, false);
		this.recordWrite(buffer.remaining());
		this.writeBuffer(buffer);
	}	//	sendMessage()

	abstract void writeBuffer(ByteBuffer buffer) throws Exception;

	/**
	 * Replies with no reply path, no '/', an empty client id, or an unknown client are dropped
	 * silently.
	 */
	final void routeReply(NetSwitchMessage nsmsg) throws Exception {
		///	Extract route:
		String clientId, replyPath = nsmsg.getLabel(NetSwitchMessage.Label.ReplyPath);
		if ((replyPath == null) || (replyPath.isEmpty()))
			return;
		int		sep = replyPath.indexOf('/');
		// sep == 0 means the path starts with '/', leaving the client id empty.
		if (sep <= 0)
			return;
		clientId = replyPath.substring(0, sep);
		///	Locate destination client:
		final NetSwitchClient	client = this.clients.get(clientId);
		if (client == null)	{
			///	Discard:
			return;
		}
		///	Route:
		client.onReply(replyPath, nsmsg);
	}	//	routeReply()

	/**
	 * Messages without a service name are ignored and not counted. The service name is the
	 * multicast group.
	 */
	final void dispatchMulticast(NetSwitchMessage nsmsg) throws Exception {
		///	Extract the multicast group:
		final String	name = nsmsg.getLabel(NetSwitchMessage.Label.ServiceName);
		if ((name == null) || (name.isEmpty()))
			return;
		///	Count:
		if (this.multicastMessages.incrementAndGet() < 0)
			this.multicastMessages.set(0);
		///	Route:
		boolean		handled = false;
		// dispatchMulticast is evaluated before "|| handled", so every client gets the message.
		// Putting handled first would short-circuit and skip the rest after the first hit.
		for (NetSwitchClient client : this.clients.values()) 
			handled = (client.dispatchMulticast(name, nsmsg)) || handled;
		///	Unhandled?
		if (!handled) {
			///	Notify the NetSwitch server to remove the multicast group:
			final NetSwitchMessage	request = new NetSwitchMessage();
			// When no client handles the group, the server is asked to stop sending it. This is
			// how a group left by unsubscribe() is finally disabled on the server.
			request.putLabel(NetSwitchMessage.Label.ServerName, "NETSWITCH");
			request.putLabel(NetSwitchMessage.Label.ServiceName, "MCAST_DISABLE");
			request.setText(name);
			this.sendMessage(request);
		}
	}	//	dispatchMulticast()


	///	----------------------------------------------------------------
	///	Connection management:
	///	----------------------------------------------------------------

	final void connect(NetSwitchClient client, long timeout) throws Exception {
		// A released channel never reconnects. Every caller gets the same recorded failure.
		final RuntimeException	failure = this.failure;
		if (failure != null)
			throw (failure);
		// This is the lock-free fast path. A caller that arrives while another thread holds the
		// lock waits on it and then re-checks below.
		if ((this.connected.get()) || (this.connecting))
			return;
		///	Exclusively connect the channel:
		synchronized (this.lock) {
			if ((this.connected.get()) || (this.connecting))
				return;
			try {
				// Counters restart on every connection attempt, so the statistics cover the
				// current connection only.
				this.connecting = true;
				///	Reset counters:
				this.resetCounters();
				///	Perform custom connection:
				this.onConnect();
				///	Handshake and verify protocol version:
				final NetSwitchMessage	request = new NetSwitchMessage(NetSwitchMessage.Type.Connect);
				// The handshake sends protocol version 10 and accepts only a reply that echoes
				// exactly 10. Both literals must change together.
				request.putInteger("protocolVersion", 10);
				request.putText("clientName", this.getClientName());
				request.putText("clientPass", this.getClientPass());
				// The handshake goes through the requesting client. It runs while connected is
				// still false, so it must not call connect() again.
				final NetSwitchMessage	reply = client.request(request, timeout);
				if (reply.getStatus() != 0)
					throw new NetSwitchException(reply.getText());
				Integer	protocol = reply.getInteger("protocolVersion");
				// A missing version counts as a mismatch. The error message then shows "null".
				if ((protocol == null) || (protocol != 10))
					throw new NetSwitchException("Invalid clients protocol version: " + String.valueOf(protocol));
				///	Set channel as available and fire events:
				this.setConnected(true);
			} catch(Throwable t) {
				///	Close channel:
				this.handleError(t, true);
				///	Notify exception:
				throw (t);
			} finally {
				///	Clear the connecting flag:
				this.connecting = false;
			}
		}
	}	//	connect()

	///	Custom connection.
	void onConnect() throws Exception {
		//	NOOP.
	}


	///	----------------------------------------------------------------
	///	Error and reset handling:
	///	----------------------------------------------------------------

	/**
	 * Tests whether the NetSwitchChannel reports channel errors on the debug logs.
	 * 
	 * @return Flag state.
	 */
	public final boolean getLogChannelErrors() {
		// Controls logging in handleError() only when the caller asked for it. release() never
		// logs.
		return (this.logChannelErrors);
	}	//	getLogChannelErrors();

	/**
	 * Sets the flag which defines whether NetSwitchChannel should report channel errors on the debug logs.
	 * 
	 * @param flag On/off.
	 */
	public final void setLogChannelErrors(boolean flag) {
		this.logChannelErrors = flag;
	}	//	setLogChannelErrors();

	/**
	 * Releases all the resources used by this NetSwitchChannel and removes it from its NetSwitchManager.
	 */
	public final void release() {
		// Only the first call does anything. The failure is set before the teardown, so isAlive()
		// and connect() already see the channel as dead while clients are failed. Then each client
		// gets the same failure, which makes its getChannel() throw. Removal from the manager
		// comes last.
		if (this.failure != null)
			return;
		///	Mark as dead:
		this.failure = new NetSwitchException("NetSwitchChannel has been closed");
		///	Close, mark as disconnected and notify state change:
		this.handleError(this.failure, false);
		///	Mark clients as failed:
		for (NetSwitchClient client : this.clients.values())
			client.setFailure(this.failure);
		///	Remove from NetSwitch manager:
		this.manager.removeChannel(this);
	}	//	release()

	/**
	 * Runs the transport reset first and counters next. Each client's onError() follows, isolated
	 * so one throwing client does not stop the rest. The disconnected state is published last, so
	 * listeners see it only after pending requests were failed.
	 */
	final void handleError(Throwable error, boolean logException) {
		///	Notify reset:
		if ((logException) && (this.logChannelErrors))
			Log.severe(error, "Communication channel is stopping");
		this.onReset();
		this.resetCounters();
		///	Fail pending sender promises:
		for (NetSwitchClient client : this.clients.values()) {
			try {
				client.onError(error);
			} catch(Throwable ignore) {
				Log.severe(ignore, "Could not cancel client request sender");
			}
		}
		///	Set channel as unavailable and fire events:
		this.setConnected(false);
	}	//	handleError()

	///	Custom reset.
	void onReset() {
		//	NOOP.
	}


	///	----------------------------------------------------------------
	///	Protocol handling:
	///	----------------------------------------------------------------

	static NetSwitchChannel createChannel(NetSwitchManager manager, String name,
			URI netSwitchURI, URI layoutURI,
			String clientName, String clientPassword) throws Exception {
		///	Create the backend for the specified protocol:
		switch (netSwitchURI.getScheme()) {
		// "tcp" and "sec" share one class. The last flag selects SSL.
		case "tcp":		//	Plain TCP.
			return (new SocketNetSwitchChannel(manager, name, netSwitchURI, layoutURI, clientName, clientPassword, false));
		case "sec":		//	SSL over TCP.
			return (new SocketNetSwitchChannel(manager, name, netSwitchURI, layoutURI, clientName, clientPassword, true));
		// HTTP and HTTPS use the same class, as do "ws" and "wss". The class presumably tells them
		// apart from the URI itself.
		case "http":	//	Non-encrypted HTTP.
			return (new HttpNetSwitchChannel(manager, name, netSwitchURI, layoutURI, clientName, clientPassword));
		case "https":	//	SSL encrypted HTTP.
			return (new HttpNetSwitchChannel(manager, name, netSwitchURI, layoutURI, clientName, clientPassword));
		case "ws":		//	Non-encrypted WebSocket.
			return (new WebSocketNetSwitchChannel(manager, name, netSwitchURI, layoutURI, clientName, clientPassword));
		case "wss":		//	SSL encrypted WebSocket.
			return (new WebSocketNetSwitchChannel(manager, name, netSwitchURI, layoutURI, clientName, clientPassword));
		// Scheme matching is case-sensitive. A URI with no scheme gives a null selector, which
		// makes the switch throw NullPointerException before reaching this branch.
		default:
			throw new IllegalArgumentException("Unsupported protocol scheme: " + netSwitchURI.getScheme());
		}
	}	//	createChannel()

}	//	NetSwitchChannel.
