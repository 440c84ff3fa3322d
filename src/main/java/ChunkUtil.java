import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: the lock and cache fields, the step machinery of the scripted sequences,
 * accessors, drawing helpers and small list operations.
 *
 * The step machinery keeps everything on the sequence object itself: its step field (which field
 * depends on the kind), the wait in timer (0 due, positive milliseconds left, -1 suspended until
 * resumed), the run status in count (0 not entered, 1 running, 2 finished) and the code handed on
 * when it finishes in index. The tick (GameCore.handleTick) reads these four fields.
 */
public final class ChunkUtil {
    /** Bakery-lock tickets of the three threads (ArrayUtil.acquireLock, BitWriter.releaseLock). */
    public static int[] tickets = new int[3];

    /** Bakery-lock "choosing" flags of the three threads. */
    public static boolean[] choosing = new boolean[3];

    /** Re-entry depth of the lock per thread; the lock is free for a thread at depth 0. */
    public static short[] depth = new short[3];

    /** Cache of ArrayUtil.getLocaleCode: 0 = not computed yet, 1 = no match, 2 = fallback. */
    public static short localeCode = 0;

    /** The object the frame loop hands to GameCore.handleTick on every frame; set by the start. */
    public static Entity ticker;

    /** The dirty-rectangle collector that ArrayUtil.repaintRegion hands to addDirtyRect; set by the start. */
    public static Entity dirtyRect;

    /** Run status in count: the sequence is finished and index holds the code handed on. */
    static final short FINISHED = 2;

    /** The wait value in timer that suspends a sequence until something resumes it. */
    static final short SUSPENDED = -1;

    // ---------------------------------------------------------------------------------------
    // Step machinery
    // ---------------------------------------------------------------------------------------

    /**
     * Writes step into the step field of e and clears any pending wait, so the next tick calls
     * ArrayUtil.update(e) again. It does not call update itself.
     */
    public static void setNextState(byte step, Entity e) {
        // Clearing the wait also lifts a suspension of -1, so writing a step into a suspended
        // sequence resumes it on the next tick.
        writeStep(step, e);
        e.timer = 0;
    }

    /**
     * Writes step like setNextState and then suspends e: a positive ms waits that many
     * milliseconds, 0 means the next tick, and -1 (or any other negative value) waits until
     * something resumes the sequence by clearing its timer.
     */
    public static void scheduleDelay(byte step, int ms, Entity e) {
        // Any negative ms is stored as exactly -1 below, so -5 and -1 both suspend the sequence
        // until something resumes it.
        writeStep(step, e);
        // The wait is kept in a short; the longest delay the sequences ask for is 2500.
        e.timer = ms < 0 ? SUSPENDED : (short) ms;
    }

    /**
     * Plays the one-shot sound cue that goes with the current step of e. A cue of -1 means that
     * no cue is wanted. The step, the wait and the run status of e are not touched.
     */
    public static void playCue(byte cue, Entity e) {
        // Any negative cue plays nothing, not only -1.
        if (cue < 0) {
            return;
        }
        // Without a root or a game state in slot 12 there are no sound settings to ask, so the cue
        // is dropped.
        Entity root = BitWriter.getRoot();
        if (root == null || root.slots[12] == null) {
            return;
        }
        // The sound settings of the game state (gs[14]) play a sound by id only while sound is on;
        // BitWriter.playSound is that "play sound id" operation.
        Entity sound = (Entity) ((Entity) root.slots[12]).slots[14];
        if (sound != null) {
            BitWriter.playSound(cue, false, sound);
        }
    }

    /**
     * Ends the sequence e and hands on nextMode as the mode that comes next: the tick stops calling
     * ArrayUtil.update(e) and reads nextMode from index. A setNextState earlier in the same step is
     * overridden because the finished mark wins.
     *
     * The same call also carries a plain busy/hold flag (nextMode = 1 or 0) through
     * ArrayUtil.applyBoolean: on kind 36 at state 0 (its busy flag) and on the seat-placement
     * panel of the game state (kind 194 holds and releases it). Those calls only record nextMode in
     * index. So a kind-36 sequence is finished only once its last state has set offset to 1 (it
     * then hands on its step value, 12), and an object that is not a sequence is never finished.
     */
    public static void finishWithMode(byte nextMode, Entity e) {
        // index is written before the checks, so a busy/hold call on an object that is not
        // finished still records nextMode.
        e.index = nextMode;
        // A kind-36 round with offset 0 is still inside its betting, so it only keeps the code;
        // kinds outside isSequence never get the finished mark.
        if (!isSequence(e.kind) || e.kind == 36 && e.offset == 0) {
            return;
        }
        // The wait is set to the suspend mark as well, so a finished sequence has no countdown
        // left that could end.
        e.count = FINISHED;
        e.timer = SUSPENDED;
    }

    /**
     * Ends a betting round (kind 36, once its last state set offset) and hands on the sequence its
     * round's stage calls for: the pot to the last seat standing (mode 7) at stage 11, the
     * showdown (mode 6) at stage 10, else the next board cards (mode 5).
     */
    public static void finishBettingRound(Entity e) {
        // The stage is the low byte of the offset of the round in slot 3; it is 10 or 11 once
        // stepState has ended the hand.
        byte stage = (byte) ((Entity) e.slots[3]).offset;
        // Example: stage 11 hands on mode 7, stage 10 mode 6, and any other stage, such as 3, mode
        // 5.
        finishWithMode((byte) (stage == 11 ? 7 : stage == 10 ? 6 : 5), e);
    }

    // The kinds that new Entity(source, kind) builds as scripted sequences; the tick
    // (GameCore.handleTick) steps the members of the root group of these kinds.
    static boolean isSequence(short kind) {
        // A kind added to or removed from this list changes which objects finishWithMode can end;
        // it must match the kinds new Entity builds as sequences.
        switch (kind) {
            case 27:
            case 36:
            case 45:
            case 71:
            case 78:
            case 87:
            case 114:
            case 131:
            case 143:
            case 165:
            case 167:
            case 191:
            case 194:
            case 205:
                return true;
            default:
                return false;
        }
    }

