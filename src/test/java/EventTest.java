import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class EventTest {
    // The screen the game thread hands codes to (private in GameCore).
    static Entity screen() throws Exception {
        // The field is private, so it is read through reflection.
        Field f = GameCore.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (Entity) f.get(null);
    }

    // Waits until the game thread has taken the queued events and finished the tick that took
    // them (the tick holds the lock while it hands them on).
    static void drain(texasholdem09 midlet) throws Exception {
        // The loop waits up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && midlet.eventCount != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, midlet.eventCount);
        // Taking the lock blocks until the tick that took the events has let go. It is released at
        // once.
        ArrayUtil.acquireLock();
        BitWriter.releaseLock();
    }

    // Starts the game when no test has yet and waits until the round choice (kind 163) is shown.
    static Entity roundChoice() throws Exception {
        Host.midlet();
        // Start-up gets up to 150 × 100 ms = 15 s.
        for (int i = 0; i < 150 && (screen() == null || screen().kind != 163); i++) {
            Thread.sleep(100);
        }
        assertEquals(163, screen().kind);
        return screen();
    }

    // Presses a key on the game's canvas and waits until the game thread has taken it.
    static void press(int key) throws Exception {
        Object canvas = Display.getDisplay(Host.midlet()).getCurrent();
        // getDeclaredMethod finds only methods declared by the canvas's own class, not inherited
        // ones, so that class must declare keyPressed.
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        press.invoke(canvas, key);
        drain(Host.midlet());
    }

    @Test
    public void aKeyOnTheCanvasReachesTheRoundScreenAsItsGameCode() throws Exception {
        roundChoice();
        // The chips record is slot 2 of the record in root slot 12.
        Entity chips = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[2];
        chips.layer = 1;
        // Key -21 is code 21 of the round screen, which clears the chips record's layer; as a
        // raw code it would be the command that opens screen kind 44.
        press(-21);
        assertEquals(0, chips.layer);
    }

    @Test
    public void theQueueKeepsItsLimitsPacksFourFieldsAndPausesUntilResumed() throws Exception {
        texasholdem09 midlet = Host.midlet();
        Entity sound = ChunkUtil.getSoundBank();
        ArrayUtil.acquireLock();
        try {
            // The queue starts empty. The lock keeps the game thread from taking events while the
            // limits are counted.
            midlet.eventCount = 0;
            for (int i = 0; i < 6; i++) {
                ArrayUtil.addEvent((short) 1, (short) 0, (short) 0, (short) 0, midlet);
            }
            // Only five of the six type-1 events are kept.
            assertEquals(5, midlet.eventCount);
            ArrayUtil.addEvent((short) 3, (short) -2, (short) 0x1234, (short) -1, midlet);
            ArrayUtil.addEvent((short) 3, (short) 0, (short) 0, (short) 0, midlet);
            // Only the first of the two type-3 events is queued; the packed value below is the
            // first one's.
            assertEquals(6, midlet.eventCount);
            // Each field takes 16 bits, type highest: 3, -2, 0x1234, -1 pack to 0003 FFFE 1234
            // FFFF. The negative shorts do not spill into the fields above them.
            assertEquals(0x0003FFFE1234FFFFL, midlet.pendingEvents[5]);
            for (int i = 0; i < 3; i++) {
                ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, midlet);
            }
            // Three type-6 events raise the count only from 6 to 8.
            assertEquals(8, midlet.eventCount);
            // A pause empties the queue, keeps only itself and pauses the sound.
            ArrayUtil.addEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
            assertTrue(midlet.paused);
            assertEquals(1, midlet.eventCount);
            // Type 5 sits in the top 16 bits and all three fields are 0.
            assertEquals(5L << 48, midlet.pendingEvents[0]);
            assertEquals(1, sound.timer);
            ArrayUtil.addEvent((short) 1, (short) 0, (short) 0, (short) 0, midlet);
            ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, midlet);
            assertEquals(2, midlet.eventCount);
            // Of these two events the queue grows by one, and the sound timer is back to 0.
            assertEquals(0, sound.timer);
        } finally {
            BitWriter.releaseLock();
        }
        // Once the lock is released, the game thread takes the queued events, and the pause ends.
        drain(midlet);
        assertFalse(midlet.paused);
    }
}
