/*
 * Drives menu and screen helpers on entities built by hand, while holding the shared lock. The
 * first test steps navigate through selecting, deselecting and reselecting items under span 3,
 * then steps the shared volume entity up and down. The second test checks the helpers one at a
 * time: closing a timed pop-up, removing a row, finding the previous seat, the arrow frame, and
 * restoring a record part from a buffer. The globals it changes (the volume's offset and limit,
 * and part 21 of the game state) are saved first and restored in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import java.util.Vector;
import org.junit.Test;

public class MenuTest {
    @Test
    public void navigateSelectsReselectsAndDeselectsItemsAndStepsTheVolume() {
        Host.midlet();
        ArrayUtil.acquireLock();
        Entity volume = (Entity) Engine.globals.slots[4];
        // The volume entity is shared with the running game, so its offset and limit are saved
        // here and put back in finally.
        short[] kept = {volume.offset, volume.limit};
        try {
            Entity menu = new Entity(14);
            menu.slots[6] = new Entity(0, 0, 201);
            ArrayUtil.navigate(5, false, menu);
            assertEquals(5, GameCore.getIntAt(1, menu));
            // Selecting item 5 stores its number in int 1 and sets int 0 to Integer.MAX_VALUE.
            assertEquals(Integer.MAX_VALUE, GameCore.getIntAt(0, menu));
            // Another item deselects the first one, then is selected itself.
            ArrayUtil.navigate(7, false, menu);
            assertEquals(7, GameCore.getIntAt(1, menu));
            // Highlighting another item deselects the selected one only while short 3 is set.
            ArrayUtil.navigate(5, true, menu);
            assertEquals(7, GameCore.getIntAt(1, menu));
            ArrayUtil.setSpan(3, (short) 1, menu);
            ArrayUtil.navigate(5, true, menu);
            // With span 3 set, highlighting item 5 deselects item 7 and does not select item 5, so
            // int 1 is 0.
            assertEquals(0, GameCore.getIntAt(1, menu));
            // With short 3 set, selecting stops after the held item is deselected.
            ArrayUtil.setSpan(3, (short) 0, menu);
            ArrayUtil.navigate(5, false, menu);
            ArrayUtil.setSpan(3, (short) 1, menu);
            ArrayUtil.navigate(7, false, menu);
            // After item 5 is selected, span 3 makes selecting item 7 stop once item 5 has been
            // deselected, which leaves int 1 at 0.
            assertEquals(0, GameCore.getIntAt(1, menu));

            volume.offset = 230;
            ArrayUtil.navigate(0x0b, false, menu);
            // Code 0x0b raises the volume from 230 to 255, and limit follows it to 255.
            assertEquals(255, volume.offset);
            assertEquals(255, volume.limit);
            // Code 0x0c with the highlight flag leaves the volume where it is.
            ArrayUtil.navigate(0x0c, true, menu);
            assertEquals(255, volume.offset);
            for (int i = 0; i < 6; i++) {
                ArrayUtil.navigate(0x0c, false, menu);
            }
            // Six presses of code 0x0c without the flag bring the volume from 255 down to 0.
            assertEquals(0, volume.offset);
        } finally {
            volume.offset = kept[0];
            volume.limit = kept[1];
            BitWriter.releaseLock();
        }
    }

    @Test
    public void popupsRowsSeatsArrowsAndCommands() {
        Host.midlet();
        ArrayUtil.acquireLock();
        Entity gs = (Entity) BitWriter.getRoot().slots[12];
        Object kept = gs.slots[21];
        try {
            // A timed pop-up leaves the root group when it closes; its id goes back to the screen.
            Entity s = ScreenKeysTest.roundScreen();
            Entity popup = new Entity(s, null, null, (byte) 13, 47);
            // Int 2 of the pop-up is 3000, which makes it a timed pop-up.
            State.setInt(2, 3000, popup);
            ChunkUtil.pushScreen(popup, false, s);
            Vector group = (Vector) ((Entity) BitWriter.getRoot().slots[8]).slots[1];
            assertTrue(group.contains(popup));
            ((Entity) s.slots[18]).layer = 4;
            // Dropping slot 21 closes the pop-up. The asserts below show it leaves the root group,
            // the screen's slot 7 is cleared and the layer of the screen's slot 18 goes back to 0.
            ArrayUtil.dropSlot(21, s);
            assertFalse(group.contains(popup));
            assertNull(s.slots[7]);
            assertEquals(0, ((Entity) s.slots[18]).layer);

            // Removing row 0 moves the rows below up by its height.
            Entity panel = new Entity(0, 0, 201);
            Entity[] rows = new Entity[3];
            for (int i = 0; i < 3; i++) {
                rows[i] = new Entity(0, 0, 44);
                rows[i].slots[10] = new Entity(41);
                // Each row's layer, 100, is its height, and removing a row moves the rows below it
                // up by that much.
                rows[i].layer = 100;
            }
            Entity last = rows[2];
            panel.slots[6] = rows;
            State.setInt(1, 3, panel);
            // After the removal the count in int 1 drops from 3 to 2 and the rows shift down by
            // one index. The row that was at index 2 is now at index 1, and its limit reads 100.
            ArrayUtil.removeItem(panel, 0);
            assertEquals(2, GameCore.getIntAt(1, panel));
            assertSame(last, rows[1]);
            assertEquals(100, rows[1].limit);

            // The seat before the first one is the last one.
            Entity table = new Entity(117);
            Entity[] seats = (Entity[]) table.slots[1];
            seats[0] = new Entity(23);
            seats[2] = new Entity(23);
            State.setInt(2, 3, table);
            // With 3 seats in int 2, the seat before seat 0 wraps round to seat 2.
            assertSame(seats[2], ArrayUtil.previousNode(seats[0], table));

            // The arrow shows frame 1 forward and 2 back, unless short 2 holds it.
            Entity list = new Entity(174);
            list.slots[8] = new Entity(103);
            ArrayUtil.setDirection(false, list);
            assertEquals(2, GameCore.getIntAt(0, (Entity) list.slots[8]));
            ArrayUtil.setSpan(2, (short) 1, list);
            ArrayUtil.setDirection(true, list);
            // While span 2 is set, going forward keeps frame 2 instead of showing frame 1.
            assertEquals(2, GameCore.getIntAt(0, (Entity) list.slots[8]));

            // Command 0 restores part 21 from buffer 0; commands 2 and 3 read no buffer.
            Entity[] buffers = new Entity[8];
            buffers[0] = new Entity(0, 17);
            Entity source = new Entity(178);
            State.setInt(6, 42, source);
            // The source record, with 42 in int 6, is written into buffer 0. seek(0) then rewinds
            // the buffer so that a read starts at the beginning of the record.
            ArrayUtil.writeRecord(buffers[0], source);
            State.seek(0, buffers[0]);
            gs.slots[21] = new Entity(178);
            Entity[] set = {new Entity(Support.text("x"), buffers, 8, 129)};
            // Commands 2 and 3 run first, so the 42 read back below also shows that they left the
            // buffer's position unchanged.
            ArrayUtil.restorePart(2, set);
            ArrayUtil.restorePart(3, set);
            ArrayUtil.restorePart(0, set);
            assertEquals(42, GameCore.getIntAt(6, (Entity) gs.slots[21]));
        } finally {
            gs.slots[21] = kept;
            BitWriter.releaseLock();
        }
    }
}
