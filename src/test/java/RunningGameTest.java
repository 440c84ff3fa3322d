import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class RunningGameTest {
    // Waits until the game thread has taken the queued events and finished the tick that took
    // them (the tick holds the lock while it hands them on).
    private static void drain(texasholdem09 midlet) throws Exception {
        for (int i = 0; i < 100 && midlet.eventCount != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, midlet.eventCount);
        ArrayUtil.acquireLock();
        BitWriter.releaseLock();
    }

    @Test
    public void theRoundChoiceTakesEveryKeyAPersonCanPressAndTheGameThreadKeepsTicking() throws Exception {
        texasholdem09 midlet = Host.midlet();
        Field current = GameCore.class.getDeclaredField("screen");
        current.setAccessible(true);
        for (int i = 0; i < 150 && (current.get(null) == null || ((Entity) current.get(null)).kind != 163); i++) {
            Thread.sleep(100);
        }
        Entity round = (Entity) current.get(null);
        assertEquals(163, round.kind);
        Entity mode = (Entity) round.slots[19];
        boolean[] open = (boolean[]) ((Entity) round.slots[18]).slots[1];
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
        Object canvas = Display.getDisplay(midlet).getCurrent();
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        // The four arrows, select, the two soft keys, '#', '*' and the digits.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6};
        int expected = 0;
        try {
            for (int k : keys) {
                press.invoke(canvas, k);
                drain(midlet);
                // The left soft key picks mode 2, the right one mode 1; every other key leaves it.
                expected = k == -6 ? 2 : k == -7 ? 1 : expected;
                assertEquals("key " + k, expected, GameCore.getIntAt(1, mode));
                assertEquals("key " + k, expected, GameCore.getIntAt(3, mode));
                assertSame(round, current.get(null));
                assertNull("key " + k, round.slots[7]);
            }
            // The mode keys rebuilt the round label from the selector's round.
            assertEquals(3, GameCore.getIntAt(6, round));
        } finally {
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
