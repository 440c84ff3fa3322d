/*
 * Checks the text that ArrayUtil.buildDescriptor writes for a kind-135 page. page() builds a small
 * entity tree, picks an item with GameCore.setSelected, and reads back the string left in slot 5
 * of the entity at slot 16. Selector 7 should give a version line, and selector 1 should join
 * items 6 and 14.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionLineTest {
    // The text a descriptor page (kind 135) shows for a selector value; items 12..14 frame the lines.
    private static String page(int selector) {
        Entity page = new Entity(9, 1146915, 135);
        // Fifteen entries so that indexes 6 and 12 to 14 exist. The entries left null are never
        // set.
        Object[] items = new Object[15];
        items[6] = Support.text("rules");
        items[12] = Support.text("Version ");
        items[13] = Support.text("(c)");
        items[14] = Support.text(" more");
        // The items array is reached as index 4 of this entity's own slots.
        page.slots[6] = new Entity(1);
        ((Entity) page.slots[6]).slots = new Object[] {null, null, null, null, items};
        page.slots[16] = new Entity(41);
        page.slots[17] = new Entity(168);
        GameCore.setSelected(selector, false, (Entity) page.slots[17]);
        ArrayUtil.buildDescriptor(page);
        return TextTest.str((ByteString) ((Entity) page.slots[16]).slots[5]);
    }

    @Test
    public void theAboutPageShowsTheVersionOfTheJad() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            assertEquals("Version 1.20.93\n(c)", page(7));
        } finally {
            // Released in finally so a failed assertion still frees the lock taken through
            // ArrayUtil.
            BitWriter.releaseLock();
        }
    }

    @Test
    public void aMismatchOrMissingVersionIsMarkedAndOtherSelectorsPickTheirItem() {
        Host.midlet();
        AppProperties props = AppProperties.install();
        ArrayUtil.acquireLock();
        try {
            // The shown version stays 1.20.93 whatever the property holds. Both a different value
            // and a null value add -ERROR.
            props.put("MIDlet-Version", "1.20.94");
            assertEquals("Version 1.20.93-ERROR\n(c)", page(7));
            props.put("MIDlet-Version", null);
            assertEquals("Version 1.20.93-ERROR\n(c)", page(7));
            assertEquals("rules more", page(1));
        } finally {
            BitWriter.releaseLock();
            // Runs after the lock is released, so later tests see the original properties.
            props.restore();
        }
    }
}