    // The step field differs by kind: state for 36, offset for 45/78/131/167/205, limit for
    // 87/165, and layer for every other kind (27, 71, 114, 143, 191, 194 and the default branch).
    private static void writeStep(byte step, Entity e) {
        // A kind added to isSequence must also get its case here if its step is not kept in layer.
        switch (e.kind) {
            case 36:
                e.state = step;
                break;
            case 45:
            case 78:
            case 131:
            case 167:
            case 205:
                e.offset = step;
                break;
            case 87:
            case 165:
                e.limit = step;
                break;
            default:
                e.layer = step;
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Register helpers
    // ---------------------------------------------------------------------------------------

    // The int register of e in the slot GameCore.intSlot names for its kind, or null when the
    // object has none.
    static int[] intRegister(Entity e) {
        if (e == null || e.slots == null) {
            return null;
        }
        int slot = GameCore.intSlot(e.kind);
        // A slot index past the array, or a slot that holds something other than an int[], means
        // the object has no ints.
        if (slot >= e.slots.length || !(e.slots[slot] instanceof int[])) {
            return null;
        }
        return (int[]) e.slots[slot];
    }

    // Int i of e, or 0 when e has no int register or the register is shorter.
    static int intAt(int i, Entity e) {
        int[] ints = intRegister(e);
        // A negative or too large i reads 0 instead of throwing, so callers can read ints an
        // object may not have.
        if (ints == null || i < 0 || i >= ints.length) {
            return 0;
        }
        return ints[i];
    }

    // The Graphics of the current paint, kept in slot 0 of the draw context, clipped to the
    // context's clip again, because a fill (ArrayUtil.clipRegion) leaves it clipped to the fill.
    static Graphics graphicsOf(Entity ctx) {
        // Every drawing helper returns on null, so a context without a Graphics in slot 0 draws
        // nothing. The clip set below takes x, y, width and height from limit, phase, state and
        // offset.
        if (ctx == null || ctx.slots == null || ctx.slots.length == 0 || !(ctx.slots[0] instanceof Graphics)) {
            return null;
        }
        ((Graphics) ctx.slots[0]).setClip(ctx.limit, ctx.phase, ctx.state, ctx.offset);
        return (Graphics) ctx.slots[0];
    }

    // The Image of an image holder (slots[1]), or null.
    private static Image imageOf(Entity img) {
        if (img == null || img.slots == null || img.slots.length < 2 || !(img.slots[1] instanceof Image)) {
            return null;
        }
        return (Image) img.slots[1];
    }

    // Draws the source region clipped to the image, so part tables that reach past a smaller
    // placeholder image draw what exists instead of throwing.
    private static void drawPart(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        // Cutting a negative source start moves the target by the same amount, so the visible
        // pixels stay where they would have been. Example: sx = -3, w = 10, dx = 20 becomes sx =
        // 0, w = 7, dx = 23.
        if (sx < 0) {
            w += sx;
            dx -= sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            dy -= sy;
            sy = 0;
        }
        // The width is then cut at the image's right edge, since drawRegion throws for a source
        // region that reaches past the image.
        if (sx + w > image.getWidth()) {
            w = image.getWidth() - sx;
        }
        if (sy + h > image.getHeight()) {
            h = image.getHeight() - sy;
        }
        // A region wholly outside the image leaves w or h at 0 or below, and nothing is drawn.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // The transform for the two flip flags: the first mirrors horizontally, the second flips
    // vertically, both together turn the region by 180 degrees.
    private static int transformOf(boolean mirror, boolean flip) {
        // Mirroring and flipping together is the same as turning by 180 degrees.
        if (mirror && flip) {
            return Sprite.TRANS_ROT180;
        }
        if (mirror) {
            return Sprite.TRANS_MIRROR;
        }
        if (flip) {
            // A vertical flip alone is a horizontal mirror turned by 180 degrees.
            return Sprite.TRANS_MIRROR_ROT180;
        }
        return Sprite.TRANS_NONE;
    }

    // ---------------------------------------------------------------------------------------
    // Pop-ups, lists, labels, accessors and drawing helpers
    // ---------------------------------------------------------------------------------------

    /**
     * Shows the cached pop-up child of a view (on) or takes it away again (off). Showing builds
     * the pop-up's parts and template (ArrayUtil.buildChildren keeps those it already has) and runs
     * ArrayUtil.processItem, which refreshes the pop-up by kind and puts it into the root group
     * when it is timed; hiding clears its visible flag and takes it out of the root group.
     */
    public static void activateNode(Entity child, boolean on, Entity owner) {
        // A missing child is ignored for both showing and hiding.
        if (child == null) {
            return;
        }
        if (on) {
            ArrayUtil.buildChildren(child);
            ArrayUtil.processItem(child);
            return;
        }
        // The child is hidden first, so it goes out of sight even when there is no root group to
        // take it out of.
        ArrayUtil.setState(false, child);
        Entity root = BitWriter.getRoot();
        if (root != null && root.slots[8] != null) {
            detachNode(child, (Entity) root.slots[8]);
        }
    }

    /**
     * The record id the save set uses in its record store: the first record that the store
     * already holds, or 1 for a store that does not exist yet or is empty (the first record added
     * to a new store gets id 1). A save and the following load thus use the same record.
     */
    public static int findRecordId(Entity save) {
        // Record ids start at 1, so 1 stays the answer for a missing name, a missing store or an
        // empty one.
        int id = 1;
        ByteString name = (ByteString) save.slots[2];
        if (name == null) {
            return id;
        }
        RecordStore rs = null;
        try {
            // The store is opened without creating it, so looking up the id never leaves a new
            // empty store behind.
            rs = RecordStore.openRecordStore(bytesToString(name, 0, ArrayUtil.indexOfZero(name.bytes)), false);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            // The lowest id is kept rather than the first one enumerated, because the enumeration
            // gives its records in no fixed order.
            int lowest = Integer.MAX_VALUE;
            while (records.hasNextElement()) {
                int next = records.nextRecordId();
                if (next < lowest) {
                    lowest = next;
                }
            }
            // The enumeration is destroyed before the store is closed, freeing what it holds on
            // to.
            records.destroy();
            if (lowest != Integer.MAX_VALUE) {
                id = lowest;
            }
        } catch (Exception ex) {
            // A missing store keeps id 1, the id its first record will get.
        }
        // The close sits outside the try, so a store that was opened is closed even when the
        // enumeration threw.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
                // The store was only read; a failed close loses nothing.
            }
        }
        return id;
    }

    /**
     * Sets the state byte of count consecutive entries of the per-id grid, starting at entry id, to
     * state. It uses BitWriter.setFlagByte so that isPending and isBlocked read the same storage.
     */
    public static void setFlagBytes(byte id, byte state, int count, Entity grid) {
        // A count of 0 or below writes no state byte.
        for (int k = 0; k < count; k++) {
            BitWriter.setFlagByte((byte) (id + k), state, grid);
        }
    }

    /**
     * Gives a new kind-4 row (or cell) its layout table, the packed short table of createTable and
     * packSamples: {value count, ..., shared shift at [4], ..., values from [8] on, each stored
     * shifted right by the shift}. The row keeps the table in slot 3, which nothing else of kind 4
     * uses (slot 2 would be read as its short params), and takes its position from values 0 and 1.
     */
    public static void applyTable(short[] table, Entity item) {
        // Without a fourth slot there is nowhere to keep the table, so nothing is applied.
        if (item == null || item.slots == null || item.slots.length < 4 || table == null) {
            return;
        }
        item.slots[3] = table;
        // Values 0 and 1 sit at [8] and [9] and are shifted back left by the shift at [4].
        // Example: [8] = 5, [9] = 12 and shift 2 give offset 20 and limit 48. A table with fewer
        // than two values is kept but leaves the position as it was.
        if (table.length >= 10 && table[0] >= 2) {
            item.offset = (short) (table[8] << table[4]);
            item.limit = (short) (table[9] << table[4]);
        }
    }

    /**
     * Gives a text label the look of a style item of its screen template (formatLabel picks the
     * "open" or the "locked" item): the label takes the item's font (the item's own slots[4] when
     * the item is a label, else the item itself), is measured again with it and repainted. The
     * template may be released right after, so only the font object is kept.
     */
    public static void attach(Entity style, Entity label) {
        // The font goes into slot 4, so a label with fewer than five slots is left as it is.
        if (style == null || label == null || label.slots.length < 5) {
            return;
        }
        // A kind-41 style is a label, whose font is its slot 4; any other style object is taken as
        // the font.
        Entity font = style.kind == 41 ? (Entity) style.slots[4] : style;
        if (font == null) {
            return;
        }
        label.slots[4] = font;
        // Only a kind-41 label is wrapped again; any other object just takes the font and is
        // repainted.
        if (label.kind == 41) {
            ArrayUtil.wrapText(label);
        }
        ArrayUtil.repaintRegion(label);
    }

    /**
     * Attaches the acting item to the widget of seat slot in the seat view scope after an amount
     * was moved to it: the widget is brought up to date with the item's current entries and
     * pending action, the same display ChunkUtil.updateCell gives a seat, and is repainted.
     */
    public static void attachItem(byte slot, Entity item, Entity scope) {
        // scope.slots[7] is the widget table that setup creates; before it exists nothing is
        // attached.
        if (item == null || scope == null || slot < 0 || !(scope.slots[7] instanceof Entity[])) {
            return;
        }
        Entity[] widgets = (Entity[]) scope.slots[7];
        if (slot >= widgets.length || widgets[slot] == null) {
            return;
        }
        // An item without a pending action in slot 5 passes null, and updateCell then shows an
        // empty action with code 0 and value 0.
        ByteRange action = item.slots.length > 5 && item.slots[5] instanceof ByteRange ? (ByteRange) item.slots[5] : null;
        updateCell(slot, countEntries(item), action, scope);
    }

    /**
     * Re-binds the view's pot display when a sequence is (re)entered: the label in its slot 1 is
     * emptied, so it shows nothing until the next amount is written into it.
     */
    public static void clearPotLabel(Entity timer) {
        if (timer == null || timer.slots == null || timer.slots.length < 2) {
            return;
        }
        // The pot display may have no label yet, and then there is nothing to empty.
        Entity label = (Entity) timer.slots[1];
        if (label != null) {
            // A new ByteString is a single zero byte, the empty text.
            ArrayUtil.setText(new ByteString(), label);
        }
    }

    /**
     * Line-break class bits of a character for ArrayUtil.wrapText: 0x10 hard break (LF, CR),
     * 0x08 breakable blank (space, hard blank 29, soft hyphen 0xAD), 0x04 break allowed after it
     * ('-' and '/') and 0x02 break allowed before it (letters and digits), so "a-b" may break
     * after the hyphen. 0x20 (last-resort break) is given to no character.
     */
    public static int charFlags(byte c) {
        // The mask reads bytes 0x80..0xFF as 128..255 instead of negative values, so 0xAD and the
        // range from 0xC0 can match below.
        int ch = c & 0xFF;
        switch (ch) {
            case 10:
            case 13:
                return 0x10;
            case 32:
            case 29:
            case 0xAD:
                return 0x08;
            case '-':
            case '/':
                return 0x04;
            default:
                break;
        }
        // Every byte from 0xC0 up counts like a letter, so such bytes stay inside a word.
        if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= 0xC0) {
            return 0x02;
        }
        // Other punctuation and control bytes allow no break before or after them.
        return 0;
    }

    /**
     * True when selection sel of the kind-163 table screen is still valid and must be kept: the
     * round it points at is open in the round flags of the chips record (slots[18].slots[1]).
     */
    public static boolean isSelectionOpen(byte sel, Entity screen) {
        // A negative selection means none, and a screen without the chips record in slot 18 keeps
        // nothing.
        if (sel < 0 || screen.slots.length < 19 || screen.slots[18] == null) {
            return false;
        }
        Entity chips = (Entity) screen.slots[18];
        if (chips.slots.length < 2 || !(chips.slots[1] instanceof boolean[])) {
            return false;
        }
        boolean[] open = (boolean[]) chips.slots[1];
        // A selection past the end of the flag array counts as not open.
        return sel < open.length && open[sel];
    }

    /**
     * Zeroes the counters of a timed object (int 1, what puts it into the root group, and int 2,
     * its remaining lifetime) before it leaves the root group: a grid worker (removeEntry) or a
     * pop-up that is closed (closeItem). Int 0 (a pop-up's chosen id) and the timer (its keep
     * flag) are read after this and stay as they are. Objects without the three-int layout hold
     * no such counters.
     */
    public static void clearCounters(Entity worker) {
        int[] ints = intRegister(worker);
        // Fewer than three ints means the object lacks these counters, and nothing is zeroed.
        if (ints != null && ints.length > 2) {
            ints[1] = 0;
            ints[2] = 0;
        }
    }

