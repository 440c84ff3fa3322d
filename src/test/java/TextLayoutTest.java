import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class TextLayoutTest {
    // A label in style i of the test template t8000008 (style 0: line spacing 2).
    static Entity label(int style, int state) {
        Host.midlet();
        Entity l = new Entity(41);
        ChunkUtil.copyAttributes((Entity) ArrayUtil.getItem(style, (Entity) GameCore.getTemplate(8000008).slots[1]), l);
        l.state = (short) state;
        return l;
    }

    static int measure(Entity l, String s) {
        return BitWriter.measureText(Support.text(s), 0, s.length(), true, (Entity) l.slots[4]);
    }

    // Lays out s and gives the lines as "start-end", the sentinel included, then the widths.
    static String layout(Entity l, String s) {
        ArrayUtil.setText(Support.text(s), l);
        String out = "";
        for (int range : (int[]) l.slots[6]) {
            // Each range holds its start in the low 16 bits and its end in the high 16. The last
            // range is a sentinel that starts one past the text.
            out += (range & 0xffff) + "-" + (range >> 16) + " ";
        }
        for (short w : (short[]) l.slots[7]) {
            out += w + " ";
        }
        return out.trim();
    }

    @Test
    public void processEntryLaysOutTheTextOfAWrappedLabel() {
        Entity l = label(0, 1);
        // The wrap width is one pixel over "one two", so it fits on one line and "three" goes to
        // the next.
        l.phase = (short) (measure(l, "one two") + 1);
        ArrayUtil.setText(Support.text("one two\r\nthree"), new Entity(l, 124));
        // CR LF ends the first line at 6, and the second line starts at 9.
        assertEquals("0-6 9-13 14-0 " + measure(l, "one two") + " " + measure(l, "three"), layout(l, "one two\r\nthree"));
        assertEquals("0 2 " + l.phase + " 14", ((short[]) l.slots[2])[0] + " " + ((short[]) l.slots[2])[1] + " " + ((short[]) l.slots[2])[2] + " " + ((int[]) l.slots[3])[0]);
        // Two lines of the font's height plus spacing 2, less the spacing after the last.
        assertEquals(2 * (Font.getFont(0, 0, 8).getHeight() + 2) - 2, l.layer);
    }

    @Test
    public void linesBreakByPriorityAndSingleLinesDropTrailingBlanks() {
        Entity l = label(0, 1);
        // A soft hyphen is kept at the line end and measured as '-'.
        l.phase = (short) (measure(l, "abcd-") + 1);
        // The soft hyphen at index 4 stays on the first line, measured as '-'.
        assertEquals("0-4 5-8 9-0 " + measure(l, "abcd-") + " " + measure(l, "efgh"), layout(l, "abcd\u00adefgh"));
        // A run of blanks is one break; a break falls after '-'; a long word is cut; LF LF
        // leaves an empty line.
        l.phase = (short) (measure(l, "ab-") + 1);
        // The blanks at 2..4 break only once; "ab-" breaks after the hyphen.
        assertEquals("0-1 5-7 8-9 10-0", layout(l, "ab   ab-cd").substring(0, 16));
        l.phase = (short) (measure(l, "abc") + 1);
        assertEquals("0-2 3-5 6-0", layout(l, "abcdef").substring(0, 11));
        // An empty line shows as start 4, end 3.
        assertEquals("0-2 4-3 5-6 7-0 " + measure(l, "abc") + " 0 " + measure(l, "de"), layout(l, "abc\n\nde"));
        // Empty text gives one empty line plus the sentinel, with width 0.
        assertEquals("0-0 1-0 0", layout(l, ""));
        // With no wrap width the earlier layout stays.
        l.phase = 0;
        assertEquals("0-0 1-0 0", layout(l, "a b"));
        // One line measured whole; trailing blanks go unless index is set.
        Entity s = label(1, 0);
        ArrayUtil.setText(Support.text("ab \u001d "), s);
        // Length 2: the trailing characters are dropped when index is 0.
        assertEquals(2 + " " + measure(s, "ab"), ((int[]) s.slots[3])[0] + " " + ((short[]) s.slots[7])[0]);
        s.index = 1;
        ArrayUtil.setText(Support.text("ab "), s);
        assertEquals(3, ((int[]) s.slots[3])[0]);
        // Kind 48 passes the text on to the first child of its group.
        Entity wrapper = new Entity(48);
        wrapper.slots[0] = new Entity(59);
        BitWriter.link((Entity) wrapper.slots[0], s);
        ArrayUtil.setText(Support.text("xy"), wrapper);
        assertEquals(measure(s, "xy"), ((short[]) s.slots[7])[0]);
    }

    @Test
    public void drawPairMakesTwoHiddenLabelsInTheTemplateOrItemStyles() {
        Host.midlet();
        for (int last = 0; last < 2; last++) {
            Entity node = new Entity((byte) 0, 127);
            node.slots[5] = GameCore.getTemplate(8000008);
            ArrayUtil.buildPairLabels(Support.text("min"), Support.text("max"), (short) 60, (short) 14, last == 1, node);
            for (int k = 0; k < 2; k++) {
                Entity l = (Entity) node.slots[6 + k];
                Entity item = (Entity) ArrayUtil.getItem(k, (Entity) ((Entity) node.slots[5]).slots[1]);
                // Not the last: the template's plain font item; the last: the item's own font.
                assertEquals(last == 1, l.slots[4] == item.slots[4]);
                // Each label keeps the given width 60 and height 14, takes the item's count, and
                // links back to the node.
                assertEquals("63 60 14 0 " + item.count + " " + measure(l, k == 0 ? "min" : "max") + " true",
                        ((Entity) l.slots[4]).kind + " " + l.phase + " " + l.layer + " " + l.timer + " " + l.count + " " + ((short[]) l.slots[7])[0] + " " + (l.slots[1] == node));
            }
            // The node points at its labels from slots 4 and 3 and takes the width 60.
            assertEquals("true true 60", (node.slots[4] == node.slots[6]) + " " + (node.slots[3] == node.slots[7]) + " " + node.phase);
        }
    }

    @Test
    public void buildLinesPutsRowsHundredApartAndAddsTheExtrasShownBefore() {
        Host.midlet();
        for (int mode = 0; mode < 2; mode++) {
            Entity source = new Entity(0, 0, 0, 0);
            Entity[] items = {box(50), box(0), box(0), box(0), box(0)};
            source.slots[6] = items;
            source.slots[2] = new short[] {100};
            State.setInt(1, 5, source);
            Entity extras = new Entity(0, 0, 0, 0);
            extras.slots[1] = new Entity[] {box(0), box(0)};
            ((Entity[]) extras.slots[1])[1].timer = 0;
            source.slots[1] = new Entity[] {null, extras};
            Entity menu = new Entity(0, 0, 0, 0);
            Entity[] list = new Entity[27];
            list[26] = new Entity(0, 0, 0, 0);
            menu.slots[1] = new Entity(0, 0, 0, 0);
            ((Entity) menu.slots[1]).slots[0] = list;
            menu.slots[3] = new Entity(59);
            ArrayUtil.buildLines(source, 2, (byte) mode, menu);
            Entity[] rows = (Entity[]) menu.slots[2];
            // The scroll 100 / 50 starts the rows at item 2; only the extra shown gets a row.
            String seen = GameCore.getIntAt(0, menu) + " " + GameCore.getIntAt(2, menu) + " " + GameCore.getIntAt(1, list[26]) + " " + rows[3];
            for (int r = 0; r < 3; r++) {
                seen += " " + rows[r].limit + (rows[r].slots[1] == menu.slots[3]);
            }
            // Scroll 100 over item width 50 starts at item 2. The rows sit at limits 1, 101 and
            // 201, 100 apart.
            assertEquals("2 3 201 null 1true 101true 201true", seen);
            // Mode 1 hides the items and the extras it shows rows for.
            assertEquals((1 - mode) + " " + (1 - mode) + " 1", items[2].timer + " " + ((Entity[]) extras.slots[1])[0].timer + " " + items[4].timer);
        }
    }

    static Entity box(int width) {
        Entity e = new Entity(54);
        e.phase = (short) width;
        return e;
    }
}
