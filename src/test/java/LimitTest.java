/*
 * Runs adjustLevel on a raise dialog built by hand, and getSmallBlind on a new round. steps() sets
 * the dialog's six ints, its limits (100 upper, 10 lower) and the option entity in slot 17. After
 * each step it records level:value, then adds the text of the label in the fourth entry of slot 18
 * and the dialog's int 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LimitTest {
    // Steps a raise dialog (kind 77: option, direction, level, value, limits 100/10, step 2) n
    // times and lists level:value after each step.
    private static String steps(int option, int direction, int level, int value, int n) {
        Host.midlet();
        Entity d = new Entity(null, null, null, null);
        d.slots[17] = new Entity(105);
        State.setInt(2, option, (Entity) d.slots[17]);
        d.slots[18] = new Entity[] {null, null, null, new Entity(41)};
        int[] ints = {0, direction, 0, level, value, 2};
        for (int i = 0; i < 6; i++) {
            State.setInt(i, ints[i], d);
        }
        ((ByteRange) d.slots[13]).value = 100;
        ((ByteRange) d.slots[14]).value = 10;
        String s = "";
        for (int i = 0; i < n; i++) {
            ArrayUtil.adjustLevel(d);
            s += GameCore.getIntAt(3, d) + ":" + GameCore.getIntAt(4, d) + " ";
        }
        ByteString label = (ByteString) ((Entity[]) d.slots[18])[3].slots[5];
        return s + new String(label.bytes, 0, ArrayUtil.indexOfZero(label.bytes)) + " " + GameCore.getIntAt(2, d);
    }

    @Test
    public void theRaiseValueStepsUpFasterPastLevelThree() {
        // The value goes up by 2 until level 3, then by 4 (16 to 20), then by 6 (20 to 26). The
        // label shows 26 and int 2 becomes 250.
        assertEquals("1:12 2:14 3:16 4:20 5:26 26 250", steps(1, 0, 0, 10, 5));
    }

    @Test
    public void levelCapWrapDownwardAndBlindLimits() {
        // With option 0, a step changes nothing, the label stays empty and int 2 stays 0.
        assertEquals("0:50  0", steps(0, 0, 0, 50, 1));
        // The level stops at 20, the value stops at the upper limit 100, and one more step wraps
        // it to the lower limit 10.
        assertEquals("20:96 20:100 20:10 10 250", steps(1, 0, 19, 60, 3));
        // Direction 3 lowers the value by 2 (14, 12, 10), and going below 10 wraps it to 100.
        assertEquals("1:12 2:10 3:100 100 250", steps(1, 3, 0, 14, 3));

        Entity round = new Entity(60);
        Entity schedule = (Entity) round.slots[14];
        Entity profile = new Entity(178);
        schedule.slots[1] = profile;
        State.setInt(7, 2, profile);
        // mode, profile flag, blind level -> small blind (table 917532: half of the big blind)
        int[][] cases = {{0, 0, 1, 250}, {1, 0, 1, 50}, {2, 0, 1, 20}, {2, 1, 1, 20}, {3, 1, 6, 100}, {3, 1, 9, 75},
            {3, 0, 9, 50}};
        ArrayUtil.acquireLock();
        try {
            // Each case sets the mode, the profile flag in timer and the blind level before
            // reading the small blind.
            for (int[] c : cases) {
                State.setInt(1, c[0], profile);
                profile.timer = (short) c[1];
                State.setInt(1, c[2], schedule);
                assertEquals(c[3], ArrayUtil.getSmallBlind(round));
            }
        } finally {
            BitWriter.releaseLock();
        }
    }
}
