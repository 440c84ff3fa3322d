import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {
    // Each command of ArrayUtil.createForId and the kind of the screen it opens.
    private static final int[][] OPENS = {{-75, 93}, {-38, 12}, {-28, 79}, {-27, 32}, {-26, 89}, {-22, 34},
        {-21, 44}, {-20, 181}, {-18, 91}, {-17, 163}, {-16, 135}, {-15, 0}, {-14, 193}, {-7, 66}, {-6, 66}, {-3, 19}};

    private static Entity screen() throws Exception {
        return EventTest.screen();
    }

    // Hands the code on to the current screen as its buttons do (the caller holds the lock).
    private static boolean send(int code) throws Exception {
        return ArrayUtil.handleEvent(code, screen());
    }

    @Test
    public void everyCommandOfTheRoundChoiceOpensItsScreen() throws Exception {
        EventTest.roundChoice();
        ArrayUtil.acquireLock();
        try {
            for (int[] c : OPENS) {
                assertTrue(send(c[0]));
                assertEquals("command " + c[0], c[1], screen().kind);
                // Back to the round choice (kind 163) each time, so every command starts from the
                // same screen.
                assertTrue(send(-17));
                assertEquals(163, screen().kind);
            }
        } finally {
            // Even after a failure, later tests start on the round choice.
            send(-17);
            BitWriter.releaseLock();
        }
    }

    @Test
    public void theOpenedScreensTakeTheirCommands() throws Exception {
        EventTest.roundChoice();
        Entity gs = (Entity) BitWriter.getRoot().slots[12];
        Entity language = (Entity) gs.slots[13];
        Entity option = (Entity) gs.slots[11];
        Entity panel = (Entity) gs.slots[21];
        // Language, option and panel values changed here, restored in the finally block.
        int[] kept = {language.timer, option.timer, GameCore.getIntAt(0, panel)};
        ArrayUtil.acquireLock();
        try {
            // The sound, vibration and volume commands are taken and leave the options screen open.
            send(-21);
            Entity s = screen();
            // These answer false yet are taken: the screen stays the same object.
            assertFalse(send(-54));
            assertFalse(send(-61));
            assertFalse(send(11));
            assertSame(s, screen());
            // A language code picks a language the list keeps and stores the choice.
            send(-7);
            // -108 picks language 9 and -118 below picks 19; the panel's int 0 stores the choice.
            send(-108);
            assertEquals(9, language.timer);
            assertEquals(9, GameCore.getIntAt(0, panel));
            send(-6);
            send(-118);
            assertEquals(19, language.timer);
            // -71 opens the confirm dialog of the screen's choice.
            send(-28);
            assertTrue(send(-71));
            assertEquals(43, ((Entity) screen().slots[7]).kind);
            // -77 hides its screen.
            send(-26);
            // Set to 1 so the hide shows as 0.
            screen().timer = 1;
            assertTrue(send(-77));
            assertEquals(0, screen().timer);
            // -97 turns the option on for choice 1 and off for any other.
            send(-16);
            // The choice is read from int 2 of the screen's slot 16.
            State.setInt(2, 1, (Entity) screen().slots[16]);
            send(-97);
            assertEquals(1, option.timer);
            State.setInt(2, 0, (Entity) screen().slots[16]);
            send(-97);
            assertEquals(0, option.timer);
            // -54 and -55 answer as -90 does and leave the screen open.
            send(-14);
            s = screen();
            assertFalse(send(-54));
            assertFalse(send(-55));
            assertSame(s, screen());
        } finally {
            language.timer = (short) kept[0];
            option.timer = (short) kept[1];
            State.setInt(0, kept[2], panel);
            send(-17);
            BitWriter.releaseLock();
        }
    }
}