    /**
     * Resets the chosen entry (int 0) of a pop-up widget while it is refreshed, so it opens on its
     * first choice.
     */
    public static void clearEntry(Entity node) {
        int[] ints = intRegister(node);
        if (ints != null && ints.length > 0) {
            ints[0] = 0;
        }
    }

    /**
     * Clears the overlay of a view: every cached pop-up child (slots 14, 15, 24, 25 and 27 of a
     * kind-91 view) is hidden and taken out of the root group.
     */
    public static void clearLayer(Entity view) {
        if (view == null || view.slots == null) {
            return;
        }
        Entity root = BitWriter.getRoot();
        // The group is looked up once; without it the pop-ups are still hidden, but they stay
        // where they are.
        Entity group = root != null ? (Entity) root.slots[8] : null;
        int[] cached = {14, 15, 24, 25, 27};
        for (int k = 0; k < cached.length; k++) {
            int slot = cached[k];
            // A slot past the view's array, or one that holds no Entity, has no cached pop-up and
            // is skipped.
            if (slot >= view.slots.length || !(view.slots[slot] instanceof Entity)) {
                continue;
            }
            Entity popup = (Entity) view.slots[slot];
            ArrayUtil.setState(false, popup);
            // What a dialog shows is its display part (slots[7]), which goes out of sight with it.
            if (popup.slots.length > 7 && popup.slots[7] instanceof Entity) {
                ArrayUtil.setState(false, (Entity) popup.slots[7]);
            }
            if (group != null) {
                detachNode(popup, group);
            }
        }
    }

    /**
     * Empties a list from index from on: a Vector list is cut to from elements, an array list
     * gets its entries from on cleared and its count (int 2) lowered to from.
     */
    public static void clearList(int from, Entity list) {
        if (list == null || list.slots == null || list.slots.length < 2) {
            return;
        }
        Object items = list.slots[1];
        if (items instanceof Vector) {
            Vector v = (Vector) items;
            // The Vector is only ever cut shorter: a from at or past its size leaves it alone, and
            // a negative from empties it.
            if (from < v.size()) {
                v.setSize(from < 0 ? 0 : from);
            }
            return;
        }
        if (items instanceof Entity[]) {
            Entity[] arr = (Entity[]) items;
            // The array keeps its length; only its entries are cleared, from 0 on when from is
            // negative.
            for (int i = from < 0 ? 0 : from; i < arr.length; i++) {
                arr[i] = null;
            }
            int[] ints = intRegister(list);
            // The count is only lowered, never raised. Example: count 5 with from 2 gives 2, while
            // count 1 with from 2 stays 1.
            if (ints != null && ints.length > 2 && ints[2] > from) {
                ints[2] = from < 0 ? 0 : from;
            }
        }
    }

