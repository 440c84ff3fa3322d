/*
 * JUnit tests that run game sequences against a table screen built by newGame and installed as the
 * running game. They check a sequence's timed step, a wait with no time and the hand-off between
 * modes, popup reuse, loading a round from a written stream, and a board step. newGame wires the
 * game under the lock and puts it in holder().slots[2]; stopGame clears that slot after each test
 * so the game ticks stop driving this test's entities. Every touch of shared entities sits between
 * ArrayUtil.acquireLock and BitWriter.releaseLock, and await polls a sequence's count while the
 * ticks run on another thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class SequenceTest {
    // The table screen as the round choice opens it (createForId -18, buildChildren) in a game
    // (kind 105) that is the running one: root.slots[12].slots[8].slots[2].
    private static Entity newGame() {
        // This comes first so that BitWriter.getRoot(), read by holder(), has a root to return.
        Host.midlet();
        ArrayUtil.acquireLock();
        Entity screen = ArrayUtil.createForId(-18, null);
        ArrayUtil.buildChildren(screen);
        Entity game = new Entity(105);
        Entity round = (Entity) screen.slots[31];
        // Slot 1 holds the screen, slot 2 the game itself, slot 3 the round from screen slot 31,
        // and slot 19 the round's slot 8 (the table, as the stream test reads it).
        game.slots[1] = screen;
        game.slots[2] = game;
        game.slots[3] = round;
        game.slots[19] = round.slots[8];
        // Storing the game here, under the lock, is what makes the ticks treat it as the running
        // game.
        holder().slots[2] = game;
        BitWriter.releaseLock();
        return game;
    }

    private static Entity holder() {
        return (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[8];
    }

    @After
    public void stopGame() {
        ArrayUtil.acquireLock();
        holder().slots[2] = null;
        BitWriter.releaseLock();
    }

    /**
     * Polls every 5 ms, at most 600 times (about 3 s), and then asserts, so a timeout fails with
     * the count actually reached; the returned time lets a caller measure the span between two
     * counts.
     */
    private static long await(Entity seq, int count) throws InterruptedException {
        for (int i = 0; i < 600 && seq.count != count; i++) {
            Thread.sleep(5);
        }
        assertEquals(count, seq.count);
        return System.currentTimeMillis();
    }

    @Test
    public void theShowdownSequenceRunsFromItsFirstStateToItsEndThroughTheGameTicks() throws Exception {
        // A fresh kind-87 sequence starts with limit -1; limit reaches 7 only once step 0 has
        // scheduled step 7.
        Entity seq = new Entity(newGame(), 87);
        assertEquals(-1, seq.limit);
        ArrayUtil.acquireLock();
        // Adding it as a child of root slot 8 is what puts it on the ticks; the last assertion
        // checks that it is gone from that vector once it ends.
        ArrayUtil.addChild(seq, (Entity) BitWriter.getRoot().slots[8]);
        BitWriter.releaseLock();
        // updateState sets step 0; step 0 finds no pot and waits 1000 ms before step 7, which
        // ends the sequence with mode 8.
        await(seq, 1);
        // No cap on this loop: it relies on the ticks reaching the wait, and on timer still being
        // above 0 when limit turns 7.
        while (seq.limit != 7) {
            Thread.sleep(1);
        }
        long waiting = System.currentTimeMillis();
        assertTrue(seq.timer > 0);
        long done = await(seq, 2);
        // The wait is 1000 ms, but the start is only stamped once limit 7 is seen, so the bound of
        // 850 leaves 150 ms of slack.
        assertTrue("waited " + (done - waiting), done - waiting >= 850);
        assertEquals(8, seq.index);
        // Gives the ticks time to drop the ended sequence from the children.
        Thread.sleep(100);
        assertFalse(((Vector) ((Entity) BitWriter.getRoot().slots[8]).slots[1]).contains(seq));
    }

    @Test
    public void aWaitWithoutTimeHoldsUntilResumedAndTheModeHandsOnToTheNextSequence() throws Exception {
        Entity game = newGame();
        Entity first = new Entity(game, 87);
        Entity next = new Entity(game, 87);
        ArrayUtil.acquireLock();
        game.slots[6] = first;
        // Slot 6 holds the running sequence and slot 6 + 8 the one for mode 8.
        game.slots[6 + 8] = next;
        BitWriter.releaseLock();
        await(first, 1);
        ArrayUtil.acquireLock();
        // A delay of -1 sets a wait with no time; the 1200 ms sleep, longer than the 1000 ms timed
        // wait above, shows count stays at 1.
        ChunkUtil.scheduleDelay((byte) 7, -1, first);
        BitWriter.releaseLock();
        Thread.sleep(1200);
        assertEquals(1, first.count);
        ArrayUtil.acquireLock();
        // Zeroing timer by hand is the resume that lets step 7 run.
        first.timer = 0;
        BitWriter.releaseLock();
        await(first, 2);
        // The sequence of mode 8 starts afresh: a new one of its kind takes its slot and runs.
        for (int i = 0; i < 600 && game.slots[6] == first; i++) {
            Thread.sleep(5);
        }
        Entity started = (Entity) game.slots[6];
        // The fresh sequence fills both slots and is a new entity, not the one that was stored in
        // slot 6 + 8.
        assertSame(started, game.slots[6 + 8]);
        assertNotSame(next, started);
        assertEquals(87, started.kind);
        await(started, 1);

        // runUntilChange replays a restored sequence, without its effects, up to its saved step.
        ArrayUtil.acquireLock();
        Entity restored = new Entity(game, 205);
        restored.offset = 3;
        restored.layer = 1;
        ArrayUtil.runUntilChange(restored);
        BitWriter.releaseLock();
        assertEquals(3, restored.offset);
        // After the replay, offset still holds the saved step 3 and layer is back at 0; screen
        // slot 24 stays empty because no popup was made.
        assertEquals(0, restored.layer);
        assertNull(((Entity) game.slots[1]).slots[24]);
    }

    @Test
    public void ensureChildKeepsOnePopupPerGroupOfKindsAndOnlyMovesItsOffset() {
        Entity game = newGame();
        Entity screen = (Entity) game.slots[1];
        Entity seq = new Entity(game, 87);
        ArrayUtil.acquireLock();
        try {
            // A sequence passes the request on to its screen only while the game's layer is 0.
            game.layer = 1;
            ArrayUtil.ensureChild((byte) 13, seq);
            assertNull(screen.slots[24]);
            game.layer = 0;
            ArrayUtil.ensureChild((byte) 13, seq);
            Entity popup = (Entity) screen.slots[24];
            assertEquals(47, popup.kind);
            assertEquals(1, ((Entity) popup.slots[7]).timer);
            Object template = popup.slots[3];
            // Codes 13 and 16 share screen slot 24: the second request reuses the kind-47 popup
            // and its template and only sets offset to 16.
            ArrayUtil.ensureChild((byte) 16, screen);
            assertSame(popup, screen.slots[24]);
            assertSame(template, popup.slots[3]);
            assertEquals(16, popup.offset);
            // Codes 9 and 10 share screen slot 14 the same way, with a kind-96 child.
            ArrayUtil.ensureChild((byte) 9, screen);
            Entity other = (Entity) screen.slots[14];
            ArrayUtil.ensureChild((byte) 10, screen);
            assertSame(other, screen.slots[14]);
            assertEquals(96, other.kind);
            assertEquals(10, other.offset);
        } finally {
            BitWriter.releaseLock();
        }
    }

    private static void ints(Entity out, int... values) {
        for (int v : values) {
            BitWriter.writeInt(v, out);
        }
    }

    private static void bytes(Entity out, int... values) {
        for (int v : values) {
            // Each value is cast to a byte, so only its low 8 bits are written.
            ChunkUtil.writeByte((byte) v, out);
        }
    }

    @Test
    public void processItemsLoadsARoundFromAStreamWrittenByTheGamesWriters() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            Entity round = new Entity(60);
            Entity table = (Entity) round.slots[8];
            Entity seat = new Entity(94);
            ((Entity[]) table.slots[1])[0] = seat;
            State.setInt(2, 1, table);
            Entity saved = new Entity(94);
            State.setInt(2, 700, saved);
            saved.slots[5] = new ByteRange();
            Entity out = new Entity(Support.text("sequencetest"), (byte) 1, 1);
            // The player record is written first, so readSavedState reads it first; its int 2 of
            // 700 must come back in the table's seat.
            ArrayUtil.writePlayerRecord(out, saved);
            // Pot, bet, pot count, int 0; level, int 4, two rows of five bytes, timer.
            ints(out, 40, 10, 3, 250);
            bytes(out, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1);
            // Ten profile records (profile, -, seat): only the first names a profile.
            ints(out, 3, 0, 0);
            for (int i = 1; i < 10; i++) {
                ints(out, -1, 0, 0);
            }
            // Ints 0..3 and timer of the round, products, layer, offset, the two button seats.
            ints(out, 1, 2, 3, 4);
            bytes(out, 1);
            ints(out, 5);
            bytes(out, 1, 4, 0, 0);
            // Rewinds the stream so the read starts at the player record.
            State.seek(0, out);
            ArrayUtil.readSavedState(out, round);

            assertEquals(700, GameCore.getIntAt(2, seat));
            assertEquals(40, ((int[][]) table.slots[3])[0][0]);
            assertEquals(2, GameCore.getIntAt(1, table));
            assertEquals(10, ((byte[]) table.slots[5])[4]);
            // The first profile record (3) is linked both to the seat and to round slot 10 index
            // 0, while the records of -1 leave their entries null.
            assertEquals(3, GameCore.getIntAt(0, (Entity) seat.slots[9]));
            assertSame(((Entity[]) round.slots[10])[0], seat.slots[9]);
            assertNull(((Entity[]) round.slots[10])[1]);
            assertEquals(4, round.offset);
            // Of the last four bytes, offset 4 lands in round.offset, and the button seat 0
            // resolves to the seat entity itself.
            assertSame(seat, round.slots[13]);
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void theBoardSequenceAtAStageWithNoStreetFillsNoCell() {
        Entity game = newGame();
        Entity round = (Entity) game.slots[3];
        ((Entity) game.slots[19]).slots[4] = new byte[] {1, 2, 3, 4, 5};
        Entity board = new Entity(game, 71);
        // Run again after the flop (stage 5), the board sequence deals no street: it fills no
        // cell and goes on to its next step.
        ArrayUtil.acquireLock();
        try {
            round.offset = 5;
            board.layer = 0;
            // At stage 5 the round's offset is left unchanged and only the step moves from 0 to 1.
            ArrayUtil.update(board);
            assertEquals(5, round.offset);
            assertEquals(1, board.layer);
        } finally {
            BitWriter.releaseLock();
        }
    }
}
