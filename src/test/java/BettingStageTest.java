/*
 * Drives single steps of the betting state machine on hand-built rounds. It checks the stage each
 * step lands on, how bets, stacks and pots are settled, where the cursor moves, and how a new hand
 * resets the model and reveals board cards. The static helpers round, seat and bets build and read
 * rounds and are reused by other tests. round must run first, since it starts the MIDlet host
 * before any entity is created.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class BettingStageTest {
    // A round (kind 60) at a stage, one seat per bet with that status and stack; cursor on seat 0.
    // The tests use objects of their own, so they run beside the game thread without its lock.
    static Entity round(int stage, int[] bets, int[] status, int[] stacks) {
        Host.midlet();
        Entity round = new Entity(60);
        Entity table = (Entity) round.slots[8];
        for (int i = 0; i < bets.length; i++) {
            // Each seat gets its stack and a fresh profile entity; its status and bet are then
            // written onto the seat just placed, which is read back through seat.
            GameCore.seatPlayer((byte) i, stacks[i], new Entity(7, -1, 56), false, table);
            ChunkUtil.setStatus((byte) status[i], seat(i, round));
            ((int[]) table.slots[2])[i] = bets[i];
        }
        // Table int 2 holds the seat count and is set only after all seats are placed.
        State.setInt(2, bets.length, table);
        round.slots[1] = seat(0, round);
        // The stage is kept in the round's offset, which stepState reads and advances.
        round.offset = (short) stage;
        return round;
    }

    static Entity seat(int i, Entity round) {
        return ((Entity[]) ((Entity) round.slots[8]).slots[1])[i];
    }

    static int[] bets(Entity round) {
        // Only the first three bets are copied, so this helper suits the three-seat rounds used
        // here.
        return Arrays.copyOf((int[]) ((Entity) round.slots[8]).slots[2], 3);
    }

    @Test
    public void anUncalledBetIsTrimmedToTheAllInAndTheStageMovesOn() {
        // Seat 0 bet 100, but the only live bet that can answer it is seat 1's all-in 40 (status
        // 4); seat 2 folded with 10.
        Entity r = round(7, new int[] {100, 40, 10}, new int[] {1, 4, 0}, new int[] {0, 0, 90});
        ArrayUtil.stepState(r);
        assertEquals(8, r.offset);
        assertArrayEquals(new int[] {40, 40, 10}, bets(r));
        // The uncalled 60 (100 minus 40) goes back to seat 0, whose stack was 0.
        assertEquals(60, GameCore.getIntAt(2, seat(0, r)));
    }

    @Test
    public void stagesAndTheEndOfTheHand() {
        // Paired by index, with three live seats all at 10: from stage 1 a step lands on 4, from 5
        // on 6 and from 7 on 8, while stages 3 and 4 land on 4 and stages 6 and 11 stay put.
        int[] from = {1, 3, 4, 5, 7, 6, 11};
        int[] to = {4, 4, 4, 6, 8, 6, 11};
        for (int i = 0; i < from.length; i++) {
            Entity r = round(from[i], new int[] {10, 10, 10}, new int[] {1, 1, 1}, new int[3]);
            ArrayUtil.stepState(r);
            assertEquals(to[i], r.offset);
        }
        // One player left: his bet is cut to the second, the round closes into one pot, the bets
        // are cleared and the statuses stay for the award.
        Entity r = round(5, new int[] {30, 10, 10}, new int[] {1, 0, 0}, new int[] {70, 90, 90});
        ArrayUtil.stepState(r);
        assertEquals(11, r.offset);
        // Seat 0's excess 20 (30 minus 10) returns to its stack of 70, giving 90.
        assertEquals(90, GameCore.getIntAt(2, seat(0, r)));
        assertEquals(1, GameCore.getIntAt(3, (Entity) r.slots[8]));
        // The single pot holds 10 from each of the three seats: 30.
        assertEquals(30, BitWriter.valueAt(0, (Entity) r.slots[8]));
        assertArrayEquals(new int[3], bets(r));
        assertEquals(0, seat(1, r).offset);
        // After the river the cursor goes to the next seat still in, whose hand value seeds the
        // best hand; stage 10 moves it on.
        r = round(9, new int[] {20, 20, 20}, new int[] {2, 0, 2}, new int[3]);
        // Seat 2's hand value 77 is the value the best hand should be seeded from.
        State.setInt(3, 77, seat(2, r));
        ArrayUtil.stepState(r);
        assertEquals(10, r.offset);
        // From seat 0 the cursor skips seat 1, which has status 0, and stops on seat 2.
        assertSame(seat(2, r), r.slots[1]);
        assertEquals(77, GameCore.getIntAt(2, r));
        ArrayUtil.stepState(r);
        // The next step wraps past the last seat back to seat 0.
        assertSame(seat(0, r), r.slots[1]);
    }

    @Test
    public void aNewHandOfTheModelAndTheBoardCards() {
        Host.midlet();
        // The model's card list holds four cards, two of which are the player's hole cards.
        Entity m = new Entity(68);
        ((ByteList) m.slots[3]).data = new byte[] {0x1c, 0x05, 0x0c, 0x2b};
        ((ByteList) m.slots[3]).size = 4;
        Entity p = new Entity(new Entity(7, -1, 56), false);
        ((Vector) m.slots[7]).addElement(p);
        p.slots[2] = new byte[] {0x0c, 0x1c};
        ((byte[]) m.slots[2])[0] = 0x2c;
        State.setInt(0, 1, m);
        m.state = 0;
        ArrayUtil.evaluateSeatHand(m);
        // Slot 4 ends up with the list's cards that are not among the player's hole cards, kept in
        // their original order.
        assertArrayEquals(new byte[] {0x05, 0x2b}, Arrays.copyOf(((ByteList) m.slots[4]).data, ((ByteList) m.slots[4]).size));
        Entity eval = new Entity(147);
        BitWriter.addCards((byte[]) m.slots[2], 1, eval);
        // Int 5 of the model must equal the hole cards valued against an evaluator given only the
        // first board card.
        assertEquals(ArrayUtil.evaluateHoleCards((byte[]) p.slots[2], eval), GameCore.getIntAt(5, m));
        ((boolean[]) p.slots[8])[1] = true;
        ArrayUtil.reset(new byte[] {1, 2, 3, 4, 5}, 1, m);
        // The reset sets the player's phase and the model state to 1, zeroes the timer, clears the
        // player's flags and keeps the given array as slot 1.
        assertArrayEquals(new short[] {1, 1, 0}, new short[] {p.phase, m.state, m.timer});
        assertArrayEquals(new boolean[3], (boolean[]) p.slots[8]);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) m.slots[1]);

        Entity items = new Entity(186);
        items.slots[4] = new Object[83];
        Entity cards = new Entity(200);
        // Items 63 to 82 are labels; each of the five card entities is built over four consecutive
        // items starting at 63 + 4 * i.
        for (int i = 0; i < 20; i++) {
            ((Object[]) items.slots[4])[63 + i] = new Entity(41);
        }
        for (int i = 0; i < 5; i++) {
            ((Entity[]) cards.slots[0])[i] = new Entity(items, 63 + i * 4, 134);
        }
        String shown = "";
        // Each phase appends one digit per card, 1 where the timer of its slot 11 entity is set:
        // phase 2 shows three cards, 3 four, 4 all five and 0 none.
        for (int phase : new int[] {2, 3, 4, 0}) {
            ArrayUtil.showBoardCards((byte) phase, cards);
            for (int i = 0; i < 5; i++) {
                shown += ((Entity) ((Entity[]) cards.slots[0])[i].slots[11]).timer;
            }
        }
        assertEquals("11100111101111100000", shown);
    }
}
