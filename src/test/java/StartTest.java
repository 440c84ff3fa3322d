/*
 * A start-up test: the midlet builds a kind-125 root with a kind-182 game state, and its ticks
 * take a key, a pause that sets paused at once, a key sent while paused, and a resume that
 * EventTest.drain lets the game thread process before paused is read as false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletBuildsTheRootAndItsTicksTakeKeysPauseAndResume() throws Exception {
        texasholdem09 midlet = Host.midlet();
        Entity root = BitWriter.getRoot();
        assertNotNull(root);
        assertEquals(125, root.kind);
        assertEquals(182, ((Entity) root.slots[12]).kind);
        assertNotNull(root.slots[8]);

        ArrayUtil.addEvent((short) 1, (short) 53, (short) 0, (short) 0, midlet);
        EventTest.drain(midlet);

        ArrayUtil.addEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
        assertTrue(midlet.paused);
        // While paused, a key is dropped at the gate.
        ArrayUtil.addEvent((short) 1, (short) 53, (short) 0, (short) 0, midlet);
        ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, midlet);
        EventTest.drain(midlet);
        assertFalse(midlet.paused);
    }
}
