import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shared helpers of the game objects: texts, the round object, card lists and the small set-up
 * steps that some constructors in Entity.java hand over to this class.
 */
public final class Support {

    /**
     * The current round (the kind-60 table). Whoever creates the round stores it here; when no
     * round has been stored yet, getRound() creates one on first use.
     */
    static Entity round;

    /**
     * Returns the current round object (kind 60). Type 94 reads index 10 of the Entity[11] that
     * the round keeps in slot 10, so the round must exist before the first type 94 is built.
     */
    public static Entity getRound() {
        // The round is made on first use only when the start did not store one, so every caller
        // sees the same object from then on.
        if (round == null) {
            round = new Entity(60);
        }
        return round;
    }

    /**
     * Builds a new zero-terminated byte string from a Java string, one byte per character. A
     * fresh object is returned on every call, because callers append to the result in place.
     */
    public static ByteString text(String s) {
        int length = s.length();
        byte[] bytes = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low eight bits of each char, so "ab" gives the bytes 97, 98, 0.
            bytes[i] = (byte) s.charAt(i);
        }
        // The array is new, so the last byte is already the zero terminator.
        return new ByteString(bytes);
    }

    /**
     * Returns the index of the first entry equal to card among the size used entries of list, or
     * -1 when the card is not in the list.
     */
    public static int indexOf(byte card, ByteList list) {
        // Only the first size entries are searched; stale bytes past size in the array are never
        // matched.
        for (int i = 0; i < list.size; i++) {
            if (list.data[i] == card) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks flag i of a type 92 object as enabled: entry i of the nine-int array in slot 1 becomes
     * 1. Entries that are not enabled keep the value they had.
     */
    public static void enable(int i, Entity e) {
        ((int[]) e.slots[1])[i] = 1;
    }

    /**
     * Returns the value a new sound bank (type 64) keeps in limit. limit mirrors the volume held
     * in offset, the same pair setVolume keeps equal, so the volume clamped to 0..255 is returned.
     */
    public static short clampVolume(Entity bank) {
        short volume = bank.offset;
        // The volume range is 0..255, the same clamp setVolume applies when the volume changes.
        if (volume > 255) {
            // The volume is clamped here when the bank is built, not only when it changes.
            volume = 255;
        }
        if (volume < 0) {
            volume = 0;
        }
        return volume;
    }

    /**
     * Tests a feature of the device that runs the application. Feature 1 is the vibrator: it is
     * present when the Display of the MIDlet (app slot 7) accepts vibration control. The result is
     * true when the presence of the feature equals expected.
     */
    public static boolean check(boolean expected, byte feature, Entity app) {
        boolean present = false;
        switch (feature) {
            case 1:
                try {
                    // vibrate(0) switches the vibrator off and reports whether it can be
                    // controlled at all, so it probes without a noticeable effect.
                    present = Display.getDisplay((MIDlet) app.slots[7]).vibrate(0);
                } catch (RuntimeException e) {
                    // A device that cannot answer the probe is treated as having no vibrator.
                    present = false;
                }
                break;
            default:
                // Other feature codes are not known to be present on any device.
                present = false;
                break;
        }
        // A call with expected false asks whether the feature is absent.
        return present == expected;
    }

    /**
     * Initialises a type 188 panel: its six ints start as -1, meaning no value yet, until the
     * loader copies the template data into it.
     */
    public static void initPanel(Entity e) {
        for (int i = 0; i < 6; i++) {
            // The int register of the panel must hold at least six ints.
            State.setInt(i, -1, e);
        }
    }

    /**
     * Copies the eight short registers of model into node, so node takes the model's box and
     * flags. The uv and id objects are not changed.
     */
    public static void copyBlock(Entity node, Entity model, Entity uv, Entity ids) {
        // Only the eight short fields are copied; the slots of node are left as they were.
        node.state = model.state;
        node.limit = model.limit;
        node.timer = model.timer;
        node.phase = model.phase;
        node.index = model.index;
        node.offset = model.offset;
        node.count = model.count;
        node.layer = model.layer;
    }

    /**
     * Builds the screen for an id that createForId has no fixed mapping for. The description then
     * comes with the event: a type 56 record holds the same three numbers createForId passes for
     * its fixed ids (ints 0, 1 and 2 = number, template id, type). Without such a record the id
     * opens no screen and the result is null.
     */
    public static Entity create(int id, Entity evt) {
        Entity screen = null;
        // A missing event, or an event of any other kind, yields null and no screen.
        if (evt != null && evt.kind == 56) {
            screen = new Entity(GameCore.getIntAt(0, evt), GameCore.getIntAt(1, evt), GameCore.getIntAt(2, evt));
        }
        return screen;
    }

    /**
     * The generic handling tried after the node's own handler declined an event. The node the
     * event started at hands the code to the application-level commands; the nodes above it let
     * the event go on up. Returns true when the event was consumed.
     */
    public static boolean dispatchFallback(Entity node, int code, int arg, Entity target) {
        // Only the node where the event started reaches the commands; every other node returns
        // false so the event goes on up.
        if (node == target) {
            return GameCore.openScreen(code);
        }
        return false;
    }

    /**
     * Stores state code v on e.
     */
    public static void setState(int v, Entity e) {
        // A panel part that was never built has no state to set.
        if (e != null) {
            // The cast to short keeps only the low 16 bits of v.
            e.state = (short) v;
        }
    }
}
