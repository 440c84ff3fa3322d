import static org.junit.Assert.*;

import org.junit.Test;

public class StatisticsTest {
    // Ends one hand (the kind-87 step) per hand code, held in int 3 of the user's seat, with
    // stats as the game's statistics record; returns its counters.
    private static int[] handsEnded(int[] codes, Entity stats) {
        Entity round = BettingStageTest.round(11, new int[5], new int[] {1, 1, 1, 1, 1}, new int[5]);
        Entity gs = (Entity) BitWriter.getRoot().slots[12];
        Entity game = new Entity(105);
        game.slots[19] = round.slots[8];
        game.layer = 1;
        Entity context = new Entity(1);
        // Slots 2 and 3 of the context give the step its game and round.
        context.slots = new Object[] {null, new Entity(0, 0, 91), game, round};
        // The step reads the game state's statistics and running game: both are swapped in.
        ArrayUtil.acquireLock();
        // The originals are kept and restored in finally, so later tests see the game state
        // unchanged.
        Object[] old = {gs.slots[22], ((Entity) gs.slots[8]).slots[2]};
        gs.slots[22] = stats;
        ((Entity) gs.slots[8]).slots[2] = game;
        try {
            for (int i = 0; i < codes.length; i++) {
                // The hand code sits in the low bits of int 3 of the user's seat, e.g. code 9
                // gives 0x59.
                State.setInt(3, 0x50 | codes[i], BettingStageTest.seat(ArrayUtil.getUserSeat(), round));
                ArrayUtil.updateState(new Entity(context, 87));
            }
        } finally {
            gs.slots[22] = old[0];
            ((Entity) gs.slots[8]).slots[2] = old[1];
            BitWriter.releaseLock();
        }
        return java.util.Arrays.copyOfRange((int[]) stats.slots[3], 4, 13);
    }

    @Test
    public void eachHandCountsItsTypeAndTheRarestEarnAFlag() {
        Entity stats = new Entity(195);
        // Counter 4 counts all eleven hands. The two hands of code 9 show as 2.
        assertArrayEquals(new int[] {11, 0, 1, 1, 1, 1, 1, 1, 2}, handsEnded(new int[] {0, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10}, stats));
        boolean[] earned = (boolean[]) stats.slots[1];
        assertArrayEquals(new boolean[] {false, true, true, true}, new boolean[] {earned[12], earned[13], earned[14], earned[15]});
    }

    @Test
    public void clampsFrozenRecordsFlagsOnceAndPercentages() {
        Entity stats = new Entity(195);
        // Deltas near the int limits: 2139999999 + 5 clamps to 2140000000, and the negatives
        // mirror it.
        int[] delta = {2139999999, 5, -2139999999, -5};
        for (int i = 0; i < 4; i++) {
            ArrayUtil.addClamped((byte) (2 + i / 2), delta[i], stats);
            ArrayUtil.addToCount((byte) (1 + i / 2), delta[i], stats);
        }
        // A game that does not count leaves the saved counters alone.
        stats.layer = 1;
        ArrayUtil.addClamped((byte) 4, 1, stats);
        ArrayUtil.addToCount((byte) 1, 3, stats);
        int[] c = (int[]) stats.slots[3];
        int[] saved = (int[]) stats.slots[5];
        assertArrayEquals(new int[] {2140000000, -2140000000, 0, 2140000000, -2140000000, 3},
                new int[] {c[2], c[3], c[4], saved[1], saved[2], ((int[]) stats.slots[4])[1]});

        stats = new Entity(195);
        handsEnded(new int[] {7}, stats);
        ((boolean[]) stats.slots[2])[13] = false;
        assertEquals(2, handsEnded(new int[] {7}, stats)[6]);
        assertFalse(((boolean[]) stats.slots[2])[13]);

        // Percent of the base (0 for a 0 base), the raw value for a code without a base.
        System.arraycopy(new int[] {120, 30, 0, 0, 0, 7, 77}, 0, (int[]) stats.slots[3], 0, 7);
        System.arraycopy(new int[] {9, 0, 5, 0, 20, 36}, 0, (int[]) stats.slots[3], 17, 6);
        byte[] codes = {1, 5, 17, 19, 6};
        int[] percent = {25, 0, 25, 25, 77};
        for (int i = 0; i < 5; i++) {
            assertEquals(percent[i], ArrayUtil.getPercent(codes[i], stats));
        }
    }
}
