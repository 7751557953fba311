package cl.pelnorex.desktopfx.jee.netserver;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** ID generator (range {@code [0,99]}).
 *  IDs are sequential with wrap-around at modulus 100; recycled IDs
 *  are reused before incrementing the counter.
 */
final class SequenceCounter {

    private final ConcurrentLinkedQueue<Integer> recycledIds;

    private final AtomicInteger counter;

    private final int modulus;

    /** Initializes the instance. */
    SequenceCounter() {
        modulus = 100;
        recycledIds = new ConcurrentLinkedQueue<>();
        counter = new AtomicInteger(0);
    }

    /** Allocates and returns the next ID. */
    final int nextId() {
        Integer recycled;
        if ((recycled = recycledIds.poll()) != null) return recycled;
        int old, id;
        SequenceCounter self = this;
        do {
            old = self.counter.get();
            id = (old + 1) % self.modulus;
        } while (!self.counter.compareAndSet(old, id));
        recycledIds.remove(id);
        return id;
    }

    /** Releases the given ID for reuse. */
    final void releaseId(int id) {
        recycledIds.add(id);
    }

}
