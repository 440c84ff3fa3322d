import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The int register setter, the stream readers and the set-up steps that give an object its
 * starting state: record handles, tokenizers, cells, rounds and widgets.
 */
public final class State {

    /**
     * Writes int i of e's int register. The register is the int array that Engine.init put in
     * slot 3 for kind 41, slot 4 for kinds 103 and 109, slot 5 for kinds 14, 59, 70, 125 and 174,
     * and slot 0 for every other kind; GameCore.getIntAt reads the same slot.
     */
    public static void setInt(int i, int v, Entity e) {
        ((int[]) e.slots[GameCore.intSlot(e.kind)])[i] = v;
    }

    /**
     * Reads the next four bytes of a stream as one big-endian int (most significant byte first,
     * as BitWriter.writeInt writes them), each through GameCore.readByte: a kind-152 resource
     * stream reads on across the parts of a split resource and does not move int 2, which holds
     * the size of the header in front of the payload; every other stream (the kind-90 record
     * handle, the kind-17 buffer) reads its byte array in slot 1 at the position in int 1. A byte
     * past the end of the data reads as 0xFF.
     */
    public static int readInt(Entity in) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The mask keeps a negative byte from filling the upper bits. Bytes 00 00 01 02 give
            // 258, and four bytes past the end (FF each) give -1.
            value = value << 8 | (GameCore.readByte(in) & 0xFF);
        }
        return value;
    }

    /**
     * Moves the read position of stream s to payload position pos. A byte buffer (kinds 17 and
     * 90) keeps its position in int 1, so that is set. A kind-152 resource stream cannot go back,
     * so the part holding pos is opened again and the bytes in front of pos are skipped: in part 0
     * that is the header (int 2) plus pos; a later part holds only payload, int 3 bytes per part.
     * Int 4 becomes the payload position where the open part ends.
     */
    public static void seek(int pos, Entity s) {
        if (s.kind != 152) {
            setInt(1, pos, s);
            return;
        }
        int[] ints = (int[]) s.slots[GameCore.intSlot(s.kind)];
        int partSize = ints[3];
        int part = 0;
        // Only a resource split into parts (a part size above 0) can have pos in a later part.
        if (partSize > 0) {
            part = pos / partSize;
        }
        long skip;
        if (part == 0) {
            // Worked example with a part size of 1000 and a header of 12: pos 300 stays in part 0
            // and skips 312 bytes.
            skip = ints[2] + pos;
        } else {
            // With the same sizes, pos 2500 is in part 2 and skips 500 bytes, since a later part
            // has no header.
            skip = pos - part * partSize;
        }
        Logic.openStream(part, s);
        // In that example ints[4] becomes 3000. An unsplit resource ends where its payload ends,
        // which is int 1.
        ints[4] = partSize > 0 ? (part + 1) * partSize : ints[1];
        InputStream in = (InputStream) s.slots[3];
        // A missing part leaves nothing to skip. Int 4 is already set, and slot 3 stays null.
        if (in == null) {
            return;
        }
        // skip may stop early, so it is repeated; when it makes no progress one byte is read to
        // tell a slow stream from the end of the stream.
        try {
            while (skip > 0) {
                long done = in.skip(skip);
                if (done > 0) {
                    skip -= done;
                } else if (in.read() >= 0) {
                    skip--;
                } else {
                    break;
                }
            }
        } catch (IOException ex) {
            // A stream that fails while skipping is left where it stopped; the reads that follow
            // then see its end.
        }
    }

    /**
     * Opens the kind-90 record handle e on the record store named by the text name (one char per
     * byte, up to the terminator, as ChunkUtil.bytesToString converts it). The handle keeps the
     * RecordStore in slot 3, its byte buffer in slot 1, the record id in int 0, the position in
     * int 1, the length of the valid data in ints 2 and 3, and the mode in state for closeHandle.
     * Mode 0 (load) reads record id into the buffer and sets timer to 1 when that gave data; a
     * missing store or record gives an empty buffer and timer 0. Mode 1 (save) starts an empty
     * buffer that the writers grow.
     */
    public static void open(ByteString name, byte mode, int id, boolean create, Entity e) {
        // The mode is stored first, so closeHandle sees it even when the store fails to open.
        e.state = mode;
        e.timer = 0;
        setInt(0, id, e);
        setInt(1, 0, e);
        setInt(2, 0, e);
        setInt(3, 0, e);
        RecordStore store = null;
        try {
            // Any failure while opening, such as a missing store when create is false, leaves
            // store null; nothing is thrown to the caller.
            store = RecordStore.openRecordStore(ChunkUtil.bytesToString(name, 0, ArrayUtil.indexOfZero(name.bytes)), create);
        } catch (Exception ex) {
        }
        e.slots[3] = store;
        if (mode != 0) {
            // In save mode the ints stay 0 and the buffer starts at 256 bytes, to be grown as data
            // is written.
            e.slots[1] = new byte[256];
            return;
        }
        byte[] data = null;
        if (store != null) {
            try {
                data = store.getRecord(id);
            } catch (Exception ex) {
                // An id that the store does not hold means there is nothing to load.
                data = null;
            }
        }
        if (data == null) {
            data = new byte[0];
        }
        e.slots[1] = data;
        // Both length ints start equal to the record length.
        setInt(2, data.length, e);
        setInt(3, data.length, e);
        // An empty record counts as nothing loaded, the same as a missing one.
        e.timer = (short) (data.length > 0 ? 1 : 0);
    }

    /**
     * Tokenizer set-up for kind 207: the text to split in slot 2, the separator in slot 1, the
     * scan offset in int 0 at the start, and timer set when every separator ends a token (so
     * adjacent separators give empty tokens).
     */
    public static void initTokenizer(ByteString text, ByteString separator, boolean eachSeparator, Entity e) {
        e.slots[2] = text;
        e.slots[1] = separator;
        e.timer = (short) (eachSeparator ? 1 : 0);
        setInt(0, 0, e);
    }

    /**
     * Gives a round (kind 60) or kind 150 its empty Vector of pending seats in slot 9, which the
     * sequence steps fill and empty without creating it.
     */
    public static void initPendingSeats(Entity e) {
        // The initial capacity is 0, and the Vector grows 32 entries at a time.
        e.slots[9] = new Vector(0, 32);
    }

    /**
     * Puts a cell (kinds 4 and 85) in its empty state: not attached to any parent and holding
     * nothing, so every slot after the int register in slot 0 is null, int 0 is 0, and its
     * position is 0, 0.
     */
    public static void resetCell(Entity e) {
        // The loop starts at 1 so that slot 0, the int register, survives; setInt below writes
        // into it.
        for (int i = 1; i < e.slots.length; i++) {
            e.slots[i] = null;
        }
        setInt(0, 0, e);
        e.offset = 0;
        e.limit = 0;
    }

    /**
     * Registers e (the kind-182 game state, a kind-59 frame) with the root: it joins the root
     * group (root.slots[8]) once, the one list of live objects the program keeps, which the tick
     * walks and GameCore.destroyRecursive takes an object out of again. The tick steps only
     * sequences and timed pop-ups, so a registered object is kept, not driven. An object built
     * before the root exists has no group to join. It reads no slot of e, because both kinds are
     * registered before their slots are filled.
     */
    public static void register(Entity e) {
        Entity root = BitWriter.getRoot();
        // instanceof is false for null, so a root whose group is not yet built is skipped too.
        if (root != null && root.slots[8] instanceof Entity) {
            ArrayUtil.addChild(e, (Entity) root.slots[8]);
        }
    }

    /**
     * Sets the display box of e from a table {x, y, width, height}: offset, limit, phase and layer.
     * Other fields, such as a colour already set on a kind-54 background, are left alone.
     */
    public static void setBox(short[] data, Entity e) {
        e.offset = data[0];
        e.limit = data[1];
        e.phase = data[2];
        e.layer = data[3];
    }

    /**
     * Drawable defaults for kinds 112 and 153, which share the layout of kinds 88 and 171: shown,
     * not attached, and index -1 as those kinds set after the same defaults.
     */
    public static void setup(Entity e) {
        Logic.initDefaults(e);
        // index is set after the defaults, which do not touch it.
        e.index = -1;
    }

    /**
     * Pop-up set-up for kinds 47, 96 and 119: a dialog built as Engine.initDialog does, with the
     * flag set, because these pop-ups are cached and re-used and so must survive being closed.
     */
    public static void initPopup(Entity owner, Entity second, Entity third, byte style, Entity e) {
        Engine.initDialog(owner, second, third, style, true, e);
    }

    /**
     * Kind-43 toggle set-up: a dialog built as Engine.initDialog does, plus int 1 = the code it
     * sends when it closes (-68 by default), as kinds 75, 82, 130 and 196 set it inline.
     */
    public static void initToggle(Entity owner, Entity second, Entity third, byte style, boolean keepOnClose, int closeCode, Entity e) {
        Engine.initDialog(owner, second, third, style, keepOnClose, e);
        setInt(1, closeCode, e);
    }
}
