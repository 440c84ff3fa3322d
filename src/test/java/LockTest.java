/*
 * Checks that the lock nests per thread. The thread's index picks its entries in ChunkUtil.depth
 * and ChunkUtil.tickets. While any nested acquire is still held, the game thread's tick cannot
 * take the lock, so a queued event stays in the queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockTest {
    @Test
    public void theLockKeepsTheTickOutUntilTheLastOfNestedAcquiresIsReleased() throws Exception {
        texasholdem09 midlet = Host.midlet();
        int me = GameCore.indexOfThread(Thread.currentThread());
        ArrayUtil.acquireLock();
        ArrayUtil.acquireLock();
        // An event of a type the game ignores: it stays queued while the tick cannot take the lock.
        ArrayUtil.addEvent((short) 2, (short) 0, (short) 0, (short) 0, midlet);
        int queued = midlet.eventCount;
        assertEquals(2, ChunkUtil.depth[me]);
        assertTrue(ChunkUtil.tickets[me] > 0);
        // The sleeps give the tick time to run, so an unchanged event count shows that it was kept
        // out.
        Thread.sleep(300);
        BitWriter.releaseLock();
        assertEquals(1, ChunkUtil.depth[me]);
        Thread.sleep(300);
        assertEquals(queued, midlet.eventCount);
        assertTrue(ChunkUtil.tickets[me] > 0);
        BitWriter.releaseLock();
        // The ticket goes back to 0 only when the last release is made, and after that the tick
        // empties the queue.
        assertEquals(0, ChunkUtil.tickets[me]);
        for (int i = 0; i < 100 && midlet.eventCount != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, midlet.eventCount);
    }
}
