/*
 * Checks how a round screen labels its round, on screens built by hand rather than taken from the
 * running game. screen() makes a round screen of kind 163 and gives it an item array and a round
 * record, and format() fills the items and flags before calling formatLabel. The tests then read
 * each label's text and x through shown(). Each test takes the shared lock first and releases it
 * in finally, so the game thread's tick cannot run while the entities are being changed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LabelTest {
    // A round screen (kind 163) on round 2 whose items are given; its round record is given too.
    private static Entity screen(Object[] items, Entity flags) {
        Entity screen = new Entity(11, 1179684, 163);
        screen.slots[6] = new Entity(1);
        ((Entity) screen.slots[6]).slots = new Object[] {null, null, null, null, items};
        screen.slots[18] = flags;
        screen.slots[16] = new Entity(168);
        // The kind-168 entity in slot 16 holds the selected round, and selecting 2 here is why the
        // amounts come from round 2.
        GameCore.setSelected(2, false, (Entity) screen.slots[16]);
        screen.slots[10] = new Entity(41);
        return screen;
    }

    // formatLabel on round 2 (in play or not, open, alternate); label 4 is 40 wide in a parent 100 wide.
    // The amounts are those of round 2 in /amounts: buy-in 3000, status amount 1500.
    private static String format(int inPlay, boolean open, boolean alternate) {
        Object[] it = new Object[32];
        it[4] = new Entity(41);
        it[5] = Support.text("Table");
        it[6] = new Entity(41);
        // These texts fill items 25 to 31 in order, so "won" is item 25, "play" is item 30 and
        // "buy" is item 31.
        String[] texts = {"won", "locked", "open", "", "", "play", "buy"};
        for (int i = 0; i < texts.length; i++) {
            it[25 + i] = Support.text(texts[i]);
        }
        Entity flags = new Entity(138);
        // An in-play value of -1 marks no round as in play, while 2 marks the screen's own round.
        State.setInt(8, inPlay, flags);
        ((boolean[]) flags.slots[1])[2] = open;
        Entity screen = screen(it, flags);
        screen.state = (short) (alternate ? 1 : 0);
        // The linked parent's phase, 100, is the width that label 4, 40 wide, is centred in: (100
        // - 40) / 2 = 30.
        BitWriter.link(new Entity(41), (Entity) it[4]);
        ((Entity) ((Entity) it[4]).slots[1]).phase = 100;
        ((Entity) it[4]).phase = 40;
        ArrayUtil.formatLabel(screen);
        return shown((Entity) it[4]) + " | " + shown((Entity) it[6]) + " | " + shown((Entity) screen.slots[10]);
    }

    // The text of a label and its x.
    private static String shown(Entity label) {
        return TextTest.str((ByteString) label.slots[5]) + " @" + ((short[]) label.slots[2])[0];
    }

    @Test
    public void aRoundShowsTitleAndAmountAndABuyInItsChips() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            assertEquals("Table : 3000 @0 | locked @0 | buy @0", format(-1, false, false));
            Entity flags = new Entity(138);
            State.setInt(5, 1500, flags);
            Object[] items = {Support.text("Buy in [CHIPS], [CHIPS]")};
            // Only the first [CHIPS] is replaced, by int 5 of the flags (1500), and the next
            // assert shows the item's own text is left as it was.
            assertEquals("Buy in 1500, [CHIPS]", TextTest.str(ArrayUtil.buildLabel(0, screen(items, flags))));
            assertEquals("Buy in [CHIPS], [CHIPS]", TextTest.str((ByteString) items[0]));
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void theRoundInPlayIsCentredUnlessAlternateAndAnOpenRoundSaysSo() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            assertEquals("Table : 3000 @0 | open @0 | buy @0", format(-1, true, false));
            // When round 2 is in play, the title is centred at 30, label 6 says "buy" and the last
            // label says "play" at x 5.
            assertEquals("Table : 3000 @30 | buy @0 | play @5", format(2, false, false));
            // In alternate state 1 the title stays at x 0 and label 6 shows the "won" text with
            // the amount 1500.
            assertEquals("Table : 3000 @0 | won : 1500 @0 | play @5", format(2, false, true));
        } finally {
            BitWriter.releaseLock();
        }
    }
}
