import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class EvaluateTest {
    // Cards as "As Td 2c": rank 2..A is 0..12, suit c d h s is 0..3, a card is suit << 4 | rank.
    static byte[] cards(String text) {
        String[] parts = text.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // The shift binds tighter than the or, so this is suit << 4 | rank: "As" gives 3 << 4
            // | 12 = 60 and "2c" gives 0. A letter outside either list makes indexOf return -1,
            // which turns the byte negative.
            out[i] = (byte) ("cdhs".indexOf(parts[i].charAt(1)) << 4 | "23456789TJQKA".indexOf(parts[i].charAt(0)));
        }
        return out;
    }

    // The value of the hand of a board (first five cards) and two hole cards (last two).
    private static int value(Entity eval, String hand) {
        byte[] c = cards(hand);
        // The board cards stay in the evaluator after evaluateHoleCards, so a new board needs this
        // clear first.
        ArrayUtil.clearEvaluator(eval);
        // Only the first five cards go in here; the two hole cards are passed on their own below.
        BitWriter.addCards(c, 5, eval);
        return ArrayUtil.evaluateHoleCards(new byte[] {c[5], c[6]}, eval);
    }

    @Test
    public void eachSeatsHandIsValuedFromItsCardsAndTheBoardAndTheStrongerIsHigher() {
        Host.midlet();
        // The MIDlet's game thread runs alongside, so the shared game state is used only under the
        // lock. BitWriter.releaseLock is its counterpart.
        ArrayUtil.acquireLock();
        try {
            Entity round = new Entity(60);
            Entity table = (Entity) round.slots[8];
            String[] holes = {"Ah Ad", "7h 2d", "Ac 3c", "Jc 3d", "Kh 9d"};
            Entity odds = new Entity(68);
            for (int i = 0; i < holes.length; i++) {
                // Every seat gets 1000 chips; the ordering below depends only on the cards.
                GameCore.seatPlayer((byte) i, 1000, new Entity(0, i, 56), false, table);
                Entity seat = ((Entity[]) table.slots[1])[i];
                System.arraycopy(cards(holes[i]), 0, (byte[]) seat.slots[2], 0, 2);
                ((Vector) odds.slots[7]).addElement(seat);
            }
            System.arraycopy(cards("Ks Qs 7d 7c 2h"), 0, (byte[]) odds.slots[2], 0, 5);
            State.setInt(0, 5, odds);
            int[] v = new int[holes.length];
            for (int i = 0; i < holes.length; i++) {
                // state picks the seat: it is the index into the vector filled above, and the
                // value lands in int 5.
                odds.state = (short) i;
                ArrayUtil.evaluateSeatHand(odds);
                v[i] = GameCore.getIntAt(5, odds);
            }
            // Full house, aces up, kings up, sevens with A K Q, sevens with K Q J.
            assertTrue(v[1] > v[0] && v[0] > v[4] && v[4] > v[2] && v[2] > v[3]);
            // The low four bits hold the category, with the codes listed below. 7h 2d on this
            // board makes sevens full of deuces (6), Ah Ad makes aces and sevens (2), and Jc 3d
            // has only the board's pair of sevens (1).
            assertEquals(6, v[1] & 0xF);
            assertEquals(2, v[0] & 0xF);
            assertEquals(1, v[3] & 0xF);
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void handsRankFromHighCardToRoyalFlushAndKickersBreakTies() {
        Entity eval = new Entity(147);
        String[] ordered = {
            "2c 5d 9h Jc Ks 3d 7h", // high card
            "2c 5d 9h Jc Ks 3d Kh", // pair
            "2c 5d 9h Jc Ks 5h Kh", // two pairs
            "2c 5d 9h Jc Ks Kd Kh", // three of a kind
            "Ac 2d 3h 4c 9s 5d Kh", // straight, the ace below the deuce
            "Ac 2d 3h 4c 9s 5d 6h", // straight to the six
            "2h 5h 9h Jc Ks 3h 7h", // flush
            "2c 5d 5h Jc Ks Kd Kh", // full house
            "2c 5d 9h Kc Ks Kd Kh", // four of a kind
            "2c 3c 4c 5c 9s Ac Kh", // straight flush, the ace low
            "Tc Jc Qc Kc 9s Ac Kh", // royal flush
        };
        // Both straights share code 4, so the wheel ranking below the six-high straight comes from
        // the bits above the low four.
        int[] category = {0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < ordered.length; i++) {
            int v = value(eval, ordered[i]);
            assertEquals(ordered[i], category[i], v & 0xF);
            assertTrue(ordered[i], i == 0 || v > value(eval, ordered[i - 1]));
        }
        // The best five cards decide: a higher kicker wins, a sixth or seventh card does not
        // count, and of three pairs the third one's rank is the kicker.
        assertTrue(value(eval, "Kc Kd 9h 7c 2s Ah 3d") > value(eval, "Kc Kd 9h 7c 2s Qh 3d"));
        // Both best hands are K K 9 7 5, so the 3 and 2 against the 4 and 3 change nothing.
        assertEquals(value(eval, "Kc Kd 9h 7c 5s 3h 2d"), value(eval, "Kc Kd 9h 7c 5s 4h 3d"));
        // The best five are K K 9 9 6 against K K 9 9 5; the lower third pair, 3 3, drops out
        // entirely.
        assertTrue(value(eval, "Kc Kd 9h 9c 5s 6h 6d") > value(eval, "Kc Kd 9h 9c 4s 3h 3d"));
        // evaluateHoleCards takes the hole cards back out, so the next hand on the same board needs
        // no reset.
        int fresh = value(eval, "Kc Kd 9h 7c 2s Qh 3d");
        value(eval, "Kc Kd 9h 7c 2s Ah As");
        // No clear is done here. The board left by the previous call must still be in place, with
        // its aces gone.
        assertEquals(fresh, ArrayUtil.evaluateHoleCards(cards("Qh 3d"), eval));
    }
}
