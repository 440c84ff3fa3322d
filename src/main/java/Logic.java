import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Set-up steps of the Entity constructors for drawables, screens, tables, byte lists, saved
 * records and media holders, and the class-path resources they open.
 */
public final class Logic {

    /**
     * Appends b to the end of list, growing its array when it is full.
     */
    public static void append(byte b, ByteList list) {
        // Capacity is checked before the write, so the index size is always inside the array when
        // the byte is stored.
        ensureCapacity(list.size + 1, list);
        list.data[list.size] = b;
        list.size++;
    }

    /**
     * Makes room for n bytes in list. A shorter array is replaced by one whose length is the next
     * multiple of 16 above n, and the first size bytes are copied over. Every byte counts, zero
     * included, because 0 is a valid card.
     */
    public static void ensureCapacity(int n, ByteList list) {
        // An array that is already long enough is kept as it is, with no copy.
        if (list.data.length >= n) {
            return;
        }
        // The + binds before the shift, so this is ((n >> 4) + 1) << 4: n = 17 gives 32, and n =
        // 16 also gives 32, so the new length is always above n.
        byte[] grown = new byte[(n >> 4) + 1 << 4];
        // Only the first size bytes are copied; anything past size in the old array is not carried
        // over.
        System.arraycopy(list.data, 0, grown, 0, list.size);
        list.data = grown;
    }

    /**
     * Sets the colour of a kind-54 rectangle from a packed 0xRRGGBB value: shorts 0, 1 and 2 take
     * the red, green and blue components that fillRegion draws with.
     */
    public static void setColour(int rgb, Entity e) {
        short[] colour = (short[]) e.slots[2];
        // The shift binds before the mask: 0x336699 gives red 51, green 102 and blue 153.
        colour[0] = (short) (rgb >> 16 & 0xFF);
        colour[1] = (short) (rgb >> 8 & 0xFF);
        colour[2] = (short) (rgb & 0xFF);
    }

    /**
     * Hands a kind-4 cell to its owner: the owner becomes the cell's display parent (slot 1), as
     * a menu row gets its container when it is added.
     */
    public static void bindChild(Entity parent, Entity child) {
        child.slots[1] = parent;
    }

