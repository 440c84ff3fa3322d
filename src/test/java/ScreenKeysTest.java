import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenKeysTest {
    // A round screen as createForId(-17) builds it, given parts and records of its own.
    static Entity roundScreen() {
        Entity s = new Entity(11, 1179684, 163);
        ArrayUtil.buildChildren(s);
        Entity rounds = new Entity(0, 0, 201);
        // Two round records, 7 and 8; the reset below clears short 4 of record 7.
        rounds.slots[7] = new Entity((byte) 1, 127);
        rounds.slots[8] = new Entity((byte) 1, 127);
        s.slots[16] = rounds;
        s.slots[10] = new Entity(41);
        ((Entity) s.slots[10]).slots[3] = new int[1];
        s.slots[11] = new Entity(23);
        s.slots[17] = new Entity(98);
        s.slots[18] = new Entity(138);
        s.slots[19] = new Entity(178);
        return s;
    }

    static int mode(Entity s) {
        Entity m = (Entity) s.slots[19];
        // Ints 1 and 3 of the mode are expected to agree; every read checks it.
        assertEquals(GameCore.getIntAt(1, m), GameCore.getIntAt(3, m));
        return GameCore.getIntAt(1, m);
    }

    @Test
    public void theRoundScreenSwitchesModesConfirmsAndResetsWhilePending() throws Exception {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            Entity current = EventTest.screen();
            Entity s = roundScreen();
            s.state = 1;
            // In order these pick modes 0, 1, 2 and 3, each answered true.
            int[] codes = {15, 7, 6, 19};
            for (int i = 0; i < 4; i++) {
                assertTrue(ArrayUtil.handleEvent(codes[i], s));
                assertEquals(i, mode(s));
            }
            // Round 0 is in play and the screen is at its last step: 5 asks to confirm.
            State.setInt(8, 0, (Entity) s.slots[18]);
            s.phase = 8;
            ArrayUtil.handleEvent(5, s);
            Entity dialog = (Entity) s.slots[7];
            assertEquals(43, dialog.kind);
            assertEquals(12, dialog.offset);
            // 22 drops the dialog with 23; a dialog of two steps takes it as one step.
            dialog.limit = 2;
            ArrayUtil.handleEvent(22, s);
            assertEquals(23, GameCore.getIntAt(0, dialog));
            assertEquals(1, dialog.limit);
            // 6 now closes it and goes back to the screen.
            ArrayUtil.handleEvent(6, s);
            assertNull(s.slots[7]);
            // 6 picked mode 2 in the loop above, and does so again here.
            assertEquals(2, mode(s));
            // 24 starts nothing without a chosen round.
            assertTrue(ArrayUtil.handleEvent(24, s));
            assertSame(current, EventTest.screen());
            // While entry 25 is blocked only 13 acts: it resets the table, which disables the
            // arrows, requests entry 25 again and drops a round that is not open.
            BitWriter.setFlagByte((byte) 25, (byte) 2, (Entity) s.slots[17]);
            // 15 would pick mode 0; while blocked it is answered true and the mode stays 2.
            assertTrue(ArrayUtil.handleEvent(15, s));
            assertEquals(2, mode(s));
            // Set to 2 so the reset's -1 shows.
            s.limit = 2;
            ArrayUtil.handleEvent(13, s);
            assertEquals(0, s.layer);
            assertEquals(-1, s.limit);
            assertEquals(0, ChunkUtil.getShortParam(4, (Entity) ((Entity) s.slots[16]).slots[7]));
            assertTrue(ChunkUtil.isPending((byte) 25, (Entity) s.slots[17]));
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void aMenuAndADialogTakeTheirCodes() {
        Host.midlet();
        ArrayUtil.acquireLock();
        Entity gs = (Entity) BitWriter.getRoot().slots[12];
        // The language and panel parts are swapped for fresh ones and put back in the finally
        // block.
        Object[] kept = {gs.slots[13], gs.slots[21]};
        try {
            // Kind 66: -110 is list entry 11, the English language.
            gs.slots[13] = new Entity(120);
            gs.slots[21] = new Entity(178);
            ((Entity) gs.slots[13]).timer = 9;
            ArrayUtil.handleEvent(-110, new Entity(15, 1081377, 66));
            assertEquals(11, ((Entity) gs.slots[13]).timer);
            assertEquals(11, GameCore.getIntAt(0, (Entity) gs.slots[21]));
            // Kind 79: -71 opens the toggle dialog in the style of its selection.
            Entity options = new Entity(13, 1572912, 79);
            options.slots[16] = new Entity(0, 0, 201);
            // Selection 3, so the dialog's offset must read 3.
            State.setInt(2, 3, (Entity) options.slots[16]);
            ArrayUtil.handleEvent(-71, options);
            assertEquals(3, ((Entity) options.slots[7]).offset);
        } finally {
            gs.slots[13] = kept[0];
            gs.slots[21] = kept[1];
            BitWriter.releaseLock();
        }
    }
}
