package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.app.MulticastHandlers;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.desktopfx.layout.Layout;

import java.io.Serializable;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.EventHandler;

/**
 * NetSwitch client. NetSwitch clients are virtualized inside NetSwitch channels, and it's the parties that deal with encoding and decoding
 * incoming and outgoing messages. Once a NetSwitchClient object is obtained from a NetSwitchChannel, you perform requests through it to the 
 * NetSwitch hub with the {@link #sendRequest(String, Serializable)} method. You can also subscribe to multicast messages through the 
 * {@link #subscribe(String, EventHandler)} method. Finally, when you do not nedd the NetSwitchClient object anymore you must dispose it 
 * by ivoking the {@link #close()} method.
 * 
 * {@link #getChannel()} must only be invoked if {@link #isAlive()} returns <code>true</code>.
 * 
 *
 */
public abstract class NetSwitchClient implements AutoCloseable {

	/**
	 * Destination grammar is "[switch:]server[.service]". The service is a word or one character
	 * in brackets. Examples: "NETSWITCH.MCAST_ENABLE" gives server NETSWITCH and service
	 * MCAST_ENABLE. "GATEWA.[T]" gives server GATEWA and service "[T]".
	 */
	private static final Pattern	DESTINATION_PATTERN = Pattern.compile("^(?:([\\w-]+)\\:)?([\\w-]+)(?:\\.(\\[.\\]|[\\w-]+))?$");

	/**
	 * This is null when the client was created without a task.
	 */
	private final EventHandler<TaskEvent>	releaseHandler;
	private final ConnectionListener		channelListener;
	private final MulticastHandlers 		multicastHandlers;
	private final NetSwitchChannel			channel;
	private final String					clientId;
	private final String					description;
	private final DesktopTask				task;
	/**
	 * The first failure recorded wins. A non-null value means the client was closed or its channel
	 * released.
	 */
	private volatile RuntimeException		failure;


	///	----------------------------------------------------------------
	///	Constructor and teardown:
	///	----------------------------------------------------------------

	/**
	 * Creates a new NetSwitchClient.
	 * 
	 * @param channel Parent channel.
	 * @param clientId Client identifier.
	 * @param description Client description.
	 * @param task DesktopTask for automatic shutdown.
	 */
	NetSwitchClient(NetSwitchChannel channel, String clientId, String description, DesktopTask task) {
		this.channel = channel;
		this.clientId = clientId;
		this.description = description;
		this.task = task;
		this.multicastHandlers = new MulticastHandlers();
		///	Auto-reactivate the multicast groups when the channel reconnects:
		this.channelListener = (NetSwitchChannel netswitchChannel, boolean connected) -> {
			final NetSwitchClient	me = this;
			///	Iterate & activate while connected:
			if (connected) {
				for (String groupName : me.multicastHandlers.names()) {
					try {
						///	Subscribe once:
						NetSwitchMessage	sreply;
						if ((sreply = me.sendRequest("NETSWITCH.MCAST_ENABLE", groupName)).getStatus() != 0)
							Log.error("Could not subscribe to %s: %s", groupName, sreply.getText());
					} catch(Throwable t) {
						///	Notify and ignore:
						Log.severe(t, "Could not subscribe to %s", groupName);
					}
				}
			}
		};
		// The client is registered on the channel. close() must remove this listener again, or the
		// channel keeps the client reachable.
		this.channel.addListener(this.channelListener);
		///	Register DesktopTask cleanup:
		if (task == null) {
			this.releaseHandler = null;
		} else {
			// When the task releases its resources, the client closes itself.
			this.releaseHandler = ((TaskEvent event) -> this.onTaskRelease(event));
			this.task.addEventHandler(TaskEvent.RELEASE_RESOURCES, this.releaseHandler);
		}
	}	//	NetSwitchClient()

	private void onTaskRelease(TaskEvent event) {
		try {
			// Exceptions from close() are logged and not passed back to the task event dispatch.
			this.close();
		} catch(Throwable ignore) {
			Log.severe(ignore, "Could not release NetSwitchClient resources");
			return;
		}
	}	//	onTaskRelease()


	///	----------------------------------------------------------------
	///	General properties:
	///	----------------------------------------------------------------

	final String getId() {
		return (this.clientId);
	}	//	getId()

	/**
	 * Gets the associated DesktopTask. It can be null.
	 * 
	 * @return DesktopTask.
	 */
	public final DesktopTask getTask() {
		return (this.task);
	}	//	getTask()

	/**
	 * Gets the client description.
	 * 
	 * @return Client description.
	 */
	public final String getDescription() {
		return (this.description);
	}	//	getDescription()

