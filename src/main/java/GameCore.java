import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Core services of the game: the int register reader, the template loader, the main tick, text
 * drawing and measuring, the stream readers and a set of game-rule steps the sequences call.
 */
public final class GameCore {

    // ---------------------------------------------------------------------------------------
    // Private state
    // ---------------------------------------------------------------------------------------

    /** Loaded templates by id (Integer), each counted in int 1 of its wrapper. */
    private static final Hashtable templates = new Hashtable();

    /** The threads that take the lock, by index 0..2 (ChunkUtil.tickets/choosing/depth). */
    private static final Thread[] lockThreads = new Thread[3];

    /** Clock of the previous tick in milliseconds; 0 before the first tick. */
    private static long lastTick;

    /** The template set linked to each manager (GameCore.link), by manager. */
    private static final Hashtable linked = new Hashtable();

    /** The screen the last screen command opened; the target of input events. */
    private static Entity screen;

    /** The global phase last set (0 at the start, 1 or -1 once win poses are shown or taken away). */
    private static int phase;

    /** The amount table behind lookup, loaded on first use; empty when it does not ship. */
    private static Object[] amounts;

    /** Columns per row of the amount table. */
    private static final int AMOUNT_COLUMNS = 8;

    /** The most milliseconds one tick counts, so a long stall does not skip whole waits. */
    private static final int MAX_ELAPSED = 10000;

    // ---------------------------------------------------------------------------------------
    // Registers
    // ---------------------------------------------------------------------------------------

    /**
     * Int i of e's int register. The register sits in slot 3 for kind 41, slot 4 for kinds 103
     * and 109, slot 5 for kinds 14, 59, 70, 125 and 174, and slot 0 for every other kind; State.setInt
     * writes through the same switch.
     */
    public static int getIntAt(int i, Entity e) {
        // The register's slot depends only on the kind (intSlot), so a kind that keeps no int
        // array there fails with a cast error.
        return ((int[]) e.slots[intSlot(e.kind)])[i];
    }

    // The slot that holds the int register of a kind. State.setInt
    // and the readers of other classes use this one switch.
    static int intSlot(short kind) {
        switch (kind) {
            case 41:
                return 3;
            case 103:
            case 109:
                return 4;
            case 14:
            case 59:
            case 70:
            case 125:
            case 174:
                return 5;
            default:
                return 0;
        }
    }

    // The slot that holds the short register of a kind: 7 for kinds 74 and 94, else 2.
    // BitWriter.shortsOf reads the register through it.
    static int shortSlot(short kind) {
        if (kind == 74 || kind == 94) {
            return 7;
        }
        return 2;
    }

    /**
     * The two-value int array of an entity, kept in its slot 1 (kind 40 creates it there).
     */
    public static int[] getPair(Entity e) {
        return (int[]) e.slots[1];
    }

    /**
     * The width of a drawable node (phase).
     */
    public static short getNodeWidth(Entity e) {
        return e.phase;
    }

    /**
     * Whether any of the mask bits is set in int 0 of a frame box (kind 59 keeps that int in slot 5).
     * Mask 1 is the button, 2 the icon, 4 the title strip, 32 and 64 the bottom parts.
     */
    public static boolean hasFlag(int mask, Entity box) {
        return (getIntAt(0, box) & mask) != 0;
    }

    /**
     * The x offset of frame part `part`: short 4 of its 8-short record in the part table of the
     * frame config (slots[1].slots[0]).
     */
    public static short getOffsetX(int part, Entity frame) {
        return ((short[]) ((Entity) frame.slots[1]).slots[0])[part * 8 + 4];
    }

    /**
     * The y offset of frame part `part`: short 5 of its 8-short record.
     */
    public static short getOffsetY(int part, Entity frame) {
        return ((short[]) ((Entity) frame.slots[1]).slots[0])[part * 8 + 5];
    }

    /**
     * Signed comparison: -1, 0 or 1 for a below, equal to or above b, without the overflow a
     * subtraction could give.
     */
    public static int compare(int a, int b) {
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }

    /**
     * Copies the first n bytes of src into dst (cards into a hand).
     */
    public static void copyBytes(byte[] src, byte[] dst, int n) {
        System.arraycopy(src, 0, dst, 0, n);
    }

    /**
     * The list index of a selection code: codes -99 down to -139 give 0 up to 40.
     */
    public static int toIndex(int code) {
        return -99 - code;
    }

    /**
     * Stores a list choice as the selected index (int 0) of the record.
     */
    public static void setSelectedIndex(short sel, Entity rec) {
        State.setInt(0, sel, rec);
    }

    /**
     * A new short table header: n values, samplesPerValue samples per value, bytesPerSample bytes
     * per sample (0 and 1 pack two samples in a short), sampleShift the sample shift; short 4 is
     * the shared scale that ArrayUtil.packSamples raises, the callers set short 5. The values start
     * at short 8 and the samples follow them, so the array is made long enough for n values of
     * samplesPerValue samples each.
     */
    public static short[] createTable(short n, byte samplesPerValue, byte bytesPerSample, byte sampleShift) {
        // Bytes per sample 0 and 1 both count one short per sample. For example, n 3, 4 samples
        // per value and 2 bytes per sample give 8 + 3 + 24 + 1 = 36 shorts.
        int perSample = bytesPerSample > 1 ? bytesPerSample : 1;
        int length = 8 + n + n * samplesPerValue * perSample + 1;
        short[] table = new short[length];
        table[0] = n;
        table[1] = samplesPerValue;
        table[2] = bytesPerSample;
        table[3] = sampleShift;
        return table;
    }

    /**
     * A copy of src: the same kind and short fields and a new slot array of the same length. Int,
     * short, byte and boolean arrays are copied so the copy's registers are its own; every other
     * slot value is shared.
     */
    public static Entity cloneEntity(Entity src) {
        Entity copy = bare(src.kind, src.slots.length);
        Support.copyBlock(copy, src, null, null);
        for (int i = 0; i < src.slots.length; i++) {
            // Only arrays held directly in a slot are copied. An Object[] or Entity[] slot, and
            // the arrays inside it, stay shared with the source.
            copy.slots[i] = copyArray(src.slots[i]);
        }
        return copy;
    }