    /**
     * Closes what a handle holds. A kind-90 record handle opened for writing (mode 1, kept in
     * state) writes its buffer [0, int 2) back: into its record id (int 0) when that record
     * exists, else as a new record; then the record store is closed. A sound object closes
     * its Player (slots[2]) and drops it.
     */
    public static void closeHandle(Entity h) {
        if (h == null || h.slots == null) {
            return;
        }
        if (h.kind == 90) {
            // Once a handle's store is closed, slot 3 is empty, so a second close returns here.
            if (h.slots.length < 4 || !(h.slots[3] instanceof RecordStore)) {
                return;
            }
            RecordStore rs = (RecordStore) h.slots[3];
            int length = intAt(2, h);
            // State.open keeps the mode in state: only a handle opened for writing (mode 1) saves,
            // and only when something was written.
            if (h.state != 0 && length > 0 && h.slots[1] instanceof byte[]) {
                byte[] buffer = (byte[]) h.slots[1];
                // The length is cut to the buffer, so a count larger than the array cannot make
                // setRecord or addRecord read past its end.
                if (length > buffer.length) {
                    length = buffer.length;
                }
                int id = intAt(0, h);
                try {
                    boolean exists = false;
                    // An id of 0 or below never names a record, so it goes straight to addRecord.
                    if (id > 0) {
                        try {
                            // getRecordSize serves only as an existence test;
                            // InvalidRecordIDException means no record has this id.
                            rs.getRecordSize(id);
                            exists = true;
                        } catch (InvalidRecordIDException ex) {
                            exists = false;
                        }
                    }
                    if (exists) {
                        rs.setRecord(id, buffer, 0, length);
                    } else {
                        // addRecord picks the new record's own id; it is not written back into int
                        // 0 here.
                        rs.addRecord(buffer, 0, length);
                    }
                } catch (Exception ex) {
                    // A full or failing store loses this save; the game goes on.
                }
            }
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
                // Nothing more can be done with a store that fails to close.
            }
            // Slot 3 is cleared even when the close failed, so the store is never written or
            // closed again through this handle.
            h.slots[3] = null;
            return;
        }
        // Any other handle counts as a sound object only when slot 2 holds a Player.
        if (h.slots.length > 2 && h.slots[2] instanceof Player) {
            releasePlayer(h);
        }
    }

    /**
     * Key code 24 of the kind-163 table screen: confirms the current choice. With a selection
     * (limit byte not -1) the game is started on it through GameCore.startGame; without one nothing
     * happens.
     */
    public static void commit(Entity screen) {
        // Only the low byte of limit is tested, so a limit of 255 also counts as no selection.
        if ((byte) screen.limit == -1) {
            return;
        }
        GameCore.startGame(screen);
    }

    /**
     * Gives a new label its style. The style is either a label item (its font in slots[4], its
     * wrap flag in state and its trim flag in index) or a font item itself.
     */
    public static void copyAttributes(Entity style, Entity label) {
        if (style == null || label == null) {
            return;
        }
        // A kind-41 style passes on its font, wrap flag and trim flag; a font item passes on only
        // itself, so the label keeps its own flags.
        if (style.kind == 41) {
            label.slots[4] = style.slots[4];
            label.state = style.state;
            label.index = style.index;
        } else {
            label.slots[4] = style;
        }
    }

    /**
     * Copies the zero-terminated text of src into dst in place, growing dst.bytes when it is too
     * short.
     */
    public static void copyText(ByteString src, ByteString dst) {
        // Copying a string onto itself is skipped.
        if (src == null || dst == null || src == dst) {
            return;
        }
        int length = ArrayUtil.indexOfZero(src.bytes);
        ArrayUtil.ensureCapacity(length, dst);
        // Copying length + 1 bytes brings the terminator along.
        ArrayUtil.copyCString(dst.bytes, src.bytes, 0, 0, length + 1);
    }

    /**
     * How many of the player's per-hand flags (boolean[] in slots[8]) are set; read just before a
     * reset clears them, so a non-zero result means the player took part in the last hand.
     */
    public static int countActive(Entity player) {
        // A player without the flag array in slot 8 counts 0.
        if (player == null || player.slots.length < 9 || !(player.slots[8] instanceof boolean[])) {
            return 0;
        }
        boolean[] flags = (boolean[]) player.slots[8];
        int n = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                n++;
            }
        }
        return n;
    }

    /**
     * How many entries x holds: for a seat the cards it still holds (bytes of slots[1] that are not
     * -1, the "no card" value), for a list its elements.
     */
    public static int countEntries(Entity x) {
        if (x == null || x.slots == null || x.slots.length < 2) {
            return 0;
        }
        Object held = x.slots[1];
        // A seat's cards may have gaps, and only bytes other than -1 count. Example: {5, -1, 17}
        // gives 2.
        if (held instanceof byte[]) {
            byte[] cards = (byte[]) held;
            int n = 0;
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != -1) {
                    n++;
                }
            }
            return n;
        }
        // A Vector counts by its size; an Entity[] counts by int 2, because the array also holds
        // empty places.
        if (held instanceof Vector) {
            return ((Vector) held).size();
        }
        if (held instanceof Entity[]) {
            int count = intAt(2, x);
            // A negative count is read as 0.
            return count > 0 ? count : 0;
        }
        return 0;
    }

    /**
     * Takes child out of group, the inverse of ArrayUtil.addChild: a list group (Vector in
     * slots[1]) drops it from the Vector (kind 21 is never added to, so it is left alone); a
     * display container unlinks it from its child chain (first child in slots[4], each child's
     * slots[0] pointing to the next one, last child in slots[3], as BitWriter.link builds it).
     * A child that is not there is ignored.
     */
    public static void detachNode(Entity child, Entity group) {
        if (child == null || group == null || group.slots == null) {
            return;
        }
        // A Vector group always returns here, kind 21 included, so it never reaches the chain
        // unlink below.
        if (group.slots.length > 1 && group.slots[1] instanceof Vector) {
            if (group.kind != 21) {
                ((Vector) group.slots[1]).removeElement(child);
            }
            return;
        }
        // Any other group is unlinked as a display container.
        BitWriter.unlinkNode(child, group);
    }

    /**
     * Code -77 on the kind-163 table screen: its selection goes back to none (limit and phase -1,
     * as the screen starts) and the screen is closed like any other with BitWriter.dismiss.
     */
    public static void dismissTable(Entity screen) {
        // The selection goes back to -1 before dismiss, so a later commit on this screen finds
        // none.
        screen.limit = -1;
        screen.phase = -1;
        BitWriter.dismiss(screen);
    }

    /**
     * Draws frame number frame of the frame set src into the box (x, y, w, h) of the draw context.
     * A frame set holds the image holder in slots[0] and its part table (8 shorts per part: source
     * x, y, width, height, draw offset x, y, box width, height) in slots[1].slots[0]; an image
     * holder alone is read as a grid of w-by-h frames. flipVertical/mirror flip the frame like kind 137
     * does; scaleBit19/scaleBit20 ask for the frame to be scaled into the box.
     */
    public static void drawChunk(int frame, Entity ctx, short x, short y, short w, short h, boolean flipVertical, boolean mirror, boolean scaleBit19,
            boolean scaleBit20, Entity src) {
        Graphics g = graphicsOf(ctx);
        if (g == null || src == null || frame < 0) {
            return;
        }
        Entity holder;
        int sx;
        int sy;
        int pw;
        int ph;
        int ox = 0;
        int oy = 0;
        if (imageOf(src) != null) {
            // A plain image holder: frames are w-by-h cells, row by row.
            holder = src;
            // A zero or negative frame size would divide by zero or draw nothing, so it stops
            // here.
            if (w <= 0 || h <= 0) {
                return;
            }
            // An image holder's layer is its width, so the column count is width / w, and at least
            // 1. Example: width 60 and w 20 give 3 columns, so frame 4 sits in column 1, row 1, at
            // sx = 20, sy = h.
            int columns = src.layer / w;
            if (columns <= 0) {
                columns = 1;
            }
            sx = frame % columns * w;
            sy = frame / columns * h;
            pw = w;
            ph = h;
        } else {
            if (src.slots.length < 2 || !(src.slots[0] instanceof Entity) || !(src.slots[1] instanceof Entity)) {
                return;
            }
            holder = (Entity) src.slots[0];
            Entity tableHolder = (Entity) src.slots[1];
            if (tableHolder.slots.length == 0 || !(tableHolder.slots[0] instanceof short[])) {
                return;
            }
            short[] table = (short[]) tableHolder.slots[0];
            // Each part takes 8 shorts, and only the first six are read here. Example: frame 2
            // reads shorts 16 to 21.
            int base = frame * 8;
            if (base + 5 >= table.length) {
                return;
            }
            sx = table[base];
            sy = table[base + 1];
            pw = table[base + 2];
            ph = table[base + 3];
            ox = table[base + 4];
            oy = table[base + 5];
        }
        // In both forms the image comes from the holder, not from src itself.
        Image image = imageOf(holder);
        if (image == null) {
            return;
        }
        // The flag word is built the way kind 137 builds it: opaque alpha, 0x20000 for state,
        // 0x10000 for index, and the two scale bits.
        int flags = 0xff | (flipVertical ? 0x20000 : 0) | (mirror ? 0x10000 : 0) | (scaleBit19 ? 0x80000 : 0) | (scaleBit20 ? 0x100000 : 0);
        // A scaled draw ignores the part's draw offset and stretches the source region over the
        // whole box (x, y, w, h).
        if (scaleBit19 || scaleBit20) {
            drawScaled(holder, holder.layer, holder.timer, (short) sx, (short) sy, (short) 0, (short) 0, (short) pw, (short) ph, x, y, w, h, flags, ctx);
            return;
        }
        // The target is the context origin (index, count) plus the box position plus the part's
        // draw offset.
        drawPart(g, image, sx, sy, pw, ph, transformOf(mirror, flipVertical), ctx.index + x + ox, ctx.count + y + oy);
    }

    /**
     * Draws the region (sx, sy, w, h) of the image holder img at (x, y) relative to the draw
     * context's origin, flipped by mirror and flipVertical (vertical flip). The clip is the one already
     * set on the Graphics.
     */
    public static void drawImage(Entity img, short x, short y, short sx, short sy, short w, short h, boolean mirror, boolean flipVertical, Entity ctx) {
        Graphics g = graphicsOf(ctx);
        Image image = imageOf(img);
        if (g == null || image == null) {
            return;
        }
        drawPart(g, image, sx, sy, w, h, transformOf(mirror, flipVertical), ctx.index + x, ctx.count + y);
    }

    /**
     * Sets the box of node to (x, y, w, h), repainting the old and the new place.
     */
    public static void setBounds(short x, short y, short w, short h, Entity node) {
        // The repaint before the move marks the old area and the one after it the new area;
        // without the first, the old place would never be redrawn.
        ArrayUtil.repaintRegion(node);
        node.offset = x;
        node.limit = y;
        node.phase = w;
        node.layer = h;
        ArrayUtil.repaintRegion(node);
    }

    /**
     * Draws the region (srcX, srcY, sw, sh) of the image holder img scaled into (dx, dy, dw, dh) relative
     * to the draw context's origin. MIDP 2.0 has no scaled draw, so the pixels are read with
     * getRGB, resampled nearest-neighbour (mirrored for 0x10000, flipped vertically for 0x20000,
     * the low byte of flags scaling the alpha) and drawn with drawRGB. iw/ih are the image size;
     * c and d are not used.
     */
    public static void drawScaled(Entity img, short iw, short ih, short srcX, short srcY, short c, short d, short sw, short sh, short dx, short dy, short dw,
            short dh, int flags, Entity ctx) {
        Graphics g = graphicsOf(ctx);
        Image image = imageOf(img);
        // An empty target returns before any pixel arrays are allocated.
        if (g == null || image == null || dw <= 0 || dh <= 0) {
            return;
        }
        int sx = srcX;
        int sy = srcY;
        int w = sw;
        int h = sh;
        // A negative source start is moved to 0 with w and h kept; the edge checks that follow
        // then cut them to the image.
        if (sx < 0) {
            sx = 0;
        }
        if (sy < 0) {
            sy = 0;
        }
        if (sx + w > image.getWidth()) {
            w = image.getWidth() - sx;
        }
        if (sy + h > image.getHeight()) {
            h = image.getHeight() - sy;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // getRGB reads a w-by-h block with scanlength w, so source pixel (col, row) sits at row *
        // w + col.
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, sx, sy, w, h);
        int alpha = flags & 0xff;
        boolean mirror = (flags & 0x10000) != 0;
        boolean flip = (flags & 0x20000) != 0;
        int[] out = new int[dw * dh];
        for (int row = 0; row < dh; row++) {
            // Nearest-neighbour rows: with h = 10 and dh = 25, target row 12 reads source row 12 *
            // 10 / 25 = 4.
            int srcRow = row * h / dh;
            if (flip) {
                // A flip reads the rows from the bottom, so source row 0 becomes h - 1.
                srcRow = h - 1 - srcRow;
            }
            for (int col = 0; col < dw; col++) {
                // Columns map the same way, and a mirror reads them from the right edge.
                int srcCol = col * w / dw;
                if (mirror) {
                    srcCol = w - 1 - srcCol;
                }
                int pixel = source[srcRow * w + srcCol];
                // A flag alpha of 0xff keeps every pixel exactly as read.
                if (alpha != 0xff) {
                    // The pixel's own alpha is scaled by the flag alpha, so a transparent pixel
                    // stays transparent.
                    int pa = (pixel >>> 24) * alpha / 255;
                    // Example: a pixel alpha of 200 with a flag alpha of 128 gives 200 * 128 / 255
                    // = 100.
                    pixel = (pa << 24) | (pixel & 0x00ffffff);
                }
                out[row * dw + col] = pixel;
            }
        }
        // With processAlpha true, drawRGB blends by the alpha bytes; the scanlength dw matches the
        // row layout of out.
        g.drawRGB(out, 0, dw, ctx.index + dx, ctx.count + dy, dw, dh, true);
    }

    /**
     * Repeats the region (sx, sy, sw, sh) of the image holder img over the rectangle (dx, dy, dw,
     * dh) relative to the draw context's origin, clipped to that rectangle. The clip of the
     * Graphics is restored afterwards.
     */
    public static void drawTiled(Entity img, short sx, short sy, short sw, short sh, short dx, short dy, short dw, short dh, Entity ctx) {
        Graphics g = graphicsOf(ctx);
        Image image = imageOf(img);
        if (g == null || image == null || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        // The clip is saved because clipRect only narrows it and cannot be undone on its own.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = ctx.index + dx;
        int top = ctx.count + dy;
        // clipRect intersects with the current clip, so no tile paints outside either the context
        // clip or the target rectangle.
        g.clipRect(left, top, dw, dh);
        // Tiles start at the top left corner, and the clip cuts the last row and column. Example:
        // dw = 50 and sw = 20 draw tiles at 0, 20 and 40.
        for (int y = top; y < top + dh; y += sh) {
            for (int x = left; x < left + dw; x += sw) {
                drawPart(g, image, sx, sy, sw, sh, Sprite.TRANS_NONE, x, y);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Puts card byte card of the owner's column into card cell cell of the board (the five card widgets
     * in slots[0] of the kind-200 board) by applying the card to that widget; -1 ("no card") leaves
     * the cell as it is.
     */
    public static void fillCell(byte cell, byte card, Entity board) {
        if (board == null || cell < 0 || !(board.slots[0] instanceof Entity[])) {
            return;
        }
        Entity[] cells = (Entity[]) board.slots[0];
        // -1 is the no-card value, so a card that is not turned up never overwrites the cell.
        if (cell >= cells.length || cells[cell] == null || card == -1) {
            return;
        }
        ArrayUtil.showCard(card, cells[cell]);
    }

    /**
     * The last step of a pop-up refresh: the pop-up is made visible (which repaints it).
     */
    public static void finishLayer(Entity node) {
        ArrayUtil.setState(true, node);
    }

    /**
     * The box of e as {x, y, w, h} = {offset, limit, phase, layer}.
     */
    public static short[] getBounds(Entity e) {
        return ArrayUtil.makeShortQuad(e.offset, e.limit, e.phase, e.layer);
    }

    /**
     * The amount the seat widget's data already shows: int 2 of that data (0 when there is none).
     * The caller subtracts it from the acting item's int 2.
     */
    public static int getShownAmount(Entity data) {
        return intAt(2, data);
    }

    /**
     * Child i of e, whatever container form e has: a Vector in slots[1] (groups and lists), an
     * Entity[] in slots[1] (save sets, tables), an item array in slots[6] (list widgets), or the
     * display chain (first child in slots[4], each child's slots[0] pointing to the next one).
     * Null when there is no such child.
     */
    public static Entity getChildAt(int i, Entity e) {
        if (e == null || e.slots == null || i < 0) {
            return null;
        }
        // The forms are tried in this order, so an object with a Vector in slot 1 and also a chain
        // in slot 4 is read as a Vector.
        if (e.slots.length > 1 && e.slots[1] instanceof Vector) {
            Vector v = (Vector) e.slots[1];
            return i < v.size() ? (Entity) v.elementAt(i) : null;
        }
        if (e.slots.length > 1 && e.slots[1] instanceof Entity[]) {
            Entity[] items = (Entity[]) e.slots[1];
            return i < items.length ? items[i] : null;
        }
        if (e.slots.length > 6 && e.slots[6] instanceof Entity[]) {
            Entity[] items = (Entity[]) e.slots[6];
            return i < items.length ? items[i] : null;
        }
        if (e.slots.length > 4 && e.slots[4] instanceof Entity) {
            Entity node = (Entity) e.slots[4];
            // The walk ends early at a missing link and then returns null.
            for (int k = 0; k < i && node != null; k++) {
                node = node.slots[0] instanceof Entity ? (Entity) node.slots[0] : null;
            }
            return node;
        }
        return null;
    }

    /**
     * The top object on screen: the last child of the root's display chain (slots[3], painted
     * last), or the root itself when it has no child.
     */
    public static Entity getCurrent() {
        Entity root = BitWriter.getRoot();
        // The last child of the chain is painted on top, so it counts as the current object.
        if (root != null && root.slots[3] instanceof Entity) {
            return (Entity) root.slots[3];
        }
        return root;
    }

    /**
     * The descent of a font item: the height of its lcdui Font below the baseline.
     */
    public static int getDescent(Entity font) {
        Font f = GameCore.fontOf(font);
        // Example: a font height of 16 with its baseline at 13 gives a descent of 3.
        return f.getHeight() - f.getBaselinePosition();
    }

    /**
     * The label that shows the amount moved to a seat: the pot label (slots[1] of the pot display
     * GameCore.getPotDisplay) of the table view, the topmost kind-91 child of the root's display chain.
     * Null while no table view is shown, so nothing is shown then.
     */
    public static Entity findPotLabel() {
        Entity root = BitWriter.getRoot();
        if (root == null) {
            return null;
        }
        Entity view = null;
        Entity node = root.slots[4] instanceof Entity ? (Entity) root.slots[4] : null;
        // The guard stops the walk after 10000 links, so a chain that leads back into itself still
        // ends.
        for (int guard = 0; node != null && guard < 10000; guard++) {
            // A later kind-91 node replaces an earlier one, so the last view in the chain, the one
            // painted on top, wins.
            if (node.kind == 91) {
                view = node;
            }
            node = node.slots[0] instanceof Entity ? (Entity) node.slots[0] : null;
        }
        if (view == null) {
            return null;
        }
        Entity pot = GameCore.getPotDisplay(view);
        if (pot == null || pot.slots.length < 2 || !(pot.slots[1] instanceof Entity)) {
            return null;
        }
        return (Entity) pot.slots[1];
    }

    /**
     * 1 when the seat is taken by a player still in the game (its status is not 0), else 0.
     */
    public static int getFlag(Entity seat) {
        if (seat == null) {
            return 0;
        }
        return ArrayUtil.getStatus(seat) != 0 ? 1 : 0;
    }

    /**
     * The flag word of an animation node for syncPosition type 5: int 0 of its box array
     * (slots[2]), plus the read-back extra in position 4 while the low byte of timer is set (as
     * the position types add pos[4]).
     */
    public static int getFlags(Entity node) {
        if (node == null || node.slots.length < 3 || !(node.slots[2] instanceof int[])) {
            return 0;
        }
        int[] pos = (int[]) node.slots[2];
        if (pos.length == 0) {
            return 0;
        }
        // Only the low byte of timer is tested, and the extra is added only when the array has a
        // position 4.
        if ((byte) node.timer != 0 && pos.length > 4) {
            return pos[0] + pos[4];
        }
        return pos[0];
    }

    /**
     * The origin x of a draw context (its index), paired with count as origin y.
     */
    public static short getOriginX(Entity ctx) {
        return ctx.index;
    }

    /**
     * The int of the view that resetLayout sets to 14: the panel's shown flag (timer, 0 or 1),
     * so it is always one of the view's six ints.
     */
    public static int getShownFlag(Entity panel) {
        if (panel == null) {
            return 0;
        }
        return panel.timer != 0 ? 1 : 0;
    }

    /**
     * The kind-64 sound manager, published in slot 4 of the globals by its constructor.
     */
    public static Entity getSoundBank() {
        return (Entity) Engine.globals.slots[4];
    }

    /**
     * The box width (index 6 of the 8-short record) of frame part part.
     */
    public static short getPartBoxWidth(int part, Entity cfg) {
        return ((short[]) ((Entity) cfg.slots[1]).slots[0])[part * 8 + 6];
    }

    /**
     * The pending action of a player: the ByteRange in its slots[5].
     */
    public static ByteRange getPendingAction(Entity lock) {
        return (ByteRange) lock.slots[5];
    }

    /**
     * Short param i of e: slot 7 for kinds 74 and 94, slot 2 otherwise. An object without such
     * an array (or with a shorter one) reads 0, so containers without scroll values draw unshifted.
     */
    public static short getShortParam(int i, Entity e) {
        if (e == null || e.slots == null) {
            return 0;
        }
        // shortsOf picks slot 7 or slot 2 by kind.
        short[] values = BitWriter.shortsOf(e);
        if (values == null || i < 0 || i >= values.length) {
            return 0;
        }
        return values[i];
    }

    /**
     * Entry i of a table (Entity[] in slots[1]); a kind-105 game is forwarded to its table in
     * slots[19]. Null when the index is outside the array.
     */
    public static Entity getSlotAt(byte i, Entity list) {
        // tableOf forwards a kind-105 game to its table, so a game and a table give the same
        // entries.
        Entity table = BitWriter.tableOf(list);
        if (table == null || i < 0 || table.slots.length < 2 || !(table.slots[1] instanceof Entity[])) {
            return null;
        }
        Entity[] entries = (Entity[]) table.slots[1];
        return i < entries.length ? entries[i] : null;
    }

    /**
     * The line spacing of a label's font: int 2 of the font, the part of the line pitch
     * (GameCore.getLineHeight) above the height of the lcdui Font, never negative. A label without
     * a font has none.
     */
    public static short getSpacing(Entity text) {
        // A label without a font reads 0 through intAt, and a negative int 2 is also read as 0.
        int spacing = intAt(2, (Entity) text.slots[4]);
        return (short) (spacing > 0 ? spacing : 0);
    }

    /**
     * The start offset of e's short table: its int 1 (0 when it has none).
     */
    public static int getTableOffset(Entity e) {
        return intAt(1, e);
    }

    /**
     * The scrolled extent of a list source: its scroll offset (short 0); divided by the size of
     * one row it gives the first visible row.
     */
    public static int getScrollOffset(Entity src) {
        return getShortParam(0, src);
    }

    /**
     * The chips a new player sits down with: int 0 of the running game's settings.
     */
    public static int getStartingChips(Entity e) {
        return intAt(0, e);
    }


    // ---------------------------------------------------------------------------------------
    // Profile (root.slots[12].slots[11], kind 178: ints 0..7, timer = option check box).
    // Int 1 (and its copy int 3) is the play mode 0..3 that the kind-163 screen writes with the
    // codes 15/7/6/19. Modes 0 and 1 read the limit table by level band; modes 2 and 3 read the
    // tournament rows (lookupLimit) and raise the blinds up to six times (decideAction).
    // ---------------------------------------------------------------------------------------

    /**
     * Whether a finished game pays by place from the prize table: true in the tournament modes 2
     * and 3. A win then takes the first-place amount of the table, a loss the amount of the place
     * reached (update, kind 78).
     */
    public static boolean paysByPlace(Entity profile) {
        return GameCore.getIntAt(1, profile) >= 2;
    }

    /**
     * Whether the profile plays the levelled modes 0 and 1, where a good result moves the player
     * up a level (int 7) and brings new opponents to the table (updateState, kind 191).
     */
    public static boolean isLevelledMode(Entity profile) {
        return GameCore.getIntAt(1, profile) < 2;
    }

    /**
     * Whether the profile's run is over. When it is, the result of a game changes neither the chip
     * bank nor the statistics, and the result sequence sends -86 instead of -88. The flag is the
     * profile's int 2, which is saved and restored with the other seven ints.
     */
    public static boolean isFinished(Entity profile) {
        return GameCore.getIntAt(2, profile) != 0;
    }

    // ---------------------------------------------------------------------------------------
    // Effect table (root.slots[12].slots[0], kind 98): slots[0] Entity[27] live entries, slots[1]
    // the kind-113 list holder whose slots[0] is the newest entry. Entry: slots[1] older entry,
    // slots[2] newer entry, slots[3] worker (a member of root.slots[8]), int 0 value, int 1 id,
    // int 2 item index. Per-id state bytes live in a byte[27] in slots[2] of the table, which is
    // added the first time a state is written: 0 = idle, 1 = pending (requested, not live yet),
    // any higher value = blocked. BitWriter.setFlagByte writes the same bytes.
    // ---------------------------------------------------------------------------------------

    /**
     * Whether entry id of the table is live.
     */
    public static boolean hasItem(byte id, Entity grid) {
        // id indexes the 27 live entries, 0 to 26.
        return ((Entity[]) grid.slots[0])[id] != null;
    }

    /**
     * Whether entry id has been requested (state byte 1) and is not live yet.
     */
    public static boolean isPending(byte id, Entity grid) {
        // A live entry is never pending, whatever its state byte says.
        return ((Entity[]) grid.slots[0])[id] == null && cellState(id, grid) == 1;
    }

    /**
     * Whether entry id keeps the screen from taking input: the entry is live (its message is on
     * screen), or its state byte marks it blocked.
     */
    public static boolean isBlocked(byte id, Entity grid) {
        if (((Entity[]) grid.slots[0])[id] != null) {
            return true;
        }
        // Every state byte above 1 blocks; 1 only marks the entry as pending.
        return cellState(id, grid) > 1;
    }

    /**
     * Builds entry id of the effect table from item itemIndex of the template items src, with value value.
     * This is the inverse of ArrayUtil.removeEntry: the entry becomes the newest one of the list,
     * its worker joins the root group and the table itself joins the root group while it has
     * entries. src is destroyed by the caller right after, so the worker is a copy of the item.
     */
    public static void writeCell(Entity src, byte id, int itemIndex, int value, Entity grid) {
        Entity[] cells = (Entity[]) grid.slots[0];
        // An entry already in the cell is taken down first, so its worker does not stay in the
        // root group without an entry that can remove it.
        if (cells[id] != null) {
            ArrayUtil.removeEntry(id, grid);
            cells[id] = null;
        }
        // getItem may give an Entity, a number or a text; only an Entity is copied as the worker.
        Object item = ArrayUtil.getItem(itemIndex, src);
        Entity worker;
        if (item instanceof Entity) {
            worker = GameCore.cloneEntity((Entity) item);
        } else {
            // An item that is a number or a text gets a plain holder, so every entry has a worker
            // that removeEntry can detach.
            worker = new Entity(186);
            worker.slots[1] = item;
        }
        Entity entry = new Entity(186);
        State.setInt(0, value, entry);
        State.setInt(1, id, entry);
        State.setInt(2, itemIndex, entry);
        entry.slots[3] = worker;
        // The entry is linked behind the newest one; the list holder then points at it.
        Entity list = (Entity) grid.slots[1];
        // The list runs from the newest entry through slots[1] to older ones; the newest entry's
        // slots[2] stays null.
        Entity newest = (Entity) list.slots[0];
        entry.slots[1] = newest;
        entry.slots[2] = null;
        if (newest != null) {
            newest.slots[2] = entry;
        }
        list.slots[0] = entry;
        cells[id] = entry;
        // The entry is live now, so a request that was pending for it is settled.
        byte[] states = cellStates(grid);
        if (states != null) {
            states[id] = 0;
        }
        Entity group = (Entity) BitWriter.getRoot().slots[8];
        ArrayUtil.addChild(grid, group);
        ArrayUtil.addChild(worker, group);
    }

    /**
     * The state byte of entry id, 0 when no state was ever written.
     */
    private static int cellState(byte id, Entity grid) {
        byte[] states = cellStates(grid);
        if (states == null) {
            return 0;
        }
        // No state bytes at all reads as 0, idle, for every id.
        return states[id];
    }

    /**
     * The per-id state bytes of the effect table: the byte[] in slot 2 of the table, which
     * BitWriter.setFlagByte adds (growing the slot array to three slots) the first time it writes
     * a state; null while no state was written.
     */
    static byte[] cellStates(Entity grid) {
        if (grid.slots.length > 2 && grid.slots[2] instanceof byte[]) {
            return (byte[]) grid.slots[2];
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Turn sequence (kind 36) and its round (kind 60) and table (kind 81).
    // ---------------------------------------------------------------------------------------

    /**
     * Whether the seat view is still placing or animating its seats. Kind 36 waits in state 3
     * until it is not. The view is busy exactly while it is not ready (BitWriter.isReady, the
     * test kind 194 waits on after placing the seats).
     */
    public static boolean isBusy(Entity scope) {
        return !BitWriter.isReady(scope);
    }

    /**
     * Whether settings entry 13 (root.slots[12].slots[4][13]) is switched on. When it is off, the
     * seats that are not the player's act on their own (kind 36 state 1).
     */
    public static boolean isEnabledSlot(Entity entry) {
        return entry != null && entry.timer != 0;
    }

    /**
     * Whether the betting of the hand is over: stage 10 (showdown after the river) or 11 (only
     * one player left), the two stages stepState ends a hand with.
     */
    public static boolean isSettled(Entity hand) {
        return (byte) hand.offset >= 10;
    }

    /**
     * Turns up the next board card: the first shown card that is still -1 takes the dealt card
     * of the same place. The flop calls this three times, the turn and the river once.
     */
    public static void revealNextCard(Entity table) {
        byte[] shown = (byte[]) table.slots[4];
        byte[] dealt = (byte[]) table.slots[5];
        for (int k = 0; k < shown.length; k++) {
            if (shown[k] == -1) {
                shown[k] = dealt[k];
                return;
            }
        }
    }

    /**
     * Gives an uncalled excess back to the seat: amount goes onto the seat's chip stack (int 2).
     */
    public static void addToStack(int amount, Entity seat) {
        State.setInt(2, GameCore.getIntAt(2, seat) + amount, seat);
    }

    /**
     * Writes the seat status (0 folded, 1 can act, 2 called, 4 all-in, 3/5 at the showdown) into
     * the seat's offset, the byte writePlayerRecord saves and resetPlayer sets to -1.
     */
    public static void setStatus(byte s, Entity seat) {
        seat.offset = s;
    }

    /**
     * The seat chooses its action for this turn of the hand. The choice goes into the seat's
     * pending action seat.slots[5] as {code, chips to move}: 0 fold, 1 check, 2 call, 3 bet,
     * 4 raise, 5 all-in. BitWriter.applyAction applies it; for the player's own seat it is the
     * proposal the action panel replaces.
     */
    public static void chooseAction(Entity hand, Entity seat) {
        Entity table = (Entity) hand.slots[8];
        Entity[] seats = (Entity[]) table.slots[1];
        int[] bets = (int[]) table.slots[2];
        int seatCount = GameCore.getIntAt(2, table);
        int own = 0;
        int highest = 0;
        // Only the first seatCount bets are read. A seat not found among them keeps own at 0 and
        // so must call the whole highest bet.
        for (int i = 0; i < seatCount && i < bets.length; i++) {
            if (seats[i] == seat) {
                own = bets[i];
            }
            if (bets[i] > highest) {
                highest = bets[i];
            }
        }
        // Example: a highest bet of 40 against an own bet of 10 leaves 30 to call.
        int toCall = highest - own;
        int stack = GameCore.getIntAt(2, seat);
        // The big blind is twice the small blind, and at least 1, so a bet or raise never comes
        // out as 0.
        int bigBlind = ArrayUtil.getSmallBlind(hand) * 2;
        if (bigBlind <= 0) {
            bigBlind = 1;
        }
        int strength = handStrength((byte[]) seat.slots[2], (byte[]) table.slots[4]);
        // A fresh roll is taken on every call, so the same seat and hand may choose differently.
        int luck = ArrayUtil.nextRandom(true) % 100;
        byte code;
        int amount;
        if (stack <= 0) {
            // A seat with no chips left can only check.
            code = 1;
            amount = 0;
        } else if (toCall <= 0) {
            // Nothing to call: a strong hand (or a bluff now and then) bets, the rest checks.
            if (strength + luck / 4 > 70 || luck < 5) {
                code = 3;
                amount = bigBlind * (1 + strength / 40);
            } else {
                code = 1;
                amount = 0;
            }
        } else if (toCall >= stack) {
            // Calling would take every chip: only a good hand (or a rare bluff) goes all in.
            if (strength > 55 || luck < 10) {
                code = 5;
                amount = stack;
            } else {
                code = 0;
                amount = 0;
            }
        } else if (strength + luck / 5 > 80) {
            code = 4;
            amount = toCall + bigBlind * (1 + luck % 3);
        } else if (strength > 25 || toCall <= bigBlind || luck < 15) {
            code = 2;
            amount = toCall;
        } else {
            code = 0;
            amount = 0;
        }
        // A bet or raise that needs the whole stack (or more) is an all-in.
        if ((code == 3 || code == 4) && amount >= stack) {
            code = 5;
            amount = stack;
        }
        ByteRange action = (ByteRange) seat.slots[5];
        // The action record is made once per seat and then reused, so later turns write into the
        // same object.
        if (action == null) {
            action = new ByteRange();
            seat.slots[5] = action;
        }
        action.code = code;
        action.value = amount;
    }

    /**
     * A rough strength 0..100 of two hole cards with the board cards shown so far (-1 = no card).
     * A card is suit << 4 | rank, rank 0..12 with 12 the ace. Pairs with the board and a pocket
     * pair count most; before the flop high, suited and connected cards count.
     */
    private static int handStrength(byte[] hole, byte[] board) {
        if (hole == null || hole.length < 2 || hole[0] < 0 || hole[1] < 0) {
            return 0;
        }
        // The low four bits hold the rank, and bits 4 and 5 the suit.
        int firstRank = hole[0] & 0x0f;
        int secondRank = hole[1] & 0x0f;
        int high = firstRank > secondRank ? firstRank : secondRank;
        int low = firstRank > secondRank ? secondRank : firstRank;
        // Example: ace (12) and king (11) give 12 * 2 + 11 = 35, plus 6 when suited and 3 for
        // connected ranks, 44 in all.
        int strength = high * 2 + low;
        if (firstRank == secondRank) {
            // A pocket pair adds 30 plus twice its rank, so a pair of aces reaches 36 + 54 = 90.
            strength += 30 + firstRank * 2;
        }
        // Cards of the same suit share the bits 0x30.
        if ((hole[0] & 0x30) == (hole[1] & 0x30)) {
            strength += 6;
        }
        // Only ranks one apart count as connected; ace and two (12 and 0) do not.
        if (high - low == 1) {
            strength += 3;
        }
        if (board != null) {
            for (int k = 0; k < board.length; k++) {
                if (board[k] < 0) {
                    continue;
                }
                int rank = board[k] & 0x0f;
                // Each hole card that pairs a board card adds more for a higher rank.
                if (rank == firstRank) {
                    strength += 20 + rank;
                }
                if (rank == secondRank) {
                    strength += 20 + rank;
                }
            }
        }
        // The pair, suited and board bonuses together can pass 100, so the sum is capped.
        if (strength > 100) {
            strength = 100;
        }
        return strength;
    }

    /**
     * Shows the seat's last action on its widget in the seat view: widget
     * ((Entity[]) scope.slots[7])[slot] keeps a copy of the action {code, value} in slots[13] and
     * the seat's entry count in slots[14], and its area is redrawn.
     */
    public static void updateCell(byte slot, int count, ByteRange action, Entity scope) {
        Entity[] widgets = (Entity[]) scope.slots[7];
        if (widgets == null || slot < 0 || slot >= widgets.length) {
            return;
        }
        Entity widget = widgets[slot];
        // Only a widget with room for the two records (the seat sprites have 16 slots) keeps them.
        if (widget == null || widget.slots.length < 15) {
            return;
        }
        // A fresh record is made on every call, so the widget's copy does not change when the
        // seat's action record is reused.
        ByteRange shown = new ByteRange();
        if (action != null) {
            BitWriter.copyRecord(action, shown);
        }
        widget.slots[13] = shown;
        // The count is boxed as an Integer because the slots hold objects.
        widget.slots[14] = new Integer(count);
        ArrayUtil.repaintRegion(widget);
    }

    /**
     * Shows the amount of chips just moved to a seat on the pot label that findPotLabel finds: the
     * label's text becomes the decimal amount, as the pot award (kind 87, step 1) writes the pot
     * into the same label and clearPotLabel empties it for the next amount. Without a table view
     * there is no label, and nothing is shown.
     */
    public static void showAmount(int amount, Entity display) {
        if (display == null) {
            return;
        }
        // new ByteString(amount) gives the decimal text, with a '-' for a negative amount.
        ArrayUtil.setText(new ByteString(amount), display);
    }

    /**
     * The user's seat of the game x leads to. A game (kind 105) leads to its table in slots[19],
     * a round (kind 60) to its table in slots[8]; a seat (kinds 74 and 94) is returned as it is.
     * In a table the user sits at ArrayUtil.getUserSeat(), the seat the layout keeps for the
     * player.
     */
    public static Entity userSeatOf(Entity x) {
        if (x == null) {
            return null;
        }
        // A game and a round forward down to their table; the recursion ends at a seat or at a
        // table.
        switch (x.kind) {
            case 105:
                return userSeatOf((Entity) x.slots[19]);
            case 60:
                return userSeatOf((Entity) x.slots[8]);
            case 74:
            case 94:
                return x;
            default:
                return getSlotAt(ArrayUtil.getUserSeat(), x);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sound: bank kind 64 (= ChunkUtil.getSoundBank()), channels kind 3 (slots[1] holder, offset =
    // stopped by the pause), holders (slots[2] = javax.microedition.media.Player).
    // ---------------------------------------------------------------------------------------

    /**
     * Whether the channel's player is running. Only a kind-3 channel has a player; any other
     * object (decideAction passes the profile) plays nothing.
     */
    public static boolean isPlaying(Entity channel) {
        if (channel == null || channel.kind != 3) {
            return false;
        }
        Entity holder = (Entity) channel.slots[1];
        if (holder == null || holder.slots[2] == null) {
            return false;
        }
        // Only the STARTED state counts, so a player that is realized or stopped counts as not
        // playing.
        return ((Player) holder.slots[2]).getState() == Player.STARTED;
    }

    /**
     * Whether the channel was stopped by the pause (stopAndMark sets offset 1, playMedia clears
     * it), so that the resume starts it again.
     */
    public static boolean wasStoppedByPause(Entity channel) {
        return channel.offset != 0;
    }

    /**
     * Closes the holder's player and drops it, the same steps as the failure path of
     * realizePlayer. The caller holds the lock.
     */
    public static void releasePlayer(Entity holder) {
        Player player = (Player) holder.slots[2];
        // The slot is cleared before close, so the holder no longer points at the player even when
        // close throws.
        holder.slots[2] = null;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
                // A player that fails to close is dropped all the same.
            }
        }
    }

    /**
     * Stops playback under the lock. A bank (kind 64) stops each of its channels and a channel
     * table (kind 180, GameCore.getEffectChannels) each of its players; a channel (kind 3) stops its
     * holder's player; a holder stops its own player. Unlike stopAndMark, the channel is not
     * marked for the resume.
     */
    public static void stopAll(Entity e) {
        if (e == null) {
            return;
        }
        // The lock counts re-entry per thread, so the recursive calls for channels take it again
        // without blocking.
        ArrayUtil.acquireLock();
        try {
            // Kinds 64 and 180 both keep their channels in slot 1.
            if (e.kind == 64 || e.kind == 180) {
                Entity[] channels = (Entity[]) e.slots[1];
                if (channels != null) {
                    for (int i = 0; i < channels.length; i++) {
                        stopAll(channels[i]);
                    }
                }
            } else if (e.kind == 3) {
                stopAll((Entity) e.slots[1]);
            } else if (e.slots.length > 2 && e.slots[2] instanceof Player) {
                Player player = (Player) e.slots[2];
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            }
        } catch (Throwable t) {
            // A player that fails to stop is left as it is; the lock is still released below.
        }
        // The release sits outside the try, so a throw inside still lets the lock go; a nested
        // call catches its own throw and releases its own hold first.
        BitWriter.releaseLock();
    }

    /**
     * Whether sound is switched on: the timer of the sound settings root.slots[12].slots[14].
     * Kind 44 plays sample sound 2 when code -54 turns the sound on.
     */
    public static boolean isReady() {
        Entity settings = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14];
        return settings != null && settings.timer != 0;
    }

    // ---------------------------------------------------------------------------------------
    // Statistics (root.slots[12].slots[22], kind 195).
    // ---------------------------------------------------------------------------------------

    /**
     * Whether the statistics are frozen for the game in play: then the saved counters in slots[3]
     * are left alone and ArrayUtil.addToCount counts into the unsaved slots[4] instead of the
     * saved slots[5]. The flag is the record's layer (set for games that do not count).
     */
    public static boolean isFrozen(Entity stats) {
        return stats.layer != 0;
    }

    /**
     * Whether stats counter code has a base to be shown as a percentage of (getPercent): codes
     * 1 to 4 (base 0), 5 (base 20), 17 (base 22) and 19 (base 21). With asPercent false every
     * code is shown raw.
     */
    public static boolean hasPercentBase(byte code, boolean asPercent) {
        if (!asPercent) {
            return false;
        }
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 17:
            case 19:
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Round choice (kind 163, flags = root.slots[12].slots[2], kind 138).
    // ---------------------------------------------------------------------------------------

    /**
     * Whether round is the one in play: int 8 of the chip record, -1 when no round is in play.
     * It is not the per-round open flag (slots[1]), which formatLabel reads itself when this is
     * false.
     */
    public static boolean isRoundInPlay(int round, Entity flags) {
        return GameCore.getIntAt(8, flags) == round;
    }

    /**
     * Whether round is open to play: its flag in the per-round open flags (slots[1]) of the chip
     * record. Round 0 is open from the start.
     */
    public static boolean isRoundOpen(int round, Entity flags) {
        return ((boolean[]) flags.slots[1])[round];
    }

    /**
     * Sets the left inset of a button's text: the horizontal position of the label, held in the
     * short that BitWriter.getSpanIndex names, as formatLabel places labels.
     */
    public static void setMargin(int left, Entity label) {
        // The span index depends on the label, so the inset lands in the short that formatLabel
        // reads.
        ArrayUtil.setSpan(BitWriter.getSpanIndex(label), (short) left, label);
        ArrayUtil.repaintRegion(label);
    }

    /**
     * Shows (v != 0) or hides (v == 0) the pop-up's label after its text was set; ArrayUtil.setState
     * redraws the label's area when this changes.
     */
    public static void setLabelVisible(int v, Entity label) {
        ArrayUtil.setState(v != 0, label);
    }

    // ---------------------------------------------------------------------------------------
    // Screens and events.
    // ---------------------------------------------------------------------------------------

    /**
     * Sets up the part of a table screen that is not a list (ArrayUtil.buildChildren, kind 91): the
     * seat view (kind 6) gets its table of seat widgets, one place for each of the five seats of a
     * table, empty until the seats are placed (BitWriter.isReady tells when all of them are). Its
     * int 0 counts them for ArrayUtil.markAllSeats.
     */
    public static void setup(Entity view) {
        // The five places start empty; int 0 is the count of 5, not how many of them are filled.
        view.slots[7] = new Entity[5];
        State.setInt(0, 5, view);
    }

    /**
     * Opens screen as the modal child of host: its parts are set up (buildChildren), host.slots[7]
     * holds it (the slot closeItem closes and dropSlot reports to), and with redraw set the host's
     * area is redrawn at once.
     */
    public static void pushScreen(Entity screen, boolean redraw, Entity host) {
        ArrayUtil.buildChildren(screen);
        // The screen is built before the host holds it, so the host never points at a screen
        // without its parts.
        host.slots[7] = screen;
        if (redraw) {
            ArrayUtil.repaintRegion(host);
        }
    }

    /**
     * Whether owner is idle: an effect table (kind 98) has no live entry, any other object has no
     * wait pending (timer 0).
     */
    public static boolean isReady(Entity owner) {
        if (owner == null) {
            // No owner at all counts as idle.
            return true;
        }
        if (owner.kind == 98) {
            // For an effect table the list holder's newest entry decides: null means no entry is
            // live.
            return ((Entity) owner.slots[1]).slots[0] == null;
        }
        return owner.timer == 0;
    }

    /**
     * Stores v in the balance object (int 0).
     */
    public static void setSlotValue(int v, Entity balance) {
        State.setInt(0, v, balance);
    }

    /**
     * Brings a display node up to date before it is used again: ArrayUtil.refresh redraws its area
     * (and lays out the label of a kind-130 button).
     */
    public static void resetNode(Entity node) {
        if (node == null) {
            return;
        }
        ArrayUtil.refresh(node);
    }

    /**
     * First step of the pop-up refresh: the pop-up's current area is marked for redrawing before
     * its parts change (n is the part count the callers pass, 4).
     */
    public static void resetBlock(byte n, Entity node) {
        ArrayUtil.repaintRegion(node);
    }

    // ---------------------------------------------------------------------------------------
    // Dirty rectangle (ChunkUtil.dirtyRect): x = limit, y = phase, width = state, height =
    // offset in root coordinates; timer != 0 while it holds a rectangle. The game thread turns it
    // into Canvas.repaint(x, y, w, h) and then sets timer = 0.
    // ---------------------------------------------------------------------------------------

    /**
     * Adds the rectangle to the dirty rectangle as a union. An empty rectangle (zero or negative
     * width or height) adds nothing.
     */
    public static void addDirtyRect(short x, short y, short w, short h, Entity dirty) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A timer of 0 means no rectangle is held yet, so the first one is taken as it is.
        if (dirty.timer == 0) {
            dirty.limit = x;
            dirty.phase = y;
            dirty.state = w;
            dirty.offset = h;
            dirty.timer = 1;
            return;
        }
        // The union is the bounding box. Example: held (10, 10, 20, 20) and new (25, 5, 10, 10)
        // give (10, 5, 25, 25).
        int left = dirty.limit < x ? dirty.limit : x;
        int top = dirty.phase < y ? dirty.phase : y;
        int right = dirty.limit + dirty.state > x + w ? dirty.limit + dirty.state : x + w;
        int bottom = dirty.phase + dirty.offset > y + h ? dirty.phase + dirty.offset : y + h;
        // The box may take in pixels that lie in neither rectangle; they are repainted as well.
        dirty.limit = (short) left;
        dirty.phase = (short) top;
        dirty.state = (short) (right - left);
        dirty.offset = (short) (bottom - top);
    }

    // ---------------------------------------------------------------------------------------
    // Text helpers.
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the end of line `line` in a line table (three ints per line: start, end, width).
     */
    public static void setLineEnd(Entity lines, int line, int pos) {
        ((int[]) lines.slots[1])[3 * line + 1] = pos;
    }

    /**
     * The len characters of name.bytes from start on, one char per byte (0..255).
     */
    public static String bytesToString(ByteString name, int start, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // The mask keeps bytes above 127 as chars 128 to 255 instead of negative values.
            chars[i] = (char) (name.bytes[start + i] & 0xFF);
        }
        return new String(chars);
    }

    /**
     * Writes each char of s as two bytes, high byte first, from out[off] on.
     */
    public static void writeString(String s, byte[] out, int off) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: 'A' (0x0041) becomes the bytes 0x00, 0x41. The caller must leave room for
            // twice the length of s from off on.
            out[off + 2 * i] = (byte) (c >> 8);
            out[off + 2 * i + 1] = (byte) c;
        }
    }

    /**
     * A table of size shorts that numbers the entries from offset on.
     */
    public static short[] toShortTable(int size, int offset) {
        short[] table = new short[size];
        for (int i = 0; i < size; i++) {
            // Example: size 3 with offset 5 gives {5, 6, 7}.
            table[i] = (short) (offset + i);
        }
        return table;
    }

    // ---------------------------------------------------------------------------------------
    // Save stream (kind-90 record handle: slots[1] byte[] buffer, int 1 position, int 2 length of
    // the data, int 3 high mark; a kind-17 buffer: slots[1] byte[], int 0 size, int 1 position).
    // ---------------------------------------------------------------------------------------

    /**
     * Writes one byte at the handle's position and moves the position on. The buffer doubles
     * when it is full; the length and the high mark follow the position when it passes them.
     * Multi-byte values are written through this one byte at a time, most significant first.
     */
    public static void writeByte(byte b, Entity out) {
        byte[] buffer = (byte[]) out.slots[1];
        int pos = GameCore.getIntAt(1, out);
        if (buffer == null || pos >= buffer.length) {
            int size = buffer == null ? 0 : buffer.length;
            // Example: a 40-byte buffer grows to 80, and a buffer under 32 bytes, or none, grows
            // to 64; the loop keeps doubling until pos fits.
            int grown = size < 32 ? 64 : size * 2;
            while (grown <= pos) {
                grown *= 2;
            }
            byte[] bigger = new byte[grown];
            if (buffer != null) {
                System.arraycopy(buffer, 0, bigger, 0, size);
            }
            buffer = bigger;
            out.slots[1] = buffer;
        }
        buffer[pos] = b;
        pos++;
        State.setInt(1, pos, out);
        if (out.kind == 17) {
            // A kind-17 buffer keeps its data size in int 0 (it has only ints 0 and 1), so a write
            // past the end makes the record longer.
            if (pos > GameCore.getIntAt(0, out)) {
                State.setInt(0, pos, out);
            }
        } else if (pos > GameCore.getIntAt(2, out)) {
            State.setInt(2, pos, out);
            State.setInt(3, pos, out);
        }
    }

    /**
     * Puts the save set back to "nothing loaded": save counter (int 1) 0 and no entry marked as
     * changed (timer 0), so a missing or foreign record leaves exactly these values.
     */
    public static void resetHandle(Entity saveSet) {
        State.setInt(1, 0, saveSet);
        Entity[] entries = (Entity[]) saveSet.slots[1];
        int count = GameCore.getIntAt(0, saveSet);
        // Only the first int 0 entries are reset, and never past the end of the array.
        for (int i = 0; entries != null && i < count && i < entries.length; i++) {
            if (entries[i] != null) {
                entries[i].timer = 0;
            }
        }
    }

    /**
     * The game-state part (an index of root.slots[12]) that each entry of the save set holds, in
     * the order ArrayUtil.restorePart restores them; -1 marks an entry that holds none.
     */
    private static final byte[] SAVED_PARTS = {21, 22, -1, -1, 11, 2, 24, 10};

    /**
     * The save at exit: every saved game-state part is written into its buffer of the MIDlet's
     * save set, the buffer is marked as changed, and ArrayUtil.saveOrLoad writes the set into the
     * record store. The sound manager main is saved with the settings record (part 10), whose
     * layout reads it through the settings part.
     */
    public static void saveState(Entity main) {
        Entity saveSet = ((texasholdem09) Engine.app.slots[7]).saveSet;
        Entity gs = (Entity) BitWriter.getRoot().slots[12];
        Entity[] buffers = (Entity[]) saveSet.slots[1];
        for (int i = 0; i < SAVED_PARTS.length; i++) {
            // An entry marked -1 keeps its buffer and its changed flag as they are.
            if (SAVED_PARTS[i] >= 0) {
                // The buffer is rewritten from its start, so it holds exactly the part's record.
                State.setInt(0, 0, buffers[i]);
                State.setInt(1, 0, buffers[i]);
                ArrayUtil.writeRecord(buffers[i], (Entity) gs.slots[SAVED_PARTS[i]]);
                // A timer of 1 marks the buffer as changed, the flag that resetHandle clears
                // again.
                buffers[i].timer = 1;
            }
        }
        // Mode 1 makes saveOrLoad write the set into the record store.
        ArrayUtil.saveOrLoad(1, saveSet);
    }

    /**
     * Whether checkBalance draws from the 15-bit generator (true) or the 31-bit one: the narrow
     * one unless e's timer asks for the wide one.
     */
    public static boolean useNarrowRandom(Entity e) {
        // A null object also uses the narrow generator.
        return e == null || e.timer == 0;
    }
}
