import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Object set-up shared by the Entity constructors: the slot layout of each kind, positions,
 * sequence context, dialog and seat set-up, and the global objects the start creates.
 */
public final class Engine {

    /**
     * The global object: int 0 holds the random seed and slot 4 the kind-64 sound manager. The
     * start creates it before the sound manager and the root, which both write into it.
     */
    public static Entity globals;

    /**
     * The application object: slot 7 holds the MIDlet. The start sets it, usually to the same
     * object as globals.
     */
    public static Entity app;

    /**
     * The number of sound channels, which sizes the kind-180 channel arrays. It starts at 1 so
     * that a start which forgets to set it still gets one channel; the start sets the real value
     * before the sound manager is built.
     */
    public static int channelCount = 1;

    /**
     * Gives e its kind and its slot layout: nSlots object slots, a short array of nShorts in
     * shortSlot and an int array of nInts in intSlot. A negative slot index means the kind has no
     * such array. The third pair (n3, slot3) is (0, -1) for every kind, so nothing is allocated
     * for it. The short fields are left as they are (0 on a new object).
     */
    public static void init(short kind, int nSlots, int nShorts, int shortSlot, int nInts, int intSlot, int n3, int slot3, Entity e) {
        e.kind = kind;
        // This replaces the slot array, so init must run before anything else writes slots.
        e.slots = new Object[nSlots];
        if (shortSlot >= 0) {
            // The register slot must be below nSlots, or the store fails with an index error.
            e.slots[shortSlot] = new short[nShorts];
        }
        if (intSlot >= 0) {
            e.slots[intSlot] = new int[nInts];
        }
    }

    /**
     * Stores the placement pair of a positioned object: the screen number x in int 0 and the
     * template id y in int 1. The id is kept as it is, never decoded.
     */
    public static void setPair(int x, int y, Entity e) {
        State.setInt(0, x, e);
        State.setInt(1, y, e);
    }

    /**
     * Copies the given values into the ints of e. Kinds 16 and 170, the only callers, keep four
     * ints in slot 0; values beyond the register's length are dropped and missing ones leave the
     * ints at 0.
     */
    public static void applyInts(int[] values, Entity e) {
        int[] ints = (int[]) e.slots[0];
        // For example, six values into a four-int register copy four, and two values change only
        // ints 0 and 1.
        for (int i = 0; i < values.length && i < ints.length; i++) {
            ints[i] = values[i];
        }
    }

    /**
     * Gives e its frame definition or icon: slot 6 is the part of a kind-59 frame that
     * drawEntity reads for the image and the part table.
     */
    public static void setFrameSource(Entity source, Entity e) {
        e.slots[6] = source;
    }

    /**
     * Sets the alias of configuration id on the root: entry id of the short table in slot 10,
     * which ArrayUtil.mapIndex reads. Logic.initScreen creates the table with every alias 0,
     * meaning the id maps to itself.
     */
    public static void setAlias(int id, int value, Entity root) {
        ((short[]) root.slots[10])[id] = (short) value;
    }

    /**
     * Gives a new scripted sequence its context from source: slot 0 the effect table that
     * notifyOwner passes on, slot 1 the screen, slot 2 the game and slot 3 the round. The source is
     * the sequence or controller it follows, which has the same four slots. No field is changed;
     * each constructor sets its own step field to -1 afterwards.
     */
    public static void copyFrom(Entity source, Entity e) {
        // At most four slots are copied, and never more than either object has. The references are
        // shared, so source and e name the same context objects.
        for (int i = 0; i < 4 && i < e.slots.length && i < source.slots.length; i++) {
            e.slots[i] = source.slots[i];
        }
    }

    /**
     * Gives e an empty child Vector in slot 1, which grows by 32 entries at a time like the other
     * Vectors the constructors make. Lists, groups and the root's display group keep their
     * children there.
     */
    public static void createList(Entity e) {
        e.slots[1] = new Vector(0, 32);
    }

    /**
     * Seat set-up for kinds 74 and 94. Slot 9 takes the kind-56 record the seat's profile is found
     * through (ArrayUtil.findRootIndex walks slot 9), and the kind's single short takes the flag.
     * The seat then gets its empty hand: two card pairs set to "no card", an empty list, four
     * records, status -1 (ArrayUtil.resetPlayer), and the three per-round flags in slot 8 that the
     * betting steps read and the round reset clears.
     */
    public static void initSeat(Entity source, boolean flag, Entity e) {
        e.slots[9] = source;
        ((short[]) e.slots[7])[0] = (short) (flag ? 1 : 0);
        ArrayUtil.resetPlayer(e);
        e.slots[8] = new boolean[3];
    }

    /**
     * Dialog and pop-up set-up. The style goes to offset (pop-ups that are re-used only rewrite
     * offset), the owning screen to slot 1, the two other objects to slots 2 and 4, and keepOnClose
     * to timer: a pop-up whose timer is non-zero is kept, not disposed, when it closes. Slot 0 holds
     * the int register of every dialog kind and slot 3 the template, so neither is written here.
     */
    public static void initDialog(Entity owner, Entity second, Entity third, byte style, boolean keepOnClose, Entity e) {
        e.offset = style;
        e.slots[1] = owner;
        e.slots[2] = second;
        e.slots[4] = third;
        e.timer = (short) (keepOnClose ? 1 : 0);
    }

    /**
     * The display box the application object gives its full-screen children: {x, y, width,
     * height} with x and y 0 and the size of the Displayable that is current on the MIDlet's
     * Display. Without a MIDlet or a current Displayable it falls back to 176 x 176, the default
     * canvas size of the emulator.
     */
    public static short[] displayBox(Entity app) {
        int width = 176;
        int height = 176;
        // The instanceof test is also false when slot 7 is empty.
        if (app != null && app.slots[7] instanceof MIDlet) {
            Displayable current = Display.getDisplay((MIDlet) app.slots[7]).getCurrent();
            if (current != null) {
                width = current.getWidth();
                height = current.getHeight();
            }
        }
        short[] box = new short[4];
        box[0] = 0;
        box[1] = 0;
        // The size is cut to short, so a dimension above 32767 would wrap.
        box[2] = (short) width;
        box[3] = (short) height;
        return box;
    }

    /**
     * Returns n new empty byte lists. None is null, because the readers reset the size of every
     * element.
     */
    public static ByteList[] newByteLists(int n) {
        ByteList[] lists = new ByteList[n];
        for (int i = 0; i < n; i++) {
            lists[i] = new ByteList();
        }
        return lists;
    }

    /**
     * Packs three colour components of 0..255 into one 0xRRGGBB value.
     */
    public static int packRgb(int r, int g, int b) {
        // For example, (255, 128, 0) gives 0xFF8000. Only the low 8 bits of each component count,
        // so 256 adds 0 and -1 adds 255.
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

}
