import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // Waits until the game thread has taken every queued event.
    private static void awaitDrained(texasholdem09 midlet) throws InterruptedException {
        for (int i = 0; i < 100 && midlet.eventCount != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, midlet.eventCount);
    }

    @Test
    public void theMidletBuildsTheRootAndItsTicksTakeKeysPauseAndResume() throws Exception {
        texasholdem09 midlet = Host.midlet();
        Entity root = BitWriter.getRoot();
        assertNotNull(root);
        assertEquals(125, root.kind);
        assertEquals(182, ((Entity) root.slots[12]).kind);
        assertNotNull(root.slots[8]);

        ArrayUtil.addEvent((short) 1, (short) 53, (short) 0, (short) 0, midlet);
        awaitDrained(midlet);

        ArrayUtil.addEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
        assertTrue(midlet.gameOver);
        // While paused, a key is dropped at the gate.
        ArrayUtil.addEvent((short) 1, (short) 53, (short) 0, (short) 0, midlet);
        ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, midlet);
        awaitDrained(midlet);
        assertFalse(midlet.gameOver);
    }
}
