import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DealTest {
    // Deals with the given seed to the table of a fresh round with n seats; returns its cards:
    // each seat's two cards, then the five board cards.
    private static byte[] deal(int seed, int n) {
        Entity round = new Entity(60);
        Entity table = (Entity) round.slots[8];
        for (int i = 0; i < n; i++) {
            // Each seat gets a player Entity(0, i, 56) and a stack of 1000.
            GameCore.seatPlayer((byte) i, 1000, new Entity(0, i, 56), false, table);
        }
        State.setInt(2, n, table);
        // The deal draws from int 0 of the globals, so the same seed gives the same cards.
        State.setInt(0, seed, Engine.globals);
        ArrayUtil.dealCards(table);
        byte[] cards = new byte[2 * n + 5];
        for (int i = 0; i < n; i++) {
            System.arraycopy((byte[]) ((Entity[]) table.slots[1])[i].slots[2], 0, cards, 2 * i, 2);
        }
        System.arraycopy((byte[]) table.slots[5], 0, cards, 2 * n, 5);
        return cards;
    }

    @Test
    public void dealsEachSeatTwoCardsRoundTheTableThenFiveToTheBoard() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            byte[] three = deal(77, 3);
            byte[] two = deal(77, 2);
            assertArrayEquals(three, deal(77, 3));
            assertFalse(java.util.Arrays.equals(three, deal(78, 3)));
            // Eleven different cards, each suit << 4 | rank.
            boolean[] seen = new boolean[64];
            for (int k = 0; k < three.length; k++) {
                byte c = three[k];
                // Masking with 0xCF drops the suit bits 4 and 5 and leaves the rank, e.g. 0x2b has
                // suit 2 and rank 11. A value of 0 or more keeps it inside seen[64].
                assertTrue(c >= 0 && (c & 0xCF) < 13 && !seen[c]);
                seen[c] = true;
            }
            // One shuffled deck, drawn in order: with three seats the first cards are deck 0..2,
            // the second cards deck 3..5 and the board deck 6..10; with two seats deck 0, 1, then
            // 2, 3 and the board 4..8.
            assertEquals(two[0], three[0]);
            assertEquals(two[2], three[2]);
            // two[1] is seat 0's second card, deck 2, which with three seats is seat 2's first
            // card.
            assertEquals(two[1], three[4]);
            assertEquals(two[3], three[1]);
            assertEquals(two[4], three[3]);
            assertEquals(two[5], three[5]);
            assertArrayEquals(java.util.Arrays.copyOfRange(two, 6, 9), java.util.Arrays.copyOfRange(three, 6, 9));
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void theGeneratorStepsItsLcgInBothModesAndDrawsInRange() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            // A fixed seed makes every value below exact.
            State.setInt(0, 12345, Engine.globals);
            // Narrow: bits 16..30 of the 32-bit step.
            assertEquals(7584, ArrayUtil.nextRandom(true));
            assertEquals(19164, ArrayUtil.nextRandom(true));
            // Wide: bits 32 and up of the long step; only its low 32 bits are kept as the seed.
            assertEquals(62582, ArrayUtil.nextRandom(false));
            // The wide step has replaced the seed with the low 32 bits of the long result.
            assertEquals(-456978094, GameCore.getIntAt(0, Engine.globals));
            // A draw from lo to hi is lo plus the narrow value modulo the span.
            State.setInt(0, 12345, Engine.globals);
            // The span 8 - 5 + 1 = 4 is inclusive, and 7584 % 4 = 0 gives 5.
            assertEquals(5 + 7584 % 4, Game.randomInRange((short) 5, (short) 8));
            assertEquals(0, Game.randomInRange((short) 0, (short) 0));
            // A single-value range still takes its draw.
            assertEquals(1255958651, GameCore.getIntAt(0, Engine.globals));
        } finally {
            BitWriter.releaseLock();
        }
    }
}
