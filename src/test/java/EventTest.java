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
        Field f = GameCore.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (Entity) f.get(null);
    }

    static void drain(texasholdem09 midlet) throws Exception {
        for (int i = 0; i < 100 && midlet.eventCount != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, midlet.eventCount);
    }

    @Test
    public void aKeyOnTheCanvasReachesTheRoundScreenAsItsGameCode() throws Exception {
        texasholdem09 midlet = Host.midlet();
        for (int i = 0; i < 150 && (screen() == null || screen().kind != 163); i++) {
            Thread.sleep(100);
        }
        Object canvas = Display.getDisplay(midlet).getCurrent();
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        Entity chips = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[2];
        chips.layer = 1;
        // Key -21 is code 21 of the round screen, which clears the chips record's layer; as a
        // raw code it would be the command that opens screen kind 44.
        press.invoke(canvas, -21);
        drain(midlet);
        assertEquals(0, chips.layer);
    }

    @Test
    public void theQueueKeepsItsLimitsPacksFourFieldsAndPausesUntilResumed() throws Exception {
        texasholdem09 midlet = Host.midlet();
        Entity sound = ChunkUtil.getMain();
        ArrayUtil.acquireLock();
        try {
            midlet.eventCount = 0;
            for (int i = 0; i < 6; i++) {
                ArrayUtil.addEvent((short) 1, (short) 0, (short) 0, (short) 0, midlet);
            }
            assertEquals(5, midlet.eventCount);
            ArrayUtil.addEvent((short) 3, (short) -2, (short) 0x1234, (short) -1, midlet);
            ArrayUtil.addEvent((short) 3, (short) 0, (short) 0, (short) 0, midlet);
            assertEquals(6, midlet.eventCount);
            assertEquals(0x0003FFFE1234FFFFL, midlet.pendingEvents[5]);
            for (int i = 0; i < 3; i++) {
                ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, midlet);
            }
            assertEquals(8, midlet.eventCount);
            // A pause empties the queue, keeps only itself and pauses the sound.
            ArrayUtil.addEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
            assertTrue(midlet.gameOver);
            assertEquals(1, midlet.eventCount);
            assertEquals(5L << 48, midlet.pendingEvents[0]);
            assertEquals(1, sound.timer);
            ArrayUtil.addEvent((short) 1, (short) 0, (short) 0, (short) 0, midlet);
            ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, midlet);
            assertEquals(2, midlet.eventCount);
            assertEquals(0, sound.timer);
        } finally {
            BitWriter.releaseLock();
        }
        drain(midlet);
        assertFalse(midlet.gameOver);
    }
}
