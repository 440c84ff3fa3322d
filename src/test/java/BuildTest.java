/*
 * Checks which kind and how many slots each Entity constructor yields. It also checks how
 * buildChildren wires the table screen to its template items, and which profile values
 * loadTableValues copies onto a seat. Every test starts the MIDlet host, then holds the game lock
 * in a try block whose finally releases it, so a failed assertion does not leave the game thread
 * blocked. The first test also restores the global slot and the root-group size that some
 * constructors change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BuildTest {
    /**
     * Renders each entity as kind/slot count followed by a space, so a whole batch compares as one
     * string.
     */
    private static String layouts(Entity... built) {
        StringBuilder s = new StringBuilder();
        for (Entity e : built) {
            s.append(e.kind).append('/').append(e.slots.length).append(' ');
        }
        return s.toString();
    }

    @Test
    public void everyConstructorBuildsItsKindsOnceTheStartHasMadeRootRoundAndLibrary() {
        Host.midlet();
        ArrayUtil.acquireLock();
        // Saved before any construction, since building some kinds replaces this global entry.
        Entity bank = (Entity) Engine.globals.slots[4];
        Vector group = (Vector) ((Entity) BitWriter.getRoot().slots[8]).slots[1];
        // The root group's size before the test, used in finally to drop the members the
        // constructors add.
        int members = group.size();
        try {
            // new Entity(t), t = 0..210: slot counts, "k>" where the kind kept is not t.
            StringBuilder got = new StringBuilder();
            for (int t = 0; t <= 210; t++) {
                Entity e = new Entity(t);
                // For t = 0 the entity keeps kind 159 with no slots, written "159>0 "; an entity
                // that keeps kind t writes just its slot count.
                got.append(e.kind == t ? "" : e.kind + ">").append(e.slots.length).append(' ');
            }
            // The letters shorten repeated substitutions: A stands for 159>0, B for 101>5, C for
            // 80>0 and Z for 208>0, expanded by the replace calls before comparing. None of the
            // replacements contains one of the letters, so the order of the replaces does not
            // matter.
            assertEquals(("A 0 A 3 4 Z 10 2 B Z 8 Z A Z 11 Z Z Z A A C 3 2 1 Z 3 Z Z 0 0 A A A 0 A C Z 5 0 Z 2 8 0 C "
                    + "A Z 0 C 1 0 0 1 0 Z 3 3 Z 3 0 B 15 0 Z 0 2 8 A 0 8 1 10 Z A 6 188>7 C 1 C Z A 0 6 C Z C 3 Z Z 6 "
                    + "A 118>0 A 2 15 15 3 C 0 2 1 0 5 3 7 4 20 0 0 6 Z Z Z 6 1 Z 2 Z 4 0 C 1 5 0 2 C 13 A B 3 Z C Z 0 Z "
                    + "B A 0 4 2 Z 0 Z 2 Z 3 2 0 8 Z 1 10 Z 118>0 6 2 2 3 C 0 0 0 0 4 A 3 Z 0 Z 2 B Z 6 2 3 10 3 Z 2 1 Z "
                    + "3 A 25 2 Z 0 5 1 7 0 2 Z 8 A Z 6 C 0 0 2 2 A 1 2 2 Z Z Z 0 Z Z ").replace("A", "159>0")
                    .replace("B", "101>5").replace("C", "80>0").replace("Z", "208>0"), got.toString());

            // An output buffer, later filled with one int and read back as a profile.
            Entity out = new Entity(Support.text("buildtest"), (byte) 1, 1);
            // The table screen, a game entity wired to it together with a kind-60 round, and the
            // table template are the parents that later constructors take.
            Entity s = ArrayUtil.createForId(-18, null);
            Entity game = new Entity(105);
            game.slots[1] = s;
            game.slots[3] = new Entity(60);
            Entity table = GameCore.getTemplate(1474605);
            String built = "";
            int[] kinds = {2, 12, 18, 30, 32, 34, 40, 44, 56, 66, 72, 79, 89, 91, 126, 135, 163, 181, 193, 7, 19, 31, 56, 0,
                139, 8, 169, 127, 119, 96, 47, 20, 35, 27, 36, 45, 53, 59, 71, 78, 87, 109, 114, 124, 131, 133, 143,
                165, 167, 191, 194, 205, 74};
            // The index picks the constructor: below 20 the (3, 1, k) form, 20 to 23 the four-int
            // form, 24 to 27 the byte form, 28 to 32 the child-of-screen form, and the rest are
            // built on game. For example, i = 19 with k = 7 yields 201/14.
            for (int i = 0; i < kinds.length; i++) {
                int k = kinds[i];
                built += layouts(i < 20 ? new Entity(3, 1, k) : i < 24 ? new Entity(4, 1, 9, k) : i < 28
                        ? new Entity((byte) 2, k) : i < 33 ? new Entity(s, null, null, (byte) 8, k) : new Entity(game, k));
            }
            built += layouts(new Entity(4, 21), new Entity(4, 17), new Entity(new int[] {1}, 16), new Entity(new int[] {1}, 170),
                    new Entity(Support.text("gamelib"), 9), new Entity(Support.text("gamelib"), 0), out,
                    new Entity(Support.text("a,b"), Support.text(",")), new Entity(s, null, null, (byte) 8, true, 43),
                    new Entity(s, null, null, (byte) 8, true, 35), new Entity(s, null, null), new Entity(s, null, null, 5, true),
                    new Entity(s, null, null, s), new Entity(s, null, null, (byte) 8, true, -5, 43),
                    new Entity(s, null, null, 1, 2, 3, 4), new Entity(s, null, null, 5), new Entity(s, null, null, Support.text("t"), 5),
                    new Entity(s, null, null, 1, 2, Support.text("t"), 4), new Entity(s, null, null, (byte) 2, 4, 82),
                    new Entity(Support.text("a"), Support.text("b"), Support.text("c"), Support.text("d"), Support.text("e"), s, 206),
                    new Entity(Support.text("x"), new Entity[1], 1, 129), new Entity((Entity) table.slots[1], 63, 134));
            // The template is torn down once the last entity built on it exists.
            GameCore.destroyRecursive(table);
            BitWriter.writeInt(7, out);
            State.seek(0, out);
            // Reading the profile from out after seeking back to 0 yields the written 7 as its int
            // 0.
            Entity profile = new Entity(out, 56);
            assertEquals(7, GameCore.getIntAt(0, profile));
            built += layouts(profile, new Entity(profile, true));
            assertEquals("2/17 12/17 18/18 30/17 32/19 34/18 40/2 44/17 56/1 66/17 72/18 79/20 89/20 91/33 126/16 135/18 "
                    + "163/25 181/17 193/17 201/14 19/14 31/14 56/1 0/14 139/4 8/12 169/16 127/13 119/10 96/14 47/10 20/9 "
                    + "35/9 27/4 36/5 45/4 53/3 59/9 71/4 78/4 87/5 109/5 114/4 124/3 131/5 133/4 143/6 165/4 167/4 191/4 "
                    + "194/4 205/4 74/14 21/3 17/2 16/8 170/9 9/4 152/4 90/4 207/3 43/10 35/9 157/10 130/12 77/19 43/10 "
                    + "84/11 75/10 196/10 84/11 82/10 206/4 129/3 134/12 56/1 74/14 ", built);
        } finally {
            // Kinds 64 and 125 publish themselves; the running game keeps its own.
            Engine.globals.slots[4] = bank;
            group.setSize(members);
            BitWriter.releaseLock();
        }
    }

    @Test
    public void buildChildrenFillsTheTableScreenAndItsPopupsFromTheirTemplates() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            // The table screen; buildChildren fills its slots from template 1474605.
            Entity screen = ArrayUtil.createForId(-18, null);
            ArrayUtil.buildChildren(screen);
            Entity table = GameCore.getTemplate(1474605);
            Entity items = (Entity) table.slots[1];
            Entity board = (Entity) screen.slots[17];
            assertSame(ArrayUtil.getItem(123, items), board.slots[1]);
            for (int i = 0; i < 20; i++) {
                // Item 63 + i lands on card entity i / 4 in slot 11 - i % 4: for i = 5, item 68
                // goes to card 1, slot 10.
                assertSame(ArrayUtil.getItem(63 + i, items), ((Entity[]) board.slots[0])[i / 4].slots[11 - i % 4]);
            }
            GameCore.destroyRecursive(table);
            // Slot 32 of the screen must be the same object as slot 8 of its slot 31 entity.
            assertSame(((Entity) screen.slots[31]).slots[8], screen.slots[32]);
            assertEquals(196614, GameCore.getIntAt(0, (Entity) screen.slots[26]));

            // A timed pop-up (int 2 > 0) only joins the root group; its template waits.
            Entity timed = new Entity(screen, null, null, (byte) 14, 47);
            State.setInt(2, 3000, timed);
            ArrayUtil.buildChildren(timed);
            assertNull(timed.slots[3]);
            // removeElement both checks that the pop-up joined the root group and takes it out
            // again.
            assertTrue(((Vector) ((Entity) BitWriter.getRoot().slots[8]).slots[1]).removeElement(timed));
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void writeTableCopiesTheNineteenProfileValuesInTheirFixedOrder() {
        Host.midlet();
        // Field numbers in copy order: the i-th field receives 100 + 10 * i, so field 23 gets 100
        // and field 13 gets 280.
        int[] fields = {23, 24, 18, 10, 8, 6, 22, 9, 15, 16, 7, 12, 14, 17, 19, 11, 20, 21, 13};
        ArrayUtil.acquireLock();
        try {
            // A kind-94 seat plays the shared profile 7 (template 16); one without a profile keeps its values.
            Entity seat = new Entity(94);
            Entity bare = new Entity((Entity) null, false);
            ArrayUtil.loadTableValues(seat);
            ArrayUtil.loadTableValues(bare);
            for (int i = 0; i < fields.length; i++) {
                assertEquals("item " + i, 100 + 10 * i, GameCore.getIntAt(fields[i], seat));
                assertEquals(0, GameCore.getIntAt(fields[i], bare));
            }
        } finally {
            BitWriter.releaseLock();
        }
    }
}
