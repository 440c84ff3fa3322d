import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RunningGameTest {
    @Test
    public void theRoundChoiceTakesEveryKeyAPersonCanPressAndTheGameThreadKeepsTicking() throws Exception {
        Entity round = EventTest.roundChoice();
        Entity mode = (Entity) round.slots[19];
        boolean[] open = (boolean[]) ((Entity) round.slots[18]).slots[1];
        // Mode ints 1 and 3, whether round 3 is open and the selector's round, put back in the
        // finally block.
        int[] kept = {GameCore.getIntAt(1, mode), GameCore.getIntAt(3, mode), open[3] ? 1 : 0, GameCore.getIntAt(2, (Entity) round.slots[16])};
        ArrayUtil.acquireLock();
        try {
            // The round selector points at round 3, which is not open, so select asks nothing;
            // the mode is 0.
            State.setInt(2, 3, (Entity) round.slots[16]);
            open[3] = false;
            State.setInt(1, 0, mode);
            State.setInt(3, 0, mode);
            GameCore.refreshView(round);
        } finally {
            BitWriter.releaseLock();
        }
        // The four arrows, select, the two soft keys, '#', '*' and the digits.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6};
        // The mode was set to 0 above, and the keys before the first -6 keep it there.
        int expected = 0;
        try {
            for (int k : keys) {
                EventTest.press(k);
                // The left soft key picks mode 2, the right one mode 1; every other key leaves it.
                expected = k == -6 ? 2 : k == -7 ? 1 : expected;
                assertEquals("key " + k, expected, GameCore.getIntAt(1, mode));
                assertEquals("key " + k, expected, GameCore.getIntAt(3, mode));
                assertSame(round, EventTest.screen());
                // No dialog opens: select on a round that is not open asks nothing.
                assertNull("key " + k, round.slots[7]);
            }
            // The mode keys rebuilt the round label from the selector's round.
            assertEquals(3, GameCore.getIntAt(6, round));
        } finally {
            // The shared round is restored under the lock, as it was changed under it.
            ArrayUtil.acquireLock();
            State.setInt(1, kept[0], mode);
            State.setInt(3, kept[1], mode);
            open[3] = kept[2] != 0;
            State.setInt(2, kept[3], (Entity) round.slots[16]);
            GameCore.refreshView(round);
            BitWriter.releaseLock();
        }
    }
}
