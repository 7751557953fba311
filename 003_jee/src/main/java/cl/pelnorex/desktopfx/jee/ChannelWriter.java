package cl.pelnorex.desktopfx.jee;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.ArrayDeque;

/**
 * Channel writer handler. Asynchronously handles write I/O events.
 */
class ChannelWriter<M> implements CompletionHandler 
{
	/**
	 * The asynchronous channel used to communicate with the remote host.
	 */
	private final AsynchronousSocketChannel channel;
	
	/**
	 * Set of pending write requests.
	 */
	private final ArrayDeque<WriteRequest> pending;
	
	/**
	 * Write INIT/END mutex.
	 */
	private boolean writing;
	
	/**
	 * The backing connection.
	 */
	final ChannelClient<M> connection;
	
	/**
	 * Write protection lock
	 */
	final Object lock;

	/**
	 * Channel writer builder constructor.
	 * 
	 * @param connection
	 *           Backing channel connection.
	 * @param channel
	 *           The I/O channel.
	 */
	/*package*/ ChannelWriter(ChannelClient<M> connection, AsynchronousSocketChannel channel) 
	{
		// Check arguments
		if (connection == null)
			throw new NullPointerException("writer channel is null");
		if (channel == null)
			throw new NullPointerException("channel asocket is null");
		this.connection = connection;
		this.channel = channel;
		// The initial size matches the pending limit that enqueue enforces.
		this.pending = new ArrayDeque<>(connection.getMaxPending());
		this.lock = new Object();
	}
	
	/**
	 * Channel close callback.
	 * 
	 * @param cause 
	 *           The close reason. May be {@code null}.
	 * @throws Exception 
	 */
	/*package*/ void onClose(Throwable cause)
		throws Exception 
	{
		// Queued requests are dropped without notifying their callbacks.
		pending.clear();
	}
	
	/**
	 * Sends an object.
	 * 
	 * @param buffer The object byte buffer to send to the server.
	 * @param writeCallback The write call back function to be executed when write or send operations finishes a write. May be {@code null}.
	 * @throws IOException
	 *            Indicates any error.
	 */
	final void send(ByteBuffer buffer, WriteCallback writeCallback) 
			throws IOException
	{
		// Update I/O statistics & check connection status
		connection.incrementReadCount();
		connection.checkOpen();
		
		// Enqueue
		enqueue(new WriteRequest(buffer, false, writeCallback));
	}
	
	/**
	 * Enqueues a write request event.
	 * 
	 * @param request
	 *           The write request.
	 * @throws IOException in case message queue is full.
	 */
	final void enqueue(WriteRequest request) 
		throws IOException 
	{
		// Check connection
		synchronized (lock) 
		{
			// Check pending queue
			if (pending.size() >= connection.getMaxPending())
				throw new IOException("channel writer queue is full");

			// Add request
			pending.addLast(request);
			
			// Start now or queue
			if (!writing)
			{
				// The writing flag keeps at most one asynchronous write outstanding. Later
				// requests wait in the queue until a completion calls writeNext.
				writing = true;
				writeNext();
			}
		}
	}

	/**
	 * Sends the next write request at queue.
	 * 
	 * @throws IOException in case of I/O errors
	 */
	final void writeNext() 
			throws IOException 
	{
		// Ensure mutual exclusion
		synchronized (lock) 
		{
			// Poll first request
			WriteRequest request;
			// An empty queue clears the flag so the next enqueue restarts the chain. This happens
			// under the lock, so an enqueue cannot slip between the poll and the reset.
			if ((request = pending.pollFirst()) != null) 
			{
				// Write request Data
				writeRequest(request);
			} 
			else
				// Terminated
				writing = false;
		}
	}
	
	/**
	 * Writes a request to the channel using the specified buffer.
	 * <p>
	 * Will invoke the {@link ChannelWriter#completed(Object, Object)} method
	 * upon success, and {@link ChannelWriter#failed(Throwable, Object)}
	 * upon errors.
	 * 
	 * @param buffer
	 *           The buffer to use with the write request.
	 * @param request
	 *           The request being written.
	 * @throws IOException
	 *           Indicates any error.
	 */
	final void writeBuffer(ByteBuffer buffer, WriteRequest request)
		throws IOException 
	{
		// Write asynchronously
		channel.write(buffer, request, this);
	}

	/**
	 * Writes a request to the channel using its underlying buffer.
	 * 
	 * @param request
	 *           The request being written.
	 * @throws IOException
	 *           Indicates any error.
	 */
	void writeRequest(WriteRequest request)
		throws IOException 
	{
		// Write asynchronously
		writeBuffer(request.getBuffer(), request);
	}
	
	/**
	 * Callback for write error notification. Logs the error, notifies the request and closes the connection.
	 * 
	 * @param error
	 *           The error cause.
	 */
	public void onWriteFailed(Throwable error, WriteRequest request) 
	{
		// Inform about the failed write
		if (!(error instanceof ClosedChannelException)) 
		{
			// Log throwable
			InetSocketAddress address = connection.getRemoteAddress();
			// Closed-channel errors are not logged, but the request is still notified and the
			// channel still closed.
			connection.logThrowable(error, "Write error to %s", address);
		}
		
		// Callback failures are logged and swallowed so the channel close below always runs.
		try {
			// Notify about the failed write
			request.notifyWriteCompleted(error);
		} catch (Throwable t) {
			// Log throwable
			connection.logThrowable(t, "Write completion handler failed");
		}
		
		// Close connection
		connection.closeChannel(error);
	}
	
	/**
	 * Callback for current write success notification.
	 * 
	 * @param written
	 *           Number of bytes written.
	 */
	public void onWritten(Integer written, final WriteRequest request) 
	{
		// Any failure here, including from the callback or from starting the next write, fails
		// this request and closes the connection.
		try 
		{
			// Update statistics
			connection.addReadBytes(written);
			
			// Check remaining bytes
			ByteBuffer buffer;
			// Asynchronous writes may be partial. The rest of the same buffer is sent before the
			// request completes, which keeps requests in order.
			if ((buffer = request.getBuffer()).hasRemaining()) 
			{
				// Write pending bytes
				writeBuffer(buffer, request);
				return;
			}
			
			// Notify about the write success, ready to write the next request in the queue
			if (!request.notifyWriteCompleted(null))
				return;
			// A callback returning false stops the chain here: writeNext is not called and the
			// writing flag stays set, so later requests remain queued.
			writeNext();
		}
		catch (Throwable ex) 
		{
			// Notify about the error write
			onWriteFailed(ex, request);
		}
	}

	/**
	 * This method is called by I/O processors if I/O operations fail.
	 *
	 * @param exc
	 *           The exception to be associated with the I/O operation that failed.
	 * @param attachment
	 *           The request.
	 */
	@Override
	public void failed(Throwable exc, Object attachment) 
	{
		// Reported error closes channel immediately
		onWriteFailed(exc, (WriteRequest)attachment);
	}

	/**
	 * This method is called by I/O processors if I/O operations successfully complete.
	 *
	 * @param result
	 *           The number of bytes read or written.
	 * @param attachment
	 *           The I/O write request.
	 */
	@Override
	public void completed(Object result, Object attachment)
	{
		// Get result values
		onWritten((Integer)result, (WriteRequest)attachment);
	}
}
