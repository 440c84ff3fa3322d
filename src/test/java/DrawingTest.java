import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DrawingTest {
    // The colours of the frame image's 3 x 3 blocks, row by row, and a fill colour.
    static final int[] PAL = {0xff0000, 0xff00, 0xff, 0, 0x804000, 0xffff00, 0xff00ff, 0xffff, 0x808080, 0x8000};
    static Image target;

    /**
     * A PNG chunk: data length, tag, data, then the CRC-32 of the tag and data.
     */
    static byte[] chunk(String tag, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CRC32 crc = new CRC32();
        crc.update(tag.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(tag);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    // An image holder made by loadImage from an indexed PNG with room for the palette chunk at
    // 33 and from the palette data with its CRC.
    static Entity image(int w, int[] pixels) throws Exception {
        // Ten colours of three bytes each.
        byte[] pal = new byte[30];
        // Each row starts with a filter byte of 0, so every row takes w + 1 bytes.
        byte[] raw = new byte[pixels.length / w * (w + 1)];
        for (int i = 0; i < 30; i++) {
            // i % 3 picks red (>> 16), green (>> 8) and blue (>> 0); the cast keeps the low byte.
            pal[i] = (byte) (PAL[i / 3] >> (16 - 8 * (i % 3)));
        }
        for (int i = 0; i < pixels.length; i++) {
            raw[i / w * (w + 1) + 1 + i % w] = (byte) pixels[i];
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // Big enough for the small images here; deflate writes at most 999 bytes, so a larger
        // result would be cut short.
        byte[] z = new byte[999];
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Width and height each fit in one byte, so both must be under 256; bit depth 8 and colour
        // type 3 (indexed).
        png.write(chunk("IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) (pixels.length / w), 8, 3, 0, 0, 0}));
        // The 8-byte signature plus the 25-byte IHDR chunk puts this at 33. 42 = 4 + 4 + 30 + 4 is
        // the size of a PLTE chunk with 30 data bytes.
        png.write(new byte[42]);
        png.write(chunk("IDAT", Arrays.copyOf(z, deflater.deflate(z))));
        png.write(chunk("IEND", new byte[0]));
        Entity holder = new Entity(142);
        // Skips the 8 bytes of length and tag, keeping the 30 palette bytes and the 4 CRC bytes.
        ArrayUtil.loadImage(png.toByteArray(), Arrays.copyOfRange(chunk("PLTE", pal), 8, 42), holder);
        return holder;
    }

    // A dispatcher as the MIDlet's paint sets it up, drawing into a new w x h image.
    static Entity dispatcher(int w, int h) {
        Host.midlet();
        target = Image.createImage(w, h);
        Entity d = new Entity(22);
        // Slot 0 is the graphics; state and offset are the width and height, also the clip checked
        // after drawing.
        d.slots[0] = target.getGraphics();
        d.state = (short) w;
        d.offset = (short) h;
        return d;
    }

    // The colours at the points (x0, y0), (x1, y1) ...
    static String px(int... xy) {
        int[] rgb = new int[1];
        String s = "";
        for (int i = 0; i < xy.length; i += 2) {
            target.getRGB(rgb, 0, 1, xy[i], xy[i + 1], 1, 1);
            // The mask drops the alpha byte.
            s += Integer.toHexString(rgb[0] & 0xffffff) + " ";
        }
        return s.trim();
    }

    static Entity box(Entity e, int x, int y, int w, int h) {
        // offset, limit, phase and layer are x, y, width and height.
        e.offset = (short) x;
        e.limit = (short) y;
        e.phase = (short) w;
        e.layer = (short) h;
        return e;
    }

    @Test
    public void dispatchOpcodePaintsAClippedGroupOfRectangleImagesAndChunk() throws Exception {
        Entity d = dispatcher(40, 40);
        Entity group = box(new Entity(59), 2, 2, 30, 30);
        group.state = 1;
        // Reaches x 42 inside the group but is cut at 2 + 30 = 32, so (32, 31) stays white.
        Entity rect = box(new Entity(54), 20, 20, 20, 20);
        rect.state = 1;
        ((short[]) rect.slots[2])[2] = 255;
        // Row 0 is red, green, blue; row 1 is colour 9 (0x8000).
        Entity picture = image(3, new int[] {0, 1, 2, 9, 9, 9});
        Entity[] pictures = {box(new Entity(137), 0, 0, 3, 2), box(new Entity(137), 4, 0, 3, 2), box(new Entity(137), 10, 0, 6, 4)};
        pictures[1].index = 1;
        pictures[2].count = 1;
        pictures[0].slots[3] = pictures[1].slots[3] = pictures[2].slots[3] = picture;
        Entity chunk = box(new Entity(103), 20, 0, 3, 3);
        // Part 5 is block 6 of the frame image, the ff00ff seen at (23, 3).
        chunk.slots[5] = frame().slots[6];
        ((int[]) chunk.slots[4])[0] = 5;
        for (Entity e : new Entity[] {rect, pictures[0], pictures[1], pictures[2], chunk}) {
            BitWriter.link(group, e);
        }
        ArrayUtil.drawEntity(d, group);
        // The loaded image's width of 3 and height of 2.
        assertEquals("3 2", picture.layer + " " + picture.timer);
        // Plain, mirrored and scaled image, a frame chunk, the rectangle cut at the group's edge.
        assertEquals("ff0000 ff 8000 ff ff0000 ff0000 ff ff00ff ff ffffff", px(2, 2, 4, 2, 4, 3, 6, 2, 8, 2, 12, 2, 17, 2, 23, 3, 31, 31, 32, 31));
        // The dispatcher gets its origin and clip back.
        assertEquals("0 0 0 0 40 40", d.index + " " + d.count + " " + d.limit + " " + d.phase + " " + d.state + " " + d.offset);
    }

    // A 12-part frame over a 9 x 9 image of 3 x 3 blocks: parts 0..7 are the border blocks,
    // parts 8..11 the middle block.
    static Entity frame() throws Exception {
        int[] pixels = new int[81];
        short[] parts = new short[96];
        for (int i = 0; i < 96; i++) {
            // Pixel index k falls in block k / 27 × 3 + k % 9 / 3; for example k = 40 is block 4,
            // the middle one.
            pixels[i % 81] = i % 81 / 27 * 3 + i % 9 / 3;
            // Parts 0 to 3 take blocks 0 to 3, parts 4 to 7 take blocks 5 to 8, skipping the
            // middle, and parts 8 to 11 take block 4.
            int block = i / 8 < 4 ? i / 8 : i / 8 < 8 ? i / 8 + 1 : 4;
            // Eight shorts per part: the block's source x, y, width and height, then 0, 0, 3, 3.
            parts[i] = (short) new int[] {block % 3 * 3, block / 3 * 3, 3, 3, 0, 0, 3, 3}[i % 8];
        }
        Entity table = new Entity(51);
        table.slots[0] = parts;
        Entity config = new Entity((Entity) null, 53);
        config.slots[0] = image(9, pixels);
        config.slots[1] = table;
        Entity f = new Entity(config, 59);
        f.slots[7] = new short[] {0, 128, 0};
        return f;
    }

    @Test
    public void frameDrawsNinePartsAndShrinksRowsAndColumnsToTheBox() throws Exception {
        Entity d = dispatcher(14, 14);
        Entity f = box(frame(), 1, 1, 12, 12);
        State.setInt(0, 1, f);
        ArrayUtil.drawEntity(d, f);
        // Corners, tiled edges, the middle filled and the button at the middle's top right.
        assertEquals("ff0000 ff00 ff 0 8000 ffff00 ff00ff ffff 808080 804000", px(2, 2, 7, 2, 12, 2, 2, 7, 5, 7, 12, 7, 2, 12, 7, 12, 12, 12, 8, 5));
        // A 4 x 4 box keeps the outer 2 x 2 pixels of each corner.
        d = dispatcher(14, 14);
        // At 1, 1 the corners reach (2, 2), (3, 1), (1, 4) and (4, 4); (5, 5) lies outside and
        // stays white.
        ArrayUtil.drawEntity(d, box(frame(), 1, 1, 4, 4));
        assertEquals("ff0000 ff ff00ff 808080 ffffff", px(2, 2, 3, 1, 1, 4, 4, 4, 5, 5));
    }

    @Test
    public void textSkipsLinesAboveTheClipAndDrawsTheRestInPlace() {
        Entity text = TextLayoutTest.label(0, 1);
        ArrayUtil.setText(Support.text("H\nI\nT"), box(text, 1, 1, 30, 0));
        // A single line "T" where the third line is, drawn with the same clip.
        Entity single = TextLayoutTest.label(0, 0);
        // (text.layer + 2) / 3 is one line's height for three lines, rounded up; twice that puts
        // "T" at the third line's top.
        ArrayUtil.setText(Support.text("T"), box(single, 1, 1 + (text.layer + 2) / 3 * 2, 30, 12));
        int top = text.layer - 3;
        int[][] rgb = new int[3][30 * 60];
        for (int i = 0; i < 3; i++) {
            Entity d = dispatcher(30, 60);
            // Draw 0 uses no clip; the others clip from row top to the bottom.
            d.phase = (short) (i == 0 ? 0 : top);
            d.offset = (short) (60 - d.phase);
            ArrayUtil.drawEntity(d, i < 2 ? text : single);
            target.getRGB(rgb[i], 0, 30, 0, 0, 30, 60);
        }
        // Only the last line's bottom rows lie in the clip, drawn as they are without a clip.
        boolean inked = false;
        for (int i = 0; i < rgb[0].length; i++) {
            // A fresh mutable image reads as opaque white, -1.
            assertEquals(i / 30 >= top ? rgb[0][i] : -1, rgb[1][i]);
            inked |= rgb[1][i] != -1;
        }
        assertTrue(inked && Arrays.equals(rgb[1], rgb[2]));
    }

    @Test
    public void repaintRegionHandsOnTheRectangleClippedByTheParent() throws Exception {
        Host.midlet();
        ArrayUtil.acquireLock();
        Entity shared = ChunkUtil.dirtyRect;
        Entity dirty = new Entity(0, 0, 0);
        Entity root = BitWriter.getRoot();
        try {
            // The game thread takes the rectangle only between ticks, which wait for the lock.
            Thread.sleep(100);
            // A private rectangle keeps the game thread's shared one untouched; it is put back in
            // finally.
            ChunkUtil.dirtyRect = dirty;
            Entity group = box(new Entity(59), 10, 20, 50, 30);
            Entity label = box(new Entity(41), 5, 25, 40, 20);
            BitWriter.link(group, label);
            ArrayUtil.repaintRegion(label);
            // The group is not yet linked to the root, so nothing is recorded.
            assertEquals(0, dirty.timer);
            BitWriter.link(root, group);
            dirty.timer = 0;
            group.count = 3;
            ((short[]) group.slots[2])[0] = 2;
            ArrayUtil.repaintRegion(label);
            // Cut at the group's bottom, 20 + 30 = 50: from 43 that leaves 7 rows.
            assertEquals("12 43 40 7", dirty.limit + " " + dirty.phase + " " + dirty.state + " " + dirty.offset);
            ArrayUtil.repaintRegion(root);
            assertEquals("0 0 " + root.phase + " " + root.layer, dirty.limit + " " + dirty.phase + " " + dirty.state + " " + dirty.offset);
            // A hidden parent again records nothing.
            ArrayUtil.setState(false, group);
            dirty.timer = 0;
            ArrayUtil.repaintRegion(label);
            assertEquals(0, dirty.timer);
            // Unlinks the group so the root keeps only what the game built.
            BitWriter.link(null, group);
        } finally {
            ChunkUtil.dirtyRect = shared;
            BitWriter.releaseLock();
        }
    }
}
