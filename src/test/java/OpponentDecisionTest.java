import static org.junit.Assert.*;

import org.junit.Test;

public class OpponentDecisionTest {
    // Ends n hands (the kind-191 step) of a round in the given mode and lists the blind level of
    // its schedule (kind 7) after each, "*" when it was raised; then the level its profile got.
    private static String hands(int mode, int n) {
        Host.midlet();
        Entity round = new Entity(60);
        Entity schedule = (Entity) round.slots[14];
        schedule.slots[1] = new Entity(178);
        State.setInt(1, mode, (Entity) schedule.slots[1]);
        Entity context = new Entity(1);
        context.slots = new Object[] {null, null, null, round};
        String s = "";
        for (int i = 0; i < n; i++) {
            ArrayUtil.acquireLock();
            try {
                ArrayUtil.updateState(new Entity(context, 191));
            } finally {
                BitWriter.releaseLock();
            }
            // A nonzero timer marks the hand on which the level was raised.
            s += GameCore.getIntAt(1, schedule) + (schedule.timer != 0 ? "*" : "");
        }
        return s + " " + GameCore.getIntAt(0, (Entity) schedule.slots[1]) + " " + GameCore.getIntAt(2, schedule);
    }

    @Test
    public void theBlindsRiseEveryFifthHand() {
        // The fifth hand raises the level to 1. The profile's int 0 follows the level, and int 2
        // counts the hands.
        assertEquals("00001* 1 5", hands(0, 5));
    }

    @Test
    public void everyTenthHandInModeOneAndTheTopLevelByMode() {
        // The second number is the profile's level, the third the hand count of 11.
        assertEquals("0000000001*1 1 11", hands(1, 11));
        // After 50 hands, modes 0 and 1 stop at level 3 and modes 2 and 3 at level 6.
        String[] top = {"3 3 50", "3 3 50", "6 6 50", "6 6 50"};
        for (int mode = 0; mode < 4; mode++) {
            assertTrue(hands(mode, 50).endsWith(top[mode]));
        }
    }
}
