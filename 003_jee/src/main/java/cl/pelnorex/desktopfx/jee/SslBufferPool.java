package cl.pelnorex.desktopfx.jee;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SSL buffer pool.
 */
final class SslBufferPool 
{
	// Thread safe queue of released buffers
	private final ConcurrentLinkedQueue<SoftReference<ByteBuffer>> freeBuffers;
	
	/**
	 * Constructor.
	 */
	private SslBufferPool() 
	{
		// Pooled buffers are held through soft references, so the garbage collector may reclaim
		// idle ones under memory pressure.
		this.freeBuffers = new ConcurrentLinkedQueue<>();
	}
	
	/**
	 * Singleton instance.
	 */
	private static final SslBufferPool instance = new SslBufferPool();

	/**
	 * Obtains the next SSL buffer.
	 * 
	 * @param capacity The requested buffer capacity.
	 * @return the network buffer.
	 */
	/*package*/ static ByteBuffer acquire(final int capacity) 
	{
		// Check if capacity is over the minimum allowed
		if (capacity < 16709)
			throw new IllegalArgumentException("Invalid requested SSL capacity: " + capacity);
		
		// Get a new network buffer
		final SslBufferPool pool = instance;
		final int c = capacity;
	    // Cleared or too-small entries are dropped from the pool while scanning. The first empty
	    // poll allocates a fresh buffer.
	    do {
	    	SoftReference<ByteBuffer> ref;
	    	if ((ref = pool.freeBuffers.poll()) == null) 
	    		return ByteBuffer.allocate(Math.max(16709, c));
	    	ByteBuffer buff;
	    	if ((buff = ref.get()) != null && buff.capacity() >= c) 
	        {
	    		// Clear returns the full capacity in write mode.
	    		buff.clear();
	    		return buff;
	        }
	    } while (true); 
	}

	/**
	 * Restores this buffer into the network buffer pool.
	 * 
	 * @param buffer The network buffer.
	 */
	/*package*/ static void release(final ByteBuffer buffer) 
	{
		// Validate buffer
		if (buffer == null)
			throw new NullPointerException("released SSL network buffer is null");
		// Only buffers of at least the size acquire accepts are pooled.
		if (buffer.capacity() < 16709)
			throw new IllegalArgumentException("Invalid released SSL capacity: " + buffer.capacity());
		
		// Return to pool
		instance.freeBuffers.add(new SoftReference<>(buffer));
	}
}