	/**
	 * Tests whether the NetSwitchClient is connected.
	 * 
	 * @return Connection state.
	 */
	public final boolean isConnected() {
		// Both the client and its channel must be healthy. A closed client reports false even
		// while the channel stays connected.
		return ((this.failure == null) && (this.channel.isConnected()));
	}	//	isConnected()

	/**
	 * Checks whether the client is with no errors.
	 * 
	 * @return Channel state: True if it is working properly, or false if it has reported an error.
	 */
	public final boolean isAlive() {
		return ((this.failure == null) && (this.channel.isAlive()));
	}	//	isAlive()

	/**
	 * Gets the parent NetSwitchChannel. Throws the recorded failure if the client has failed or was closed.
	 * 
	 * @return NetSwitchChannel.
	 */
	public final NetSwitchChannel getChannel() {
		///	Sanity checks:
		if (this.failure != null)
			throw this.failure;
		///	Return channel:
		return (this.channel);
	}	//	getChannel()


	///	----------------------------------------------------------------
	///	Layout handling:
	///	----------------------------------------------------------------

	/**
	 * Gets a single UI layout from the layouts collection of the NetSwitch client.
	 * 
	 * @param layoutName Layout name.
	 * @return Loaded UI layout.
	 * @throws Exception If an error occurs when loading the layout.
	 */
	public final Layout getLayout(String layoutName) throws Exception {
		///	Retrieve layout from the channel:
		return (this.getChannel().getLayout(layoutName));
	}	//	getLayout()


	///	----------------------------------------------------------------
	///	Request processing:
	///	----------------------------------------------------------------

	/**
	 * Gets the NetSwitch gateway timestamp.
	 * 
	 * @return Gateway timestamp.
	 * @throws Exception If an error occurs when retrieving the timestamp.
	 */
	public final String getTimestamp() throws Exception {
		///	Send request:
		final NetSwitchMessage	reply = this.sendRequest("GATEWA.[T]", null);
		if (reply.getStatus() != 0)
			throw new NetSwitchException(reply.getText());
		return (reply.getText());
	}	//	getTimestamp()

	/**
	 * Sends a NetSwitch request.
	 * 
	 * @param destination Destination address. It's format is [switch:]server.service . 
	 * @param body Optional request body.
	 * @return Request answer.
	 * @throws Exception If an error occurs when sending the request.
	 */
	public final NetSwitchMessage sendRequest(String destination, Serializable body) throws Exception {
		// This passes a timeout of 0.
		return (this.sendRequest(destination, body, 0));
	}	//	sendRequest()

	/**
	 * Sends a NetSwitch request.
	 * 
	 * @param destination Destination address. It's format is [switch:]server.service . 
	 * @param body Optional request body.
	 * @param timeout Request timeout.
	 * @return Request answer.
	 * @throws TimeoutException If the request timed out.
	 * @throws Exception If an error occurs processing the request.
	 */
	public final NetSwitchMessage sendRequest(String destination, Serializable body, int timeout) throws TimeoutException, Exception {
		///	Sanity checks:
		if ((destination == null) || (destination.isEmpty()))
			throw new NullPointerException("destination is null or empty");
		// Zero is accepted here. Only negative timeouts are rejected.
		if (timeout < 0)
			throw new IllegalArgumentException("timeout is negative: " + String.valueOf(timeout));
		///	Parse destination:
		final Matcher	dmatch = NetSwitchClient.DESTINATION_PATTERN.matcher(destination);
		if (dmatch.matches() == false)
			throw new IllegalArgumentException("Invalid destination: " + String.valueOf(destination));
		String switchName	= dmatch.group(1);
		// Switch and server names are upper-cased. The service name is kept as written.
		final String serverName	= dmatch.group(2).toUpperCase();
		final String serviceName = dmatch.group(3);
		if (switchName != null)
			switchName = switchName.toUpperCase();
		///	Prepare request:
		final NetSwitchMessage	nsmsg = NetSwitchMessage.valueOf(body);
		nsmsg.putLabel(NetSwitchMessage.Label.SwitchName, switchName);
		nsmsg.putLabel(NetSwitchMessage.Label.ServerName, serverName);
		nsmsg.putLabel(NetSwitchMessage.Label.ServiceName, serviceName);
		nsmsg.setType(NetSwitchMessage.Type.Request);
		// On a request, the status field carries the timeout. Next, getChannel() throws if the
		// client is closed, and connect() makes sure the channel is connected before sending.
		nsmsg.setStatus(timeout);
		///	Ensure that the client has connected at least once:
		this.getChannel().connect(this, timeout);
		///	Send and wait:
		return (this.request(nsmsg, timeout));
	}	//	sendRequest()

