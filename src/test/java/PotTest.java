/*
 * Checks how stakes are split into pot rows when betting closes after the river. The helper pots
 * builds a round with BettingStageTest.round at stage 9 and steps it once. It then copies each of
 * the table's int 3 pot rows, cut to the seat count, for comparison.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PotTest {
    // Closes the betting after the river and returns the pot rows (int 3 of them) by seat.
    private static int[][] pots(int[] bets, int[] status) {
        Entity round = BettingStageTest.round(9, bets, status, new int[bets.length]);
        ArrayUtil.stepState(round);
        Entity table = (Entity) round.slots[8];
        int[][] rows = new int[GameCore.getIntAt(3, table)][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = java.util.Arrays.copyOf(((int[][]) table.slots[3])[r], bets.length);
        }
        return rows;
    }

    @Test
    public void eachAllInStakeCapsAPotAndTheRestGoesAbove() {
        // The all-in stakes 20 and 50 cap the first two pots: 20 from all five seats, then 30 more
        // from the four that bet 50 or more, then the last 50 from the two 100s.
        assertArrayEquals(new int[][] {{20, 20, 20, 20, 20}, {0, 30, 30, 30, 30}, {0, 0, 0, 50, 50}},
                pots(new int[] {20, 50, 50, 100, 100}, new int[] {4, 4, 4, 1, 1}));
    }

    @Test
    public void noAllInTheAllInOnTopAndAnUncalledExcess() {
        assertArrayEquals(new int[][] {{40, 40, 10}}, pots(new int[] {40, 40, 10}, new int[] {1, 1, 0}));
        // Only the seat at 60 is capped, so the two 100s put their remaining 40 each into a second
        // row without it.
        assertArrayEquals(new int[][] {{60, 60, 60}, {40, 0, 40}}, pots(new int[] {100, 60, 100}, new int[] {1, 4, 4}));
        assertArrayEquals(new int[][] {{10, 10, 10, 10}, {0, 60, 60, 0}}, pots(new int[] {10, 70, 90, 10}, new int[] {4, 4, 1, 0}));
    }
}
