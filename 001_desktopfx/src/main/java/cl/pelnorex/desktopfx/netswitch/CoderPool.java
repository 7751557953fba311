package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.simpleapi.DefaultCoder;

/**
 * A thread-safe coder pool.
 * The minimum lifetime of a pooled coder instance is the duration of the execution of the
 * serialize/deserialize method. After this method was run to completion, the coder is released back to the pool.
 */
final class CoderPool {

    private final ConcurrentLinkedQueue<DefaultCoder> idleCoders = new ConcurrentLinkedQueue<>();

    private CoderPool() {}

    private DefaultCoder acquireCoder() {
        DefaultCoder coder;
        if ((coder = idleCoders.poll()) == null) {
            // New coders load classes through the context class loader of the thread that first
            // needed them.
            FSTConfiguration facconf;
            (facconf = (coder = new DefaultCoder()).getConf()).setClassLoader(Thread.currentThread().getContextClassLoader());
            facconf.registerClass(Timestamp.class);
        }
        return coder;
    }

    private byte[] serializePooled(Serializable object) {
        // A null object serializes to null without touching the pool.
        if (object == null) {
            return null;
        }
        DefaultCoder defaultCoder = acquireCoder();
        try {
            return defaultCoder.toByteArray(object);
        } finally {
            // The coder goes back in finally, so a failing call does not lose it.
            idleCoders.add(defaultCoder);
        }
    }

    private Object deserializePooled(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        DefaultCoder defaultCoder = acquireCoder();
        try {
            return defaultCoder.toObject(bytes);
        } finally {
            idleCoders.add(defaultCoder);
        }
    }

    private static final CoderPool INSTANCE = new CoderPool();

    static byte[] serialize(Serializable object) {
        return INSTANCE.serializePooled(object);
    }

    /**
     * Throws ClassCastException if the decoded object is not Serializable.
     */
    static Serializable deserialize(byte[] object) {
        return (Serializable) INSTANCE.deserializePooled(object);
    }
}