    /**
     * Resets a saved record to the state the serializer writes and the reader restores: kind 76
     * gets five false flags in slot 0, kind 97 clears layer and timer, kind 178 (the profile) sets
     * its eight ints to 0.
     */
    public static void clear(Entity e) {
        switch (e.kind) {
            case 76:
                e.slots[0] = new boolean[5];
                break;
            case 97:
                e.layer = 0;
                e.timer = 0;
                break;
            case 178: {
                int[] ints = (int[]) e.slots[0];
                // Both bounds are checked, so a profile array shorter than eight ints has only its
                // own entries cleared.
                for (int i = 0; i < 8 && i < ints.length; i++) {
                    ints[i] = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets a[0..n) to -1, the "no card" value (0 is a valid card).
     */
    public static void clearCards(byte[] a, int n) {
        for (int i = 0; i < n; i++) {
            a[i] = -1;
        }
    }

    /**
     * Table set-up for kinds 81 and 117, sized for the five seats a table has (the seat views
     * of kind 200 are five): slot 1 the seats, slot 2 what each seat has put in, slot 3 the pot
     * rows (row 0 the raw bets, then one row per side pot, at most one per seat) by seat. The seat
     * count (int 2) and the pot row count (int 3) start at 0.
     */
    public static void initSeatTable(Entity e) {
        int seats = 5;
        e.slots[1] = new Entity[seats];
        e.slots[2] = new int[seats];
        // Six pot rows of five seats: row 0 plus at most one side pot per seat.
        e.slots[3] = new int[seats + 1][seats];
        State.setInt(2, 0, e);
        State.setInt(3, 0, e);
    }

    /**
     * Drawable defaults: not linked to a sibling (slot 0) or a parent (slot 1), shown (timer 1),
     * no clipping (state 0) and a box at 0, 0 of size 0. Slots from 2 on are left to the caller.
     */
    public static void initDefaults(Entity e) {
        e.slots[0] = null;
        e.slots[1] = null;
        e.timer = 1;
        e.state = 0;
        e.offset = 0;
        e.limit = 0;
        e.phase = 0;
        e.layer = 0;
    }

    /**
     * Screen set-up for kinds 14 and 125: drawable defaults with the box of the display, an alias
     * table in slot 10 (all 0, so each id maps to itself until Engine.setAlias sets one) and the
     * display group in slot 8 (a kind-168 list whose Vector holds the members the tick drives).
     * The first kind-125 object becomes the root, before its constructor reads the root's slot 8.
     */
    public static void initScreen(Entity e) {
        initDefaults(e);
        State.setBox(Engine.displayBox(Engine.app), e);
        // Thirty-two entries, all 0 in a new array, so each id maps to itself.
        e.slots[10] = new short[32];
        e.slots[8] = new Entity(168);
        // The root is claimed only after its own group exists in slot 8, so a constructor that
        // reads the root's group never finds it unset.
        if (e.kind == 125 && BitWriter.root == null) {
            BitWriter.root = e;
        }
    }

    /**
     * Gives a media holder an empty but valid content, which the loader that builds it replaces:
     * kind 149 (data) an empty byte array in slot 0; kind 142 (image) a blank 1 x 1 image in slot
     * 1 with its width in layer and height in timer, as ArrayUtil.loadImage stores them; kind 175
     * (sound) an empty data holder in slot 0, the MIME type "audio/midi" in slot 1 and no player
     * in slot 2 (realizePlayer makes it, and fails quietly on empty data).
     */
    public static void initEmptyMedia(Entity e) {
        switch (e.kind) {
            case 149:
                e.slots[0] = new byte[0];
                break;
            case 142: {
                Image image = Image.createImage(1, 1);
                e.slots[1] = image;
                // A 1 x 1 image, so layer and timer both become 1.
                e.layer = (short) image.getWidth();
                e.timer = (short) image.getHeight();
                break;
            }
            case 175:
                e.slots[0] = new Entity(149);
                e.slots[1] = "audio/midi";
                e.slots[2] = null;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the resource library named by the text in slot 1 of lib (kind 9) as a kind-152
     * resource stream and keeps that stream in slot 3, with its payload size in int 0. A missing
     * library leaves slot 3 null and int 0 at 0.
     */
    public static void loadResource(Entity lib) {
        Entity stream = new Entity((ByteString) lib.slots[1], 0);
        // The stream's own slot 3 is null when openStream found no resource for it.
        if (stream.slots[3] == null) {
            lib.slots[3] = null;
            State.setInt(0, 0, lib);
            return;
        }
        lib.slots[3] = stream;
        // The payload size is copied from int 1 of the stream.
        State.setInt(0, GameCore.getIntAt(1, stream), lib);
    }

    /**
     * Opens part `part` of a kind-152 resource stream: the class-path resource named by the path
     * text in slot 2 followed by the decimal part number ("/gamelib." gives "/gamelib.0"). Part 0
     * of a resource that is not split may also be shipped under the path without its final '.'.
     * A stream that was open is closed first. Slot 3 gets the new InputStream, or null when the
     * resource is missing; int 0 records the part.
     */
    public static void openStream(int part, Entity s) {
        // The previous part is closed before the next is opened, so only one part stream is held
        // at a time.
        InputStream old = (InputStream) s.slots[3];
        if (old != null) {
            try {
                old.close();
            } catch (IOException ex) {
                // A stream that cannot be closed is simply dropped.
            }
        }
        ByteString pathText = (ByteString) s.slots[2];
        // The path ends at the zero terminator; bytes after it are not part of the name.
        String base = ChunkUtil.bytesToString(pathText, 0, ArrayUtil.indexOfZero(pathText.bytes));
        // String concatenation writes the part in decimal, so part 3 of "/gamelib." opens
        // "/gamelib.3".
        InputStream in = resource(s, base + part);
        // Only part 0 falls back, and only when the path ends in '.', so "/gamelib." also tries
        // "/gamelib".
        if (in == null && part == 0 && base.endsWith(".")) {
            in = resource(s, base.substring(0, base.length() - 1));
        }
        s.slots[3] = in;
        // The part is recorded even when its resource is missing and slot 3 is null.
        State.setInt(0, part, s);
    }

    /**
     * Statistics set-up for kind 195, second step: the 24 counters in slot 3 and int 0 go to 0,
     * and slots 4 and 5 get the two nine-entry counter arrays that ArrayUtil.addToCount adds into
     * (the serializer writes the nine of slot 5).
     */
    public static void resetCounters(Entity e) {
        // Slot 3 must already hold the counter array; this step only zeroes it.
        int[] counters = (int[]) e.slots[3];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        State.setInt(0, 0, e);
        e.slots[4] = new int[9];
        e.slots[5] = new int[9];
    }

    /**
     * Statistics set-up for kind 195, first step: all sixteen flags in slot 1 and all sixteen in
     * slot 2 become false.
     */
    public static void resetFlags(Entity e) {
        for (int k = 1; k <= 2; k++) {
            // Slots 1 and 2 must already hold their flag arrays; this step only clears them.
            boolean[] flags = (boolean[]) e.slots[k];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = false;
            }
        }
    }

    /**
     * Opens a class-path resource through the class of a game object, so the MIDlet's own class
     * loader finds it; the system class path is tried when that gives nothing.
     */
    private static InputStream resource(Entity owner, String name) {
        InputStream in = owner.getClass().getResourceAsStream(name);
        if (in == null) {
            in = "".getClass().getResourceAsStream(name);
        }
        return in;
    }
}
