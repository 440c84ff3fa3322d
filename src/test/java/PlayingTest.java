import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayingTest {
    private static Entity screen() throws Exception {
        return EventTest.screen();
    }

    // The running game the holder root.slots[12].slots[8] keeps, or null.
    private static Entity game() {
        return (Entity) ((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[8]).slots[2];
    }

    // Presses a key (EventTest.press) and, when the key sent the person's action, waits until the
    // betting round has applied it (state 5).
    private static void press(int key) throws Exception {
        EventTest.press(key);
        // The wait gives the betting round (kind 36) up to 100 × 10 ms to leave state 5.
        for (int i = 0; i < 100; i++) {
            ArrayUtil.acquireLock();
            Entity current = game() != null ? (Entity) game().slots[6] : null;
            BitWriter.releaseLock();
            if (current == null || current.kind != 36 || current.state != 5) {
                return;
            }
            Thread.sleep(10);
        }
    }

    // Waits for the person's turn (the betting round waits in state 4) and returns with the lock
    // held, or returns false with it released once the game is over.
    private static boolean awaitTurn() throws Exception {
        // The turn gets up to 6000 × 50 ms = 5 minutes. On true, the caller owns the lock and must
        // release it.
        for (int i = 0; i < 6000; i++) {
            ArrayUtil.acquireLock();
            Entity game = game();
            if (game == null) {
                BitWriter.releaseLock();
                return false;
            }
            Entity current = (Entity) game.slots[6];
            if (current.kind == 36 && current.state == 4) {
                return true;
            }
            BitWriter.releaseLock();
            Thread.sleep(50);
        }
        throw new AssertionError("the person's turn never came");
    }

    private static int bet(Entity seat, Entity table) {
        // Table slot 2 holds each seat's bet, at the seat's slot index.
        return ((int[]) table.slots[2])[BitWriter.findSlotIndex(seat, table)];
    }

    private static int highest(Entity table) {
        int highest = 0;
        for (int i = 0; i < 5; i++) {
            highest = Math.max(highest, ((int[]) table.slots[2])[i]);
        }
        return highest;
    }

    @After
    public void leaveTheTable() throws Exception {
        ArrayUtil.acquireLock();
        ((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[8]).slots[2] = null;
        if (screen().kind != 163) {
            GameCore.openScreen(-17);
        }
        BitWriter.releaseLock();
    }

    @Test
    public void aPersonPlaysHandsWithTheKeysUntilTheGameEndsAndIsBackOnTheRoundChoice() throws Exception {
        EventTest.roundChoice();
        // Select on the open round asks to confirm, select on the dialog opens the table.
        press(-5);
        assertEquals(43, ((Entity) screen().slots[7]).kind);
        press(-5);
        assertEquals(91, screen().kind);
        Entity round = Support.getRound();
        Entity table = (Entity) round.slots[8];
        Entity person = ChunkUtil.userSeatOf(round);
        // Counter 0 grows as hands are played.
        int[] counters = (int[]) ((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22]).slots[3];
        int hands = counters[0];

        // First turn: the blinds are in, every seat in the hand holds its two cards; select calls.
        assertTrue(awaitTurn());
        // Both blinds are posted: the seat in round slot 12 put in more than the one in slot 13.
        assertTrue(bet((Entity) round.slots[13], table) > 0 && bet((Entity) round.slots[12], table) > bet((Entity) round.slots[13], table));
        for (int i = 0; i < 5; i++) {
            Entity seat = ChunkUtil.getSlotAt((byte) i, table);
            // A seat with flag 0 is out of the hand and holds no cards.
            assertTrue(ChunkUtil.getFlag(seat) == 0 || ChunkUtil.countEntries(seat) == 2);
        }
        int toMatch = highest(table);
        Entity dealer = (Entity) round.slots[4];
        // The game thread needs the lock to take the key, so it is released before pressing.
        BitWriter.releaseLock();
        press(-5);
        assertEquals(toMatch, bet(person, table));
        // Second turn: down to the raise, right for a bigger one, select raises over the highest.
        assertTrue(awaitTurn());
        toMatch = highest(table);
        BitWriter.releaseLock();
        press(-2);
        press(-4);
        press(-5);
        assertTrue(bet(person, table) > toMatch);
        // Third turn: up from the call is the fold.
        assertTrue(awaitTurn());
        BitWriter.releaseLock();
        press(-1);
        press(-5);
        // A fold leaves the person's offset at 0.
        assertEquals(0, person.offset);

        // The next hand has the button moved on and every chip of the table still in play.
        assertTrue(awaitTurn());
        int chips = 0;
        for (int i = 0; i < 5; i++) {
            chips += GameCore.getIntAt(2, ChunkUtil.getSlotAt((byte) i, table)) + ((int[]) table.slots[2])[i];
        }
        // Five seats started with 1000 chips each. Stacks (int 2) plus the bets on the table must
        // still add up to that.
        assertEquals(5 * 1000, chips);
        assertNotSame(dealer, round.slots[4]);
        // With one chip left every turn is all-in, until the person is out and the game is over.
        State.setInt(2, 1, person);
        BitWriter.releaseLock();
        do {
            press(-5);
            if (!awaitTurn()) {
                break;
            }
            BitWriter.releaseLock();
        } while (true);
        assertNull(game());
        assertEquals(163, screen().kind);
        assertTrue(counters[0] > hands + 1);
    }

    @Test
    public void blindsThatLeaveOneSeatAbleToActPlayTheHandOutUntilThePersonHoldsEveryChip() throws Exception {
        EventTest.roundChoice();
        press(-5);
        press(-5);
        Entity table = (Entity) Support.getRound().slots[8];
        Entity profile = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11];
        int level = GameCore.getIntAt(7, profile);
        int[] counters = (int[]) ((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22]).slots[3];
        int hands = counters[0];
        boolean shortStacks = false;
        try {
            // The person calls; once the first hand is over one opponent is left with ten chips, so
            // its blind leaves the person alone able to act, and the level seats no new opponents.
            // Select on the win pop-up ends the game.
            for (int i = 0; i < 2400 && game() != null; i++) {
                ArrayUtil.acquireLock();
                Entity current = game() != null ? (Entity) game().slots[6] : null;
                if (!shortStacks && current != null && current.kind == 27) {
                    for (int seat = 0; seat < 4; seat++) {
                        // Seats 0 to 2 are emptied and seat 3 keeps 10 chips.
                        State.setInt(2, seat == 3 ? 10 : 0, ChunkUtil.getSlotAt((byte) seat, table));
                    }
                    // Level 3 seats no new opponents; the old level is put back in the finally
                    // block.
                    State.setInt(7, 3, profile);
                    shortStacks = true;
                }
                // Select is pressed when the betting round waits for the person (state 4) or when
                // a kind-78 step waits with timer -1 and count other than 2.
                boolean waits = current != null && (current.kind == 36 && current.state == 4 || current.kind == 78 && current.timer == -1 && current.count != 2);
                BitWriter.releaseLock();
                if (waits) {
                    press(-5);
                }
                Thread.sleep(50);
            }
        } finally {
            State.setInt(7, level, profile);
        }
        assertNull(game());
        assertEquals(163, screen().kind);
        assertTrue(counters[0] > hands + 1);
    }
}