    // A copy of a primitive array, or the value itself for anything else.
    private static Object copyArray(Object value) {
        if (value instanceof int[]) {
            int[] a = (int[]) value;
            int[] b = new int[a.length];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
        if (value instanceof short[]) {
            short[] a = (short[]) value;
            short[] b = new short[a.length];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
        if (value instanceof byte[]) {
            byte[] a = (byte[]) value;
            byte[] b = new byte[a.length];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
        if (value instanceof boolean[]) {
            boolean[] a = (boolean[]) value;
            boolean[] b = new boolean[a.length];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
        return value;
    }

    // A new entity of the given kind with n empty slots and all short fields 0. Entity(1) is the
    // one constructor that only runs Engine.init with no slots and no registers.
    private static Entity bare(short kind, int n) {
        Entity e = new Entity(1);
        e.kind = kind;
        e.slots = new Object[n];
        return e;
    }

    // ---------------------------------------------------------------------------------------
    // Templates
    // ---------------------------------------------------------------------------------------

    /**
     * The template with the given id: a wrapper T (kind 186, int 0 = id, int 1 = use count) whose
     * slots[1] is the items holder I (kind 186, int 0 = item count, int 1 = cursor for
     * ArrayUtil.getItem(-1, I), slots[4] = Object[] items). The data is read from the class-path
     * resource "/t" + id the first time; later calls return the same objects and count one more
     * use. Each call puts the cursor back to 0. A template that does not ship is an error.
     */
    public static Entity getTemplate(int id) {
        Integer key = new Integer(id);
        Entity t = (Entity) templates.get(key);
        if (t == null) {
            Object[] items = loadItems("/t" + id);
            if (items == null) {
                throw new IllegalStateException("missing template resource /t" + id);
            }
            Entity holder = bare((short) 186, 5);
            holder.slots[0] = new int[3];
            holder.slots[4] = items;
            // The item count includes the null gaps that "@N" leaves, so it is the highest index
            // plus one, not the number of items written.
            State.setInt(0, items.length, holder);
            t = bare((short) 186, 5);
            t.slots[0] = new int[3];
            t.slots[1] = holder;
            State.setInt(0, id, t);
            templates.put(key, t);
        }
        // Every call counts one more use, including the first. A template therefore needs one
        // release per getTemplate call before it leaves the cache.
        State.setInt(1, getIntAt(1, t) + 1, t);
        // The holder's cursor goes back to 0 on every call, even when another user took the same
        // cached template earlier. All users share the one holder and its cursor.
        State.setInt(1, 0, (Entity) t.slots[1]);
        return t;
    }

    /**
     * Releases what getTemplate handed out, or frees an object that holds templates. A template
     * loses one use and, at its last use, leaves the cache, so the next getTemplate reads it
     * afresh; its items stay valid for whoever took them out. Any other object is taken out of the
     * root group, and every template it holds in a slot is released and its slot emptied (so a
     * later build loads it again); its display children (those whose slots[1] is it) are freed the
     * same way. Shared objects in other slots are left alone.
     */
    public static void destroyRecursive(Entity t) {
        if (t == null) {
            return;
        }
        if (isTemplate(t)) {
            releaseTemplate(t);
            return;
        }
        Entity root = BitWriter.getRoot();
        // The root itself is never detached from its own group. Without a root, or without a group
        // in slot 8, nothing is detached.
        if (root != null && root != t && root.slots[8] instanceof Entity) {
            ChunkUtil.detachNode(t, (Entity) root.slots[8]);
        }
        freeSlots(t, 0);
    }

    // Releases the templates held in e's slots and frees e's display children, depth-bounded so a
    // cycle cannot recurse forever.
    private static void freeSlots(Entity e, int depth) {
        // A depth of 17 stops the walk, so a chain of children deeper than 16 levels is left as it
        // is. An entity with no slot array has nothing to free.
        if (depth > 16 || e.slots == null) {
            return;
        }
        for (int i = 0; i < e.slots.length; i++) {
            Object value = e.slots[i];
            if (value instanceof Entity) {
                Entity child = (Entity) value;
                if (isTemplate(child)) {
                    releaseTemplate(child);
                    // The slot is emptied so a second destroy of the same object cannot release
                    // the template twice.
                    e.slots[i] = null;
                } else if (i != 1 && child.slots != null && child.slots.length > 1 && child.slots[1] == e) {
                    // A child whose display parent is e belongs to e and is freed with it.
                    freeSlots(child, depth + 1);
                }
            }
        }
    }

    // Whether e is a template wrapper currently held by the cache.
    private static boolean isTemplate(Entity e) {
        if (e.kind != 186 || !(e.slots[0] instanceof int[])) {
            return false;
        }
        // Identity is compared with ==. A copy of a wrapper (cloneEntity) that has the same kind
        // and id is not the cached wrapper and is not released by this path.
        return templates.get(new Integer(getIntAt(0, e))) == e;
    }

    // One use less; at the last use the template leaves the cache.
    private static void releaseTemplate(Entity t) {
        int uses = getIntAt(1, t) - 1;
        State.setInt(1, uses, t);
        // The test is <= 0, so a release after the count has already reached 0 still removes the
        // entry instead of leaving it cached with a negative count.
        if (uses <= 0) {
            templates.remove(new Integer(getIntAt(0, t)));
        }
    }

    // Reads and parses a data file of the template format; null when the resource does not ship.
    private static Object[] loadItems(String name) {
        byte[] data = readResource(name);
        if (data == null) {
            return null;
        }
        Vector items = new Vector();
        int[] pos = new int[1];
        int next = 0;
        while (true) {
            skipSpace(data, pos);
            if (pos[0] >= data.length) {
                break;
            }
            if (data[pos[0]] == '@') {
                // "@N" puts the next item at index N; the items skipped over stay null.
                pos[0]++;
                next = parseNumber(word(data, pos));
                continue;
            }
            // The list of items read so far is passed down so that "ref" can name an earlier
            // top-level item.
            Object value = parseValue(data, pos, items);
            // An "@N" past the end grows the list with nulls. An "@N" below the end makes the next
            // item overwrite the one already at that index.
            if (items.size() <= next) {
                items.setSize(next + 1);
            }
            items.setElementAt(value, next);
            next++;
        }
        Object[] result = new Object[items.size()];
        items.copyInto(result);
        return result;
    }

    // The whole content of a class-path resource, or null when it does not exist.
    private static byte[] readResource(String name) {
        InputStream in = GameCore.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[1024];
            int length = 0;
            while (true) {
                // The buffer grows before each read whenever it is full. A read with no room left
                // would return 0 bytes and the loop would never end.
                if (length == buffer.length) {
                    byte[] grown = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
                int n = in.read(buffer, length, buffer.length - length);
                // Only a negative count ends the stream. A read of 0 bytes simply tries again.
                if (n < 0) {
                    break;
                }
                length += n;
            }
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            return data;
        } catch (IOException ex) {
            // An I/O failure while reading becomes an unchecked error. A missing resource is
            // reported as null instead.
            throw new IllegalStateException("cannot read " + name);
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                // The data is already read; a failing close changes nothing.
            }
        }
    }

    // Skips blanks and comments ('#' to the end of the line).
    private static void skipSpace(byte[] d, int[] p) {
        while (p[0] < d.length) {
            byte c = d[p[0]];
            if (c == '#') {
                while (p[0] < d.length && d[p[0]] != '\n') {
                    p[0]++;
                }
            } else if (c >= 0 && c <= ' ') {
                p[0]++;
            } else {
                return;
            }
        }
    }

    // Whether c ends a word: a blank or one of the marks { } [ ] = ".
    private static boolean isMark(byte c) {
        // '#' also ends a word, so "a#b" reads as the word "a" followed by a comment.
        return (c >= 0 && c <= ' ') || c == '{' || c == '}' || c == '[' || c == ']' || c == '=' || c == '"' || c == '#';
    }

    // The next word after blanks; an error when there is none.
    private static String word(byte[] d, int[] p) {
        skipSpace(d, p);
        int start = p[0];
        while (p[0] < d.length && !isMark(d[p[0]])) {
            p[0]++;
        }
        if (p[0] == start) {
            throw new IllegalStateException("template data: word expected at byte " + start);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < p[0]; i++) {
            // Each byte becomes the char of the same value 0..255, with no charset decoding.
            sb.append((char) (d[i] & 0xFF));
        }
        return sb.toString();
    }

    // Consumes the mark c after blanks, or fails.
    private static void expect(byte[] d, int[] p, char c) {
        skipSpace(d, p);
        if (p[0] >= d.length || d[p[0]] != c) {
            throw new IllegalStateException("template data: '" + c + "' expected at byte " + p[0]);
        }
        p[0]++;
    }

    // Whether the next mark after blanks is c (not consumed).
    private static boolean at(byte[] d, int[] p, char c) {
        skipSpace(d, p);
        return p[0] < d.length && d[p[0]] == c;
    }

    // A decimal or 0x hexadecimal number with an optional '-'; hexadecimal may use all 32 bits.
    private static int parseNumber(String s) {
        boolean negative = s.startsWith("-");
        String digits = negative ? s.substring(1) : s;
        long value;
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            // The value is parsed as a long and then cut to 32 bits. For example, "0xFFFFFFFF"
            // gives -1, "-0x10" gives -16, and a decimal above the int range wraps instead of
            // failing.
            value = Long.parseLong(digits.substring(2), 16);
        } else {
            value = Long.parseLong(digits);
        }
        return (int) (negative ? -value : value);
    }

    // A quoted string as raw bytes, with the escapes \\ \" \n \r \t and \xHH.
    private static byte[] parseString(byte[] d, int[] p) {
        expect(d, p, '"');
        byte[] out = new byte[16];
        int n = 0;
        while (true) {
            if (p[0] >= d.length) {
                throw new IllegalStateException("template data: unterminated string");
            }
            byte c = d[p[0]++];
            if (c == '"') {
                break;
            }
            if (c == '\\') {
                byte e = d[p[0]++];
                if (e == 'n') {
                    c = 10;
                } else if (e == 'r') {
                    c = 13;
                } else if (e == 't') {
                    c = 9;
                } else if (e == 'x') {
                    // Exactly two hex digits follow \x. For example, "\xFF" stores the byte -1.
                    c = (byte) Integer.parseInt(new String(d, p[0], 2), 16);
                    p[0] += 2;
                } else {
                    // Any other escaped byte stands for itself, which is how \\ and \" work.
                    c = e;
                }
            }
            if (n == out.length) {
                byte[] grown = new byte[out.length * 2];
                System.arraycopy(out, 0, grown, 0, n);
                out = grown;
            }
            out[n++] = c;
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    // The numbers of a bracketed list.
    private static int[] parseNumbers(byte[] d, int[] p) {
        expect(d, p, '[');
        Vector values = new Vector();
        while (!at(d, p, ']')) {
            values.addElement(new Integer(parseNumber(word(d, p))));
        }
        expect(d, p, ']');
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return result;
    }

    // One value of the template format.
    private static Object parseValue(byte[] d, int[] p, Vector items) {
        skipSpace(d, p);
        if (p[0] >= d.length) {
            throw new IllegalStateException("template data: value expected at the end");
        }
        byte c = d[p[0]];
        if (c == '"') {
            byte[] raw = parseString(d, p);
            // One extra byte is left 0 as the terminator that indexOfZero looks for. A "\x00"
            // inside the quotes therefore ends the text early.
            byte[] bytes = new byte[raw.length + 1];
            System.arraycopy(raw, 0, bytes, 0, raw.length);
            return new ByteString(bytes);
        }
        if (c == '{') {
            return parseEntity(d, p, items);
        }
        String w = word(d, p);
        if (w.equals("null")) {
            return null;
        }
        if (w.equals("ints")) {
            return parseNumbers(d, p);
        }
        if (w.equals("shorts")) {
            int[] v = parseNumbers(d, p);
            short[] s = new short[v.length];
            for (int i = 0; i < v.length; i++) {
                s[i] = (short) v[i];
            }
            return s;
        }
        if (w.equals("bytes")) {
            int[] v = parseNumbers(d, p);
            byte[] b = new byte[v.length];
            for (int i = 0; i < v.length; i++) {
                b[i] = (byte) v[i];
            }
            return b;
        }
        if (w.equals("bools")) {
            int[] v = parseNumbers(d, p);
            boolean[] b = new boolean[v.length];
            for (int i = 0; i < v.length; i++) {
                b[i] = v[i] != 0;
            }
            return b;
        }
        if (w.equals("objects") || w.equals("entities")) {
            expect(d, p, '[');
            Vector values = new Vector();
            while (!at(d, p, ']')) {
                values.addElement(parseValue(d, p, items));
            }
            expect(d, p, ']');
            // "entities" makes an Entity[]. Each element must be an entity record or null; any
            // other value makes copyInto throw ArrayStoreException.
            Object[] array = w.equals("objects") ? new Object[values.size()] : new Entity[values.size()];
            values.copyInto(array);
            return array;
        }
        if (w.equals("file")) {
            String name = new String(parseString(d, p));
            byte[] content = readResource(name);
            if (content == null) {
                throw new IllegalStateException("template data: missing file " + name);
            }
            return content;
        }
        if (w.equals("string")) {
            // Interned, so the MIME comparisons with == in ArrayUtil.playMedia hold.
            return new String(parseString(d, p)).intern();
        }
        if (w.equals("image")) {
            String name = new String(parseString(d, p));
            Image image;
            try {
                image = Image.createImage(name);
            } catch (IOException ex) {
                throw new IllegalStateException("template data: missing image " + name);
            }
            Entity holder = bare((short) 142, 2);
            holder.slots[1] = image;
            // The image holder keeps the image width in layer and the height in timer, both cut to
            // short.
            holder.layer = (short) image.getWidth();
            holder.timer = (short) image.getHeight();
            return holder;
        }
        if (w.equals("font")) {
            int face = parseNumber(word(d, p));
            int style = parseNumber(word(d, p));
            int size = parseNumber(word(d, p));
            return Font.getFont(face, style, size);
        }
        if (w.equals("ref")) {
            int n = parseNumber(word(d, p));
            // Only top-level items already finished can be named. An item cannot name itself or a
            // later item, and a ref to a gap left by "@N" yields null.
            if (n < 0 || n >= items.size()) {
                throw new IllegalStateException("template data: ref " + n + " names no earlier item");
            }
            return items.elementAt(n);
        }
        return new Integer(parseNumber(w));
    }

    // An entity record: { [make] KIND field* }.
    private static Entity parseEntity(byte[] d, int[] p, Vector items) {
        expect(d, p, '{');
        String w = word(d, p);
        boolean make = w.equals("make");
        if (make) {
            w = word(d, p);
        }
        short kind = (short) parseNumber(w);
        // Fields are gathered first, because the slot count may come after the slots.
        Vector names = new Vector();
        Vector values = new Vector();
        int slotCount = -1;
        int highest = -1;
        while (!at(d, p, '}')) {
            String name = word(d, p);
            expect(d, p, '=');
            Object value;
            if (name.equals("ints")) {
                value = parseNumbers(d, p);
                // The register slot counts towards the slot array's length, so a kind whose
                // register lives in slot 5 gets at least 6 slots.
                highest = Math.max(highest, intSlot(kind));
            } else if (name.equals("shorts")) {
                int[] v = parseNumbers(d, p);
                short[] s = new short[v.length];
                for (int i = 0; i < v.length; i++) {
                    s[i] = (short) v[i];
                }
                value = s;
                highest = Math.max(highest, shortSlot(kind));
            } else if (name.equals("slots")) {
                // "slots = N" takes a bare number. It is not stored as a field, so it is not
                // applied later.
                slotCount = parseNumber(word(d, p));
                continue;
            } else if (name.length() > 1 && name.charAt(0) == 's' && Character.isDigit(name.charAt(1))) {
                value = parseValue(d, p, items);
                highest = Math.max(highest, Integer.parseInt(name.substring(1)));
            } else {
                // Any other name takes a number. The name is checked only when applied, so an
                // unknown field fails after the whole record has been read.
                value = new Integer(parseNumber(word(d, p)));
            }
            names.addElement(name);
            values.addElement(value);
        }
        expect(d, p, '}');
        Entity e;
        if (make) {
            // "make" runs the kind's own constructor with its usual layout. Without it the entity
            // starts with no slots at all.
            e = new Entity(kind);
        } else {
            e = bare(kind, 0);
        }
        // The slot array only grows. For example, with no "slots" field and s5 as the highest
        // slot, a bare entity gets 6 slots, while a made entity keeps its constructor's array if
        // that is longer.
        int length = Math.max(slotCount, highest + 1);
        if (length > e.slots.length) {
            Object[] grown = new Object[length];
            System.arraycopy(e.slots, 0, grown, 0, e.slots.length);
            e.slots = grown;
        }
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            Object value = values.elementAt(i);
            if (name.equals("ints")) {
                // The listed ints replace the register as a whole, so the register takes the
                // length of the list.
                e.slots[intSlot(e.kind)] = value;
            } else if (name.equals("shorts")) {
                e.slots[shortSlot(e.kind)] = value;
            } else if (name.charAt(0) == 's' && name.length() > 1 && Character.isDigit(name.charAt(1))) {
                e.slots[Integer.parseInt(name.substring(1))] = value;
            } else {
                // The number is cut to short, so 70000 stores 4464.
                setField(e, name, (short) ((Integer) value).intValue());
            }
        }
        return e;
    }

    // Writes one named short field.
    private static void setField(Entity e, String name, short v) {
        if (name.equals("state")) {
            e.state = v;
        } else if (name.equals("limit")) {
            e.limit = v;
        } else if (name.equals("timer")) {
            e.timer = v;
        } else if (name.equals("phase")) {
            e.phase = v;
        } else if (name.equals("index")) {
            e.index = v;
        } else if (name.equals("offset")) {
            e.offset = v;
        } else if (name.equals("count")) {
            e.count = v;
        } else if (name.equals("layer")) {
            e.layer = v;
        } else {
            throw new IllegalStateException("template data: unknown field " + name);
        }
    }

    /**
     * An amount of the game's amount table: row `row` (a round, or a profile's slot kind), column
     * `col` (0 the win prize, 1 the buy-in shown after a round's title, 2 the amount of the
     * "with amount" status, others the prize of a finishing place). The table ships as the
     * resource "/amounts" in the template format, item row * 8 + col; a missing file or item
     * counts as 0.
     */
    public static int lookup(int row, int col) {
        if (amounts == null) {
            Object[] loaded = loadItems("/amounts");
            // A missing table is cached as an empty array, so the resource is looked up only once.
            amounts = loaded != null ? loaded : new Object[0];
        }
        int i = row * AMOUNT_COLUMNS + col;
        // Each row holds exactly 8 columns and col is checked against that, so an entry never
        // spills into the next row. For example, row 2, column 1 is item 17.
        if (row < 0 || col < 0 || col >= AMOUNT_COLUMNS || i >= amounts.length || !(amounts[i] instanceof Integer)) {
            return 0;
        }
        return ((Integer) amounts[i]).intValue();
    }

    // ---------------------------------------------------------------------------------------
    // The tick
    // ---------------------------------------------------------------------------------------

    /**
     * One step of the game loop. Under the lock it takes the MIDlet's queued events (type 6 =
     * resume clears the pause flag; type 1 = input, whose first field is the command code handed to
     * ArrayUtil.handleEvent of the current screen), then, unless the game is paused, runs the
     * current sequence of the running game controller and the members of the root group
     * (root.slots[8]): sequences by the step machinery of ChunkUtil, timed pop-ups by their
     * lifetime in int 2. The ticker is the MIDlet or any other object; the MIDlet is taken from
     * Engine.app when the ticker is not it.
     */
    public static void handleTick(Object ticker) {
        long now = System.currentTimeMillis();
        int elapsed = 0;
        if (lastTick != 0) {
            long span = now - lastTick;
            // The first tick counts 0 ms. A clock that went backwards also counts 0, and a stall
            // longer than 10000 ms counts as 10000.
            elapsed = span < 0 ? 0 : (span > MAX_ELAPSED ? MAX_ELAPSED : (int) span);
        }
        lastTick = now;
        texasholdem09 app = null;
        if (ticker instanceof texasholdem09) {
            app = (texasholdem09) ticker;
        } else if (Engine.app != null && Engine.app.slots[7] instanceof texasholdem09) {
            app = (texasholdem09) Engine.app.slots[7];
        }
        ArrayUtil.acquireLock();
        try {
            if (app != null) {
                // The pending events are copied and the count reset before any is handled, so each
                // queued event is handled exactly once.
                long[] events = new long[app.eventCount];
                System.arraycopy(app.pendingEvents, 0, events, 0, events.length);
                app.eventCount = 0;
                for (int i = 0; i < events.length; i++) {
                    dispatchEvent(app, events[i]);
                }
            }
            // Without a MIDlet there is no pause flag to honour, so the game always runs.
            if (app == null || !app.paused) {
                // The order matters: runController steps the controller's current sequence first,
                // and runGroup then skips that sequence so it is not stepped twice in one tick.
                runScreen(elapsed);
                runController(elapsed);
                runGroup(elapsed);
            }
        } finally {
            // The lock is released in finally, so an error in a step does not leave it held for
            // the next tick.
            BitWriter.releaseLock();
        }
    }

    // Unpacks one queued event (type, a, b, c as four 16-bit fields) and acts on it.
    private static void dispatchEvent(texasholdem09 app, long event) {
        // The top 16 bits are the type and the next 16 the code, both signed. For example,
        // 0x0001FFF0_00000000 gives type 1 and code -16.
        short type = (short) (event >> 48);
        short code = (short) (event >> 32);
        if (type == 6) {
            // The resume event is the only one that passes the pause gate, so it ends the pause.
            app.paused = false;
            return;
        }
        if (type != 1) {
            // The pause itself was applied when the event was queued; other types carry nothing
            // the game reads.
            return;
        }
        Entity target = currentScreen();
        if (target != null) {
            ArrayUtil.handleEvent(code, target);
        }
    }

    // The screen input goes to: the one the last screen command opened, else the top object.
    private static Entity currentScreen() {
        if (screen != null) {
            return screen;
        }
        return ChunkUtil.getCurrent();
    }

    // Runs the current sequence of the running game controller (kind 105: slots[6] current,
    // slots 7..17 its sequences, mode m = slot 6 + m). A finished sequence hands its mode on: the
    // sequence of that mode is made afresh on the same context and becomes current. Mode 9 (the
    // end of a hand, handed on by kinds 27, 131 and 191) leads to the next hand's bookkeeping
    // (191) unless that has dealt already (stage 12): then the game is over (10) when the person
    // has no chips or every chip, else the next hand opens (11).
    private static void runController(int elapsed) {
        Entity ctrl = controller();
        if (ctrl == null || !(ctrl.slots[6] instanceof Entity)) {
            return;
        }
        Entity current = (Entity) ctrl.slots[6];
        if (current.count == ChunkUtil.FINISHED) {
            // Already finished and its mode named no sequence: nothing runs.
            return;
        }
        if (stepSequence(current, elapsed)) {
            // Only the low byte of index counts, read as signed.
            int mode = (byte) current.index;
            Entity round = (Entity) current.slots[3];
            if (mode == 9 && (byte) round.offset == 12) {
                boolean over = ChunkUtil.getFlag(ChunkUtil.userSeatOf(round)) == 0 || ArrayUtil.countMatching((byte) 1, (Entity) round.slots[8]) <= 1;
                mode = over ? 10 : 11;
            }
            // Only modes 1..11 hand on, to slots 7..17. Any other mode leaves the finished
            // sequence current, and later ticks return at the FINISHED check.
            if (mode >= 1 && mode <= 11 && ctrl.slots[6 + mode] instanceof Entity) {
                // The sequence of the next mode is made new each time, replacing the one kept in
                // its slot, so every visit starts from its first step.
                Entity next = new Entity(current, ((Entity) ctrl.slots[6 + mode]).kind);
                ArrayUtil.buildChildren(next);
                ctrl.slots[6 + mode] = next;
                ctrl.slots[6] = next;
            }
        }
    }

    // The running game controller: the game the holder root.slots[12].slots[8] keeps, when it is
    // a controller with sequence slots.
    private static Entity controller() {
        Entity root = BitWriter.getRoot();
        if (root == null || !(root.slots[12] instanceof Entity)) {
            return null;
        }
        Entity gameState = (Entity) root.slots[12];
        if (!(gameState.slots[8] instanceof Entity)) {
            return null;
        }
        Entity holder = (Entity) gameState.slots[8];
        // A holder with fewer than 3 slots has no game slot.
        if (holder.slots.length <= 2 || !(holder.slots[2] instanceof Entity)) {
            return null;
        }
        Entity game = (Entity) holder.slots[2];
        if (game.kind != 105) {
            return null;
        }
        return game;
    }

    // Drives the members of the root group once.
    private static void runGroup(int elapsed) {
        Entity root = BitWriter.getRoot();
        if (root == null || !(root.slots[8] instanceof Entity)) {
            return;
        }
        Entity group = (Entity) root.slots[8];
        if (!(group.slots[1] instanceof Vector)) {
            return;
        }
        Vector list = (Vector) group.slots[1];
        // The members are stepped from a copy, because finished sequences and expired pop-ups are
        // detached from the Vector during the loop.
        Object[] members = new Object[list.size()];
        list.copyInto(members);
        Entity ctrl = controller();
        Entity running = ctrl != null && ctrl.slots[6] instanceof Entity ? (Entity) ctrl.slots[6] : null;
        for (int i = 0; i < members.length; i++) {
            if (!(members[i] instanceof Entity)) {
                continue;
            }
            Entity m = (Entity) members[i];
            if (ChunkUtil.isSequence(m.kind)) {
                // The controller's current sequence was already stepped this tick.
                if (m != running && stepSequence(m, elapsed)) {
                    ChunkUtil.detachNode(m, group);
                }
            } else if ((m.kind == 47 || m.kind == 96 || m.kind == 119) && m.slots[0] instanceof int[] && getIntAt(2, m) > 0) {
                int left = getIntAt(2, m) - elapsed;
                if (left > 0) {
                    State.setInt(2, left, m);
                } else {
                    // A timed pop-up whose lifetime ran out is hidden and leaves the group.
                    State.setInt(2, 0, m);
                    if (m.slots.length > 7 && m.slots[7] instanceof Entity) {
                        ArrayUtil.setState(false, (Entity) m.slots[7]);
                    }
                    ChunkUtil.detachNode(m, group);
                }
            }
        }
    }

    // A timed opening screen (int 5 = 1, kinds 0 and 19) counts its time in int 6 down; when it
    // has run out, the splash (kind 0) hands on to the second opening screen (kind 19, -3) and
    // that one to the round choice (kind 163, -17).
    private static void runScreen(int elapsed) {
        Entity current = screen;
        // Only kinds 0 and 19 whose int 5 is 1 are timed. Every other screen waits for input.
        if (current == null || (current.kind != 0 && current.kind != 19) || getIntAt(5, current) != 1) {
            return;
        }
        int left = getIntAt(6, current) - elapsed;
        // The remaining time never goes below 0.
        State.setInt(6, left > 0 ? left : 0, current);
        if (left <= 0) {
            // The new screen replaces this one, so from the next tick runScreen checks the new
            // screen instead.
            openScreen(current.kind == 0 ? -3 : -17);
        }
    }

    // One tick of one sequence by the step machinery (count: 0 new, 1 running, 2 finished; timer:
    // 0 due, > 0 ms to wait, -1 suspended). Returns true once the sequence has finished.
    private static boolean stepSequence(Entity e, int elapsed) {
        if (e.count == ChunkUtil.FINISHED) {
            return true;
        }
        if (e.count == 0) {
            // A new sequence gets its first step in the tick it is first seen, with no wait. Its
            // first step may already finish it.
            e.count = 1;
            e.timer = 0;
            ArrayUtil.updateState(e);
            return e.count == ChunkUtil.FINISHED;
        }
        // A suspended sequence does not lose time while it waits.
        if (e.timer == ChunkUtil.SUSPENDED) {
            return false;
        }
        if (e.timer > 0) {
            // For example, a wait of 300 ms with 120 ms elapsed leaves 180 ms. With 400 ms elapsed
            // the step runs now, and the 100 ms overshoot is dropped, not carried over.
            int left = e.timer - elapsed;
            if (left > 0) {
                e.timer = (short) left;
                return false;
            }
        }
        e.timer = 0;
        ArrayUtil.update(e);
        return e.count == ChunkUtil.FINISHED;
    }

    /**
     * Applies the step a sequence scheduled at once: its wait is dropped, so the step runs without
     * waiting (ArrayUtil.runUntilChange).
     */
    public static void endWait(Entity script) {
        script.timer = 0;
    }

    /**
     * The index 0..2 of a thread in the lock tables, registering a thread seen for the first time
     * in the first free entry (or the entry of a thread that has ended).
     */
    public static int indexOfThread(Thread t) {
        // Registration is synchronized, because two threads seen for the first time could
        // otherwise take the same entry.
        synchronized (lockThreads) {
            for (int i = 0; i < lockThreads.length; i++) {
                if (lockThreads[i] == t) {
                    return i;
                }
            }
            for (int i = 0; i < lockThreads.length; i++) {
                // The entry of a thread that has ended is reused, so the table only fills up when
                // three live threads use the lock.
                if (lockThreads[i] == null || !lockThreads[i].isAlive()) {
                    lockThreads[i] = t;
                    return i;
                }
            }
        }
        throw new IllegalStateException("more than three threads take the lock");
    }

    /**
     * The default command handling of every screen: a negative code that names a screen
     * (ArrayUtil.createForId) builds it in place of the screen the previous such command opened
     * and makes it the input target. Returns whether the code was
     * consumed.
     */
    public static boolean openScreen(int code) {
        // Codes of 0 and above never name a screen. They stay with the caller.
        if (code >= 0) {
            return false;
        }
        Entity next = ArrayUtil.createForId(code, currentScreen());
        if (next == null) {
            return false;
        }
        // The new screen is built before the old one is destroyed. Templates the two screens share
        // therefore gain a use before they lose one, so their count never reaches 0 and they stay
        // in the cache instead of being read again from the resource.
        ArrayUtil.buildChildren(next);
        Entity old = screen;
        // When createForId returns the screen that is already current, that screen is kept, not
        // destroyed.
        if (old != null && old != next) {
            // The screen that is replaced gives back its templates. A screen keeps its int
            // register in slot 0, so it is never linked into the display chain itself: what it
            // shows is linked by its own parts.
            destroyRecursive(old);
        }
        screen = next;
        return true;
    }

    /**
     * Sets the global phase: 0 when the root is built, 1 when the second opening screen is built
     * and when the payout has shown the win poses, and +1/-1 after the poses of all seats were
     * shown or taken away (ArrayUtil.updateOthers). No other reader of the value is known, so a
     * change of phase does the one thing every caller needs: the whole display is marked for
     * redrawing, because the look of the screen (or of every seat) has changed. The same phase
     * again redraws nothing more: the poses of a payout repaint their own widgets.
     */
    public static void setPhase(int phase) {
        if (GameCore.phase == phase) {
            return;
        }
        GameCore.phase = phase;
        Entity root = BitWriter.getRoot();
        // Without a dirty rectangle to record into, nothing is repainted. The phase is stored
        // anyway.
        if (root != null && ChunkUtil.dirtyRect != null) {
            ArrayUtil.repaintRegion(root);
        }
    }

    /**
     * Vibrates for ms milliseconds (the option was just switched on, so it is felt at once).
     */
    public static void vibrate(int ms) {
        if (Engine.app != null && Engine.app.slots[7] instanceof MIDlet) {
            Display.getDisplay((MIDlet) Engine.app.slots[7]).vibrate(ms);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Streams
    // ---------------------------------------------------------------------------------------

    /**
     * The next byte of a stream entity. A resource stream (kind 152) reads it as readFully does,
     * through its scratch buffer in slots[1]; every other stream is a byte buffer in slots[1] read
     * at the position in int 1, which moves on by one. Past the end of the data the byte is 0xFF.
     */
    public static byte readByte(Entity in) {
        if (in.kind == 152) {
            byte[] one = (byte[]) in.slots[1];
            readFully(one, 0, 1, in);
            return one[0];
        }
        byte[] buffer = (byte[]) in.slots[1];
        int pos = getIntAt(1, in);
        // The position moves on even past the end of the data, so repeated reads there keep
        // returning 0xFF.
        State.setInt(1, pos + 1, in);
        if (pos < 0 || pos >= dataEnd(in, buffer)) {
            return -1;
        }
        return buffer[pos];
    }

    /**
     * Reads exactly len bytes of the stream into b from off on (bytes past the end of the data
     * read as 0xFF). A kind-152 resource stream reads its InputStream (slots[3]); when the open
     * part ends and the resource is split (int 3 = part size above 0) with payload left (int 4 =
     * end of the open part below int 1 = total), the next part is opened and the read goes on
     * there.
     */
    public static void readFully(byte[] b, int off, int len, Entity in) {
        if (in.kind == 152) {
            // Kind 152 has no entry in intSlot, so its int register is in slot 0.
            int[] ints = (int[]) in.slots[intSlot(in.kind)];
            int done = 0;
            while (done < len) {
                InputStream stream = (InputStream) in.slots[3];
                int n = -1;
                if (stream != null) {
                    try {
                        // A short read is added up, and the loop asks for the rest.
                        n = stream.read(b, off + done, len - done);
                    } catch (IOException ex) {
                        n = -1;
                    }
                }
                if (n > 0) {
                    done += n;
                    continue;
                }
                // The read stops without another part when there is no stream, when the resource
                // is not split, or when the open part already reaches the total.
                if (stream == null || ints[3] <= 0 || ints[4] >= ints[1]) {
                    break;
                }
                Logic.openStream(ints[0] + 1, in);
                // The end of the open part moves on by one part size. For example, with a part
                // size of 4096, an end of 4096 becomes 8192.
                ints[4] += ints[3];
            }
            // Bytes that could not be read are filled with 0xFF, as the byte-buffer path does.
            for (int i = done; i < len; i++) {
                b[off + i] = -1;
            }
            return;
        }
        byte[] buffer = (byte[]) in.slots[1];
        int pos = getIntAt(1, in);
        int end = dataEnd(in, buffer);
        for (int i = 0; i < len; i++) {
            int at = pos + i;
            // Each byte is checked on its own, so a read that crosses the end gets the real bytes
            // up to the end and 0xFF after it.
            b[off + i] = at >= 0 && at < end ? buffer[at] : (byte) -1;
        }
        // The position moves on by the full length even when some bytes came from past the end.
        State.setInt(1, pos + len, in);
    }

    // The end of the valid data of a byte buffer: int 0 (the size) for kind 17, int 2 otherwise,
    // never beyond the array.
    private static int dataEnd(Entity in, byte[] buffer) {
        int end = in.kind == 17 ? getIntAt(0, in) : getIntAt(2, in);
        // For example, a size of 100 in a 64-byte array reads only 64 bytes.
        return end < buffer.length ? end : buffer.length;
    }

    /**
     * Writes v as two bytes, high byte first (read back by BitWriter.readShort).
     */
    public static void writeShort(short v, Entity out) {
        // For example, 0x1234 writes 0x12 and then 0x34, and -2 writes 0xFF and then 0xFE.
        ChunkUtil.writeByte((byte) (v >> 8), out);
        ChunkUtil.writeByte((byte) v, out);
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    /**
     * A new string of s's bytes from start up to end (exclusive); end -1 means up to the
     * terminator, and the cut never goes past the terminator.
     */
    public static ByteString substring(int start, int end, ByteString s) {
        int length = ArrayUtil.indexOfZero(s.bytes);
        // For example, with "abcdef" (terminator at 6), start 2 and end -1 give "cdef". A start
        // beyond the stop gives an empty text, and a negative start counts as 0.
        int stop = end < 0 || end > length ? length : end;
        int first = start < 0 ? 0 : (start > stop ? stop : start);
        // The new array is one byte longer than the cut, and that last byte stays 0 as the
        // terminator.
        byte[] bytes = new byte[stop - first + 1];
        System.arraycopy(s.bytes, first, bytes, 0, stop - first);
        return new ByteString(bytes);
    }

    /**
     * Replaces the first occurrence of pattern in text by repl, in place. Text without the
     * pattern (or an empty pattern) is left as it is.
     */
    public static void replaceFirst(ByteString text, ByteString pattern, ByteString repl) {
        int textLen = ArrayUtil.indexOfZero(text.bytes);
        int patternLen = ArrayUtil.indexOfZero(pattern.bytes);
        int replLen = ArrayUtil.indexOfZero(repl.bytes);
        // An empty pattern, or one longer than the text, cannot match.
        if (patternLen == 0 || patternLen > textLen) {
            return;
        }
        for (int i = 0; i + patternLen <= textLen; i++) {
            boolean match = true;
            for (int k = 0; k < patternLen; k++) {
                if (text.bytes[i + k] != pattern.bytes[k]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                // For example, text "a%sb" (4 bytes), pattern "%s" (2) and replacement "xyz" (3)
                // give a 6-byte array "axyzb" plus the terminator.
                byte[] result = new byte[textLen - patternLen + replLen + 1];
                System.arraycopy(text.bytes, 0, result, 0, i);
                System.arraycopy(repl.bytes, 0, result, i, replLen);
                System.arraycopy(text.bytes, i + patternLen, result, i + replLen, textLen - i - patternLen);
                // The text gets a new array. Anyone who kept the old byte array still sees the old
                // text.
                text.bytes = result;
                return;
            }
        }
    }

    /**
     * The place of code in the language list (short[] in slot 0 of a kind-120 entity), or -1.
     */
    public static int findIndex(short code, Entity e) {
        short[] codes = (short[]) e.slots[0];
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported language of a locale code: its low byte (the language part) when the
     * language list has it, else 1 (no match).
     */
    public static short findMatchingCode(short code) {
        // Only the low byte is looked up. For example, 0x0102 looks up 2.
        short language = (short) (code & 0xFF);
        Entity list = null;
        Entity root = BitWriter.getRoot();
        if (root != null && root.slots[12] instanceof Entity) {
            Entity gameState = (Entity) root.slots[12];
            if (gameState.slots[13] instanceof Entity && ((Entity) gameState.slots[13]).kind == 120) {
                list = (Entity) gameState.slots[13];
            }
        }
        if (list == null) {
            // Before the game state exists, a fresh list holds the same five languages.
            list = new Entity(120);
        }
        if (findIndex(language, list) != -1) {
            return language;
        }
        // 1 is returned whenever the language list lacks the low byte.
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // Fonts and drawing
    // ---------------------------------------------------------------------------------------

    // The lcdui Font of a font entity: the first slot that holds one, else the default font (what
    // text is drawn with then).
    static Font fontOf(Entity font) {
        if (font != null && font.slots != null) {
            for (int i = 0; i < font.slots.length; i++) {
                if (font.slots[i] instanceof Font) {
                    return (Font) font.slots[i];
                }
            }
        }
        // A null font, or one with no Font in any slot, draws and measures with the device's
        // default font.
        return Font.getDefaultFont();
    }

    /**
     * The advance of one text byte in pixels: the font's glyph width, plus the letter spacing
     * unless it is the first glyph of the line. A soft hyphen (-83) is a '-' at the end of a line
     * and nothing elsewhere, a hard blank (29) is as wide as a space, other control bytes are 0.
     * A blank that ends a line shows nothing and takes no room, so a run of blanks at a line break
     * is skipped whole by ArrayUtil.wrapText instead of starting the next line.
     */
    public static int charWidth(byte c, boolean lineEmpty, boolean lineEnd, Entity font) {
        Font f = fontOf(font);
        int width;
        // The line-end test comes first, so a hard blank at the end of a line is also 0 wide.
        if ((c == 32 || c == 29) && lineEnd) {
            return 0;
        }
        if (c == -83) {
            if (!lineEnd) {
                return 0;
            }
            width = f.charWidth('-');
        } else if (c == 29) {
            width = f.charWidth(' ');
        } else if (c >= 0 && c < 32) {
            return 0;
        } else {
            width = f.charWidth((char) (c & 0xFF));
        }
        if (!lineEmpty) {
            // Int 1 of the font is the letter spacing. Int 0 is the colour and int 2 the line
            // spacing.
            width += ChunkUtil.intAt(1, font);
        }
        return width;
    }

    /**
     * The line pitch of a font: the lcdui Font height plus the font's line spacing.
     */
    public static int getLineHeight(Entity font) {
        return fontOf(font).getHeight() + ChunkUtil.intAt(2, font);
    }

    /**
     * The line pitch of a label's font.
     */
    public static int getLabelLineHeight(Entity label) {
        return getLineHeight((Entity) label.slots[4]);
    }

    /**
     * The x offset of a line of width lineW in a box of width boxW: alignment 1 centres it, 2 puts
     * it at the right edge, anything else at the left edge.
     */
    public static int alignOffset(byte align, short boxW, short lineW) {
        if (align == 1) {
            return (boxW - lineW) / 2;
        }
        if (align == 2) {
            return boxW - lineW;
        }
        return 0;
    }

    /**
     * Draws text bytes start .. start+len-1 with the top-left corner at (x, y) relative to the
     * dispatcher's origin, in the font's Font and colour, advancing as charWidth measures so that
     * drawing matches the layout. A soft hyphen shows as '-' only as the last byte, a hard blank as
     * a space; control bytes are skipped.
     */
    public static void drawText(Entity d, ByteString text, short x, short y, int start, int len, Entity font) {
        Graphics g = ChunkUtil.graphicsOf(d);
        if (g == null) {
            return;
        }
        g.setFont(fontOf(font));
        g.setColor(ChunkUtil.intAt(0, font));
        // Index and count of the dispatcher are its origin in device coordinates.
        int left = x + d.index;
        int top = y + d.count;
        int end = start + len;
        int advance = 0;
        for (int i = start; i < end && i < text.bytes.length; i++) {
            byte b = text.bytes[i];
            if (b == 0) {
                break;
            }
            // lineEmpty stays true while the advance is 0, so a glyph after leading zero-width
            // control bytes still counts as the first of the line.
            int width = charWidth(b, advance == 0, i == end - 1, font);
            if (width > 0) {
                char ch;
                if (b == -83) {
                    ch = '-';
                } else if (b == 29) {
                    ch = ' ';
                } else {
                    ch = (char) (b & 0xFF);
                }
                // The letter spacing comes before every glyph but the first of the line.
                int spacing = advance == 0 ? 0 : ChunkUtil.intAt(1, font);
                // The spacing is already part of the width charWidth returned, so it goes in front
                // of the glyph. For example, with 6-pixel glyphs and a spacing of 1, the glyphs
                // start at 0, 7 and 14.
                g.drawChar(ch, left + advance + spacing, top, Graphics.TOP | Graphics.LEFT);
            }
            advance += width;
        }
    }

    /**
     * Draws the region (sx, sy, w, h) of an image holder at (x, y) relative to the dispatcher's
     * origin. Flag 0x10000 mirrors it, 0x20000 mirrors it upside down, both turn it by 180
     * degrees. The region is cut to the image, so a node larger than its image draws what exists.
     */
    public static void drawImageFlags(Entity img, short x, short y, short sx, short sy, short w, short h, int flags, Entity d) {
        ChunkUtil.drawImage(img, x, y, sx, sy, w, h, (flags & 0x10000) != 0, (flags & 0x20000) != 0, d);
    }

    /**
     * Sets the dispatcher's clip from values relative to its origin and applies it to the
     * Graphics: clip x/y in limit/phase, width/height in state/offset (device coordinates).
     */
    public static void setRelativeClip(short x, short y, short w, short h, Entity d) {
        // The clip is kept in device coordinates by adding the origin.
        d.limit = (short) (x + d.index);
        d.phase = (short) (y + d.count);
        d.state = w;
        d.offset = h;
        // Fetching the Graphics applies the dispatcher's new clip to it.
        ChunkUtil.graphicsOf(d);
    }

    /**
     * Sets a node's size (width in phase, height in layer), repainting the old and the new area.
     */
    public static void setBoxSize(short w, short h, Entity e) {
        // The area is repainted both before and after the size changes, so the old and the new
        // area are both redrawn.
        ArrayUtil.repaintRegion(e);
        e.phase = w;
        e.layer = h;
        ArrayUtil.repaintRegion(e);
    }

    /**
     * Runs after a node moved (ArrayUtil.setLocation): its display parent's area is repainted
     * too, so a parent that clips or scrolls its children shows the new place.
     */
    public static void repaintParent(Entity e) {
        if (e.slots.length > 1 && e.slots[1] instanceof Entity) {
            ArrayUtil.repaintRegion((Entity) e.slots[1]);
        }
    }

    /**
     * Puts a menu row under the row container at (x, y).
     */
    public static void addRowAt(Entity child, int x, int y, Entity parent) {
        BitWriter.link(parent, child);
        ArrayUtil.setLocation((short) x, (short) y, child);
    }

    /**
     * Makes a menu row show a source entry: the row's content is the entry and the entry's
     * visibility carries over.
     */
    public static void showEntry(Entity src, Entity row) {
        if (src == null) {
            return;
        }
        row.slots[1] = src;
        row.timer = src.timer;
        ArrayUtil.repaintRegion(row);
    }

    /**
     * Resets a label's scroll (short 0, the first visible line) so a new text shows from the top.
     */
    public static void resetScroll(Entity label) {
        if (label != null) {
            ArrayUtil.setSpan(0, (short) 0, label);
        }
    }

    /**
     * Shows frame i of a frame sprite (its int 0), repainting it when the frame changes.
     */
    public static void showFrame(int i, Entity sprite) {
        if (sprite == null) {
            return;
        }
        if (getIntAt(0, sprite) != i) {
            State.setInt(0, i, sprite);
            ArrayUtil.repaintRegion(sprite);
        }
    }

    /**
     * After the suit (short 1) of a card widget changed: the card is repainted, so its rank and
     * suit parts are drawn in the suit's look.
     */
    public static void repaintCard(byte type, Entity card) {
        if (card != null) {
            ArrayUtil.repaintRegion(card);
        }
    }

    /**
     * Makes entry idx the selector's choice (int 2) and, when repaint is set, repaints it.
     */
    public static void setSelected(int idx, boolean repaint, Entity selector) {
        if (selector == null) {
            return;
        }
        State.setInt(2, idx, selector);
        if (repaint) {
            ArrayUtil.repaintRegion(selector);
        }
    }

    /**
     * Switches the highlighted look of a result pop-up on or off (its state), repainting it.
     */
    public static void markSelected(boolean on, Entity dlg) {
        short value = (short) (on ? 1 : 0);
        // Nothing is repainted when the look is already the one asked for.
        if (dlg.state != value) {
            ArrayUtil.repaintRegion(dlg);
            dlg.state = value;
            ArrayUtil.repaintRegion(dlg);
        }
    }

    /**
     * Lays a panel out again: a panel with rows (Entity[] in slots[6], count in int 1) gets its rows
     * stacked from the top, each at the height of the rows above; a descriptor page (label in
     * slots[16], selector in slots[17]) is rebuilt by ArrayUtil.relayout. Then it is repainted.
     */
    public static void relayout(Entity e) {
        if (e == null) {
            return;
        }
        if (e.slots.length > 6 && e.slots[6] instanceof Entity[] && e.slots[0] instanceof int[]) {
            Entity[] rows = (Entity[]) e.slots[6];
            int count = getIntAt(1, e);
            // For example, rows 20 and 30 high are placed at y 0 and 20, and the next row goes at
            // 50. Each row keeps its x (offset), and a null row takes no height.
            int y = 0;
            for (int i = 0; i < count && i < rows.length; i++) {
                if (rows[i] != null) {
                    ArrayUtil.setLocation(rows[i].offset, (short) y, rows[i]);
                    y += rows[i].layer;
                }
            }
        } else if (e.slots.length > 17 && e.slots[16] instanceof Entity && e.slots[17] instanceof Entity) {
            ArrayUtil.relayout(e);
        }
        ArrayUtil.repaintRegion(e);
    }

    /**
     * Makes an Entity(173) ready for use as a list: a Vector in slots[1].
     */
    public static void setupList(Entity e) {
        if (!(e.slots[1] instanceof Vector)) {
            // A list that already has a Vector keeps it and its children.
            e.slots[1] = new Vector(0, 32);
        }
    }

    /**
     * Fills an animation list (Vector slots[1], two shorts per entry in slots[2]) with one entry
     * per place: each entry animates src, with the id and the time in its two shorts.
     */
    public static void fillGrid(byte id, Entity list, int ms, Entity src) {
        Vector entries = (Vector) list.slots[1];
        short[] shorts = (short[]) list.slots[2];
        // The loop stops at whichever ends first, the entries or the pairs of shorts.
        for (int i = 0; i < entries.size() && 2 * i + 1 < shorts.length; i++) {
            entries.setElementAt(src, i);
            shorts[2 * i] = id;
            shorts[2 * i + 1] = (short) ms;
        }
    }

    /**
     * The number of shorts of e's table: the length of its short register, 0 without one.
     */
    public static int shortCount(Entity e) {
        short[] shorts = BitWriter.shortsOf(e);
        return shorts != null ? shorts.length : 0;
    }

    /**
     * Empties the manager's pending queue (head slots[2], tail slots[1], count int 0).
     */
    public static void flushPending(Entity mgr) {
        // At most 10000 heads are popped, so a queue whose head never empties cannot hold the tick
        // forever.
        for (int guard = 0; mgr.slots.length > 2 && mgr.slots[2] instanceof Entity && guard < 10000; guard++) {
            ArrayUtil.popHead(mgr);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sound
    // ---------------------------------------------------------------------------------------

    /**
     * The JSR-135 state of a sound's Player (slots[2]); 200 (REALIZED) while it has none yet, so
     * the caller goes on to create it.
     */
    public static int getPlayerState(Entity sound) {
        if (sound == null) {
            return Player.CLOSED;
        }
        Player player = (Player) sound.slots[2];
        if (player == null) {
            return Player.REALIZED;
        }
        return player.getState();
    }

    /**
     * Sets the loop count of a voice's Player: endless when loop is set, else once. A started
     * Player refuses the change, which is ignored.
     */
    public static void setLooping(boolean loop, Entity channel) {
        if (!(channel.slots[1] instanceof Entity)) {
            return;
        }
        Player player = (Player) ((Entity) channel.slots[1]).slots[2];
        if (player == null) {
            return;
        }
        try {
            // A loop count of -1 means endless in JSR-135.
            player.setLoopCount(loop ? -1 : 1);
        } catch (IllegalStateException ex) {
            // The player is started; it keeps its loop count.
        }
    }

    /**
     * Stops a sound's Player and gives back its resources (back to REALIZED, not closed), under the
     * lock; failures are ignored.
     */
    public static void stopPlayer(Entity sound) {
        // The lock is taken outside the try and every Throwable inside is caught, so the release
        // below is always reached.
        ArrayUtil.acquireLock();
        try {
            Player player = (Player) sound.slots[2];
            if (player != null) {
                player.stop();
                player.deallocate();
            }
        } catch (Throwable t) {
            // A player that fails to stop is left as it is.
        }
        BitWriter.releaseLock();
    }

    /**
     * The pool of effect players: the kind-180 channel table of the sound manager (slots[1]
     * players, slots[2] stamps); its timer is the effects switch.
     */
    public static Entity getEffectChannels() {
        Entity main = ChunkUtil.getSoundBank();
        if (main == null) {
            return null;
        }
        return (Entity) main.slots[0];
    }

    /**
     * Stops the sound effect of a sequence: the effect-table entry ArrayUtil.getSoundId(script)
     * of root.slots[12].slots[0] is taken down.
     */
    public static void stopPlayback(Entity script) {
        // The game state (root.slots[12]) must exist. Only a missing effect table is tolerated.
        Entity table = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[0];
        if (table == null) {
            return;
        }
        int id = ArrayUtil.getSoundId(script);
        Entity[] entries = (Entity[]) table.slots[0];
        // An id outside the table, or an empty entry, stops nothing.
        if (id >= 0 && id < entries.length && entries[id] != null) {
            ArrayUtil.clearRange((byte) id, 1, table);
        }
    }

    /**
     * The index under which an entry sits in the effect table root.slots[12].slots[0], or -1.
     */
    public static byte indexOfEffect(Entity entry) {
        Entity table = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[0];
        Entity[] entries = (Entity[]) table.slots[0];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == entry) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Asks the effect table to (re)start entry id: its state byte becomes 1 (requested).
     */
    public static void startEffect(byte id, Entity table) {
        BitWriter.setFlagByte(id, (byte) 1, table);
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs and screens
    // ---------------------------------------------------------------------------------------

    /**
     * The common base of a dialog: a display part (slots[7], a kind-101 container covering the
     * owning screen slots[1], with a filled kind-54 background) and in it the text label
     * (slots[5], a wrapping kind-41 label with the default font). Parts that exist are kept, so a
     * rebuild changes nothing.
     */
    public static void initBase(Entity dlg) {
        // A dialog with fewer than 8 slots gets no base.
        if (dlg.slots.length < 8) {
            return;
        }
        Entity owner = dlg.slots[1] instanceof Entity ? (Entity) dlg.slots[1] : null;
        if (!(dlg.slots[7] instanceof Entity)) {
            Entity part = new Entity(101);
            part.offset = 0;
            part.limit = 0;
            // The part stays hidden until ArrayUtil.refreshSlots shows it with the text.
            part.timer = 0;
            if (owner != null) {
                part.phase = owner.phase;
                part.layer = owner.layer;
            }
            Entity background = new Entity(54);
            background.state = 1;
            background.phase = part.phase;
            background.layer = part.layer;
            background.timer = 1;
            BitWriter.link(part, background);
            dlg.slots[7] = part;
            if (owner != null) {
                BitWriter.link(owner, part);
            }
        }
        if (!(dlg.slots[5] instanceof Entity)) {
            Entity part = (Entity) dlg.slots[7];
            Entity label = new Entity(41);
            label.state = 1;
            label.offset = 4;
            label.limit = 4;
            // The label is 8 pixels smaller than the part in each direction when the part is
            // larger than 8. For example, 120 gives 112, and 8 or less is kept.
            label.phase = (short) (part.phase > 8 ? part.phase - 8 : part.phase);
            label.layer = (short) (part.layer > 8 ? part.layer - 8 : part.layer);
            Entity font = bare((short) 63, 2);
            // The label's font has colour white, letter spacing 0 and line spacing 0, the ints
            // 0..2 that charWidth, drawText and getLineHeight read.
            font.slots[0] = new int[] {0xFFFFFF, 0, 0};
            font.slots[1] = Font.getDefaultFont();
            label.slots[4] = font;
            label.timer = 1;
            BitWriter.link(part, label);
            dlg.slots[5] = label;
        }
    }

    /**
     * The message text of a dialog: the text it was built with (a ByteString in slots[9]), else
     * the item of its template (slots[3]) at its style (offset), else an empty text.
     */
    public static ByteString getTextBuffer(Entity dlg) {
        if (dlg.slots.length > 9 && dlg.slots[9] instanceof ByteString) {
            return (ByteString) dlg.slots[9];
        }
        if (dlg.slots.length > 3 && dlg.slots[3] instanceof Entity) {
            Entity template = (Entity) dlg.slots[3];
            if (template.slots.length > 1 && template.slots[1] instanceof Entity) {
                Object[] items = (Object[]) ((Entity) template.slots[1]).slots[4];
                // Only the low byte of offset counts, read as signed, so a style above 127 is
                // negative and falls through to the empty text.
                int k = (byte) dlg.offset;
                if (k >= 0 && k < items.length && items[k] instanceof ByteString) {
                    return new ByteString((ByteString) items[k]);
                }
            }
        }
        return new ByteString();
    }

    /**
     * The value the dialog's label gets after its text: 1 (shown) when the dialog has a text, 0
     * when it has none.
     */
    public static int getTextShown(Entity dlg) {
        return ArrayUtil.indexOfZero(getTextBuffer(dlg).bytes) > 0 ? 1 : 0;
    }

    /**
     * Opens a confirm dialog (kind 43) over owner with the given style, keepOnClose and close code;
     * the codes its two choices send (-1 = none) are kept as int[] {codeA, codeB} in its slots[8].
     */
    public static void openConfirmDialog(int codeA, int closeCode, int style, boolean keepOnClose, int codeB, Entity owner) {
        Entity dialog = new Entity(owner, (Entity) owner.slots[10], (Entity) owner.slots[9], (byte) style, keepOnClose, closeCode, 43);
        dialog.slots[8] = new int[] {codeA, codeB};
        ChunkUtil.pushScreen(dialog, true, owner);
    }

    /**
     * Opens a message dialog (kind 196) with text and close code over owner.
     */
    public static void postMessage(ByteString text, int code, boolean redraw, Entity owner) {
        Entity dialog = new Entity(owner, (Entity) owner.slots[10], (Entity) owner.slots[9], text, code);
        ChunkUtil.pushScreen(dialog, redraw, owner);
    }

    /**
     * Links a template set (the table screen's template 196614, the sound set that
     * BitWriter.playSound plays from) to a manager (the sound settings root.slots[12].slots[14]):
     * the manager keeps it, which holds the set's use in the template cache. A null set unlinks:
     * the set linked before is released (destroyRecursive). The manager's own slots are not
     * touched, because its slots[1] is the sound bank.
     */
    public static void link(Entity set, Entity mgr) {
        if (mgr == null) {
            return;
        }
        Entity old = (Entity) linked.get(mgr);
        // Linking the set that is already linked does nothing, so its use is not given back.
        if (old == set) {
            return;
        }
        if (old != null) {
            // The entry is removed before the old set is destroyed, so the manager never names a
            // released set.
            linked.remove(mgr);
            destroyRecursive(old);
        }
        if (set != null) {
            linked.put(mgr, set);
        }
    }

    /**
     * Rebuilds a round screen (kind 163) after its mode changed and repaints it.
     */
    public static void refreshView(Entity screen) {
        ArrayUtil.formatLabel(screen);
        ArrayUtil.repaintRegion(screen);
    }

    /**
     * Starts play on the round shown on a round screen (int 6). The round (Support.getRound()) gets
     * its seats, each with the round's buy-in (amount column 1): the person at
     * ArrayUtil.getUserSeat() (kind 94), the four opponents from identities of the round (slots[10]),
     * each bound to its seat (int 2); the other identities wait to be seated. The game
     * (kind 105) keeps the buy-in (int 0, ChunkUtil.getStartingChips) and the seats (slots[19]), and the
     * holder root.slots[12].slots[8] keeps it before the table screen opens, whose seat view is
     * built from the round. Then the game's eleven sequences are made on the context each sequence
     * copies (slot 0 the effect table, 1 the table screen, 2 the game, 3 the round), the sequence
     * of mode m in slot 6 + m: 1 new hand (194), 2 blinds (45), 3 hole cards (143), 4 betting
     * (36), 5 board cards (71), 6 showdown (87), 7 pot to the last seat (131), 8 bust-out (27),
     * 9 end of a hand (191), 10 game over (78), 11 hand intro (205). The end of a hand runs first,
     * because it deals.
     */
    public static void startGame(Entity screen) {
        Entity gameState = (Entity) BitWriter.getRoot().slots[12];
        Entity round = Support.getRound();
        Entity seats = (Entity) round.slots[8];
        Entity[] identities = (Entity[]) round.slots[10];
        // The buy-in is amount column 1 of the row named by the screen's int 6. A missing entry
        // gives a buy-in of 0.
        int chips = lookup(getIntAt(6, screen), 1);
        Entity game = new Entity(105);
        State.setInt(0, chips, game);
        game.slots[19] = seats;
        // All ten identities are made afresh for every game, each with its id in both of the first
        // two arguments.
        for (int id = 0; id < 10; id++) {
            identities[id] = new Entity(id, id, -1, 56);
        }
        // The opponents of the start are identity 0 and the last three: a level up (kind 191)
        // seats the three from 1 on, then from 4 on, in the places of the opponents who are out.
        int[] seated = {0, 7, 8, 9};
        // n moves on only for opponents. With one user seat among seats 0..4, exactly four
        // opponents take the four seated identities. A user seat outside 0..4 would push n to 4,
        // past the end of seated.
        for (byte i = 0, n = 0; i < 5; i++) {
            if (i == ArrayUtil.getUserSeat()) {
                Entity person = new Entity(94);
                State.setInt(2, chips, person);
                ((Entity[]) seats.slots[1])[i] = person;
            } else {
                // Int 2 of the identity records the seat it is bound to. The seat built from it
                // gets the chips in its own int 2.
                State.setInt(2, i, identities[seated[n]]);
                seatPlayer(i, chips, identities[seated[n++]], false, seats);
            }
        }
        // Int 2 of the seat table is set to the five seats just filled.
        State.setInt(2, 5, seats);
        ((Entity) gameState.slots[8]).slots[2] = game;
        openScreen(-18);
        int[] kinds = {194, 45, 143, 36, 71, 87, 131, 27, 191, 78, 205};
        // The first sequence made is the mode-9 one (index 8), the end of a hand, because it
        // deals. It also becomes the context source that every other sequence copies.
        Entity first = new Entity(game, kinds[8]);
        // The four context slots are written here because the game is not a context object: a
        // kind-105 object keeps its int register, with the buy-in in int 0, in slot 0.
        first.slots[0] = gameState.slots[0];
        // This is the table screen that openScreen(-18) just made current, so the game's holder
        // must already keep the game.
        first.slots[1] = GameCore.screen;
        first.slots[2] = game;
        first.slots[3] = round;
        for (int mode = 1; mode <= 11; mode++) {
            // Mode 9 reuses the first sequence. Every other mode gets a new sequence on the first
            // sequence's context, so all eleven share the same effect table, screen, game and
            // round.
            game.slots[6 + mode] = mode == 9 ? first : new Entity(first, kinds[mode - 1]);
            ArrayUtil.buildChildren((Entity) game.slots[6 + mode]);
        }
        // The end of a hand becomes current only once all eleven slots are filled, so a hand-over
        // from it always finds its next sequence.
        game.slots[6] = first;
    }

    /**
     * Gives the action pop-up of the person's turn (kind 77) the actions it offers, from the round
     * in play (Support.getRound(), the acting seat in slots[1]): check or call (slots[11]: code 1 when
     * nothing is to call, else 2 with what is to call, at most the stack), bet or raise (slots[13]:
     * code 3 before any bet, else 4, at most the stack; slots[14] the least: what is to call and a
     * big blind), all-in (slots[10]: code 5, the stack) and fold (slots[12], code 0). A raise is
     * offered (count 0) only when the stack is larger than the least raise; the amount starts
     * there (int 4), moves by a big blind (int 5) and has no repeats yet (int 3).
     */
    public static void setChoices(Entity popup) {
        Entity round = Support.getRound();
        Entity seat = (Entity) round.slots[1];
        Entity table = (Entity) round.slots[8];
        int highest = BitWriter.highestBet(table);
        int stack = getIntAt(2, seat);
        // What is to call is the highest bet minus this seat's own bet, capped at the stack. For
        // example, a highest bet of 200, an own bet of 50 and a stack of 100 give 100.
        int toCall = Math.min(highest - ((int[]) table.slots[2])[BitWriter.findSlotIndex(seat, table)], stack);
        // For example, 40 to call with a big blind of 20 and a stack of 500 gives a least raise of
        // 60.
        int least = Math.min(toCall + BitWriter.getBigBlind((Entity) round.slots[14]), stack);
        setRecord(toCall > 0 ? 2 : 1, toCall, (ByteRange) popup.slots[11]);
        setRecord(highest > 0 ? 4 : 3, stack, (ByteRange) popup.slots[13]);
        setRecord(0, least, (ByteRange) popup.slots[14]);
        setRecord(5, stack, (ByteRange) popup.slots[10]);
        setRecord(0, 0, (ByteRange) popup.slots[12]);
        State.setInt(3, 0, popup);
        State.setInt(4, least, popup);
        State.setInt(5, BitWriter.getBigBlind((Entity) round.slots[14]), popup);
        popup.state = 0;
        // A stack equal to the least raise offers no raise (count 1); all-in covers that amount.
        popup.count = (short) (stack > least ? 0 : 1);
        popup.phase = 0;
    }

    // Writes an action record: its code and the chips it moves.
    private static void setRecord(int code, int value, ByteRange record) {
        record.code = (byte) code;
        record.value = value;
    }

    /**
     * The person's choice on the action pop-up: while the betting round waits for it (the game's
     * current sequence is a kind 36 in state 4), it becomes the acting seat's action (setAction)
     * and the betting round goes on by applying it (state 5). At any other time it is dropped.
     */
    public static void submitChoice(ByteRange action, Entity seat) {
        Entity ctrl = controller();
        Entity betting = ctrl != null ? (Entity) ctrl.slots[6] : null;
        // Only a betting sequence that is waiting for the person takes the choice.
        if (betting != null && betting.kind == 36 && betting.state == 4) {
            setAction(action, seat);
            ChunkUtil.setNextState((byte) 5, betting);
        }
    }

    /**
     * The pot display of a table screen: its board child (slots[17]), whose slots[1] is the label
     * the pot amount is written into.
     */
    public static Entity getPotDisplay(Entity screen) {
        return (Entity) screen.slots[17];
    }

    // ---------------------------------------------------------------------------------------
    // Game rules
    // ---------------------------------------------------------------------------------------

    /**
     * The running game: the object the holder root.slots[12].slots[8] keeps in its slots[2].
     */
    public static Entity getRunningGame(Entity holder) {
        return (Entity) holder.slots[2];
    }

    /**
     * The running game's seat table (slots[19] of the game).
     */
    public static Entity getSeatTable() {
        return (Entity) ArrayUtil.getCurrentGame().slots[19];
    }

    /**
     * Whether a seat holds a player still in the game.
     */
    public static boolean isInGame(Entity seat) {
        return seat != null && ChunkUtil.getFlag(seat) != 0;
    }

    /**
     * Whether the local player no longer counts in the hand, so the payout runs without the user.
     */
    public static boolean isLocalPlayerOut(Entity table) {
        return !isInGame(ChunkUtil.userSeatOf(table));
    }

    /**
     * Whether the acting player of an action sequence (its round's slots[1]) is the local player
     * and still in the game, so the choice is the user's.
     */
    public static boolean isLocalPlayersTurn(Entity script) {
        Entity round = (Entity) script.slots[3];
        Entity game = (Entity) script.slots[2];
        if (round == null || game == null || !(round.slots[1] instanceof Entity)) {
            return false;
        }
        Entity acting = (Entity) round.slots[1];
        return acting == ChunkUtil.userSeatOf((Entity) game.slots[19]) && isInGame(acting);
    }

    /**
     * Gives a sequence back to its runner after a re-entry: a sequence of the game controller
     * becomes its current one, any other joins the root group so the tick steps it.
     */
    public static void resumeSequence(Entity script) {
        Entity game = script.slots[2] instanceof Entity ? (Entity) script.slots[2] : null;
        if (game != null && game.kind == 105) {
            for (int i = 7; i <= 17; i++) {
                if (game.slots[i] == script) {
                    game.slots[6] = script;
                    return;
                }
            }
        }
        Entity root = BitWriter.getRoot();
        if (root != null && root.slots[8] instanceof Entity) {
            ArrayUtil.addChild(script, (Entity) root.slots[8]);
        }
    }

    /**
     * Polls a wait object of the game: done when there is none or it has no wait pending (timer 0).
     */
    public static boolean isWaitOver(Entity waitObj) {
        return waitObj == null || waitObj.timer == 0;
    }

    /**
     * The index of a betting stage in a player's per-round flags (boolean[3]): stages 5, 7 and 9
     * give 0, 1 and 2; an earlier stage counts as the first.
     */
    public static byte stageIndex(byte stage) {
        // Stages 5 and 6 give 0, stages 7 and 8 give 1, and stages 9 and 10 give 2. Stages above
        // 10 give 3 or more, past the three flags.
        int i = (stage - 5) >> 1;
        return (byte) (i < 0 ? 0 : i);
    }

    /**
     * Makes r (code and amount) the player's current action: it is copied into the player's action
     * record (slots[5]), so r may be reused.
     */
    public static void setAction(ByteRange r, Entity player) {
        ByteRange action = player.slots[5] instanceof ByteRange ? (ByteRange) player.slots[5] : null;
        // The seat's action record is made once and reused by every later action.
        if (action == null) {
            action = new ByteRange();
            player.slots[5] = action;
        }
        BitWriter.copyRecord(r, action);
    }

    /**
     * Seats a new player (kind 74 built from identity) at seat `slot` of the seat table with chips
     * as its stack (int 2).
     */
    public static void seatPlayer(byte slot, int chips, Entity identity, boolean flag, Entity seats) {
        Entity seat = new Entity(identity, flag);
        State.setInt(2, chips, seat);
        ((Entity[]) seats.slots[1])[slot] = seat;
    }

    /**
     * The local player's finishing place on a loss: the number of seats that still hold a player.
     */
    public static int finishingPlace(Entity table) {
        int count = ArrayUtil.getCount(table);
        int place = 0;
        // The place counts every seat whose flag is not 0, the local player's seat included.
        for (int i = 0; i < count; i++) {
            if (ChunkUtil.getFlag(ChunkUtil.getSlotAt((byte) i, table)) != 0) {
                place++;
            }
        }
        return place;
    }

    /**
     * Marks the game (its offset) after a hand finished.
     */
    public static void markHandFinished(Entity game) {
        game.offset = 1;
    }

    /**
     * Resets for a new hand, by kind: a seat table (kind 81) as ArrayUtil.resetAll, which resets
     * each seat, then its board shows no card and the hand is dealt; a hand evaluator (kind 147)
     * as ArrayUtil.clearEvaluator; a round screen (kind 163) loses its selection; a seat gets its
     * per-hand data back (ArrayUtil.resetPlayer) and can act in the hand when it has chips
     * (status 1, else 0).
     */
    public static void resetForHand(Entity e) {
        if (e == null) {
            return;
        }
        switch (e.kind) {
            case 81:
                ArrayUtil.resetAll(e);
                // The five board cards are cleared before dealing.
                Logic.clearCards((byte[]) e.slots[4], 5);
                ArrayUtil.dealCards(e);
                return;
            case 147:
                ArrayUtil.clearEvaluator(e);
                return;
            case 163:
                e.limit = -1;
                ArrayUtil.repaintRegion(e);
                return;
            default:
                ArrayUtil.resetPlayer(e);
                // A seat with no chips gets status 0 and sits the hand out.
                ChunkUtil.setStatus((byte) (getIntAt(2, e) > 0 ? 1 : 0), e);
                return;
        }
    }

    /**
     * Clears the finished hand's stakes before a new hand: the bets, the pot rows and their count
     * (int 3) of the round's seat table (slots[8], or the object itself when it is a table). The
     * seats keep their cards and statuses, which the hand was dealt with.
     */
    public static void clearStakes(Entity round) {
        // A round (kind 60) is reduced to its seat table. Any other object is treated as the
        // table.
        Entity table = round.kind == 60 ? (Entity) round.slots[8] : round;
        ArrayUtil.clearRound(table);
        BitWriter.clearMatrix(table);
        State.setInt(3, 0, table);
    }

    /**
     * Sets flag idx of a statistics record (kind 195, slots[1]) when it is not set yet, and marks
     * it as newly earned (slots[2]).
     */
    public static void markFlagIfFree(byte idx, Entity dash) {
        boolean[] earned = (boolean[]) dash.slots[1];
        // A flag that is already earned is never marked as new again.
        if (!earned[idx]) {
            earned[idx] = true;
            ((boolean[]) dash.slots[2])[idx] = true;
        }
    }

    /**
     * Raises the hand flags a statistics record (kind 195) has earned: every hand-type counter
     * 6..12 (hand codes 3..9) above 0 gives flag counter + 3 (so codes 7, 8, 9 give 13, 14, 15 as
     * at the moment of the hand).
     */
    public static void awardHandFlags(Entity dash) {
        int[] counters = (int[]) dash.slots[3];
        // Counters 6..12 map to flags 9..15.
        for (int k = 6; k <= 12; k++) {
            if (counters[k] > 0) {
                markFlagIfFree((byte) (k + 3), dash);
            }
        }
    }

    /**
     * Game over: the per-game counters of the statistics record (int[] slots[4]) go back to 0.
     */
    public static void resetGameCounters(Entity dash) {
        int[] counters = (int[]) dash.slots[4];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    /**
     * Game over: the holder no longer keeps a running game.
     */
    public static void clearRunningGame(Entity holder) {
        holder.slots[2] = null;
    }

    /**
     * The losing path: the score (int 1 of the chip record) goes back to -1.
     */
    public static void resetScore(Entity stats) {
        State.setInt(1, -1, stats);
    }

    /**
     * Game over: ints 1..4 of the chip record (kind 138) go back to their first values.
     */
    public static void resetStats(Entity stats) {
        State.setInt(1, -1, stats);
        State.setInt(2, 6, stats);
        State.setInt(3, -1, stats);
        State.setInt(4, 0, stats);
    }

    /**
     * Marks a record as changed (timer 1), so the next save writes it.
     */
    public static void markChanged(Entity stats) {
        stats.timer = 1;
    }

    // ---------------------------------------------------------------------------------------
    // Seat views
    // ---------------------------------------------------------------------------------------

    /**
     * Returns a seat widget to its idle look at the end of a betting round: its highlight is
     * cleared.
     */
    public static void clearSeatHighlight(byte slot, Entity scope) {
        BitWriter.setSlotFlag(slot, false, scope);
    }

    /**
     * Sets or clears the highlight of every seat of the view except `except` (-1 = none).
     */
    public static void setOtherSeatsHighlight(boolean on, byte except, Entity scope) {
        if (scope.slots.length <= 7 || !(scope.slots[7] instanceof Entity[])) {
            return;
        }
        Entity[] widgets = (Entity[]) scope.slots[7];
        for (int i = 0; i < widgets.length; i++) {
            // An except of -1 matches no index, so every seat is set.
            if (i != except && widgets[i] != null) {
                BitWriter.setSlotFlag((byte) i, on, scope);
            }
        }
    }

    /**
     * Moves the dealer mark to seat `seat`: that widget is put into the marked look (code 2 of
     * BitWriter.setDisplayState, the look ArrayUtil.showPlayer gives).
     */
    public static void markDealer(byte seat, Entity scope) {
        Entity w = BitWriter.widgetAt(seat, scope);
        if (w != null) {
            BitWriter.setDisplayState((byte) 2, false, w);
        }
    }

    /**
     * Binds the game to the seat view once every widget is placed: a widget is shown when its seat
     * holds a player and hidden when the seat is empty.
     */
    public static void showOccupiedSeats(Entity game, Entity scope) {
        if (scope.slots.length <= 7 || !(scope.slots[7] instanceof Entity[])) {
            return;
        }
        Entity[] widgets = (Entity[]) scope.slots[7];
        Entity table = (Entity) game.slots[19];
        int count = ArrayUtil.getCount(table);
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != null) {
                // A widget beyond the table's seat count counts as empty.
                boolean taken = i < count && ChunkUtil.getSlotAt((byte) i, table) != null;
                ArrayUtil.setState(taken, widgets[i]);
            }
        }
    }

    /**
     * Brings the local player's view up to date after an action: the table screen (slots[1]) is
     * repainted.
     */
    public static void repaintTableScreen(Entity script) {
        if (script.slots[1] instanceof Entity) {
            ArrayUtil.repaintRegion((Entity) script.slots[1]);
        }
    }

    /**
     * Reads the fields of the round base (kinds 60 and 150) from a stream: ints 0..3 and the timer.
     */
    public static void readRoundBase(Entity reader, Entity round) {
        for (int i = 0; i < 4; i++) {
            State.setInt(i, State.readInt(reader), round);
        }
        // The byte is sign-extended, so 0xFF, which is also what is read past the end, stores -1.
        round.timer = readByte(reader);
    }
}
