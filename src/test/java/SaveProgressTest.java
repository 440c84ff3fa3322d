/*
 * Checks that saved game data reads back unchanged. One test fills fresh game-state parts, saves
 * them through ChunkUtil.saveState and ArrayUtil.saveOrLoad into a save set built like the
 * MIDlet's, then rebuilds fresh parts with restorePart. Another shows when saveOrLoad leaves a set
 * alone. The last two write a game's sequence records and a table's seats into one in-memory
 * buffer, rewind it with State.seek and read them into a second, like-built object. The test that
 * swaps parts of the running game's state holds the lock and puts them back in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveProgressTest {
    /**
     * These are the game-state slots that are replaced with fresh parts, paired by index with
     * kinds. The last one, slot 10, is checked only by its timer.
     */
    private static final int[] PARTS = {21, 22, 11, 2, 24, 10};

    // A save set like the MIDlet's, with buffers as long as the MIDlet made them, on store `name`.
    private static Entity saveSet(String name) {
        // Each buffer gets the length held in int 0 of the MIDlet's matching buffer, so a set on
        // another store name has the same layout.
        Entity[] model = (Entity[]) Host.midlet().saveSet.slots[1];
        Entity[] buffers = new Entity[model.length];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new Entity(GameCore.getIntAt(0, model[i]), 17);
        }
        return new Entity(Support.text(name), buffers, buffers.length, 129);
    }

    // Not through exitGame: MicroEmulator's notifyDestroyed keeps the JVM but destroys the MIDlet
    // (its launcher takes over), which stops the game the other tests drive. Its save is saveState.
    @Test
    public void theSaveAtExitComesBackIntoFreshPartsAtTheNextStart() {
        texasholdem09 midlet = Host.midlet();
        ArrayUtil.acquireLock();
        Entity gs = (Entity) BitWriter.getRoot().slots[12];
        Object[] kept = new Object[PARTS.length];
        Entity[] written = new Entity[PARTS.length];
        int[] kinds = {178, 195, 178, 138, 76, 185};
        Entity settings = (Entity) gs.slots[14];
        // The sound flag, sound bank limit and effect timer are saved here and put back in
        // finally, as the test changes all three.
        short[] sound = {settings.timer, ChunkUtil.getSoundBank().limit, GameCore.getEffectChannels().timer};
        try {
            // The values are written into fresh parts, so the game's own parts stay as they were.
            for (int i = 0; i < PARTS.length; i++) {
                kept[i] = gs.slots[PARTS[i]];
                gs.slots[PARTS[i]] = new Entity(kinds[i]);
            }
            // Each int gets a distinct value, including negatives, so a value restored into the
            // wrong int or with a lost sign fails.
            for (int i = 0; i < 8; i++) {
                State.setInt(i, i - 3, (Entity) gs.slots[21]);
                State.setInt(i, 9 * i, (Entity) gs.slots[11]);
            }
            Entity board = (Entity) gs.slots[22];
            ((boolean[]) board.slots[2])[15] = true;
            ((int[]) board.slots[3])[23] = 123456789;
            ((int[]) board.slots[5])[8] = -7;
            State.setInt(0, 42, board);
            Entity stats = (Entity) gs.slots[2];
            // 100000 lies past the short range and -5 is negative, so both must survive as full
            // ints.
            State.setInt(9, 100000, stats);
            State.setInt(7, -5, stats);
            ((boolean[]) stats.slots[1])[3] = true;
            stats.timer = 1;
            ((boolean[]) ((Entity) gs.slots[24]).slots[0])[4] = true;
            // These four values are changed again before restorePart runs, so only the save can
            // bring them back.
            ArrayUtil.setEnabled(false, settings);
            ChunkUtil.getSoundBank().limit = 40;
            GameCore.getEffectChannels().timer = 1;
            ((Entity) gs.slots[10]).timer = 1;

            Entity set = saveSet("texasholdem09");
            ChunkUtil.saveState(ChunkUtil.getSoundBank());
            ArrayUtil.saveOrLoad(0, set);
            // After saveState and saveOrLoad with mode 0, the set's int 1 must match that of the
            // MIDlet's own set.
            assertEquals(GameCore.getIntAt(1, midlet.saveSet), GameCore.getIntAt(1, set));

            ArrayUtil.setEnabled(true, settings);
            ChunkUtil.getSoundBank().limit = 200;
            GameCore.getEffectChannels().timer = 0;
            // The saved parts are kept in written and replaced once more, so whatever restorePart
            // fills in can only come from the set.
            for (int i = 0; i < PARTS.length; i++) {
                written[i] = (Entity) gs.slots[PARTS[i]];
                gs.slots[PARTS[i]] = new Entity(kinds[i]);
            }
            for (int i = 0; i < 8; i++) {
                ArrayUtil.restorePart(i, new Entity[] {set});
            }
            // The last entry, slot 10, is left out here. For the others, every int[] and boolean[]
            // slot, the timer and the layer must match what was saved.
            for (int i = 0; i < PARTS.length - 1; i++) {
                Entity was = written[i];
                Entity is = (Entity) gs.slots[PARTS[i]];
                for (int s = 0; s < was.slots.length; s++) {
                    if (was.slots[s] instanceof int[]) {
                        assertArrayEquals((int[]) was.slots[s], (int[]) is.slots[s]);
                    } else if (was.slots[s] instanceof boolean[]) {
                        assertArrayEquals((boolean[]) was.slots[s], (boolean[]) is.slots[s]);
                    }
                }
                assertEquals(was.timer, is.timer);
                assertEquals(was.layer, is.layer);
            }
            // Settings timer 0 follows the setEnabled(false) made before the save, though
            // setEnabled(true) ran after it. Likewise limit 40 wins over 200 and effect timer 1
            // over 0.
            assertEquals(1, ((Entity) gs.slots[10]).timer);
            assertEquals(0, settings.timer);
            assertEquals(40, ChunkUtil.getSoundBank().limit);
            assertEquals(1, GameCore.getEffectChannels().timer);
        } finally {
            // A null entry means that slot was never replaced, so it is skipped rather than set to
            // null.
            for (int i = 0; i < PARTS.length; i++) {
                if (kept[i] != null) {
                    gs.slots[PARTS[i]] = kept[i];
                }
            }
            ArrayUtil.setEnabled(sound[0] != 0, settings);
            ChunkUtil.getSoundBank().limit = sound[1];
            GameCore.getEffectChannels().timer = sound[2];
            BitWriter.releaseLock();
        }
    }

    @Test
    public void aMissingStoreAForeignRecordOrNoChangeLeavesTheSetAsItWas() throws Exception {
        Host.midlet();
        Entity missing = saveSet("no such store");
        // Counter 5 shows whether either call resets the set.
        State.setInt(1, 5, missing);
        // Nothing is marked as changed, so no save is written and the store is not created.
        ArrayUtil.saveOrLoad(1, missing);
        ArrayUtil.saveOrLoad(0, missing);
        assertEquals(5, GameCore.getIntAt(1, missing));

        // The store holds one eight-byte record that no save set wrote; opening with true creates
        // the store.
        RecordStore rs = RecordStore.openRecordStore("foreign", true);
        rs.addRecord(new byte[] {1, 2, 3, 4, 0, 0, 0, 9}, 0, 8);
        rs.closeRecordStore();
        Entity foreign = saveSet("foreign");
        Entity first = ((Entity[]) foreign.slots[1])[0];
        ((byte[]) first.slots[1])[0] = 33;
        first.timer = 1;
        State.setInt(1, 5, foreign);
        ArrayUtil.saveOrLoad(0, foreign);
        // The reset ran (counter 0, no change marks), and nothing was read into the buffers.
        assertEquals(0, GameCore.getIntAt(1, foreign));
        assertEquals(0, first.timer);
        assertEquals(33, ((byte[]) first.slots[1])[0]);
    }

    @Test
    public void everySequenceKindAndTheControllerReadBackWhatWasWritten() {
        Host.midlet();
        // These are the kinds for game slots 7 to 17, in order.
        int[] kinds = {27, 36, 45, 71, 78, 87, 131, 143, 165, 191, 194};
        // Both games share these seats, so the seat references read back must be the same objects.
        Entity[] seats = {new Entity(0, 17), new Entity(0, 17), new Entity(0, 17)};
        Entity[] games = new Entity[2];
        for (int g = 0; g < 2; g++) {
            Entity game = new Entity(105);
            Entity round = new Entity(60);
            Entity table = (Entity) round.slots[8];
            System.arraycopy(seats, 0, table.slots[1], 0, 3);
            State.setInt(2, 3, table);
            game.slots[19] = table;
            // Each sequence, and the controller in slot 3, gets a context whose slots 2 and 3 are
            // the game and the round.
            Entity context = new Entity(0, 17);
            context.slots = new Object[] {null, null, game, round};
            for (int s = 7; s <= 17; s++) {
                game.slots[s] = new Entity(context, kinds[s - 7]);
            }
            game.slots[3] = new Entity(context, 205);
            games[g] = game;
        }
        Entity game = games[0];
        game.offset = 1;
        // Slot 6 aliases slot 9, and the copy must reproduce that as one object.
        game.slots[6] = game.slots[9];
        ((Entity) game.slots[9]).timer = 5;
        // Each field gets its own value: layer s, offset s+20, state s+40, limit s+60 and phase
        // s+80. Each read value then tells its field and slot.
        for (int s = 7; s <= 17; s++) {
            Entity e = (Entity) game.slots[s];
            e.layer = (short) s;
            e.offset = (short) (s + 20);
            e.state = (short) (s + 40);
            e.limit = (short) (s + 60);
            e.phase = (short) (s + 80);
        }
        ((Vector) ((Entity) game.slots[12]).slots[4]).addElement(seats[2]);
        ((Vector) ((Entity) game.slots[12]).slots[4]).addElement(seats[0]);
        ((Entity) game.slots[13]).slots[4] = seats[1];
        ((Entity) game.slots[3]).offset = 99;
        // A second record after the game shows that the reader stops at the game record's end.
        Entity other = new Entity(97);
        other.layer = 7;
        other.timer = 3;

        Entity buffer = new Entity(0, 17);
        ArrayUtil.writeRecord(buffer, game);
        ArrayUtil.writeRecord(buffer, other);
        State.seek(0, buffer);
        Entity copy = games[1];
        Entity otherCopy = new Entity(97);
        // games[1] was built the same way, so it has the slots and seats the record points into.
        BitWriter.readRecord(buffer, copy);
        BitWriter.readRecord(buffer, otherCopy);

        // After seek(0), reading both records brings int 0 back level with int 1, so the reads
        // took exactly the bytes written.
        assertEquals(GameCore.getIntAt(0, buffer), GameCore.getIntAt(1, buffer));
        assertEquals(1, copy.offset);
        assertSame(copy.slots[9], copy.slots[6]);
        assertEquals(5, ((Entity) copy.slots[9]).timer);
        // Per kind the fields its layout carries; the ones written as flags come back as 1.
        Entity[] c = new Entity[18];
        System.arraycopy(copy.slots, 7, c, 7, 11);
        short[][] got = {{c[7].layer}, {c[8].state, c[8].limit, c[8].phase}, {c[9].offset}, {c[10].layer},
            {c[11].offset, c[11].layer}, {c[12].limit}, {c[13].offset, c[13].layer}, {c[14].layer},
            {c[15].limit}, {c[16].layer}, {c[17].layer}};
        // Slot 8 keeps state 48, but limit 68 and phase 88 come back as 1. Slot 11 keeps offset
        // 31, with layer 11 read as 1.
        short[][] expected = {{7}, {48, 1, 1}, {29}, {10}, {31, 1}, {72}, {33, 1}, {14}, {75}, {16}, {17}};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], got[i]);
        }
        Vector pending = (Vector) ((Entity) copy.slots[12]).slots[4];
        // The pending seats return in written order, seat 2 then seat 0.
        assertEquals(2, pending.size());
        assertSame(seats[2], pending.elementAt(0));
        assertSame(seats[0], pending.elementAt(1));
        assertSame(seats[1], ((Entity) copy.slots[13]).slots[4]);
        assertEquals(99, ((Entity) copy.slots[3]).offset);
        assertEquals(7, otherCopy.layer);
        assertEquals(3, otherCopy.timer);
    }

    @Test
    public void aTableReadsBackTheSeatRecordsWritePlayerRecordWrote() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            // There are two tables of two kind-94 seats each, and each table's int 2 is set to 2.
            Entity[] tables = {new Entity(81), new Entity(81)};
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 2; i++) {
                    Entity seat = new Entity(94);
                    seat.slots[5] = new ByteRange();
                    ((Entity[]) tables[t].slots[1])[i] = seat;
                }
                State.setInt(2, 2, tables[t]);
            }
            // Only seat 1 of table 0 gets values, each distinct, so a read into the wrong seat or
            // field fails.
            Entity seat = ((Entity[]) tables[0].slots[1])[1];
            State.setInt(1, 11, seat);
            State.setInt(2, 2500, seat);
            State.setInt(3, 0x41, seat);
            State.setInt(5, -3, seat);
            seat.offset = 2;
            seat.timer = 1;
            seat.layer = 1;
            ((byte[]) seat.slots[1])[0] = 12;
            ((byte[]) seat.slots[2])[1] = 40;
            ((ByteRange[]) seat.slots[6])[3].code = 5;
            ((ByteRange[]) seat.slots[6])[3].value = 700;
            ((ByteRange) seat.slots[5]).code = 4;
            ((ByteRange) seat.slots[5]).value = 80;

            Entity stream = new Entity(0, 17);
            for (int i = 0; i < 2; i++) {
                ArrayUtil.writePlayerRecord(stream, ((Entity[]) tables[0].slots[1])[i]);
            }
            // Per seat column its two pot rows and its bet, then ints 3 and 0; as bytes int 1, int
            // 4, the two five-byte arrays and the timer.
            int[] words = {10, 20, 51, 11, 21, 52, 2, 77};
            for (int i = 0; i < words.length; i++) {
                BitWriter.writeInt(words[i], stream);
            }
            byte[] bytes = {3, 9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1};
            for (int i = 0; i < bytes.length; i++) {
                ChunkUtil.writeByte(bytes[i], stream);
            }
            State.seek(0, stream);
            Entity table = tables[1];
            // The data is read into the second table, so nothing is shared with what was written.
            ArrayUtil.readSavedState(stream, table);

            assertEquals(GameCore.getIntAt(0, stream), GameCore.getIntAt(1, stream));
            Entity read = ((Entity[]) table.slots[1])[1];
            assertEquals(11, GameCore.getIntAt(1, read));
            assertEquals(2500, GameCore.getIntAt(2, read));
            assertEquals(0x41, GameCore.getIntAt(3, read));
            assertEquals(-3, GameCore.getIntAt(5, read));
            assertEquals(2, read.offset);
            assertEquals(1, read.timer);
            assertEquals(1, read.layer);
            // The entries never written come back as -1.
            assertArrayEquals(new byte[] {12, -1}, (byte[]) read.slots[1]);
            assertArrayEquals(new byte[] {-1, 40}, (byte[]) read.slots[2]);
            assertEquals(5, ((ByteRange[]) read.slots[6])[3].code);
            assertEquals(700, ((ByteRange[]) read.slots[6])[3].value);
            assertEquals(4, ((ByteRange) read.slots[5]).code);
            assertEquals(80, ((ByteRange) read.slots[5]).value);
            assertEquals(-1, ((Entity[]) table.slots[1])[0].offset);
            int[][] pots = (int[][]) table.slots[3];
            // Seat column 0 has pot rows 10 and 20, and column 1 has 11 and 21.
            assertArrayEquals(new int[] {10, 11, 20, 21}, new int[] {pots[0][0], pots[0][1], pots[1][0], pots[1][1]});
            assertArrayEquals(new int[] {51, 52, 0, 0, 0}, (int[]) table.slots[2]);
            // int 0 = 77 and int 3 = 2 come from the words, int 1 = 3 and int 4 = 9 from the
            // bytes, and int 2 = 2 as set before.
            assertArrayEquals(new int[] {77, 3, 2, 2, 9}, (int[]) table.slots[0]);
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) table.slots[4]);
            assertArrayEquals(new byte[] {6, 7, 8, 9, 10}, (byte[]) table.slots[5]);
            // The final byte, 1, becomes the table's timer.
            assertEquals(1, table.timer);
        } finally {
            BitWriter.releaseLock();
        }
    }
}