	/**
	 * The transport sends the request and waits for its reply. It is also used for the connect
	 * handshake.
	 */
	abstract NetSwitchMessage request(NetSwitchMessage request, long timeout) throws Exception;

	/**
	 * Handles a reply routed to this client by its channel.
	 * 
	 * @param replyPath Reply path.
	 * @param reply NetSwitch message.
	 * @throws Exception If processsing the reply caused an error.
	 */
	void onReply(String replyPath, NetSwitchMessage reply) throws Exception {
		//	NOOP.
	}	//	onReply()

	/**
	 * Manages errors on the NetSwitch messages transport layer. For example, the mechanism should cancel an oustanding 
	 * request or release a lock when it knows that no replies will be sent.
	 * 
	 * @param exception Exception.
	 */
	void onError(Throwable exception) {
		//	NOOP.
	}	//	onError()


	///	----------------------------------------------------------------
	///	Multicast message handling:
	///	----------------------------------------------------------------

	/**
	 * Subscribes to a NetSwitch multicast group.
	 * 
	 * @param groupName Multicast group name.
	 * @param eventHandler Multicast event handler.
	 * @throws Exception If the request for subscription returns an error.
	 */
	public final void subscribe(String groupName, EventHandler<MulticastEvent> eventHandler) throws Exception {
		///	Sanity checks:
		if ((groupName == null) || (groupName.isEmpty()))
			throw new NullPointerException("name is null or empty");
		if (eventHandler == null)
			throw new NullPointerException("multicast handler is null");
		// Group names are upper-cased here and in unsubscribe(), so both match regardless of case.
		groupName = groupName.toUpperCase();
		///	Subscribe once:
		NetSwitchMessage sreply;
		// The server enable comes first. If it fails, no handler is added and the exception
		// carries the server's text.
		if ((sreply = this.sendRequest("NETSWITCH.MCAST_ENABLE", groupName)).getStatus() != 0)
			throw new NetSwitchException(sreply.getText());
		///	Add event handler:
		this.multicastHandlers.addMulticastHandler(groupName, eventHandler);
	}	//	subscribe()

	/**
	 * Unsubscribes from a NetSwitch multicast group.
	 * 
	 * @param groupName Multicast group name.
	 * @param eventHandler Multicast event handler.
	 */
	public final void unsubscribe(String groupName, EventHandler<MulticastEvent> eventHandler) {
		///	Sanity checks:
		if ((groupName == null) || (groupName.isEmpty()))
			throw new NullPointerException("name is null or empty");
		if (eventHandler == null)
			throw new NullPointerException("multicast handler is null");
		// Only the local handler is removed. The server keeps sending until a multicast arrives
		// with no handler left and the channel disables the group.
		groupName = groupName.toUpperCase();
		///	Remove event handler:
		this.multicastHandlers.removeEventHandler(groupName, eventHandler);
	}	//	unsubscribe()

	/**
	 * Returns true if any handler of this client took the message. The channel uses this to decide
	 * whether to disable the group.
	 */
	final boolean dispatchMulticast(String name, NetSwitchMessage nsreply) throws Exception {
		///	Route to multicast handlers:
		return (this.multicastHandlers.dispatchMulticast(name, nsreply));
	}	//	dispatchMulticast()


	///	----------------------------------------------------------------
	///	Error and reset handling:
	///	----------------------------------------------------------------

	final void setFailure(RuntimeException exception) {
		//	NOOP if the error is already set:
		if (this.failure != null)
			return;
		// Later failures do not overwrite the first one.
		this.failure = exception;
	}	//	setFailure()

	/**
	 * Closes the NetSwitchClient and removes it from its NetSwitchChannel.
	 */
	@Override
	public final void close() {
		///	Mark as closed:
		this.multicastHandlers.clear();
		// After this, replies and multicasts no longer reach this client.
		this.channel.removeClient(this);
		this.channel.removeListener(this.channelListener);
		if ((this.task != null) && (this.releaseHandler != null))
			this.task.removeEventHandler(TaskEvent.RELEASE_RESOURCES, this.releaseHandler);
		///	Notify pending request promise callers:
		final NetSwitchException	exception = new NetSwitchException("NetSwitchClient is closed");
		// The failure is set before onError(), so code woken by onError() already finds the client
		// closed. Calling close() again keeps the first failure but runs onError() once more.
		this.setFailure(exception);
		this.onError(exception);
	}	//	close()

}	//	NetSwitchClient.
