/*
 * Static helpers that drive, draw and save a card-table game built from generic Entity objects.
 * Each Entity is told apart by its kind and carries typed slots and short fields such as offset,
 * limit, phase, layer, state and timer. The step sequences of a hand (seating, blinds, betting
 * turns, board reveal, pot payout, game over) are advanced by update, entered or resumed by
 * updateState, and chained through ChunkUtil.setNextState and scheduleDelay, so update must be
 * called again for every step. Input codes reach handleEvent and painting goes through drawEntity,
 * while writeRecord, writePlayerRecord, readSavedState and saveOrLoad move state to and from a
 * record store in matching field order. Shared state lives in the registry entity at slot 12 of
 * BitWriter.getRoot(), and sound channels and the event queue are guarded by the ticket lock in
 * acquireLock.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static methods and no fields of its own. All state it touches lives in the Entity
 * objects passed in or in objects reached through BitWriter.getRoot(), Engine.globals and
 * ChunkUtil's statics.
 */
public final class ArrayUtil {

    /**
     * Stores a code on the entity. Kind 120 keeps it in timer, but only when GameCore.findIndex
     * accepts it for that entity; any other kind keeps it in layer. This overload takes the short
     * code first. The three-argument setSpan further down writes into the short array in slots[2]
     * instead, so the argument types decide which field changes.
     */
    public static void setSpan(short code, Entity root) {
        if (root.kind != 120) {
            root.layer = code;
            return;
        }

        // An unknown code does not leave the old timer in place; it is replaced by 11. After this
        // call the timer holds either a code findIndex accepted or 11.
        if (GameCore.findIndex(code, root) != -1) {
            root.timer = code;
        }
        else {
            root.timer = 11;
        }
    }

    /**
     * Returns how many ints an array-backed entity holds. Kind 17 keeps its used length in int 0.
     * Every other kind reports the capacity of the int array in slots[1], or 0 when that array is
     * missing. The private ensureCapacity compares this value with the size it needs, and
     * writeRecord uses it as the byte count of a kind-17 buffer.
     */
    public static int getLength(Entity root) {
        if (root.kind != 17) {
            return root.slots[1] == null ? 0 : ((int[])root.slots[1]).length;
        }
        return GameCore.getIntAt(0, root);
    }

    /**
     * Fills bytes[offset] to bytes[offset + len - 1] from the stream held in slots[2] through
     * GameCore.readFully. It returns offset + len so a caller can chain reads; reading 4 bytes at
     * offset 10 returns 14 for the next call.
     */
    public static int writeBytes(Entity root, int len, byte[] bytes, int offset) {
        GameCore.readFully(bytes, offset, len, (Entity)root.slots[2]);
        return offset + len;
    }

    /**
     * Turns sound on or off for the whole game. The sound manager sits in slot 14 of the registry
     * (slot 12 of the root). The two-argument setEnabled stores the flag in its timer and, when
     * turning sound off, stops every voice it owns.
     */
    public static void setEnabled(boolean enabled) {
        Entity soundMgr = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
        setEnabled(enabled, soundMgr);
    }

    /**
     * Gives the table index of the person's own seat: 1 when BitWriter.isReady holds for the
     * profile in registry slot 11, and 4 otherwise. placeEntry uses it to give that seat the
     * kind-169 widget. The pot payout, updateState and filterByte compare seat indexes against it.
     */
    public static byte getUserSeat() {
        return (byte)(BitWriter.isReady((Entity)((Entity)BitWriter.getRoot().slots[12]).slots[11]) ? 1 : 4);
    }

    /**
     * Adds delta to counter index of the int array in slots[3] and clamps the sum to plus or minus
     * 2,140,000,000. A record that ChunkUtil.isFrozen reports is left unchanged. Example: a
     * counter at 2,139,999,998 plus 5 ends at 2,140,000,000. addToCount is the companion that
     * writes to slots 4 or 5 instead.
     */
    public static void addClamped(byte index, int delta, Entity root) {
        if (ChunkUtil.isFrozen(root)) {
            return;
        }

        int[] v = (int[])root.slots[3];
        v[index] += delta;

        if (v[index] >= 2140000000) {
            v[index] = 2140000000;
        }
        else if (v[index] <= -2140000000) {
            v[index] = -2140000000;
        }
    }

    /**
     * Adds child to the Vector in slots[1] of parent at most once; containsChild checks by
     * identity first, so a repeated call still leaves one entry. A kind-21 parent never takes
     * children, and the call then returns without a change.
     */
    public static void addChild(Entity child, Entity parent) {
        if (parent.kind != 21) {
            if (!containsChild(child, parent)) {
                ((Vector)parent.slots[1]).addElement(child);
            }
        }
    }

    /**
     * Sends the same display state to every seat widget of a seat view, from index 0 up to int 0 -
     * 1 of slots[7]. The loop bound is read again on each pass. Each index is narrowed to a byte
     * because the widget array is indexed by seat number.
     */
    public static void markAllSeats(byte state, Entity root) {
        for (int i = 0; i < GameCore.getIntAt(0, root); i++) {
            BitWriter.setDisplayState(state, false, ((Entity[])root.slots[7])[(byte)i]);
        }
    }

    /**
     * Follows the chain of slots[9] links until it reaches an entity of kind 56 and returns that
     * entity's int 0. When the chain ends at null first, the result is -1. loadTableValues and
     * readSavedState treat -1 as no root, and a non-negative result selects template 9 + index.
     */
    private static int findRootIndex(Entity root) {
        if (root.kind != 56) {
            return root.slots[9] != null ? findRootIndex((Entity)root.slots[9]) : -1;
        }

        return GameCore.getIntAt(0, root);
    }

    /**
     * Rebuilds the screen's list state in a fixed order. prepareLinks takes item 0 of slots[6]
     * into slots[13] and refreshes slots[2]. Then the scroll of the view in slots[16] is reset and
     * the list in slots[17] selects the entry whose index is int 6. Only after that does
     * buildDescriptor read the selection of the same list to build its text.
     */
    public static void relayout(Entity root) {
        prepareLinks(root);
        GameCore.resetScroll((Entity)root.slots[16]);
        GameCore.setSelected(GameCore.getIntAt(6, root), true, (Entity)root.slots[17]);
        buildDescriptor(root);
    }

    /**
     * Makes sure a zero-terminated byte string can hold index, growing its array to the next
     * multiple of 16 above index. Example: index 20 gives ((21 >> 4) + 1) << 4 = 32 bytes, and
     * index 14 gives 16. Only bytes up to and including the first zero are copied, and the rest of
     * the new array is zero, so indexOfZero reads the same string. An array that is already large
     * enough is left alone.
     */
    public static void ensureCapacity(int index, ByteString buffer) {
        if (index + 1 > buffer.bytes.length) {
            byte[] old = buffer.bytes;
            // grow to the next multiple of 16 that holds the index
            buffer.bytes = new byte[(index + 1 >> 4) + 1 << 4];
            byte[] grown = buffer.bytes;
            // copy the old contents up to and including the zero terminator
            int pos = 0;
            // The old array must contain a zero byte, because the copy stops only on one.
            while (true) {
                byte value = old[pos];
                grown[pos] = value;
                if (value == 0) {
                    return;
                }
                pos++;
            }
        }
    }

    /**
     * Counts the records of a frame's part table. A kind-51 entity divides the length of its short
     * array in slots[0] by 8 with a right shift, so 64 shorts give 8 records; any other kind asks
     * the entity in its slots[1]. drawEntity treats the count as the number of frame parts, whose
     * fields getPartSrcX (field 0) and getPartBoxHeight (field 7) read.
     */
    public static int getRecordCount(Entity root) {
        if (root.kind != 51) {
            return getRecordCount((Entity)root.slots[1]);
        }
        // each record takes eight shorts
        return ((short[])root.slots[0]).length >> 3;
    }

    /**
     * Tells whether side names the smaller value of the pair from GameCore.getPair. The lower
     * index is 0 when pair[0] is less than or equal to pair[1], and 1 otherwise, so a tie counts
     * as side 0. Example: the pair {7, 3} makes 1 the lower side.
     */
    public static boolean isLowerSide(boolean flag, byte side, Entity root) {
        int[] pair = GameCore.getPair(root);
        int lower;
        if (pair[0] <= pair[1]) {
            lower = 0;
        }
        else {
            lower = 1;
        }
        return lower == side;
    }


    // Advances the scripted sequence of the given entity by one step; the branch is chosen by its kind.
    public static void update(Entity entity) {
        // Each branch keeps its step number in a different short field: kind 0xc2 in layer, 0x24
        // in state (with offset as its done flag), 0x83 in offset, 0x47 in layer, 0x57 in limit,
        // 0x8f in layer, 0x4e in offset, 0xcd in offset, 0x2d in offset, and the last branch in
        // layer. A case that neither sets a next state nor schedules a delay leaves the step
        // unchanged, so the next call repeats it; this is how the waiting steps poll.
        short kind = entity.kind;
        // Kind 0xc2 seats the players. Step 0 marks the panel in registry slot 12 busy and places
        // a widget for every seat of the running game. Step 1 waits until the seat view reports
        // ready, then shows the occupied seats and frees the panel. Step 2 finishes the sequence
        // with mode 2.
        if (kind == 0xc2) {
            Entity seatView = getSeatView((Entity) entity.slots[1]);
            Entity panel = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[12];
            switch ((byte) entity.layer) {
                case 0: {
                    applyBoolean(true, panel);
                    Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
                    int slotCount = getCount((Entity) entity.slots[2]);
                    // Seat indexes are narrowed to byte because ChunkUtil.getSlotAt and placeEntry
                    // take a byte slot number. The count comes from getCount, which for a kind-105
                    // game reads its seat table in slot 19.
                    for (int n = 0; n < slotCount; n++) {
                        byte index = (byte) n;
                        placeEntry(ChunkUtil.getSlotAt(index, owner), index, seatView);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                }
                case 1:
                    // While the seat view is not ready, the break leaves step 1 in place, so the
                    // next update call checks again.
                    if (BitWriter.isReady(seatView)) {
                        GameCore.showOccupiedSeats((Entity) entity.slots[2], seatView);
                        applyBoolean(false, panel);
                        ChunkUtil.setNextState((byte) 2, entity);
                        return;
                    }
                    break;
                case 2:
                    ChunkUtil.finishWithMode((byte) 2, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x24) {
            // Every call in this branch first reloads slot 4 from slot 1 of slot 3, so seat always
            // reflects the current target of slot 3 rather than a cached value.
            if (entity.offset == 0) {
                // Kind 0x24 runs one betting turn. Here slot 3 is the round, slot 1 the table
                // screen and slot 2 the game. offset works as the branch's done flag: once step 12
                // has set it to 1, later calls skip this whole block.
                entity.slots[4] = ((Entity) entity.slots[3]).slots[1];
                Entity seat = (Entity) entity.slots[4];
                Entity seatView = getSeatView((Entity) entity.slots[1]);
                Entity table = (Entity) ((Entity) entity.slots[2]).slots[19];
                switch ((byte) entity.state) {
                    case 0: {
                        resetLayout((Entity) entity.slots[1]);
                        // A non-zero timer on the round means stepState has already run for it
                        // (stepState sets timer first thing), so no turn is taken. A settled round
                        // passes through steps 7 and 8, which open child 21 and wait on the game's
                        // slot 4 timer. Any other round goes straight to step 12, which ends the
                        // sequence.
                        if (((Entity) entity.slots[3]).timer != 0) {
                            applyBoolean(false, entity);
                            if (ChunkUtil.isSettled((Entity) entity.slots[3])) {
                                ChunkUtil.setNextState((byte) 0x7, entity);
                                break;
                            }
                            ChunkUtil.setNextState((byte) 0xc, entity);
                            break;
                        }
                        applyBoolean(true, entity);
                        // A seat that isUserSeat rejects (any kind but 94) goes to step 1, unless
                        // entry 13 of the registry's slot 4 array is enabled. A kind-94 seat, or
                        // any seat while that entry is enabled, chooses its action here and moves
                        // to step 3. Step 3 waits for the seat view and then opens child 12.
                        if (!isUserSeat(seat) && !ChunkUtil.isEnabledSlot(((Entity[]) ((Entity) BitWriter.getRoot().slots[12]).slots[4])[13])) {
                            ChunkUtil.setNextState((byte) 0x1, entity);
                            break;
                        }
                        byte stage = (byte) ((Entity) entity.slots[3]).offset;
                        // Level 3 bypasses the mapIndex lookup and the seat's flag table, so it
                        // always takes layer 1; any other level indexes slot 8 of the seat through
                        // mapIndex.
                        if (stage != 3) {
                            byte street = GameCore.stageIndex(stage);
                            // A false entry in the seat's flag table leaves layer 0 and does not
                            // change state, so state 0 repeats on the next call.
                            if (!((boolean[]) seat.slots[8])[street]) {
                                entity.layer = 0;
                                break;
                            }
                        }
                        entity.layer = 1;
                        ChunkUtil.chooseAction((Entity) entity.slots[3], seat);
                        ChunkUtil.setNextState((byte) 0x3, entity);
                        break;
                    }
                    // Step 1 repeats the stage flag test of step 0. A seat whose flag is false
                    // keeps layer 0 and stays in step 1 until the test passes.
                    case 1: {
                        if ((byte) ((Entity) entity.slots[3]).offset != 3) {
                            byte street = GameCore.stageIndex((byte) ((Entity) entity.slots[3]).offset);
                            if (!((boolean[]) seat.slots[8])[street]) {
                                entity.layer = 0;
                                break;
                            }
                        }
                        entity.layer = 1;
                        ChunkUtil.chooseAction((Entity) entity.slots[3], seat);
                        Entity game = (Entity) entity.slots[2];
                        // limit becomes 1 only when the seat's own range code is 5 and the range
                        // level times 100 reaches game value 1; for example level 3 gives 300,
                        // so game value 250 sets limit and 400 does not.
                        entity.limit = (short) (((ByteRange) seat.slots[5]).code == 0x5 && ChunkUtil.getPendingAction(seat).value * 100 >= GameCore.getIntAt(1, game) ? 1 : 0);
                        byte actionCode = ChunkUtil.getPendingAction(seat).code;
                        int amount = ChunkUtil.getPendingAction(seat).value * 100;
                        boolean allIn = ((ByteRange) seat.slots[5]).code == 0x5;
                        boolean exceeded;
                        // exceeded is false only when the seat's code is not 5 and every per-code
                        // test passes: code 2 needs amount below game value 3, code 4 needs amount at
                        // most game value 5 (inclusive, unlike the others), code 3 needs amount
                        // below game value 2, and code 0 compares the seat's value 1 against
                        // game value 4 instead of amount.
                        if (!allIn && (actionCode != 0x2 || amount < GameCore.getIntAt(3, game)) && (actionCode != 0x4 || amount <= GameCore.getIntAt(5, game))
                                && (actionCode != 0x3 || amount < GameCore.getIntAt(2, game)) && (actionCode != 0 || GameCore.getIntAt(1, seat) <= GameCore.getIntAt(4, game))) {
                            exceeded = false;
                        } else {
                            exceeded = true;
                        }
                        // phase stores the exceeded result and limit the earlier code-5 test. Step
                        // 2 reads both later: it opens child 8 when limit is set, and child 9 only
                        // when limit is clear and phase is set.
                        entity.phase = (short) (exceeded ? 1 : 0);
                        // With neither flag set there is nothing to show, so step 2 follows at
                        // once. Otherwise the seat's slot flag is set while the game's layer is 0,
                        // and step 2 follows after a 1000 delay from scheduleDelay.
                        if (entity.limit == 0 && entity.phase == 0) {
                            ChunkUtil.setNextState((byte) 0x2, entity);
                            break;
                        }
                        if (((Entity) entity.slots[2]).layer == 0) {
                            BitWriter.setSlotFlag(BitWriter.findSlotIndex(seat, table), true, seatView);
                        }
                        ChunkUtil.scheduleDelay((byte) 2, 1000, entity);
                        break;
                    }
                    // Step 2 depends on the game in slot 2. With a non-zero game layer no child is
                    // opened; the slot flag is cleared only when bit 0x2 of the seat widget's
                    // short 3 is set (isFlag3Set). With game layer 0, child 8 or child 9 opens as
                    // limit and phase say. Both paths end in step 5.
                    case 2:
                        if (((Entity) entity.slots[2]).layer != 0) {
                            byte slot = BitWriter.findSlotIndex(seat, table);
                            if (isFlag3Set(((Entity[]) seatView.slots[7])[slot])) {
                                BitWriter.setSlotFlag(slot, false, seatView);
                            }
                        } else if (entity.limit != 0) {
                            ensureChild((byte) 0x8, entity);
                        } else if (entity.phase != 0) {
                            ensureChild((byte) 0x9, entity);
                        }
                        ChunkUtil.setNextState((byte) 0x5, entity);
                        break;
                    // Step 3 waits until the seat view is no longer busy. It then gives the seat a
                    // fresh, empty ByteRange as its pending action, opens child 12 and moves to
                    // step 4. No case handles step 4, so the sequence rests there until something
                    // outside update changes its state.
                    case 3:
                        if (!ChunkUtil.isBusy(seatView)) {
                            ByteRange noAction = new ByteRange();
                            GameCore.setAction(noAction, seat);
                            ChunkUtil.setNextState((byte) 0x4, entity);
                            ensureChild((byte) 0xc, entity);
                        }
                        break;
                    // Step 5 applies the chosen action to the round, repaints the table screen and
                    // updates the seat's cell with its entry count and pending action. It then
                    // writes the new pot total from BitWriter.totalBets into the pot label. Action
                    // codes 3, 4 and 5 also clear all slot flags of the seat view before the cell
                    // is updated.
                    case 5: {
                        BitWriter.applyAction((Entity) entity.slots[3]);
                        Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
                        byte slot = BitWriter.findSlotIndex(seat, owner);
                        ByteRange range = ChunkUtil.getPendingAction(seat);
                        byte code = ChunkUtil.getPendingAction(seat).code;
                        GameCore.repaintTableScreen(entity);
                        if (code == 0x3 || code == 0x4 || code == 0x5) {
                            BitWriter.clearSlotFlags(seatView);
                        }
                        ChunkUtil.updateCell(slot, ChunkUtil.countEntries(seat), range, seatView);
                        Entity potDisplay = GameCore.getPotDisplay((Entity) entity.slots[1]);
                        int potTotal = BitWriter.totalBets(owner);
                        Entity potLabel = (Entity) potDisplay.slots[1];
                        setText(new ByteString(potTotal), potLabel);
                        // -1 is passed as the delay for commands, in contrast to 1000 for other
                        // seats.
                        int delay = -1;
                        if (!isUserSeat(seat)) {
                            delay = 1000;
                        }
                        // A seat whose entry count is 2 plays cue 21 and goes to step 6 instead of
                        // back to step 0. Any other seat returns to step 0 after the delay chosen
                        // above.
                        if (ChunkUtil.countEntries(seat) == 2) {
                            ChunkUtil.playCue((byte) 0x15, entity);
                            ChunkUtil.setNextState((byte) 0x6, entity);
                            break;
                        }
                        ChunkUtil.scheduleDelay((byte) 0, delay, entity);
                        break;
                    }
                    // With a non-zero game layer, step 6 ends the running entries of the effect
                    // table in slot 0 through the one-argument notifyOwner, then returns to step
                    // 0.
                    case 6:
                        if (((Entity) entity.slots[2]).layer != 0) {
                            notifyOwner((Entity) entity.slots[0]);
                        }
                        ChunkUtil.setNextState((byte) 0, entity);
                        break;
                    // Steps 7, 9 and 10 each open one child (21, 7 or 17) and move on. Step 7 goes
                    // to 8, which waits until isWaitOver holds for the game's slot 4 and then
                    // reaches step 12. Steps 9 and 10 both go to step 3.
                    case 7:
                        ensureChild((byte) 0x15, entity);
                        ChunkUtil.setNextState((byte) 0x8, entity);
                        break;
                    case 8:
                        if (GameCore.isWaitOver((Entity) ((Entity) entity.slots[2]).slots[4])) {
                            ChunkUtil.setNextState((byte) 0xc, entity);
                        }
                        break;
                    case 9:
                        ensureChild((byte) 0x7, entity);
                        ChunkUtil.setNextState((byte) 0x3, entity);
                        break;
                    case 10:
                        ensureChild((byte) 0x11, entity);
                        ChunkUtil.setNextState((byte) 0x3, entity);
                        break;
                    // Step 11 lights the other seats and clears the layout only while the game's
                    // layer is 0, then goes to step 3 like steps 9 and 10.
                    case 11:
                        if (((Entity) entity.slots[2]).layer == 0) {
                            GameCore.setOtherSeatsHighlight(true, (byte) -1, seatView);
                            resetLayout((Entity) entity.slots[1]);
                        }
                        ChunkUtil.setNextState((byte) 0x3, entity);
                        break;
                    case 12:
                        entity.offset = 1;
                        break;
                    default:
                        break;
                }
                // The done test sits after the switch, so the call that reaches step 12 also runs
                // finishBettingRound at once instead of one call later.
                if (entity.offset != 0) {
                    ChunkUtil.finishBettingRound(entity);
                }
            }
        } else if (kind == 0x83) {
            // Kind 0x83 pays a single winner. Step 0 shows the winner's amount, attaches the item
            // to its seat and waits before step 1, which finishes with mode 9. slots[4] must
            // already hold the winner; updateState (kind 131) stores it there.
            switch ((byte) entity.offset) {
                case 0: {
                    Entity table = (Entity) ((Entity) entity.slots[2]).slots[19];
                    Entity seatView = getSeatView((Entity) entity.slots[1]);
                    byte winnerSlot = BitWriter.findSlotIndex((Entity) entity.slots[4], table);
                    Entity data = BitWriter.getSlotEntity(((Entity[]) seatView.slots[7])[winnerSlot]);
                    // The amount shown is the winner's int 2 less what the seat widget already
                    // shows, with a negative shown value counted as 0. Example: an int 2 of 1500
                    // and a shown 300 make showAmount display 1200.
                    ChunkUtil.showAmount(GameCore.getIntAt(2, (Entity) entity.slots[4]) - clampToZero(ChunkUtil.getShownAmount(data)), ChunkUtil.findPotLabel());
                    ChunkUtil.attachItem(winnerSlot, (Entity) entity.slots[4], seatView);
                    int delay;
                    // layer is 1 only when updateState posed a winner outside the person's seat.
                    // The wait before step 1 is then 500; otherwise it is 0.
                    if (entity.layer != 0) {
                        delay = 500;
                    } else {
                        delay = 0;
                    }
                    ChunkUtil.playCue((byte) 24, entity);
                    ChunkUtil.scheduleDelay((byte) 1, delay, entity);
                    return;
                }
                case 1:
                    ChunkUtil.finishWithMode((byte) 9, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x47) {
            // Kind 0x47 reveals board cards for the stage kept in the round's offset. Stage 4
            // opens three cards, and stages 6 and 8 one each. Each stage moves the round to the
            // next betting stage (5, 7 or 9) before BitWriter.openBettingRound.
            byte stage = (byte) ((Entity) entity.slots[3]).offset;
            // 25 marks that no level case matched; only a matched case changes it, and only then
            // is the sound played below.
            int soundId = 25;
            boolean settled = ChunkUtil.isSettled((Entity) entity.slots[3]);
            // Slots are released when the round is settled or at level 4; buttonSlot is released
            // only when settled, and smallBlindSlot and bigBlindSlot are skipped when they coincide
            // with buttonSlot so that no slot is released twice.
            if (settled || stage == 0x4) {
                Entity seatView = getSeatView((Entity) entity.slots[1]);
                Entity table = (Entity) ((Entity) entity.slots[2]).slots[19];
                byte buttonSlot = BitWriter.findSlotIndex((Entity) ((Entity) entity.slots[3]).slots[4], table);
                byte smallBlindSlot = BitWriter.findSlotIndex((Entity) ((Entity) entity.slots[3]).slots[13], table);
                byte bigBlindSlot = BitWriter.findSlotIndex((Entity) ((Entity) entity.slots[3]).slots[12], table);
                if (buttonSlot != smallBlindSlot) {
                    GameCore.clearSeatHighlight(smallBlindSlot, seatView);
                }
                if (buttonSlot != bigBlindSlot) {
                    GameCore.clearSeatHighlight(bigBlindSlot, seatView);
                }
                if (settled) {
                    GameCore.clearSeatHighlight(buttonSlot, seatView);
                }
            }
            switch ((byte) entity.layer) {
                case 0: {
                    int cue = -1;
                    Entity board = (Entity) ((Entity) entity.slots[1]).slots[17];
                    int firstCard = 1;
                    int endCard = 0;
                    switch (stage) {
                        case 0x4: {
                            soundId = 8;
                            Entity round = (Entity) entity.slots[3];
                            // Slot 8 of the round is released three times at level 4, while
                            // levels 6 and 8 release it once.
                            for (int i = 0; i < 3; ++i) {
                                ChunkUtil.revealNextCard((Entity) round.slots[8]);
                            }
                            // While the person is still in the hand, stage 4 records the stage in
                            // the statistics record (registry slot 22): addClamped index 2 and
                            // addToCount index 1. One more count goes to index 2, 3 or 4, by
                            // whether the person's seat is the round's slot 12 (posts code 7 in
                            // kind 0x2d), slot 13 (posts code 6) or neither.
                            Entity statsRecord = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];
                            if (GameCore.isInGame(ChunkUtil.userSeatOf(GameCore.getSeatTable()))) {
                                Entity root = BitWriter.getRoot();
                                Entity currentRound = Support.getRound();
                                Entity target = ChunkUtil.userSeatOf((Entity) GameCore.getRunningGame((Entity) ((Entity) root.slots[12]).slots[8]).slots[19]);
                                addClamped((byte) 2, 1, statsRecord);
                                addToCount((byte) 1, 1, statsRecord);
                                if (currentRound.slots[12] == target) {
                                    addToCount((byte) 2, 1, statsRecord);
                                } else if (currentRound.slots[13] == target) {
                                    addToCount((byte) 3, 1, statsRecord);
                                } else {
                                    addToCount((byte) 4, 1, statsRecord);
                                }
                            }
                            // offset 5 is set before openBettingRound, so stepState, when it runs,
                            // moves the round from 5 to 6. Stages 6 and 8 do the same with offsets
                            // 7 and 9.
                            round.offset = 5;
                            BitWriter.openBettingRound(round);
                            // stepState runs only when the round is not full after openBettingRound.
                            if (!BitWriter.isFull(round)) {
                                stepState(round);
                            }
                            showBoardCards((byte) 0x2, board);
                            firstCard = 0x1;
                            endCard = 0x3;
                            cue = 0xf;
                            break;
                        }
                        case 0x6: {
                            soundId = 6;
                            Entity round = (Entity) entity.slots[3];
                            ChunkUtil.revealNextCard((Entity) round.slots[8]);
                            round.offset = 7;
                            BitWriter.openBettingRound(round);
                            if (!BitWriter.isFull(round)) {
                                stepState(round);
                            }
                            showBoardCards((byte) 0x3, board);
                            firstCard = 0x4;
                            endCard = 0x4;
                            cue = 0x10;
                            break;
                        }
                        // Stage 8 counts addToCount index 6 and addClamped index 3 for the person
                        // while still in the hand, then moves the round to offset 9. From offset
                        // 9, stepState rebuilds the pot table and goes on to offset 10.
                        case 0x8: {
                            soundId = 6;
                            Entity round = (Entity) entity.slots[3];
                            ChunkUtil.revealNextCard((Entity) round.slots[8]);
                            Entity statsRecord = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];
                            if (GameCore.isInGame(ChunkUtil.userSeatOf(GameCore.getSeatTable()))) {
                                addToCount((byte) 6, 1, statsRecord);
                                addClamped((byte) 3, 1, statsRecord);
                            }
                            round.offset = 9;
                            BitWriter.openBettingRound(round);
                            if (!BitWriter.isFull(round)) {
                                stepState(round);
                            }
                            showBoardCards((byte) 0x4, board);
                            firstCard = 0x5;
                            endCard = 0x5;
                            cue = 0x11;
                            break;
                        }
                        default:
                            break;
                    }
                    // The board bytes come from slots[4] of the game's seat table. fillCell writes
                    // each one into the board view, which is slots[17] of the table screen.
                    byte[] boardCards = (byte[]) ((Entity) ((Entity) entity.slots[2]).slots[19]).slots[4];
                    // Fills cells firstCard-1 up to endCard-1 from the owner's byte column; for level 4
                    // that is cells 0 to 2, for level 6 cells 3, and for level 8 cell 4. With no
                    // matching level firstCard is 1 and endCard is 0, so nothing is filled, but cue
                    // stays -1 and is still scheduled.
                    for (int i = firstCard - 1; i < endCard; ++i) {
                        ChunkUtil.fillCell((byte) i, boardCards[i], board);
                    }
                    // Step 1 is set before the mode-4 finish, and no case in this branch handles
                    // layer 1; the default only breaks.
                    ChunkUtil.setNextState((byte) 1, entity);
                    ChunkUtil.playCue((byte) cue, entity);
                    ChunkUtil.finishWithMode((byte) 4, entity);
                    break;
                }
                default:
                    break;
            }
            if (25 != soundId) {
                Entity soundMgr = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14];
                BitWriter.playSound(soundId, false, soundMgr);
            }
        } else if (kind == 0x57) {
            // Kind 0x57 pays the pots one at a time and keeps its step in limit. Step 0 clears
            // slot flags and target markers. While int 3 of the seat table (the pot row count
            // rebuildTable stores) is positive, it waits 600 before step 1; otherwise step 7
            // follows after 1000 and ends with mode 8. Steps 1 to 6 show the pot, mark winners,
            // collect and pay them, then return to step 0.
            Entity seatView = getSeatView((Entity) entity.slots[1]);
            Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
            int count = getCount(owner);
            boolean done = false;
            switch ((byte) entity.limit) {
                case 0:
                    entity.layer = 0;
                    BitWriter.clearSlotFlags(seatView);
                    BitWriter.clearTargetMarkers(seatView);
                    if (GameCore.getIntAt(3, owner) > 0) {
                        ChunkUtil.scheduleDelay((byte) 1, 600, entity);
                        break;
                    }
                    ChunkUtil.scheduleDelay((byte) 7, 1000, entity);
                    resetLayout((Entity) entity.slots[1]);
                    break;
                case 1: {
                    Entity potDisplay = GameCore.getPotDisplay((Entity) entity.slots[1]);
                    // valueAt reads pot index int 3 - 1, so pots are paid from the highest row
                    // down. With three rows, the first pass shows row 2.
                    int value = BitWriter.valueAt(GameCore.getIntAt(3, owner) - 1, owner);
                    Entity potLabel = (Entity) potDisplay.slots[1];
                    setText(new ByteString(value), potLabel);
                    ChunkUtil.setNextState((byte) 2, entity);
                    break;
                }
                case 2:
                    // For each of count seats, nextTarget takes the next entry from the source in
                    // slots[3]. When GameCore.compare of the source's int 2 with the target's int
                    // 3 is positive, the target gets status 3. Otherwise it gets status 5 and the
                    // source's int 2 takes the target's int 3, so later targets are compared with
                    // that value.
                    for (int n = 0; n < count; n++) {
                        Entity source = (Entity) entity.slots[3];
                        Entity target = BitWriter.nextTarget(source);
                        if (target != null) {
                            if (GameCore.compare(GameCore.getIntAt(2, source), GameCore.getIntAt(3, target)) > 0) {
                                ChunkUtil.setStatus((byte) 3, target);
                            } else {
                                ChunkUtil.setStatus((byte) 5, target);
                                State.setInt(2, GameCore.getIntAt(3, target), source);
                            }
                        }
                    }
                    ChunkUtil.setNextState((byte) 3, entity);
                    break;
                case 3:
                    // Step 3 waits on the game's slot 4 timer unless offset is set. updateState
                    // (kind 87) sets offset when GameCore.isLocalPlayerOut holds for the seat
                    // table, and step 4 computes it again.
                    if (entity.offset == 0 && !GameCore.isWaitOver((Entity) ((Entity) entity.slots[2]).slots[4])) {
                        break;
                    }
                    ChunkUtil.setNextState((byte) 4, entity);
                    break;
                case 4:
                    entity.offset = (short) (GameCore.isLocalPlayerOut((Entity) ((Entity) entity.slots[2]).slots[19]) ? 1 : 0);
                    // collect fills the Vector in slots[4] with the winners of pot int 3 - 1. Step
                    // 5 reads the Vector and then empties it.
                    BitWriter.collect((Vector) entity.slots[4], GameCore.getIntAt(3, owner) - 1, owner);
                    ChunkUtil.playCue((byte) 14, entity);
                    ensureChild((byte) 14, entity);
                    ChunkUtil.setNextState((byte) 5, entity);
                    break;
                case 5: {
                    short fastMode = ((Entity) entity.slots[2]).layer;
                    int delay = 0;
                    if (fastMode == 0) {
                        // While the game's layer is 0, every winner outside the person's seat is
                        // posed with its int 2 amount and sets layer to 1, which raises the
                        // following pauses to 250 and 500. The pot is paid before the amount is
                        // shown. showAmount uses the last winner in the vector, so the vector must
                        // hold at least one winner here.
                        Entity last = null;
                        byte lastSlot = -1;
                        byte userSlot = getUserSeat();
                        for (int n = 0; n < ((Vector) entity.slots[4]).size(); n++) {
                            Entity item = (Entity) ((Vector) entity.slots[4]).elementAt(n);
                            last = item;
                            byte slot = BitWriter.findSlotIndex(item, owner);
                            lastSlot = slot;
                            // Targets in the user's slot get no pose, and layer becomes 1 only
                            // if some other slot was posed, which later lengthens the pauses.
                            if (slot != userSlot) {
                                BitWriter.applyPose(slot, true, GameCore.getIntAt(2, item), true, seatView);
                                entity.layer = 1;
                            }
                        }
                        GameCore.setPhase((byte) 1);
                        BitWriter.payPot((Vector) entity.slots[4], GameCore.getIntAt(3, owner) - 1, owner);
                        Entity data = BitWriter.getSlotEntity(((Entity[]) seatView.slots[7])[lastSlot]);
                        ChunkUtil.showAmount(GameCore.getIntAt(2, last) - clampToZero(ChunkUtil.getShownAmount(data)), ChunkUtil.findPotLabel());
                        for (int n = 0; n < ((Vector) entity.slots[4]).size(); n++) {
                            Entity item = (Entity) ((Vector) entity.slots[4]).elementAt(n);
                            ChunkUtil.attachItem(BitWriter.findSlotIndex(item, owner), item, seatView);
                        }
                        if (entity.layer != 0) {
                            delay = 250;
                        } else {
                            delay = 0;
                        }
                    } else {
                        BitWriter.payPot((Vector) entity.slots[4], GameCore.getIntAt(3, owner) - 1, owner);
                    }
                    // Emptying the vector after scheduling leaves it clear for the next pot's
                    // collect in step 4.
                    ChunkUtil.scheduleDelay((byte) 6, delay, entity);
                    ((Vector) entity.slots[4]).removeAllElements();
                    break;
                }
                case 6: {
                    int delay;
                    if (entity.layer != 0) {
                        delay = 500;
                    } else {
                        delay = 0;
                    }
                    if (((Entity) entity.slots[2]).layer == 0) {
                        ChunkUtil.playCue((byte) 24, entity);
                    }
                    ChunkUtil.scheduleDelay((byte) 0, delay, entity);
                    break;
                }
                case 7:
                    done = true;
                    break;
                default:
                    break;
            }
            if (done) {
                ChunkUtil.finishWithMode((byte) 8, entity);
            }
        } else if (kind == 0x8f) {
            // Kind 0x8f plays cue 13 and, on the next call, finishes with mode 4.
            switch ((byte) entity.layer) {
                case 0:
                    ChunkUtil.playCue((byte) 13, entity);
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                case 1:
                    ChunkUtil.finishWithMode((byte) 4, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x4e) {
            // Kind 0x4e settles the end of a game. Step 0 writes the result into the statistics
            // entity (registry slot 2) unless the profile in slot 11 is finished. Step 1 opens the
            // win pop-up or waits 2000. Step 2 clears the game and sends -86 or -88 to the table
            // screen; createForId turns both into the round choice screen.
            Entity root = BitWriter.getRoot();
            Entity profile = (Entity) ((Entity) root.slots[12]).slots[11];
            switch ((byte) entity.offset) {
                case 0: {
                    int won;
                    // The game counts as won when the person's seat in the game's seat table still
                    // has a positive int 2. layer keeps that result for step 1.
                    if (GameCore.getIntAt(2, ChunkUtil.userSeatOf((Entity) ((Entity) entity.slots[2]).slots[19])) > 0) {
                        won = 1;
                    } else {
                        won = 0;
                    }
                    entity.layer = (short) won;
                    if (!ChunkUtil.isFinished(profile)) {
                        if (entity.layer != 0) {
                            int gain = GameCore.getIntAt(1, (Entity) ((Entity) entity.slots[2]).slots[19]);
                            Entity stats = (Entity) ((Entity) root.slots[12]).slots[2];
                            Entity current = (Entity) ((Entity) root.slots[12]).slots[11];
                            // A profile whose int 1 is 3 stores a fixed 1,000,000 in stats int 0
                            // and 5 in int 9. A place-paying profile stores 0 in int 2, the lookup
                            // for its slot kind at place 0 in int 0, and 1 in int 4. Any other
                            // profile copies stats int 3 into int 0.
                            if (GameCore.getIntAt(1, current) == 3) {
                                State.setInt(0, 1000000, stats);
                                State.setInt(9, 5, (Entity) ((Entity) root.slots[12]).slots[2]);
                            } else if (ChunkUtil.paysByPlace(current)) {
                                State.setInt(2, 0, stats);
                                State.setInt(0, GameCore.lookup(BitWriter.getSlotKind(current), 0), stats);
                                State.setInt(4, 1, stats);
                            } else {
                                State.setInt(0, GameCore.getIntAt(3, stats), stats);
                            }
                            if (!BitWriter.isLocked(current)) {
                                // special repeats the int 1 == 3 test above. The gain from the
                                // seat table's int 1 is therefore kept in stats int 1 only for an
                                // unlocked profile whose int 1 is not 3.
                                int special;
                                if (GameCore.getIntAt(1, current) == 3) {
                                    special = 1;
                                } else {
                                    special = 0;
                                }
                                if (special == 0 && !ChunkUtil.isFinished(current)) {
                                    State.setInt(1, gain, stats);
                                }
                            }
                            refresh(stats);
                            GameCore.markChanged(stats);
                        } else {
                            Entity stats = (Entity) ((Entity) root.slots[12]).slots[2];
                            Entity current = (Entity) ((Entity) root.slots[12]).slots[11];
                            // On a loss, a place-paying profile at level 3 records the finishing
                            // place in stats int 2, the lookup for that place in int 0, and 2 in
                            // int 4. At any other level only int 4 changes, to 3. Every loss then
                            // sets int 3 to -1 and resets the score.
                            if (ChunkUtil.paysByPlace(current)) {
                                if (BitWriter.getLevel(current) == 3) {
                                    State.setInt(2, GameCore.finishingPlace((Entity) GameCore.getRunningGame((Entity) ((Entity) root.slots[12]).slots[8]).slots[19]),
                                            stats);
                                    State.setInt(0, GameCore.lookup(BitWriter.getSlotKind(current), GameCore.getIntAt(2, stats)), stats);
                                    State.setInt(4, 2, stats);
                                } else {
                                    State.setInt(4, 3, stats);
                                }
                            }
                            State.setInt(3, -1, stats);
                            GameCore.resetScore(stats);
                            refresh(stats);
                            GameCore.markChanged(stats);
                        }
                        GameCore.markChanged((Entity) ((Entity) root.slots[12]).slots[22]);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                }
                case 1: {
                    int delay = 2000;
                    // A win waits with delay -1 after spawning child 18; otherwise state 2 follows
                    // after 2000.
                    if (entity.layer != 0) {
                        ensureChild((byte) 18, entity);
                        delay = -1;
                    }
                    ChunkUtil.scheduleDelay((byte) 2, delay, entity);
                    return;
                }
                case 2:
                    // Step 2 resets the statistics, the running game and the counters before
                    // sending the screen event, so the next screen starts from a cleared game.
                    GameCore.resetStats((Entity) ((Entity) root.slots[12]).slots[2]);
                    GameCore.clearRunningGame((Entity) ((Entity) root.slots[12]).slots[8]);
                    GameCore.resetGameCounters((Entity) ((Entity) root.slots[12]).slots[22]);
                    if (ChunkUtil.isFinished(profile)) {
                        handleEvent(-86, (Entity) entity.slots[1]);
                    } else {
                        handleEvent(-88, (Entity) entity.slots[1]);
                    }
                    ChunkUtil.setNextState((byte) 3, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0xcd) {
            // Kind 0xcd steps through 0 to 4. While layer is 0, step 0 opens child 13 and plays
            // sound 18 plus the profile's slot kind; updateState sets layer to 1 for a resumed
            // sequence, which skips both. Steps 1 and 2 play cues 18 and 19, step 3 opens child 15
            // for a level-2 profile, and step 4 finishes with mode 1.
            switch ((byte) entity.offset) {
                case 0:
                    if (entity.layer == 0) {
                        ensureChild((byte) 13, entity);
                        playSoundEffect(18 + BitWriter.getSlotKind((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11]), false,
                                (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14]);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                case 1:
                    ChunkUtil.playCue((byte) 18, entity);
                    ChunkUtil.setNextState((byte) 2, entity);
                    return;
                case 2:
                    ChunkUtil.playCue((byte) 19, entity);
                    ChunkUtil.setNextState((byte) 3, entity);
                    return;
                case 3:
                    Entity profile = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11];
                    if (BitWriter.getLevel(profile) == 2 && entity.layer == 0) {
                        ensureChild((byte) 15, entity);
                    }
                    ChunkUtil.setNextState((byte) 4, entity);
                    return;
                case 4:
                    ChunkUtil.finishWithMode((byte) 1, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x2d) {
            // Kind 0x2d posts the blinds. Step 0 waits on the game's slot 3 timer. Step 1 posts
            // them unless layer is 1, which updateState sets for a resumed sequence. Step 2
            // updates both blind seats' cells and repaints, step 3 opens child 16, and step 4
            // finishes with mode 3.
            Entity table = (Entity) ((Entity) entity.slots[2]).slots[19];
            boolean done = false;
            switch ((byte) entity.offset) {
                case 0:
                    if (GameCore.isWaitOver((Entity) ((Entity) entity.slots[2]).slots[3])) {
                        ChunkUtil.setNextState((byte) 1, entity);
                    }
                    break;
                case 1:
                    if (entity.layer == 0) {
                        Entity round = (Entity) entity.slots[3];
                        round.offset = 1;
                        // One ByteRange carries both blinds: first code 6 with the small amount
                        // for the seat in round slot 13, then, after applyAction has used it, code
                        // 7 with the big amount for slot 12.
                        ByteRange blind = new ByteRange();
                        blind.code = 6;
                        // Both levels are capped: the first at getSmallBlind of slot 14, the second
                        // at getBigBlind of slot 14; for example a value 2 of 9 with a cap of 5
                        // gives level 5.
                        if (GameCore.getIntAt(2, (Entity) round.slots[13]) < getSmallBlind((Entity) round.slots[14])) {
                            blind.value = GameCore.getIntAt(2, (Entity) round.slots[13]);
                        } else {
                            blind.value = getSmallBlind((Entity) round.slots[14]);
                        }
                        GameCore.setAction(blind, (Entity) round.slots[13]);
                        // Before each applyAction, the seat in slots[1] moves to slots[5] and the
                        // posting seat becomes slots[1], the current seat that submitChoice and
                        // applyAction work on.
                        round.slots[5] = round.slots[1];
                        round.slots[1] = round.slots[13];
                        BitWriter.applyAction(round);
                        blind.code = 7;
                        if (GameCore.getIntAt(2, (Entity) round.slots[12]) < BitWriter.getBigBlind((Entity) round.slots[14])) {
                            blind.value = GameCore.getIntAt(2, (Entity) round.slots[12]);
                        } else {
                            blind.value = BitWriter.getBigBlind((Entity) round.slots[14]);
                        }
                        GameCore.setAction(blind, (Entity) round.slots[12]);
                        round.slots[5] = round.slots[1];
                        round.slots[1] = round.slots[12];
                        BitWriter.applyAction(round);
                        // When the round is full it is set to offset 3 and committed; when it is
                        // not (any longer), stepState closes the betting, so blinds that leave
                        // nobody to act move stage 1 on to the flop.
                        if (BitWriter.isFull(round)) {
                            round.offset = 3;
                            BitWriter.openBettingRound(round);
                        }
                        if (!BitWriter.isFull(round)) {
                            stepState(round);
                        }
                    }
                    // An active round waits 2500 in state 3 before state 2; otherwise state 2
                    // follows at once.
                    if (isTimerRunning((Entity) entity.slots[3])) {
                        ChunkUtil.scheduleDelay((byte) 3, 2500, entity);
                    } else {
                        ChunkUtil.setNextState((byte) 2, entity);
                    }
                    break;
                case 2: {
                    Entity seatView = getSeatView((Entity) entity.slots[1]);
                    Entity smallBlind = (Entity) ((Entity) entity.slots[3]).slots[13];
                    Entity bigBlind = (Entity) ((Entity) entity.slots[3]).slots[12];
                    byte smallBlindSlot = BitWriter.findSlotIndex(smallBlind, table);
                    // The big blind's cell is updated before the small blind's, both in the same seat
                    // view.
                    ChunkUtil.updateCell(BitWriter.findSlotIndex(bigBlind, table), ChunkUtil.countEntries(bigBlind), ChunkUtil.getPendingAction(bigBlind), seatView);
                    ChunkUtil.updateCell(smallBlindSlot, ChunkUtil.countEntries(smallBlind), ChunkUtil.getPendingAction(smallBlind), seatView);
                    // The table screen is repainted only when the person's seat posted a blind;
                    // the pot display is repainted in every case.
                    if (isUserSeat(bigBlind) || isUserSeat(smallBlind)) {
                        GameCore.repaintTableScreen(entity);
                    }
                    repaintRegion(GameCore.getPotDisplay((Entity) entity.slots[1]));
                    ChunkUtil.setNextState((byte) 4, entity);
                    break;
                }
                case 3:
                    if (entity.layer == 0) {
                        ensureChild((byte) 16, entity);
                    }
                    ChunkUtil.setNextState((byte) 2, entity);
                    break;
                case 4:
                    done = true;
                    break;
                default:
                    break;
            }
            if (done) {
                ChunkUtil.finishWithMode((byte) 3, entity);
            }
        } else {
            // The last branch works through the targets BitWriter.findTarget returns for the
            // round, keeping its step in layer. Step 0 sends the person's seat to step 1 (child
            // 20). Any other seat is marked and goes through step 2 (child 10). Both reach step 3,
            // which hides the mark, sets the target's status to 0, drops the last element of the
            // round's slots[9] vector and loops back to 0.
            Entity seatView = getSeatView((Entity) entity.slots[1]);
            Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
            switch ((byte) entity.layer) {
                case 0: {
                    Entity target = BitWriter.findTarget((Entity) entity.slots[3]);
                    // With no target left, the sequence ends. Step 4 is used when the person's
                    // seat has no entries; it waits on the game's slot 2 timer and then joins step
                    // 5. Otherwise step 5 follows directly and finishes with mode 9 once
                    // BitWriter.isIdle holds.
                    if (target == null) {
                        if (ChunkUtil.countEntries(ChunkUtil.userSeatOf((Entity) entity.slots[3])) == 0) {
                            ChunkUtil.setNextState((byte) 4, entity);
                            return;
                        }
                        ChunkUtil.setNextState((byte) 5, entity);
                        return;
                    }
                    if (isUserSeat(target)) {
                        ChunkUtil.setNextState((byte) 1, entity);
                        return;
                    }
                    BitWriter.markSlot(BitWriter.findSlotIndex(target, owner), true, 0, seatView);
                    ChunkUtil.setNextState((byte) 2, entity);
                    return;
                }
                case 1:
                    resetLayout((Entity) entity.slots[1]);
                    ensureChild((byte) 20, entity);
                    ChunkUtil.setNextState((byte) 3, entity);
                    return;
                case 2:
                    ensureChild((byte) 10, entity);
                    ChunkUtil.setNextState((byte) 3, entity);
                    return;
                case 3: {
                    Entity target = BitWriter.findTarget((Entity) entity.slots[3]);
                    if (!isUserSeat(target)) {
                        byte slot = BitWriter.findSlotIndex(target, owner);
                        BitWriter.setDisplayState((byte) 4, false, ((Entity[]) seatView.slots[7])[slot]);
                        BitWriter.setSlotFlag(slot, false, seatView);
                    }
                    ChunkUtil.setStatus((byte) 0, target);
                    Entity source = (Entity) entity.slots[3];
                    // The vector is shortened only when it has an element, so an empty one is left
                    // as it is.
                    if (((Vector) source.slots[9]).size() != 0) {
                        ((Vector) source.slots[9])
                                .removeElementAt(((Vector) source.slots[9]).size() - 1);
                    }
                    ChunkUtil.setNextState((byte) 0, entity);
                    return;
                }
                case 4:
                    if (GameCore.isWaitOver((Entity) ((Entity) entity.slots[2]).slots[2])) {
                        ChunkUtil.setNextState((byte) 5, entity);
                        return;
                    }
                    break;
                case 5:
                    if (BitWriter.isIdle()) {
                        ChunkUtil.finishWithMode((byte) 9, entity);
                    }
                    break;
                default:
                    break;
            }
        }
    }


	/**
	 * Enters or resumes a sequence entity before update runs it. A step field of -1 marks a fresh
	 * start; the field is layer, state, offset or limit, the same one update reads for that kind.
	 * Most kinds then set step 0 through ChunkUtil.setNextState. Any other value means a resumed
	 * sequence, for which several kinds set layer to 1 or make the game active again instead.
	 */
	public static void updateState(Entity ref) {
		switch (ref.kind) {
			case 27:
				// Kind 27 clears the table screen's layout every time. Only a fresh start rebuilds
				// the round's slots[9] vector, which the last branch of update shortens one
				// element per target.
				Entity screen = (Entity) ref.slots[1];
				resetLayout(screen);

				if ((byte) ref.layer == -1) {
					Entity round = (Entity) ref.slots[3];

					((Vector) round.slots[9]).removeAllElements();

					int seatCount = getCount((Entity) round.slots[8]);

					for (short i = 0; i < seatCount; i++) {
						Entity seat = ChunkUtil.getSlotAt((byte) i, (Entity) round.slots[8]);

						// Only seats with stat 2 equal to 0 and a nonzero flag are collected,
						// and the vector is emptied first so each pass rebuilds it from scratch.
						if (GameCore.getIntAt(2, seat) == 0 && ChunkUtil.getFlag(seat) != 0) {
							((Vector) round.slots[9]).addElement(seat);
						}
					}

					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 36:
				if ((byte) ref.state == -1) {
					if (BitWriter.isEmpty((Entity) ref.slots[3])) {
						ChunkUtil.setNextState((byte) 0, ref);
					} else {
						ChunkUtil.setNextState((byte) 12, ref);
					}
				} else if (GameCore.isLocalPlayersTurn(ref)) {
					setActive(true, (Entity) ref.slots[2]);
					GameCore.resumeSequence(ref);
				}

				resetLayout((Entity) ref.slots[1]);

				GameCore.stopPlayback(ref);
				break;

			case 45:
				if ((byte) ref.offset == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				} else {
					ref.layer = 1;
				}
				break;

			case 71:
				if ((byte) ref.layer == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				}

				resetLayout((Entity) ref.slots[1]);

				update(ref);

				GameCore.stopPlayback(ref);
				break;

			case 78:
				ChunkUtil.resetNode((Entity) ref.slots[1]);

				Entity gameOverScreen = (Entity) ref.slots[1];
				ChunkUtil.clearList(0, (Entity) gameOverScreen.slots[9]);
				State.setInt(0, 14, gameOverScreen);

				if ((byte) ref.offset == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 87:
				((Entity) ref.slots[2]).offset = 0;

				resetLayout((Entity) ref.slots[1]);

				// offset becomes 1 when isLocalPlayerOut holds for slot 19 of the second slot entity,
				// else 0; it is recomputed after resumeSequence on the other branch.
				ref.offset = (short) (GameCore.isLocalPlayerOut((Entity) ((Entity) ref.slots[2]).slots[19]) ? 1 : 0);

				if ((byte) ref.limit == -1) {
					if (ref.offset == 0) {
						ensureChild((byte) 21, ref);
					}

					ChunkUtil.setNextState((byte) 0, ref);

					Entity statsRecord = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];

					Entity userSeat = ChunkUtil.userSeatOf(GameCore.getSeatTable());

					if (GameCore.isInGame(userSeat)) {
						addClamped((byte) 4, 1, statsRecord);

						Entity game = GameCore.getRunningGame((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[8]);

						byte handCode = (byte) (GameCore.getIntAt(3, ChunkUtil.userSeatOf((Entity) game.slots[19])) & 0xF);

						switch (handCode) {
							case 3:
								addClamped((byte) 6, 1, statsRecord);
								break;

							case 4:
								addClamped((byte) 7, 1, statsRecord);
								break;

							case 5:
								addClamped((byte) 8, 1, statsRecord);
								break;

							case 6:
								addClamped((byte) 9, 1, statsRecord);
								break;

							case 7:
								GameCore.markFlagIfFree((byte) 13, statsRecord);
								addClamped((byte) 10, 1, statsRecord);
								break;

							case 8:
								GameCore.markFlagIfFree((byte) 14, statsRecord);
								addClamped((byte) 11, 1, statsRecord);
								break;

							case 9:
								GameCore.markFlagIfFree((byte) 15, statsRecord);
								addClamped((byte) 12, 1, statsRecord);
								break;
						}
					}
				} else {
					setActive(true, (Entity) ref.slots[2]);
					GameCore.resumeSequence(ref);
					ref.offset = (short) (GameCore.isLocalPlayerOut((Entity) ((Entity) ref.slots[2]).slots[19]) ? 1 : 0);
				}
				break;

			case 114:
				GameCore.stopPlayback(ref);
				break;

			case 131:
				((Entity) ref.slots[2]).offset = 0;

				Entity potTable = (Entity) ((Entity) ref.slots[2]).slots[19];

				Entity potSeatView = getSeatView((Entity) ref.slots[1]);

				if ((byte) ref.offset == -1) {
					Vector winners = new Vector<>(0, 32);

					BitWriter.collect(winners, 0, potTable);

					// Takes the first collected element; collect must supply at least one, or
					// elementAt throws.
					ref.slots[4] = winners.elementAt(0);

					byte i = BitWriter.findSlotIndex((Entity) ref.slots[4], potTable);

					if (i != getUserSeat()) {
						BitWriter.applyPose(i, true, GameCore.getIntAt(2, (Entity) ref.slots[4]), true, potSeatView);
						ref.layer = 1;
					}

					int count = GameCore.getIntAt(3, potTable);

					// Removes from index count - 1, where count is read from stat 3 of potTable
					// before the removal.
					BitWriter.payPot(winners, count - 1, potTable);

					winners.removeAllElements();

					// layer is set to 1 above only when a choice other than getUserSeat() was
					// found, so the result is 250 in that case and 0 otherwise.
					ChunkUtil.scheduleDelay((byte) 0, (ref.layer != 0 ? 250 : 0), ref);
				}
				break;

			case 143:
				resetLayout((Entity) ref.slots[1]);

				if ((byte) ref.layer == -1) {
					Entity dealRound = (Entity) ref.slots[3];
					int count = getCount((Entity) dealRound.slots[8]);

					for (byte i = 0; i < count; i++) {
						Entity dealtSeat = ChunkUtil.getSlotAt(i, (Entity) dealRound.slots[8]);

						if (GameCore.isInGame(dealtSeat)) {
							Logic.clearCards((byte[]) dealtSeat.slots[1], 2);
							GameCore.copyBytes((byte[]) dealtSeat.slots[2], (byte[]) dealtSeat.slots[1], 2);
						}
					}

					Entity dealStats = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];

					addToCount((byte) 0, 1, dealStats);

					addClamped((byte) 0, 1, dealStats);

					ChunkUtil.playCue((byte) 20, ref);

					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 191:
				if ((byte) ref.layer == -1) {
					Entity endRound = (Entity) ref.slots[3];

					Entity schedule = (Entity) endRound.slots[14];

					if (schedule.kind != 195) {
						decideAction(schedule);
					} else {
						GameCore.awardHandFlags(schedule);
					}

					Entity endStats = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];

					if (endStats.kind != 195) {
						decideAction(endStats);
					} else {
						GameCore.awardHandFlags(endStats);
					}

					GameCore.resetForHand((Entity) endRound.slots[8]);

					endRound.offset = 12;

					if (ChunkUtil.isLevelledMode((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11]) && BitWriter.getLevel((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11]) < 3 && countMatching((byte) 0, (Entity) endRound.slots[8]) > 2) {
						boolean userOut = (ChunkUtil.getFlag(ChunkUtil.userSeatOf((Entity) ref.slots[3])) == 0);
						if (!userOut) {
							Entity profile = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11];
							int level = GameCore.getIntAt(7, profile);
							State.setInt(7, level + 1, profile);

							BitWriter.resetSchedule(schedule);

							GameCore.markHandFinished((Entity) ref.slots[2]);

							Entity bonusSeatView = getSeatView((Entity) ref.slots[1]);

							Entity[] identities = (Entity[]) endRound.slots[10];
							Entity bonusTable = (Entity) endRound.slots[8];

							Entity root = BitWriter.getRoot();
							Entity runningGame = (Entity) ((Entity) ((Entity) root.slots[12]).slots[8]).slots[2];

							// The start index is 4 + 3 * (rank - 2). The enclosing
							// check requires rank below 3 and stat 7 was raised by one above, so
							// rank is 1, 2 or 3 here and the start is 1, 4 or 7.
							int entryIndex = 4 + 3 * (BitWriter.getLevel((Entity) ((Entity) root.slots[12]).slots[11]) - 2);

							int seated = 0;

							int count = getCount(GameCore.getRunningGame((Entity) ((Entity) root.slots[12]).slots[8]));

							// Move up to three unflagged slots into the free entries starting at entryIndex
							for (int i = 0; i < count && seated < 3; i++) {
								Entity oldSeat = ChunkUtil.getSlotAt((byte) i, bonusTable);

								if (ChunkUtil.getFlag(oldSeat) == 0) {
									byte slot = (byte) i;
									int boundIndex = -1;
									// Scans all ten entries and keeps the last one whose stat 2
									// equals i; if none matches, boundIndex stays -1 and the index
									// below is out of range.
									for (int j = 0; j < 10; j++) {
										if (GameCore.getIntAt(2, identities[j]) == i) {
											boundIndex = j;
										}
									}
									// Stat 2 holds the slot index an entry is bound to; -1 unbinds
									// the old entry before the slot moves to identities[entryIndex].
									State.setInt(2, -1, identities[boundIndex]);

									GameCore.seatPlayer(slot, ChunkUtil.getStartingChips(runningGame), identities[entryIndex], false, bonusTable);

									State.setInt(2, i, identities[entryIndex]);

									Entity newSeat = ChunkUtil.getSlotAt((byte) i, bonusTable);
									GameCore.resetForHand(newSeat);

									Entity widget = ((Entity[]) bonusSeatView.slots[7])[slot];

									if (widget.kind != 169) {
										setSpan(3, (short) 0, widget);

										BitWriter.setDisplayState((byte) 5, false, widget);
									} else {
										setSpan(6, (short) 1, widget);

										setSpan(3, (short) 0, widget);

										BitWriter.setDisplayState((byte) 5, false, widget);
									}

									// Each moved slot takes the next consecutive entry, and
									// seated stops the loop after three moves.
									entryIndex++;

									seated++;
								}
							}

							dealCards((Entity) endRound.slots[8]);

							bonusSeatView.timer = 1;

							refresh(GameCore.getRunningGame((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[8]));

							ensureChild((byte) 15, ref);
						}
					}

					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 205:
				Entity seatView = getSeatView((Entity) ref.slots[1]);

				markAllSeats((byte) 4, seatView);

				showBoardCards((byte) 0, (Entity) ((Entity) ref.slots[1]).slots[17]);

				ChunkUtil.clearPotLabel(GameCore.getPotDisplay((Entity) ref.slots[1]));

				setState(false, (Entity) ((Entity) ((Entity) ref.slots[1]).slots[17]).slots[1]);

				setState(false, (Entity) getOwnSeatWidget(getSeatView((Entity) ref.slots[1])).slots[12]);

				GameCore.markHandFinished((Entity) ref.slots[2]);

				if ((byte) ref.offset == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				} else {
					ref.layer = 1;
				}
				break;

			default:
				Entity handSeatView = getSeatView((Entity) ref.slots[1]);

				if ((byte) ref.layer == -1) {
					Entity handRound = (Entity) ref.slots[3];

					if (handRound.kind == 60) {
						GameCore.clearStakes(handRound);

						handRound.offset = 0;

						((Vector) handRound.slots[9]).removeAllElements();

						State.setInt(3, 0, handRound);
						State.setInt(0, 0, handRound);
						State.setInt(1, 0, handRound);

						handRound.timer = 0;

						Entity oldBigBlind = (Entity) handRound.slots[12];

						// Advance the linked entries kept in slots 4, 13 and 12
						handRound.slots[5] = handRound.slots[1];
						handRound.slots[1] = handRound.slots[4];
						handRound.slots[4] = findNextNode(handRound);

						handRound.slots[5] = handRound.slots[1];
						handRound.slots[1] = handRound.slots[4];
						handRound.slots[13] = findNextNode(handRound);

						handRound.slots[5] = handRound.slots[1];
						handRound.slots[1] = handRound.slots[13];
						handRound.slots[12] = findNextNode(handRound);

						if (handRound.slots[4] == handRound.slots[12]) {
							handRound.slots[1] = handRound.slots[4];
							handRound.slots[12] = findNextNode(handRound);
							handRound.slots[13] = handRound.slots[4];
						}

						if (oldBigBlind == handRound.slots[12]) {
							handRound.slots[12] = handRound.slots[13];
							handRound.slots[1] = handRound.slots[12];
							handRound.slots[12] = findNextNode(handRound);
						}

						if (handRound.layer == 0) {
							int flagCount = 0;
							Entity top = null;
							Entity handTable = (Entity) handRound.slots[8];

							int handSeatCount = getCount(handTable);

							for (byte s = 0; s < handSeatCount; s++) {
								if (ChunkUtil.getFlag(((Entity[]) handTable.slots[1])[s]) == 1) {
									flagCount++;
									if (!isUserSeat(((Entity[]) handTable.slots[1])[s])) {
										top = ((Entity[]) handTable.slots[1])[s];
									}
								}
							}

							if (flagCount == 2) {
								State.setInt(23, (int) ((long) GameCore.getIntAt(23, top) * 102 >> 8), top);

								State.setInt(24, (int) ((long) GameCore.getIntAt(24, top) * 102 >> 8), top);

								State.setInt(14, (int) ((long) GameCore.getIntAt(14, top) * 154 >> 8), top);

								State.setInt(15, (int) ((long) GameCore.getIntAt(15, top) * 154 >> 8), top);

								State.setInt(17, (int) ((long) GameCore.getIntAt(17, top) * 154 >> 8), top);

								State.setInt(16, (int) ((long) GameCore.getIntAt(16, top) * 154 >> 8), top);

								// Marks that the reduction has been applied; the enclosing
								// layer == 0 check keeps it from being applied again.
								handRound.layer = 1;
							}
						}
					} else {
						GameCore.clearStakes(handRound);
					}
				}

				ChunkUtil.clearPotLabel(GameCore.getPotDisplay((Entity) ref.slots[1]));

				markAllSeats((byte) 4, handSeatView);

				showBoardCards((byte) 0, (Entity) ((Entity) ref.slots[1]).slots[17]);

				resetLayout((Entity) ref.slots[1]);

				int gameSeatCount = getCount((Entity) ref.slots[2]);

				for (int i = 0; i < gameSeatCount; i++) {
					if (ChunkUtil.getFlag(ChunkUtil.getSlotAt((byte) i, (Entity) ((Entity) ref.slots[2]).slots[19])) == 0) {
						BitWriter.setDisplayState((byte) 3, false, ((Entity[]) handSeatView.slots[7])[(byte) i]);
					} else {
						markAllSeats((byte) 5, handSeatView);

						Entity seatWidget = ((Entity[]) handSeatView.slots[7])[(byte) i];

						if (seatWidget.kind != 169) {
							Entity cardHolder = (Entity) seatWidget.slots[10];

							setSpan(BitWriter.bitCount((Entity) seatWidget.slots[10]), (short) 17, cardHolder);
						} else {
							int rank = ChunkUtil.getShortParam(4, seatWidget);
							int count = 0;

							switch ((byte) rank) {
							case 0:
								count = 26;
								break;
							case 1:
								count = 26;
								break;
							case 2:
								count = 24;
								break;
							case 3:
								count = 24;
								break;
							}

							setSpan((short) count, (short) 0, (Entity) seatWidget.slots[10]);
						}
					}
				}

				GameCore.markDealer(BitWriter.findSlotIndex((Entity) ((Entity) ref.slots[3]).slots[4], (Entity) ((Entity) ref.slots[2]).slots[19]), handSeatView);

				GameCore.repaintTableScreen(ref);

				if ((byte) ref.layer == -1) {
					if (handSeatView.timer != 0) {
						ChunkUtil.setNextState((byte) 0, ref);
					} else {
						ChunkUtil.setNextState((byte) 2, ref);
					}
				}
				break;
		}
	}

	public static void setSpanOfCurrent(short value) {
		setSpan(value, (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[13]);
	}


    // Draws the entity according to its kind, clipped to the dispatcher's area.
    public static void drawEntity(Entity dispatcher, Entity entity) {
        short kind = entity.kind;
        switch (kind) {
            case 54:
                fillRegion(entity.offset, entity.limit, entity.phase, entity.layer, entity.state != 0, ((short[]) entity.slots[2])[0], ((short[]) entity.slots[2])[1], ((short[]) entity.slots[2])[2], dispatcher);
                return;
            case 137: {
                Entity image = (Entity) entity.slots[3];
                if (image == null) {
                    return;
                }
                short state = entity.state;
                short index = entity.index;
                // flag bits taken from state and index
                int extraFlags;
                if (state == 0) {
                    if (index != 0) {
                        extraFlags = 65536;
                    } else {
                        extraFlags = 0;
                    }
                } else if (index != 0) {
                    extraFlags = 196608;
                } else {
                    extraFlags = 131072;
                }
                int drawFlags = applyFlags(0xff | extraFlags, entity.count != 0, ChunkUtil.getShortParam(0, entity) != 0);
                if (entity.count == 0 && ChunkUtil.getShortParam(0, entity) == 0) {
                    GameCore.drawImageFlags(image, getOffset(entity), BitWriter.getTop(entity), (short) 0, (short) 0, GameCore.getNodeWidth(entity), getLayer(entity), drawFlags, dispatcher);
                    return;
                }
                ChunkUtil.drawScaled(image, image.layer, image.timer, (short) 0, (short) 0, (short) 0, (short) 0, image.layer, image.timer, entity.offset, entity.limit, entity.phase, entity.layer, drawFlags, dispatcher);
                return;
            }
            case 59: {
                short[] solidRect = ChunkUtil.getBounds(entity);
                short solidX = solidRect[0];
                short solidY = solidRect[1];
                short solidW = solidRect[2];
                short solidH = solidRect[3];
                int quadCount = getRecordCount((Entity) entity.slots[6]);
                Entity quadCfg = (Entity) entity.slots[6];
                Entity srcFrame = (Entity) quadCfg.slots[0];
                short cornerTL = BitWriter.getPartHeight(0, quadCfg);
                short edgeTopH = BitWriter.getPartHeight(1, quadCfg);
                short cornerLW = BitWriter.getPartWidth(0, quadCfg);
                short cornerRW = BitWriter.getPartWidth(2, quadCfg);
                int rightInset = ChunkUtil.getPartBoxWidth(2, quadCfg) - GameCore.getOffsetX(2, quadCfg) - cornerRW;
                short midLeftW = 0;
                short midRightW = 0;
                short bottomLeftW = 0;
                short bottomRightW = 0;
                int topRowH = cornerTL;
                int topEdgeH = edgeTopH;
                short bottomH = 0;
                int bottomRightInset = 0;
                short bottomEdgeH = 0;
                int bottomRightXInset = 0;
                int bottomInset = 0;
                int midRightInset = 0;
                if (quadCount > 3) {
                    short bottomLeftH = BitWriter.getPartHeight(5, quadCfg);
                    bottomH = bottomLeftH;
                    bottomEdgeH = BitWriter.getPartHeight(6, quadCfg);
                    midLeftW = BitWriter.getPartWidth(3, quadCfg);
                    midRightW = BitWriter.getPartWidth(4, quadCfg);
                    bottomLeftW = BitWriter.getPartWidth(5, quadCfg);
                    bottomRightW = BitWriter.getPartWidth(7, quadCfg);
                    midRightInset = rightInset;
                    bottomRightXInset = rightInset;
                    bottomInset = getPartBoxHeight(5, quadCfg) - GameCore.getOffsetY(5, quadCfg) - bottomLeftH;
                    bottomRightInset = bottomInset;
                }
                int bottomRowH = bottomH;
                int bottomEdgeRowH = bottomEdgeH;
                if (quadCount > 3 && solidH < cornerTL + bottomH) {
                    int halfRow = solidH / 2;
                    if (cornerTL < halfRow) {
                        bottomRowH = solidH - cornerTL;
                    } else if (bottomH < halfRow) {
                        topRowH = solidH - bottomH;
                    } else {
                        topRowH = halfRow;
                        bottomRowH = solidH - halfRow;
                    }
                    int clampedTop = edgeTopH;
                    if (topRowH < edgeTopH) {
                        clampedTop = topRowH;
                    }
                    topEdgeH = clampedTop;
                    int clampedBottom = bottomEdgeRowH;
                    if (bottomRowH < bottomEdgeRowH) {
                        clampedBottom = bottomRowH;
                    }
                    bottomEdgeRowH = clampedBottom;
                }
                int leftColW = cornerLW;
                int rightColW = cornerRW;
                int midLeftColW = midLeftW;
                int bottomLeftColW = bottomLeftW;
                int midRightColW = midRightW;
                int bottomRightColW = bottomRightW;
                if (solidW < cornerLW + cornerRW) {
                    int halfCol = solidW / 2;
                    if (cornerLW < halfCol) {
                        rightColW = solidW - cornerLW;
                    } else if (cornerRW < halfCol) {
                        leftColW = solidW - cornerRW;
                    } else {
                        leftColW = halfCol;
                        rightColW = solidW - halfCol;
                    }
                    int clampedLeft = midLeftColW;
                    if (leftColW < midLeftColW) {
                        clampedLeft = leftColW;
                    }
                    midLeftColW = clampedLeft;
                    int clampedRight = midRightColW;
                    if (rightColW < midRightColW) {
                        clampedRight = rightColW;
                    }
                    midRightColW = clampedRight;
                    bottomLeftColW = leftColW;
                    bottomRightColW = rightColW;
                }
                int topEdgeX = solidX + leftColW;
                int topEdgeW = solidW - leftColW - rightColW;
                int middleH = solidH - topRowH - bottomRowH;
                int middleW = solidW - midLeftColW - midRightColW;
                int bottomEdgeW = solidW - bottomLeftColW - bottomRightColW;
                int middleY = solidY + topRowH;
                int middleX = solidX + midLeftColW;
                if (quadCount >= 8) {
                    int titleH = middleH;
                    if (14 < middleH) {
                        titleH = 14;
                    }
                    fillRegion((short) middleX, (short) middleY, (short) middleW, (short) middleH, true, ((short[]) entity.slots[7])[0], ((short[]) entity.slots[7])[1], ((short[]) entity.slots[7])[2], dispatcher);
                    int iconW;
                    if (middleW < (iconW = BitWriter.getPartWidth(11, quadCfg))) {
                        iconW = middleW;
                    }
                    int remainingH = middleH - titleH;
                    int iconH;
                    if (remainingH < (iconH = BitWriter.getPartHeight(11, quadCfg))) {
                        iconH = remainingH;
                    }
                    int iconY = middleY + titleH;
                    if (GameCore.hasFlag(2, entity)) {
                        ChunkUtil.drawImage(srcFrame, (short) middleX, (short) iconY, getPartSrcX(11, quadCfg), BitWriter.getPartSrcY(11, quadCfg), (short) iconW, (short) iconH, false, false, dispatcher);
                    }
                    if (GameCore.hasFlag(4, entity)) {
                        fillRegion((short) middleX, (short) middleY, (short) middleW, (short) titleH, true, ((short[]) entity.slots[8])[0], ((short[]) entity.slots[8])[1], ((short[]) entity.slots[8])[2], dispatcher);
                    }
                    int buttonW;
                    if (middleW < (buttonW = BitWriter.getPartWidth(8, quadCfg))) {
                        buttonW = middleW;
                    }
                    short buttonH = BitWriter.getPartHeight(8, quadCfg);
                    if (GameCore.hasFlag(1, entity)) {
                        short buttonX = (short) (solidX + midLeftColW + middleW - midRightInset - buttonW);
                        short buttonY = (short) middleY;
                        short buttonSrcX = getPartSrcX(8, quadCfg);
                        int cropX;
                        if ((cropX = BitWriter.getPartWidth(8, quadCfg) - middleW) < 0) {
                            cropX = 0;
                        }
                        ChunkUtil.drawImage(srcFrame, buttonX, buttonY, (short) (buttonSrcX + cropX), BitWriter.getPartSrcY(8, quadCfg), (short) buttonW, buttonH, false, false, dispatcher);
                    }
                    if (GameCore.hasFlag(32, entity) || GameCore.hasFlag(64, entity)) {
                        int part;
                        if (GameCore.hasFlag(32, entity)) {
                            part = 9;
                        } else {
                            part = 10;
                        }
                        ChunkUtil.drawImage(srcFrame, (short) (solidX + bottomLeftW), (short) (middleY + middleH - bottomInset - buttonH), getPartSrcX(part, quadCfg), BitWriter.getPartSrcY(part, quadCfg), (short) buttonW, buttonH, false, false, dispatcher);
                    }
                }
                ChunkUtil.drawImage(srcFrame, (short) (solidX + GameCore.getOffsetX(0, quadCfg)), (short) (solidY + GameCore.getOffsetY(0, quadCfg)), getPartSrcX(0, quadCfg), BitWriter.getPartSrcY(0, quadCfg), (short) leftColW, (short) topRowH, false, false, dispatcher);
                ChunkUtil.drawTiled(srcFrame, getPartSrcX(1, quadCfg), BitWriter.getPartSrcY(1, quadCfg), BitWriter.getPartWidth(1, quadCfg), edgeTopH, (short) topEdgeX, (short) (solidY + GameCore.getOffsetY(1, quadCfg)), (short) topEdgeW, (short) topEdgeH, dispatcher);
                ChunkUtil.drawImage(srcFrame, (short) (topEdgeX + topEdgeW - rightInset), (short) (solidY + GameCore.getOffsetY(2, quadCfg)), (short) (getPartSrcX(2, quadCfg) + cornerRW - rightColW), BitWriter.getPartSrcY(2, quadCfg), (short) rightColW, (short) topRowH, false, false, dispatcher);
                if (quadCount > 3) {
                    ChunkUtil.drawTiled(srcFrame, getPartSrcX(3, quadCfg), BitWriter.getPartSrcY(3, quadCfg), midLeftW, BitWriter.getPartHeight(3, quadCfg), (short) (solidX + GameCore.getOffsetX(3, quadCfg)), (short) middleY, (short) midLeftColW, (short) middleH, dispatcher);
                    ChunkUtil.drawTiled(srcFrame, (short) (getPartSrcX(4, quadCfg) + midRightW - midRightColW), BitWriter.getPartSrcY(4, quadCfg), midRightW, BitWriter.getPartHeight(4, quadCfg), (short) (solidX + midLeftColW + middleW - midRightInset), (short) middleY, (short) midRightColW, (short) middleH, dispatcher);
                    ChunkUtil.drawImage(srcFrame, (short) (solidX + GameCore.getOffsetX(5, quadCfg)), (short) (middleY + middleH - bottomInset), getPartSrcX(5, quadCfg), (short) (BitWriter.getPartSrcY(5, quadCfg) + bottomH - bottomRowH), (short) bottomLeftColW, (short) bottomRowH, false, false, dispatcher);
                    ChunkUtil.drawTiled(srcFrame, getPartSrcX(6, quadCfg), (short) (BitWriter.getPartSrcY(6, quadCfg) + bottomEdgeH - bottomEdgeRowH), BitWriter.getPartWidth(6, quadCfg), bottomEdgeH, (short) (solidX + bottomLeftW), (short) (middleY + (solidH - topRowH - bottomEdgeRowH) - bottomInset), (short) bottomEdgeW, (short) bottomEdgeRowH, dispatcher);
                    ChunkUtil.drawImage(srcFrame, (short) (solidX + bottomLeftColW + bottomEdgeW - bottomRightXInset), (short) (middleY + middleH - bottomRightInset), (short) (getPartSrcX(7, quadCfg) + bottomRightW - bottomRightColW), (short) (BitWriter.getPartSrcY(7, quadCfg) + BitWriter.getPartHeight(7, quadCfg) - bottomRowH), (short) bottomRightColW, (short) bottomRowH, false, false, dispatcher);
                }
                paintClipped(dispatcher, entity);
                return;
            }
            case 103: {
                if (entity.slots[5] == null) {
                    return;
                }
                Entity frameSet = (Entity) entity.slots[5];
                ChunkUtil.drawChunk(getIntValue(0, entity), dispatcher, entity.offset, entity.limit, entity.phase, entity.layer, entity.state != 0, entity.index != 0, entity.count != 0, ChunkUtil.getShortParam(0, entity) != 0, frameSet);
                return;
            }
            case 41: {
                ByteString label = (ByteString) entity.slots[5];
                Entity font = (Entity) entity.slots[4];
                int isEmpty;
                if (label.bytes[0] == 0) {
                    isEmpty = 1;
                } else {
                    isEmpty = 0;
                }
                if (isEmpty == 0) {
                    if (font == null) {
                        return;
                    }
                    if (entity.state != 0 && ChunkUtil.getShortParam(1, entity) > 1) {
                        int[] lines = (int[]) entity.slots[6];
                        short numLines = ChunkUtil.getShortParam(1, entity);
                        short boxX = entity.offset;
                        short boxY = entity.limit;
                        short boxW = entity.phase;
                        short boxH = entity.layer;
                        short startLine = ChunkUtil.getShortParam(0, entity);
                        byte alignment = (byte) entity.count;
                        short[] widths = (short[]) entity.slots[7];
                        if (font == null) {
                            return;
                        }
                        int lineHeight = GameCore.getLineHeight(font);
                        int ascent = lineHeight - ChunkUtil.getDescent(font);
                        short absX = (short) (boxX + dispatcher.index);
                        short originY = dispatcher.count;
                        short firstLineY = (short) (boxY + originY);
                        int fullyInsideX;
                        if (absX >= dispatcher.limit && (short) (absX + boxW - 1) <= (short) (dispatcher.limit + dispatcher.state - 1)) {
                            fullyInsideX = 1;
                        } else {
                            fullyInsideX = 0;
                        }
                        short clipTop = dispatcher.phase;
                        short clipBottom = (short) (dispatcher.phase + dispatcher.offset - 1);
                        short boundsBottom = (short) (firstLineY + boxH - 1);
                        int dyClip = clipTop - firstLineY;
                        int firstLine = startLine;
                        int visibleTop = firstLineY;
                        if (dyClip > 0) {
                            visibleTop = firstLineY + dyClip;
                            if (dyClip > ascent) {
                                firstLine = startLine + 1 + (dyClip - ascent) / lineHeight;
                                ascent = lineHeight;
                            }
                        }
                        if (firstLine > numLines - 1) {
                            return;
                        }
                        short visibleBottom = boundsBottom;
                        if (boundsBottom > clipBottom) {
                            visibleBottom = clipBottom;
                        }
                        int skippedHeight = (firstLine - startLine) * lineHeight;
                        short baseY = (short) (firstLineY - dispatcher.count + skippedHeight);
                        int visTop = visibleTop - originY;
                        int visBottom = visibleBottom - originY;
                        int lineIdx = firstLine;
                        int lineTop = boxY + skippedHeight;
                        int lineBot = lineTop + ascent;
                        do {
                            int lineVisible;
                            if (fullyInsideX != 0 && lineTop >= visTop && lineBot - 1 <= visBottom) {
                                lineVisible = 1;
                            } else {
                                lineVisible = 0;
                            }
                            dispatcher.timer = (short) lineVisible;
                            int lineEnd = lines[lineIdx] >> 16;
                            int lineStart = lines[lineIdx] & 0xffff;
                            GameCore.drawText(dispatcher, label, (short) (boxX + GameCore.alignOffset(alignment, boxW, widths[lineIdx])), baseY, lineStart, lineEnd - lineStart + 1, font);
                            baseY += lineHeight;
                            lineIdx++;
                            lineTop = lineBot;
                            lineBot += lineHeight;
                        } while (lineIdx < numLines && lineTop <= visBottom);
                        dispatcher.timer = 0;
                        return;
                    }
                    short boxX = entity.offset;
                    short boxY = entity.limit;
                    short boxW = entity.phase;
                    short boxH = entity.layer;
                    byte alignment = (byte) entity.count;
                    int textLength = ((int[]) entity.slots[3])[0];
                    short lineWidth = ((short[]) entity.slots[7])[0];
                    if (label.bytes[0] == 0) {
                        return;
                    }
                    short absX = (short) (boxX + dispatcher.index);
                    short absY = (short) (boxY + dispatcher.count);
                    short clipLeft = dispatcher.limit;
                    short clipTop = dispatcher.phase;
                    short clipW = dispatcher.state;
                    short clipH = dispatcher.offset;
                    if (absX >= clipLeft && absY >= clipTop && (short) (absX + boxW - 1) <= (short) (clipLeft + clipW - 1)
                            && (short) (absY + boxH - 1) <= (short) (clipTop + clipH - 1)) {
                        dispatcher.timer = 1;
                    } else {
                        int overlaps;
                        if (absX + boxW > clipLeft && absY + boxH > clipTop && clipLeft + clipW > absX && clipTop + clipH > absY) {
                            overlaps = 1;
                        } else {
                            overlaps = 0;
                        }
                        if (overlaps == 0) {
                            return;
                        }
                    }
                    GameCore.drawText(dispatcher, label, (short) (boxX + GameCore.alignOffset(alignment, boxW, lineWidth)), boxY, 0, textLength, font);
                    dispatcher.timer = 0;
                }
                return;
            }
            default:
                paintClipped(dispatcher, entity);
                return;
        }
    }

    /**
     * Handles an input code for self's kind and returns whether it was consumed. Most paths fall
     * back to GameCore.openScreen for codes the kind does not handle itself.
     */
    public static boolean handleEvent(int code, Entity self) {
        switch (self.kind) {
            case 0:
            case 19:
            case 31:
            case 93:
            case 201:
                return GameCore.openScreen(code);
            case 18: {
                boolean handled = false;
                Entity first = (Entity) getItem(5, (Entity) self.slots[6]);
                Entity second = (Entity) getItem(6, (Entity) self.slots[6]);
                if (code != 0 && (code == -46 || code == ChunkUtil.getShortParam(5, first) || code == ChunkUtil.getShortParam(5, second))) {
                    Entity target = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[15];
                    ChunkUtil.copyText((ByteString) ((Entity[]) self.slots[17])[GameCore.getIntAt(2, (Entity) self.slots[16])].slots[1], (ByteString) target.slots[1]);
                    Entity list = (Entity) getItem(4, (Entity) self.slots[6]);
                    if (GameCore.getIntAt(1, list) > 0) {
                        short action = ChunkUtil.getShortParam(5, itemAt(GameCore.getIntAt(2, list), list));
                        boolean result = true;
                        int dialog = -36;
                        switch (action) {
                            case -35:
                                dialog = -37;
                                // fall through
                            case -34:
                                GameCore.openConfirmDialog(dialog, -68, 17, false, -1, self);
                                break;
                            case -30:
                                GameCore.postMessage((ByteString) getItem(11, (Entity) self.slots[6]), -68, true, self);
                                break;
                            default:
                                if (GameCore.openScreen((int) action)) {
                                    result = true;
                                    break;
                                }
                                result = false;
                                break;
                        }
                        handled = result;
                    }
                } else if (GameCore.openScreen(code)) {
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
            case 44: {
                boolean notReady = false;
                if (code == -54) {
                    notReady = !ChunkUtil.isReady();
                }
                boolean effectsOff = false;
                if (code == -61) {
                    effectsOff = !isTimerSet(GameCore.getEffectChannels());
                }
                boolean handled = GameCore.openScreen(code);
                Entity soundMgr = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14];
                if (notReady) {
                    BitWriter.playSound(2, false, soundMgr);
                }
                if (effectsOff) {
                    GameCore.vibrate(500);
                }
                if (code == 11) {
                    refresh((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[24]);
                }
                return handled;
            }
            case 66: {
                boolean handled = GameCore.openScreen(code);
                // Unhandled codes from -139 to -99 are turned into a selection. The result then
                // comes from openScreen(-90) instead of the original code.
                if (!handled && code <= -99 && code >= -139) {
                    Entity panel = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[21];
                    short selection = (short) GameCore.toIndex(code);
                    setSpanOfCurrent(selection);
                    GameCore.setSelectedIndex(selection, panel);
                    handled = GameCore.openScreen(-90);
                }
                return handled;
            }
            case 77: {
                boolean handled = true;
                if (code == -93) {
                    ByteRange action = new ByteRange();
                    switch (GameCore.getIntAt(2, (Entity) self.slots[17])) {
                        case 0:
                            BitWriter.copyRecord((ByteRange) self.slots[11], action);
                            break;
                        case 1:
                            ((ByteRange) self.slots[13]).value = GameCore.getIntAt(4, self);
                            BitWriter.copyRecord((ByteRange) self.slots[13], action);
                            break;
                        case 2:
                            BitWriter.copyRecord((ByteRange) self.slots[10], action);
                            break;
                        case 3:
                            BitWriter.copyRecord((ByteRange) self.slots[12], action);
                            break;
                        default:
                            break;
                    }
                    GameCore.submitChoice(action, (Entity) Support.getRound().slots[1]);
                    handleEvent(-68, (Entity) self.slots[1]);
                } else if (code == 5) {
                    // The keys of the pop-up: select sends the choice (-93), up and down move to
                    // the previous or next choice on offer (short 4 of its item), left and right
                    // lower or raise the amount of a raise (int 1 = 3 lowers).
                    handled = handleEvent(-93, self);
                } else if (code == 1 || code == 2) {
                    Entity list = (Entity) self.slots[17];
                    int choices = ((Entity[]) list.slots[6]).length;
                    int choice = GameCore.getIntAt(2, list);
                    do {
                        choice = (choice + (code == 1 ? choices - 1 : 1)) % choices;
                    } while (ChunkUtil.getShortParam(4, itemAt(choice, list)) == 0);
                    GameCore.setSelected(choice, true, list);
                } else if (code == 3 || code == 4) {
                    State.setInt(1, code, self);
                    adjustLevel(self);
                } else {
                    handled = false;
                }
                return handled;
            }
            case 79: {
                boolean handled = false;
                if (code == -71) {
                    ChunkUtil.pushScreen(new Entity(self, (Entity) self.slots[10], (Entity) self.slots[9], (byte) GameCore.getIntAt(2, (Entity) self.slots[16]), false, 43), true, self);
                    handled = true;
                }
                if (!handled && !GameCore.openScreen(code)) {
                    return false;
                }
                return true;
            }
            case 89: {
                boolean handled = false;
                if (code == -77) {
                    if (self.kind != 163) {
                        BitWriter.dismiss(self);
                    } else {
                        ChunkUtil.dismissTable(self);
                    }
                    handleEvent(-74, self);
                    handled = true;
                }
                if (!handled && !GameCore.openScreen(code)) {
                    return false;
                }
                return true;
            }
            case 91: {
                if (code == -20) {
                    ((Entity) self.slots[29]).timer = 1;
                    Entity panel = (Entity) self.slots[29];
                    if (panel.slots[5] != null) {
                        short savedLayer = panel.layer;
                        panel.layer = 1;
                        GameCore.relayout((Entity) panel.slots[6]);
                        panel.layer = savedLayer;
                    }
                }
                boolean handled = GameCore.openScreen(code);
                // Select lets the game's sequence go on when it waits for the person (delay -1,
                // as the game over waits on the win pop-up); a finished one is left alone.
                if (code == 5) {
                    Entity running = (Entity) getCurrentGame().slots[6];
                    if (running.timer == ChunkUtil.SUSPENDED && running.count != ChunkUtil.FINISHED) {
                        GameCore.endWait(running);
                    }
                }
                if (self.slots[27] != null) {
                    Entity nested = (Entity) self.slots[27];
                    if (nested.slots[7] != null && isTimerRunning((Entity) nested.slots[7])) {
                        handled = handleEvent(code, (Entity) self.slots[27]);
                    }
                }
                return handled;
            }
            case 135:
                if (code == -97) {
                    Entity profile = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11];
                    if (GameCore.getIntAt(2, (Entity) self.slots[16]) == 1) {
                        profile.timer = 1;
                    } else {
                        profile.timer = 0;
                    }
                }
                return GameCore.openScreen(code);
            case 163: {
                boolean handled = false;
                if (ChunkUtil.isPending((byte) 25, (Entity) self.slots[17]) || ChunkUtil.isBlocked((byte) 25, (Entity) self.slots[17])) {
                    handled = true;
                }
                if (!handled) {
                    handled = true;
                    switch (code) {
                        case 5:
                        case 6:
                        case 7:
                            // Codes 5 to 7 act on the mode only when slots[7] is empty. Otherwise
                            // the code is passed to dropSlot; select on the confirm dialog is its
                            // yes, which closes it with 23, the code that starts play (as 22 does).
                            if (self.slots[7] == null) {
                                switch (code) {
                                    case 5:
                                        if (ChunkUtil.isRoundOpen(GameCore.getIntAt(6, self), (Entity) self.slots[18]) && (byte) self.phase == 8) {
                                            if (BitWriter.canConfirm(self)) {
                                                GameCore.openConfirmDialog(6, 7, 12, true, 19, self);
                                            } else {
                                                handleEvent(7, self);
                                            }
                                        }
                                        break;
                                    case 6: {
                                        Entity mode = (Entity) self.slots[19];
                                        State.setInt(3, 2, mode);
                                        State.setInt(1, 2, mode);
                                        GameCore.refreshView(self);
                                        break;
                                    }
                                    case 7: {
                                        Entity mode = (Entity) self.slots[19];
                                        State.setInt(3, 1, mode);
                                        State.setInt(1, 1, mode);
                                        GameCore.refreshView(self);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            dropSlot(code == 5 ? 23 : code, self);
                            break;
                        case 15: {
                            Entity mode = (Entity) self.slots[19];
                            State.setInt(3, 0, mode);
                            State.setInt(1, 0, mode);
                            GameCore.refreshView(self);
                            break;
                        }
                        case 17:
                            State.setInt(1, -1, (Entity) self.slots[18]);
                            break;
                        case 19: {
                            Entity mode = (Entity) self.slots[19];
                            State.setInt(3, 3, mode);
                            State.setInt(1, 3, mode);
                            GameCore.refreshView(self);
                            break;
                        }
                        case 21:
                            ((Entity) self.slots[18]).layer = 0;
                            break;
                        case 22:
                            dropSlot(23, self);
                            break;
                        case 23:
                            GameCore.startGame(self);
                            break;
                        case 24:
                            ChunkUtil.commit(self);
                            break;
                        default:
                            handled = false;
                            break;
                    }
                }
                if (code == 13) {
                    resetTable(self);
                    handled = true;
                }
                if (!handled && !GameCore.openScreen(code)) {
                    return false;
                }
                return true;
            }
            case 193: {
                boolean handled = GameCore.openScreen(code);
                if (code == -54 || code == -55) {
                    handled = GameCore.openScreen(-90);
                }
                return handled;
            }
            default:
                return GameCore.openScreen(code);
        }
    }

	public static boolean hasPayload(Entity entity) {
		if (entity.kind != 203) {
			return entity.timer != 0;
		}
		return entity.slots[1] != null;
	}

	// Serializes the state of the operand into the output entity, field layout depending on its kind.
	public static void writeRecord(Entity entity, Entity operand) {
		switch(operand.kind) {
		case 17: {
			State.seek(0, operand);
			int flag = hasPayload(operand) ? 1 : 0;
			BitWriter.writeInt(flag, entity);
			writeRawBytes((byte[])operand.slots[1], getLength(operand), entity);
			operand.timer = 0;
			break;
		}
		case 27:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 36:
			ChunkUtil.writeByte((byte)operand.state, entity);
			writeBoolean((operand.limit != 0), entity);
			writeBoolean((operand.phase != 0), entity);
			break;
		case 45:
			ChunkUtil.writeByte((byte)operand.offset, entity);
			break;
		case 71:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 76:
			for(int index = 0; index < 5; ++index) {
				writeBoolean(((boolean[])operand.slots[0])[index], entity);
			}

			writeBoolean(true, entity);
			break;
		case 78:
			ChunkUtil.writeByte((byte)operand.offset, entity);
			writeBoolean((operand.layer != 0), entity);
			break;
		case 87: {
			Entity table = (Entity)((Entity)operand.slots[3]).slots[8];
			byte count = (byte)((Vector)operand.slots[4]).size();
			ChunkUtil.writeByte((byte)operand.limit, entity);
			ChunkUtil.writeByte(count, entity);

			for(byte index = 0; index < count; ++index) {
				ChunkUtil.writeByte(BitWriter.findSlotIndex((Entity)((Vector)operand.slots[4]).elementAt(index), table), entity);
			}

			// pad the remaining slots with zeros
			int slotCount = getCount(table);

			// Zero bytes fill from count up to getCount(table), so the block always spans
			// max(count, slotCount) references; with 3 entries and 8 slots, 5 zeros follow. If
			// count exceeds slotCount nothing is padded.
			for(byte index = count; index < slotCount; ++index) {
				ChunkUtil.writeByte((byte)0, entity);
			}

			return;
		}
		case 97:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			ChunkUtil.writeByte((byte)operand.timer, entity);
			writeBoolean(true, entity);
			break;
		case 105:
			writeBoolean((operand.offset != 0), entity);
			ChunkUtil.writeByte((byte) BitWriter.modeOf((Entity)operand.slots[6]), entity);
			ChunkUtil.writeByte((byte)((Entity)operand.slots[6]).timer, entity);
			writeRecord(entity, (Entity)operand.slots[13]);
			writeRecord(entity, (Entity)operand.slots[17]);
			writeRecord(entity, (Entity)operand.slots[16]);
			writeRecord(entity, (Entity)operand.slots[8]);
			writeRecord(entity, (Entity)operand.slots[7]);
			writeRecord(entity, (Entity)operand.slots[9]);
			writeRecord(entity, (Entity)operand.slots[14]);
			writeRecord(entity, (Entity)operand.slots[15]);
			writeRecord(entity, (Entity)operand.slots[10]);
			writeRecord(entity, (Entity)operand.slots[11]);
			writeRecord(entity, (Entity)operand.slots[12]);
			writeRecord(entity, (Entity)operand.slots[3]);
			break;
		case 131: {
			Entity table = (Entity)((Entity)operand.slots[3]).slots[8];
			ChunkUtil.writeByte((byte)operand.offset, entity);
			writeBoolean((operand.layer != 0), entity);
			ChunkUtil.writeByte(BitWriter.findSlotIndex((Entity)operand.slots[4], table), entity);
			break;
		}
		case 138:
			BitWriter.writeInt(GameCore.getIntAt(0, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(6, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(8, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(5, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(3, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(2, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(7, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(4, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(1, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(9, operand), entity);
			writeBoolean((operand.layer != 0), entity);
			writeBoolean((operand.timer != 0), entity);

			for(int index = 0; index < 5; ++index) {
				writeBoolean(((boolean[])operand.slots[1])[index], entity);
			}

			writeBoolean(true, entity);
			break;
		case 143:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 165:
			ChunkUtil.writeByte((byte)operand.limit, entity);
			break;
		case 178:
			ChunkUtil.writeByte((byte)GameCore.getIntAt(1, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(3, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(5, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(4, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(6, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(2, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(0, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(7, operand), entity);
			writeBoolean(true, entity);
			break;
		case 191:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 194:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 195:
			for(int index = 0; index < 16; ++index) {
				writeBoolean(((boolean[])operand.slots[1])[index], entity);
			}

			for(int index = 0; index < 16; ++index) {
				writeBoolean(((boolean[])operand.slots[2])[index], entity);
			}

			for(int index = 0; index < 24; ++index) {
				BitWriter.writeInt(((int[])operand.slots[3])[index], entity);
			}

			for(int index = 0; index < 9; ++index) {
				BitWriter.writeInt(((int[])operand.slots[5])[index], entity);
			}

			BitWriter.writeInt(GameCore.getIntAt(0, operand), entity);
			writeBoolean(true, entity);
			break;
		case 205:
			ChunkUtil.writeByte((byte)operand.offset, entity);
			break;
		default: {
			Entity soundMgr = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
			short soundOn = soundMgr.timer;
			Entity soundBank = (Entity)soundMgr.slots[1];
			// flush runs after soundMgr and soundBank are looked up but before soundBank.limit is
			// read, so the written limit is the value after flushing.
			GameCore.flushPending(soundMgr);
			short volume = soundBank.limit;
			// ensureRandomSeeded precedes drawNarrowRandom and countItems, so those values are taken within the
			// new record.
			BitWriter.ensureRandomSeeded();
			short randomValue = BitWriter.drawNarrowRandom();
			short itemCount = BitWriter.countItems(operand);
			boolean enabled = isTimerSet(GameCore.getEffectChannels());
			writeBoolean((soundOn != 0), entity);
			GameCore.writeShort(volume, entity);
			ChunkUtil.writeByte((byte)0, entity);
			writeBoolean((false), entity);
			GameCore.writeShort((short)0, entity);
			GameCore.writeShort((short)0, entity);
			writeBoolean(enabled, entity);
			BitWriter.writeInt(randomValue, entity);
			BitWriter.writeInt(itemCount, entity);
			BitWriter.writeInt(0, entity);
			writeBoolean((operand.timer != 0), entity);
			writeBoolean(true, entity);
			break;
		}
		}

	}

    /**
     * Writes one boolean field of a record to the output stream as a single byte, 1 for true and 0
     * for false, so that GameCore.readByte reads it back. Every record of writeRecord and
     * writePlayerRecord ends with such a byte.
     */
    public static void writeBoolean(boolean flag, Entity out) {
        ChunkUtil.writeByte((byte) (flag ? 1 : 0), out);
    }

    /**
     * Appends the first len bytes of a kind-17 buffer to the record stream out, with no length in
     * front: the reader takes the size from the buffer itself. The bytes go through
     * ChunkUtil.writeByte, which grows the stream's array as every other write does.
     */
    public static void writeRawBytes(byte[] data, int len, Entity out) {
        for (int i = 0; i < len; i++) {
            ChunkUtil.writeByte(data[i], out);
        }
    }

	public static boolean bytesEqual(ByteString first, ByteString second) {
		int length = indexOfZero(second.bytes);
		if(indexOfZero(first.bytes) != length) {
			return false;
		} else {
			byte[] firstBytes = first.bytes;

			for(int index = 0; index < length; ++index) {
				if(second.bytes[index] != firstBytes[index]) {
					return false;
				}
			}

			return true;
		}
	}

    /**
     * Makes the hand object (kind 60) a scene keeps in slot 31. Its own constructor gives it the
     * table in slot 8, which the caller stores in the scene's slot 32 right after.
     */
    public static Entity getCurrentRound() {
        // The table screen shows the round in play, whose seats the game was started with.
        return Support.getRound();
    }

	// Sets up the child entities and templates an entity needs, depending on its kind.
	public static void buildChildren(Entity entity) {
		switch(entity.kind) {
		case 0: {
			BitWriter.prepare(entity);
			Entity grid = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
			ChunkUtil.writeCell((Entity)entity.slots[6], (byte)7, 3, 1, grid);
			return;
		}
		case 19: {
			GameCore.setPhase(1);
			BitWriter.prepare(entity);
			Entity grid = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
			ChunkUtil.writeCell((Entity)entity.slots[6], (byte)6, 3, 1, grid);
			return;
		}
		case 20:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(2424906);
			}
			return;
		case 23: {
			entity.slots[0] = GameCore.getTemplate(0);
			return;
		}
		case 27:
		case 36:
		case 45:
		case 71:
		case 78:
		case 87:
		case 114:
		case 131:
		case 191:
		case 194:
		case 205:
			return;
		case 31:
		case 93:
		case 201:
			BitWriter.prepare(entity);
			return;
		case 35:
			GameCore.initBase(entity);
			return;
		case 37: {
			entity.slots[4] = GameCore.getTemplate(65538);
			return;
		}
		case 43:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(2555982);
				entity.slots[9] = GameCore.getTemplate(884763);
			}
			return;
		case 47:
		case 96:
		case 119:
			if (GameCore.getIntAt(2, entity) > 0) {
				addChild(entity, (Entity)BitWriter.getRoot().slots[8]);
				return;
			}
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				if (entity.kind == 96) {
					entity.slots[3] = GameCore.getTemplate(2654289);
					return;
				}
				entity.slots[3] = GameCore.getTemplate(2621520);
			}
			return;
		case 75:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(2523213);
				entity.slots[9] = GameCore.getTemplate(950301);
			}
			return;
		case 77:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2588751);
				entity.slots[3] = template;
				// The list of the four choices and the five labels are parts of the template.
				entity.slots[17] = getItem(17, (Entity) template.slots[1]);
				entity.slots[18] = getItem(18, (Entity) template.slots[1]);
			}
			GameCore.setChoices(entity);
			return;
		case 82:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(1605681);
				entity.slots[9] = GameCore.getTemplate(-2143027107);
			}
			return;
		case 84:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(1441836);
			}
			return;
		case 91: {
			BitWriter.prepare(entity);
			Entity root = BitWriter.getRoot();
			Entity holder = getCurrentRound();
			entity.slots[31] = holder;
			entity.slots[32] = ((Entity)entity.slots[31]).slots[8];
			Entity copy = GameCore.cloneEntity((Entity)((Entity)root.slots[12]).slots[8]);
			entity.slots[29] = copy;
			entity.slots[26] = GameCore.getTemplate(196614);
			Entity settings = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
			GameCore.link((Entity)entity.slots[26], settings);
			Entity child = new Entity(200);
			entity.slots[17] = child;
			Entity list = new Entity(6);
			entity.slots[28] = list;
			Entity special = new Entity(173);
			entity.slots[30] = special;
			Entity first = (Entity)entity.slots[28];
			if (first.kind != 173) {
				ChunkUtil.setup(first);
			} else {
				GameCore.setupList(first);
			}
			buildChildren((Entity)entity.slots[17]);
			Entity second = (Entity)entity.slots[30];
			if (second.kind != 173) {
				ChunkUtil.setup(second);
			} else {
				GameCore.setupList(second);
			}
			int count = getCount((Entity)entity.slots[32]);
			for (int index = 0; index < count; index++) {
				placeEntry(ChunkUtil.getSlotAt((byte)index, (Entity)entity.slots[32]), (byte)index, (Entity)entity.slots[28]);
			}
			Entity cells = GameCore.getTemplate(1114146);
			ChunkUtil.writeCell((Entity)cells.slots[1], (byte)1, 24, 1, (Entity)entity.slots[16]);
			ChunkUtil.writeCell((Entity)cells.slots[1], (byte)2, 22, 1, (Entity)entity.slots[16]);
			GameCore.destroyRecursive(cells);
			return;
		}
		case 121: {
			entity.slots[0] = GameCore.getTemplate(983070);
			return;
		}
		case 130:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(2490444);
			}
			return;
		case 143: {
			Entity table = GameCore.getTemplate(1474605);
			Entity items = (Entity)table.slots[1];
			entity.slots[5] = new Entity[10];
			for (int index = 0; index < 10; index++) {
				((Entity[])entity.slots[5])[index] = (Entity)getItem(202 + index, items);
			}
			Entity grid = new Entity(10, 21);
			entity.slots[4] = grid;
			GameCore.fillGrid((byte)20, (Entity)entity.slots[4], 350, (Entity)entity.slots[0]);
			GameCore.destroyRecursive(table);
			return;
		}
		case 157:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(2687058);
			}
			return;
		case 190: {
			entity.slots[1] = GameCore.getTemplate(229383);
			return;
		}
		case 192: {
			entity.slots[5] = GameCore.getTemplate(1540143);
			return;
		}
		case 196:
			GameCore.initBase(entity);
			if (entity.slots[3] == null) {
				entity.slots[3] = GameCore.getTemplate(1376298);
			}
			return;
		case 199: {
			entity.slots[1] = GameCore.getTemplate(32769);
			Entity grid = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
			ChunkUtil.writeCell((Entity)((Entity)entity.slots[1]).slots[1], (byte)4, 1, 1, grid);
			return;
		}
		case 200: {
			Entity table = GameCore.getTemplate(1474605);
			Entity items = (Entity)table.slots[1];
			Entity item = (Entity)getItem(123, items);
			entity.slots[1] = item;

			if (((Entity[])entity.slots[0])[0] == null) {
				for (int index = 0; index < 5; ++index) {
					((Entity[])entity.slots[0])[index] = new Entity(items, 63 + index * 4, 134);
				}
			}

			GameCore.destroyRecursive(table);
			return;
		}
		case 163: {
			// The round screen's parts, which its constructor leaves empty: the round selector
			// (slots[16], int 2 the round, slots 7 and 8 its two arrows), the button label
			// (slots[10]) and the display node that resetTable refreshes (slots[11]). Its template
			// and kind-121 child follow as for every other screen.
			Entity rounds = new Entity(0, 0, 201);
			rounds.slots[7] = new Entity((byte) 1, 127);
			rounds.slots[8] = new Entity((byte) 1, 127);
			entity.slots[16] = rounds;
			entity.slots[10] = new Entity(41);
			entity.slots[11] = new Entity(101);
			// The screen is shown once its parts are built: phase 8 lets select confirm the round
			// shown (handleEvent, code 5).
			entity.phase = 8;
		}
			// fall through
		default: {
			BitWriter.prepare(entity);
			short kind = entity.kind;
			if (kind != 193 && kind != 18 && kind != 12) {
				Entity child = new Entity(121);
				entity.slots[14] = child;
			} else {
				entity.slots[14] = null;
			}

			if (entity.slots[14] != null) {
				buildChildren((Entity)entity.slots[14]);
			}

			if (entity.slots[15] != null) {
				buildChildren((Entity)entity.slots[15]);
			}
			return;
		}
		}
	}

	public static int[] copyTriple(int[] source) {
		return new int[]{source[0], source[1], source[2]};
	}

	private static void setLineStart(Entity entity, int index, int value) {
		((int[])entity.slots[1])[3 * index] = value;
	}

	// Copies the nineteen values of the entity's template table into its fields.
	public static void loadTableValues(Entity entity) {
		if (findRootIndex(entity) == -1) {
			return;
		}
		Entity table = GameCore.getTemplate(9 + findRootIndex(entity));
		Entity items = (Entity)table.slots[1];

		// Table items 0 through 18 map to field ids in a fixed permutation.
		State.setInt(23, ((Integer)getItem(0, items)).intValue(), entity);
		State.setInt(24, ((Integer)getItem(1, items)).intValue(), entity);
		State.setInt(18, ((Integer)getItem(2, items)).intValue(), entity);
		State.setInt(10, ((Integer)getItem(3, items)).intValue(), entity);
		State.setInt(8, ((Integer)getItem(4, items)).intValue(), entity);
		State.setInt(6, ((Integer)getItem(5, items)).intValue(), entity);
		State.setInt(22, ((Integer)getItem(6, items)).intValue(), entity);
		State.setInt(9, ((Integer)getItem(7, items)).intValue(), entity);
		State.setInt(15, ((Integer)getItem(8, items)).intValue(), entity);
		State.setInt(16, ((Integer)getItem(9, items)).intValue(), entity);
		State.setInt(7, ((Integer)getItem(10, items)).intValue(), entity);
		State.setInt(12, ((Integer)getItem(11, items)).intValue(), entity);
		State.setInt(14, ((Integer)getItem(12, items)).intValue(), entity);
		State.setInt(17, ((Integer)getItem(13, items)).intValue(), entity);
		State.setInt(19, ((Integer)getItem(14, items)).intValue(), entity);
		State.setInt(11, ((Integer)getItem(15, items)).intValue(), entity);
		State.setInt(20, ((Integer)getItem(16, items)).intValue(), entity);
		State.setInt(21, ((Integer)getItem(17, items)).intValue(), entity);
		State.setInt(13, ((Integer)getItem(18, items)).intValue(), entity);
		GameCore.destroyRecursive(table);
	}


    /**
     * Mode 0 sets the text as one unwrapped line and records its width; any other mode wraps it to
     * the node width (GameCore.getNodeWidth) using a break-priority scan.
     */
    public static void wrapText(Entity ent) {
        if (ent.state == 0) {
            setSpan(1, (short) 1, ent);
            ByteString text = (ByteString) ent.slots[5];
            int length = ((int[]) ent.slots[3])[0];
            if (text != null && ent.slots[4] != null) {
                if (ent.index == 0) {
                    // drop trailing blanks
                    for (; length > 0 && (text.bytes[length - 1] == 32 || text.bytes[length - 1] == 29); length--) {}
                    ((int[]) ent.slots[3])[0] = length;
                }
                short[] widths = new short[1];
                widths[0] = (short) BitWriter.measureText(text, 0, length, true, (Entity) ent.slots[4]);
                ent.slots[7] = widths;
            } else if (text == null) {
                ((int[]) ent.slots[3])[0] = 0;
                return;
            }
            return;
        }
        short maxWidth = GameCore.getNodeWidth(ent);
        Entity font = (Entity) ent.slots[4];
        if (maxWidth != 0 && font != null) {
            Entity lines = new Entity(192, 192, 40);
            ByteString text = (ByteString) ent.slots[5];
            short lineCount = 1;
            // 4 means no break candidate yet; lower values are stronger break points
            int breakLevel = 4;
            short breakPos = -1;
            int lineWidth = 0;
            int breakWidth = 0;
            int afterCr = 0;
            short breakSkip = 0;
            ensureCapacity(lines, 2);
            setLineStart(lines, 0, 0);
            short pos = 0;
            byte first = text.bytes[0];
            byte next = first;
            int nextFlags = ChunkUtil.charFlags(first);
            if (first == 0) {
                ChunkUtil.setLineEnd(lines, 0, 0);
                setLineStart(lines, 1, 1);
                lineCount = 2;
            }
            while (next != 0) {
                byte cur = next;
                int curFlags = nextFlags;
                byte after = text.bytes[pos + 1];
                next = after;
                nextFlags = ChunkUtil.charFlags(after);
                int fits = 1;
                boolean lineEmpty = lineWidth == 0;
                int widthWithChar = lineWidth + GameCore.charWidth(cur, lineEmpty, true, font);
                if (widthWithChar > maxWidth) {
                    fits = 0;
                } else if (widthWithChar == maxWidth) {
                    int breakable;
                    if ((nextFlags & 8) != 0) {
                        breakable = 1;
                    } else {
                        breakable = 0;
                    }
                    fits = breakable;
                }
                boolean stillEmpty = lineWidth == 0;
                lineWidth += GameCore.charWidth(cur, stillEmpty, false, font);
                int found = 0;
                if (cur == 13 && after == 10) {
                    afterCr = 1;
                } else {
                    if ((curFlags & 0x10) != 0) {
                        int crExtra;
                        if (afterCr != 0) {
                            crExtra = 1;
                        } else {
                            crExtra = 0;
                        }
                        short skipCount = (short) (1 + crExtra);
                        if (breakLevel == 1 && breakPos == pos - skipCount) {
                            breakSkip += skipCount;
                        } else {
                            breakSkip = skipCount;
                        }
                        breakLevel = 0;
                        found = 1;
                    } else if (breakLevel >= 1 && (curFlags & 8) != 0) {
                        if (cur != -83 || fits != 0) {
                            int skip = 1;
                            if (cur == -83) {
                                skip = 0;
                            }
                            if (breakLevel == 1 && breakPos == pos - 1) {
                                breakSkip += skip;
                            } else {
                                breakSkip = (short) skip;
                            }
                            breakLevel = 1;
                            found = 1;
                        }
                    } else if (breakLevel >= 3 && (curFlags & 0x20) != 0) {
                        breakLevel = 3;
                        breakSkip = 1;
                        found = 1;
                    }
                    if (fits != 0) {
                        if (breakLevel >= 2 && (curFlags & 4) != 0 && (nextFlags & 2) != 0) {
                            breakLevel = 2;
                            breakSkip = 0;
                            found = 1;
                        }
                        if (breakLevel != 0 && after == 0) {
                            breakLevel = 0;
                            if (found == 0) {
                                breakSkip = 0;
                            }
                            found = 1;
                        }
                    } else if (breakLevel == 4) {
                        breakPos = (short) (pos - 1);
                        boolean emptyBeforeChar = lineWidth == 0;
                        breakWidth = lineWidth - GameCore.charWidth(cur, emptyBeforeChar, false, font);
                    }
                    if (found != 0) {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    if (breakLevel == 0 || fits == 0) {
                        // close the current line at the break point and start a new one
                        pos = breakPos;
                        byte back = text.bytes[breakPos];
                        while (pos - breakSkip < breakPos) {
                            boolean breakEmpty = breakWidth == 0;
                            breakWidth -= GameCore.charWidth(back, breakEmpty, false, font);
                            breakPos--;
                            if (breakPos >= 0) {
                                back = text.bytes[breakPos];
                            }
                        }
                        if (breakPos > getLineStart(lines, lineCount - 1)) {
                            boolean breakEmpty = breakWidth == 0;
                            int trimmedWidth = breakWidth - GameCore.charWidth(back, breakEmpty, false, font);
                            boolean trimmedEmpty = trimmedWidth == 0;
                            breakWidth = trimmedWidth + GameCore.charWidth(back, trimmedEmpty, true, font);
                        }
                        ensureCapacity(lines, lineCount + 1);
                        ((int[]) lines.slots[1])[(lineCount - 1) * 3 + 2] = breakWidth;
                        ChunkUtil.setLineEnd(lines, lineCount - 1, breakPos);
                        setLineStart(lines, lineCount, pos + 1);
                        lineCount++;
                        nextFlags = ChunkUtil.charFlags(next = text.bytes[pos + 1]);
                        breakPos = -1;
                        lineWidth = 0;
                        afterCr = 0;
                        breakLevel = 4;
                        breakSkip = 0;
                    }
                }
                pos++;
            }
            ensureCapacity(lines, lineCount + 1);
            setLineStart(lines, lineCount, pos);
            ChunkUtil.setLineEnd(lines, lineCount, -1);
            int lastLine = lineCount - 1;
            int[] ranges = new int[lastLine + 1];
            for (int line = 0; line <= lastLine; line++) {
                // low 16 bits: line start, high 16 bits: line end
                ranges[line] = ranges[line] & ~0xffff | (short) getLineStart(lines, line);
                int packed = ranges[line] & 0xffff | ((int[]) lines.slots[1])[line * 3 + 1] << 16;
                ranges[line] = packed;
            }
            short[] widths = new short[lastLine];
            for (int line = 0; line < lastLine; line++) {
                widths[line] = (short) ((int[]) lines.slots[1])[line * 3 + 2];
            }
            ent.slots[6] = ranges;
            ent.slots[7] = widths;
            setSpan(2, maxWidth, ent);
            setSpan(1, (short) lastLine, ent);
            GameCore.setBoxSize(maxWidth, (short) (lastLine * GameCore.getLabelLineHeight(ent) - ChunkUtil.getSpacing(ent)), ent);
        }
    }

    public static Entity getLine(Entity x) {
        return ((Entity[]) x.slots[7])[GameCore.getIntAt(0, (Entity) x.slots[8])];
    }

    public static void buildLines(Entity source, int visibleCount, byte mode, Entity menu) {
        short posY = 1;
        int[] yRef = new int[1];
        yRef[0] = 1;
        int[] zeroRef = new int[1];
        zeroRef[0] = 0;
        boolean showItems = false;
        State.setInt(1, visibleCount, menu);
        Entity firstExtra = ChunkUtil.getChildAt(0, ChunkUtil.getChildAt(1, source));
        Entity secondExtra = ChunkUtil.getChildAt(1, ChunkUtil.getChildAt(1, source));
        boolean firstShown = isTimerSet(firstExtra);
        boolean secondShown = isTimerSet(secondExtra);
        if (mode == 1) {
            setState(false, firstExtra);
            setState(false, secondExtra);
        } else {
            showItems = true;
        }
        Entity[] rows = new Entity[GameCore.getIntAt(1, menu) + 2];
        menu.slots[2] = rows;
        short[][] tables = new short[GameCore.getIntAt(1, menu) + 1][];
        menu.slots[4] = tables;
        if (GameCore.getIntAt(1, source) > GameCore.getIntAt(1, menu)) {
            State.setInt(0, ChunkUtil.getScrollOffset(source) / GameCore.getNodeWidth(itemAt(0, source)), menu);
        } else {
            State.setInt(0, 0, menu);
        }
        int row;
        for (row = 0; row < GameCore.getIntAt(1, menu); row++) {
            setState(showItems, itemAt(row + GameCore.getIntAt(0, menu), source));
            ((short[][]) menu.slots[4])[row] = GameCore.createTable((short) 2, (byte) 1, (byte) 0, (byte) 1);
            ((short[][]) menu.slots[4])[row][5] = 1;
            packSamples(0, 0, zeroRef, ((short[][]) menu.slots[4])[row]);
            packSamples(1, posY, yRef, ((short[][]) menu.slots[4])[row]);
            ((Entity[]) menu.slots[2])[row] = new Entity(4);
            ChunkUtil.applyTable(((short[][]) menu.slots[4])[row], ((Entity[]) menu.slots[2])[row]);
            Entity item = ((Entity[]) menu.slots[2])[row];
            BitWriter.link((Entity) item.slots[1], 5, item);
            Entity copy = ((Entity[]) menu.slots[2])[row];
            GameCore.showEntry(itemAt(row + GameCore.getIntAt(0, menu), source), copy);
            GameCore.addRowAt(((Entity[]) menu.slots[2])[row], 0, posY, (Entity) menu.slots[3]);
            posY += 100;
        }
        ((short[][]) menu.slots[4])[row] = GameCore.createTable((short) 2, (byte) 1, (byte) 0, (byte) 1);
        ((short[][]) menu.slots[4])[row][5] = 1;
        packSamples(0, 0, zeroRef, ((short[][]) menu.slots[4])[row]);
        packSamples(1, posY, yRef, ((short[][]) menu.slots[4])[row]);
        if (firstShown) {
            ((Entity[]) menu.slots[2])[row] = new Entity(4);
            Entity item = ((Entity[]) menu.slots[2])[row];
            ChunkUtil.applyTable(((short[][]) menu.slots[4])[GameCore.getIntAt(1, menu)], item);
            Entity linked = ((Entity[]) menu.slots[2])[row];
            BitWriter.link((Entity) linked.slots[1], 5, linked);
            GameCore.showEntry(firstExtra, ((Entity[]) menu.slots[2])[row]);
            GameCore.addRowAt(((Entity[]) menu.slots[2])[row], 0, posY, (Entity) menu.slots[3]);
            row++;
        }
        if (secondShown) {
            ((Entity[]) menu.slots[2])[row] = new Entity(4);
            Entity item = ((Entity[]) menu.slots[2])[row];
            ChunkUtil.applyTable(((short[][]) menu.slots[4])[GameCore.getIntAt(1, menu)], item);
            Entity linked = ((Entity[]) menu.slots[2])[row];
            BitWriter.link((Entity) linked.slots[1], 5, linked);
            GameCore.showEntry(secondExtra, ((Entity[]) menu.slots[2])[row]);
            GameCore.addRowAt(((Entity[]) menu.slots[2])[row], 0, posY, (Entity) menu.slots[3]);
            row++;
        }
        State.setInt(2, row, menu);
        State.setInt(1, posY, ((Entity[]) ((Entity) menu.slots[1]).slots[0])[26]);
    }

    public static void vibrate(int value, Entity ent) {
        // The value is the vibration length in milliseconds.
        if (ent.timer != 0) {
            Display.getDisplay((texasholdem09) Engine.app.slots[7]).vibrate(value);
        }
    }

    public static void stepState(Entity ent) {
        ent.timer = 1;
        Entity table = (Entity) ent.slots[8];
        if (countMatching((byte) 1, table) <= 1) {
            int useSecond = 0;
            if (countMatching((byte) 1, table) == 1) {
                if (countMatching((byte) 4, table) == 0) {
                    useSecond = 1;
                }
            } else if (countMatching((byte) 4, table) == 1) {
                useSecond = 1;
            }
            int activeBet = -1;
            int topAllIn = -1;
            int secondAllIn = -1;
            int top = -1;
            int second = -1;
            // find the two highest bets, overall and among players in status 4
            for (int idx = 0; idx < GameCore.getIntAt(2, table); idx++) {
                byte seat = (byte) idx;
                if (((int[]) table.slots[2])[seat] >= second) {
                    second = ((int[]) table.slots[2])[seat];
                    if (((int[]) table.slots[2])[seat] >= top) {
                        second = top;
                        top = ((int[]) table.slots[2])[seat];
                    }
                }
                if (getStatus(((Entity[]) table.slots[1])[seat]) == 4 && ((int[]) table.slots[2])[seat] >= secondAllIn) {
                    secondAllIn = ((int[]) table.slots[2])[seat];
                    if (((int[]) table.slots[2])[seat] >= topAllIn) {
                        secondAllIn = topAllIn;
                        topAllIn = ((int[]) table.slots[2])[seat];
                    }
                }
                if (getStatus(((Entity[]) table.slots[1])[seat]) == 1) {
                    activeBet = ((int[]) table.slots[2])[seat];
                }
            }
            if (top > second) {
                int cap = 0;
                if (useSecond != 0) {
                    cap = second;
                } else if (topAllIn == top) {
                    cap = secondAllIn;
                } else if (activeBet == top) {
                    cap = topAllIn;
                }
                int topSeat = GameCore.getIntAt(2, table);
                int excess = 0;
                // topSeat starts one past the last seat and is always replaced, since one seat holds
                // top whenever top > second.
                for (byte seat = 0; seat < GameCore.getIntAt(2, table); seat++) {
                    if (((int[]) table.slots[2])[seat] == top) {
                        topSeat = seat;
                        ((int[]) table.slots[2])[seat] -= top - cap;
                        excess += top - cap;
                    } else if (((int[]) table.slots[2])[seat] > cap) {
                        excess += ((int[]) table.slots[2])[seat] - cap;
                        ((int[]) table.slots[2])[seat] -= ((int[]) table.slots[2])[seat] - cap;
                    }
                }
                ChunkUtil.addToStack(excess, ((Entity[]) table.slots[1])[topSeat]);
            }
        }
        if ((byte) ent.offset != 3 && (byte) ent.offset != 1 && (byte) ent.offset != 5 && (byte) ent.offset != 7 && (byte) ent.offset != 9
                && (byte) ent.offset != 10) {
            return;
        }
        int playersFolded = countMatching((byte) 0, (Entity) ent.slots[8]);
        int playersCalled = countMatching((byte) 2, (Entity) ent.slots[8]);
        int onePlayerLeft;
        if (getCount((Entity) ent.slots[8]) - playersFolded - playersCalled == 1) {
            onePlayerLeft = 1;
        } else {
            onePlayerLeft = 0;
        }
        if (onePlayerLeft == 0) {
            switch ((byte) ent.offset) {
                case 1:
                    if (ent.timer != 0) {
                        ent.offset = 4;
                        return;
                    }
                    ent.offset = 3;
                    return;
                case 3:
                    ent.offset = 4;
                    return;
                case 5:
                    ent.offset = 6;
                    return;
                case 7:
                    ent.offset = 8;
                    return;
                case 9:
                    rebuildTable((Entity) ent.slots[8]);
                    ent.offset = 10;
                    clearRound((Entity) ent.slots[8]);
                    BitWriter.nextSeatInHand(ent);
                    State.setInt(2, GameCore.getIntAt(3, BitWriter.getCurrentSeat(ent)), ent);
                    return;
                case 10:
                    BitWriter.nextSeatInHand(ent);
                    return;
                default:
                    return;
            }
        }
        rebuildTable((Entity) ent.slots[8]);
        ent.offset = 11;
        clearRound((Entity) ent.slots[8]);
    }

    public static short[] readShorts(int value, Entity ent) {
        short[] shortArray = new short[value];
        for (int idx = 0; idx < value; idx++) {
            shortArray[idx] = BitWriter.readShort(ent);
        }
        return shortArray;
    }

    public static void formatLabel(Entity ent) {
        State.setInt(6, GameCore.getIntAt(2, (Entity) ent.slots[16]), ent);
        setFlag(false, ent);
        int roundIdx = GameCore.getIntAt(6, ent);
        ByteString title = new ByteString((ByteString) getItem(5, (Entity) ent.slots[6]));
        appendBytes(Support.text(" : ").bytes, title);
        int buyIn = GameCore.lookup(roundIdx, 1);
        appendBytes(new ByteString(buyIn).bytes, title);
        Entity label = (Entity) getItem(4, (Entity) ent.slots[6]);
        setText(title, label);
        Entity screen = GameCore.getTemplate(3080286);
        Entity screenRoot = (Entity) screen.slots[1];
        Entity style;
        if (ChunkUtil.isRoundInPlay(roundIdx, (Entity) ent.slots[18])) {
            style = (Entity) getItem(4, screenRoot);
            if (BitWriter.isAlternate(ent)) {
                setSpan(BitWriter.getSpanIndex(label), (short) 0, label);
            } else {
                // center the label in its parent
                setSpan(BitWriter.getSpanIndex(label), (short) (GameCore.getNodeWidth(BitWriter.getParent(label)) / 2 - GameCore.getNodeWidth(label) / 2), label);
            }
        } else {
            style = (Entity) getItem(2, screenRoot);
            setSpan(BitWriter.getSpanIndex(label), (short) 0, label);
        }
        ChunkUtil.attach(style, label);
        GameCore.destroyRecursive(screen);
        Entity flags = (Entity) ent.slots[18];
        ByteString status;
        if (ChunkUtil.isRoundInPlay(GameCore.getIntAt(6, ent), flags)) {
            if (BitWriter.isAlternate(ent)) {
                status = new ByteString((ByteString) getItem(25, (Entity) ent.slots[6]));
                appendBytes(Support.text(" : ").bytes, status);
                appendBytes(new ByteString(GameCore.lookup(GameCore.getIntAt(6, ent), 2)).bytes, status);
            } else {
                status = new ByteString((ByteString) getItem(31, (Entity) ent.slots[6]));
            }
        } else {
            Entity roundFlags = (Entity) ent.slots[18];
            int round = GameCore.getIntAt(6, ent);
            ByteString choice;
            if (((boolean[]) roundFlags.slots[1])[round]) {
                choice = (ByteString) getItem(27, (Entity) ent.slots[6]);
            } else {
                choice = (ByteString) getItem(26, (Entity) ent.slots[6]);
            }
            status = new ByteString(choice);
        }
        setText(status, (Entity) getItem(6, (Entity) ent.slots[6]));
        Entity marginFlags = (Entity) ent.slots[18];
        ByteString buttonText;
        int leftMargin;
        if (ChunkUtil.isRoundInPlay(GameCore.getIntAt(6, ent), marginFlags)) {
            buttonText = (ByteString) getItem(30, (Entity) ent.slots[6]);
            leftMargin = 5;
        } else {
            buttonText = (ByteString) getItem(31, (Entity) ent.slots[6]);
            leftMargin = 0;
        }
        Entity button = (Entity) ent.slots[10];
        setText(new ByteString(buttonText), button);
        ChunkUtil.setMargin(leftMargin, (Entity) ent.slots[10]);
    }

    private static int getLineStart(Entity ent, int fieldOffset) {
        return ((int[]) ent.slots[1])[fieldOffset * 3];
    }

    public static void refresh(Entity ent) {
        if (ent.kind != 130) {
            repaintRegion(ent);
            return;
        }
        else {
            repaintRegion(ent);
            ent = (Entity) ent.slots[10];
            wrapText(ent);
            repaintRegion(ent);
            return;
        }
    }

    public static void playMedia(Entity ent) {
        Entity sound = (Entity) ent.slots[1];
        if (GameCore.getPlayerState(sound) == 200 && (sound.slots[2] != null || realizePlayer(sound))) {
            Entity bank = ChunkUtil.getSoundBank();
            int useFreeSlot = 1;
            int done = 0;
            while (done == 0) {
                acquireLock();
                attempt: {
                    try {
                        if (((Player) sound.slots[2]).getState() != 300) {
                            Entity channels = (Entity) bank.slots[0];
                            String mimeType = (String) sound.slots[1];
                            int oldest = Integer.MAX_VALUE;
                            int oldestSlot = -1;
                            int full = 0;
                            Entity[] players = (Entity[]) channels.slots[1];
                            int oldestSame = Integer.MAX_VALUE;
                            int oldestSameSlot = -1;
                            short sameCount = 0;
                            acquireLock();
                            int slot = 0;
                            // pick a free channel, or the least recently used one to evict
                            while (true) {
                                int chosen;
                                pick: {
                                    if (slot < Engine.channelCount) {
                                        if (players[slot] == null) {
                                            if (useFreeSlot != 0 && full == 0) {
                                                BitWriter.releaseLock();
                                                chosen = slot;
                                                break pick;
                                            }
                                        } else if (players[slot].slots[1] == mimeType) {
                                            sameCount++;
                                        }
                                        // A type counts as full when its same-type count reaches
                                        // its limit: 16 for MIDI, and one for WAV and AMR;
                                        // once full, only same-type players are eviction
                                        // candidates.
                                        if (mimeType.equals("audio/midi")) {
                                            if (sameCount == 16) {
                                                full = 1;
                                            }
                                        } else if (mimeType.equals("audio/x-wav")) {
                                            if (sameCount == 1) {
                                                full = 1;
                                            }
                                        } else if (mimeType.equals("audio/amr") && sameCount == 1) {
                                            full = 1;
                                        }
                                        if (players[slot] != null && players[slot].slots[1] == mimeType
                                                && ((int[]) channels.slots[2])[slot] < oldestSame) {
                                            oldestSame = ((int[]) channels.slots[2])[slot];
                                            oldestSameSlot = slot;
                                        }
                                        if (((int[]) channels.slots[2])[slot] < oldest && full == 0 && players[slot] != null) {
                                            oldest = ((int[]) channels.slots[2])[slot];
                                            oldestSlot = slot;
                                        }
                                        slot++;
                                        continue;
                                    }
                                    if (full != 0) {
                                        oldestSlot = oldestSameSlot;
                                    }
                                    if (oldestSlot != -1) {
                                        Entity victim = players[oldestSlot];
                                        for (int k = 0; k < 1; k++) {
                                            if (((Entity) ((Entity[]) ChunkUtil.getSoundBank().slots[1])[k].slots[2]).slots[0] == victim) {
                                                GameCore.stopPlayer(victim);
                                                BitWriter.releaseLock();
                                                chosen = oldestSlot;
                                                break pick;
                                            }
                                        }
                                        ChunkUtil.releasePlayer(victim);
                                    }
                                    BitWriter.releaseLock();
                                    chosen = oldestSlot;
                                }
                                if (chosen == -1) {
                                    break;
                                }
                                ((Player) sound.slots[2]).prefetch();
                                Entity bankRoot = (Entity) bank.slots[0];
                                acquireLock();
                                ((Entity[]) bankRoot.slots[1])[chosen] = sound;
                                int[] stamps = (int[]) bankRoot.slots[2];
                                int stamp = GameCore.getIntAt(0, bankRoot);
                                State.setInt(0, stamp + 1, bankRoot);
                                stamps[chosen] = stamp;
                                BitWriter.releaseLock();
                                break attempt;
                            }
                        }
                        done = 1;
                    } catch (Throwable ex) {
                        useFreeSlot = 0;
                    }
                }
                BitWriter.releaseLock();
            }
        }
        acquireLock();
        try {
            if (GameCore.getPlayerState(sound) == 300 && ent.layer == 0 && !BitWriter.isMuted(ChunkUtil.getSoundBank())) {
                BitWriter.applyVolume(ent);
                if (ent.offset != 0) {
                    ent.offset = 0;
                }
                ((Player) sound.slots[2]).start();
            }
        } catch (Throwable ex) {
            if (GameCore.getIntAt(0, ent) < 20) {
                State.setInt(0, GameCore.getIntAt(0, ent) + 1, ent);
                playMedia(ent);
            }
        }
        BitWriter.releaseLock();
    }

    public static void setVisible(boolean flag, Entity ent) {
        setState(flag, (Entity) ent.slots[2]);
        setState(flag, (Entity) ent.slots[15]);
        setState(flag, (Entity) ent.slots[10]);
    }


    public static void processItem(Entity node) {
        switch (node.kind) {
            case 77:
                refreshSlots(node);
                int mode = 0;
                if (node.index != 0) {
                    ByteRange levelData = (ByteRange) ((Entity) Support.getRound().slots[1]).slots[5];
                    switch (levelData.code) {
                        case 1:
                        case 2:
                            mode = 0;
                            break;
                        case 3:
                        case 4:
                            mode = 1;
                            State.setInt(4, levelData.value, node);
                            ByteString levelText = new ByteString(GameCore.getIntAt(4, node)); // значение уровня
                            Entity levelLabel = ((Entity[]) node.slots[18])[3];
                            setText(levelText, levelLabel);
                            break;
                        case 5:
                            mode = 2;
                            break;
                        default:
                            mode = 3;
                            break;
                    }
                    GameCore.setSelected(mode, true, (Entity) node.slots[17]);
                    node.index = 0;
                } else {
                    if (node.state != 0)
                    {
                        mode = 2;
                    } else {
                        mode = 0;
                    }
                    GameCore.setSelected(mode, true, (Entity) node.slots[17]);
                }
                walkAndApply((Entity) node.slots[1], -127, 1, itemAt(mode, (Entity) node.slots[17]));
                
                State.setInt(2, 0, node);
                addChild(node, (Entity) BitWriter.getRoot().slots[8]);
                setState(true, (Entity) node.slots[9]);
                finishRound((Entity) node.slots[9]);
                break;

            case 20:
                refreshSlots(node);
                if ((byte) node.offset == 1) {
                    ByteString itemText = (ByteString) getItem(1, (Entity) ((Entity) node.slots[3]).slots[1]);
                    Entity textLabel = (Entity) node.slots[6];
                    setText(itemText, textLabel);
                }
                break;

            case 96:
                if ((byte) node.offset == 9 || (byte) node.offset == 8 || (byte) node.offset == 11 || (byte) node.offset == 10) {
                    GameCore.markSelected(true, node);
                    if ((byte) node.offset == 8) {
                        ChunkUtil.setFlagBytes((byte) 12, (byte) 1, 1, (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[0]);
                    }
                }
                if (GameCore.getIntAt(1, node) > 0) {
                    addChild(node, (Entity) BitWriter.getRoot().slots[8]);
                }
                refreshSlots(node);
                break;

            case 119:
            case 47:
                if (GameCore.getIntAt(1, node) > 0) {
                    addChild(node, (Entity) BitWriter.getRoot().slots[8]);
                }
                refreshSlots(node);
                break;

            default:
                refreshSlots(node);
                break;
        }
    } // конец processItem

    private static boolean isTimerRunning(Entity node) {
        if (node.kind != 60) {
            return node.timer != 0;
        }
        return isTimerRunning((Entity) node.slots[14]);
    }

    public static void buildPairLabels(ByteString text1, ByteString text2, short width, short height, boolean isLast, Entity node) { //изменение надписей элементов с двумя значениями
        Entity group = GameCore.getTemplate(3080286);
        Entity secondStyle = (Entity) getItem(3, (Entity) group.slots[1]);
        Entity firstStyle = (Entity) getItem(1, (Entity) group.slots[1]);
        Entity firstItem = (Entity) getItem(0, (Entity) ((Entity) node.slots[5]).slots[1]);
        Entity firstLabel = new Entity(41);
        node.slots[6] = firstLabel;
        setFlag(false, (Entity) node.slots[6]);
        // передаем атрибуты
        if (isLast) {
            ChunkUtil.copyAttributes((Entity) firstItem.slots[4], (Entity) node.slots[6]);
        } else {
            ChunkUtil.copyAttributes(firstStyle, (Entity) node.slots[6]);
        }
        GameCore.setBoxSize(width, height, (Entity) node.slots[6]);
        ((Entity) node.slots[6]).count = firstItem.count;
        setText(new ByteString(text1), (Entity) node.slots[6]);
        BitWriter.link(node, (Entity) node.slots[6]); //добавить в иерархию 

        Entity secondItem = (Entity) getItem(1, (Entity) ((Entity) node.slots[5]).slots[1]);
        Entity secondLabel = new Entity(41);
        node.slots[7] = secondLabel;
        setFlag(false, (Entity) node.slots[7]);
        // передаем атрибуты
        if (isLast) {
            ChunkUtil.copyAttributes((Entity) secondItem.slots[4], (Entity) node.slots[7]);
        } else {
            ChunkUtil.copyAttributes(secondStyle, (Entity) node.slots[7]);
        }
        GameCore.setBoxSize(width, height, (Entity) node.slots[7]);
        ((Entity) node.slots[7]).count = secondItem.count;
        setText(new ByteString(text2), (Entity) node.slots[7]);
        BitWriter.link(node, (Entity) node.slots[7]); //добавить в иерархию как дочерний

        GameCore.setBoxSize(width, height, node);
        GameCore.destroyRecursive(group);
    }

    public static void ensureChild(byte kind, Entity node) {
        if (node.kind == 91) {
            switch (kind) {
                case 8:
                case 9:
                case 10:
                case 11: {
                    if (node.slots[14] == null) {
                        Entity child = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], kind, 96);
                        node.slots[14] = child;
                    } else {
                        ((Entity) node.slots[14]).offset = kind;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[14], true, node);
                    break;
                }
                case 12: {
                    if (node.slots[27] == null) {
                        Entity child = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], (Entity) node.slots[2]);
                        node.slots[27] = child;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[27], true, node);
                    break;
                }
                case 7: {
                    if (node.slots[15] == null) {
                        Entity child = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], (byte) 7, 20);
                        node.slots[15] = child;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[15], true, node);
                    break;
                }
                case 17: {
                    if (node.slots[25] == null) {
                        Entity child = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9]);
                        node.slots[25] = child;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[25], true, node);
                    break;
                }
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 20:
                case 21: {
                    if (node.slots[24] == null) {
                        Entity child = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], kind, 47);
                        node.slots[24] = child;
                    } else {
                        ((Entity) node.slots[24]).offset = kind;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[24], true, node);
                    if (kind == 14) {
                        State.setInt(2, 3000, (Entity) node.slots[24]);
                    }
                    break;
                }
            }
        } else if (((Entity) node.slots[2]).layer == 0) {
            ensureChild(kind, (Entity) node.slots[1]);
        }
    }

    public static void buildDescriptor(Entity obj) { //добавление строки по индексу
        Entity textLabel = (Entity) obj.slots[16]; //строка
        Entity selector = (Entity) obj.slots[17];
        int sel = GameCore.getIntAt(2, selector);
        ByteString text = Support.text("");
        switch (sel) {
            case 0:
            case 3:
            case 2:
            case 4:
            case 5:
            case 6:
                appendBytes(((ByteString) getItem(5 + sel, (Entity) obj.slots[6])).bytes, text);
                break;
            case 1:
                appendBytes(((ByteString) getItem(5 + sel, (Entity) obj.slots[6])).bytes, text);
                appendBytes(((ByteString) getItem(14, (Entity) obj.slots[6])).bytes, text);
                break;
            case 7:
                appendBytes(((ByteString) getItem(12, (Entity) obj.slots[6])).bytes, text);
                ByteString upperVersion = new ByteString();
                ByteString dot = new ByteString(Support.text("."));
                // строка вида 1.20.93, сверяется с MIDlet-Version
                ByteString versionParts = new ByteString((byte) 1);
                appendBytes(dot.bytes, versionParts);
                appendBytes(new ByteString((byte) 20).bytes, versionParts);
                appendBytes(dot.bytes, versionParts);
                appendBytes(new ByteString((short) 93).bytes, versionParts);
                ByteString version = new ByteString(versionParts);

                if (!bytesEqual(version, new ByteString(BitWriter.readAppProperty(Support.text("MIDlet-Version")))))
                {
                    appendBytes(Support.text("-Error").bytes, version);
                }
                appendBytes(version.bytes, upperVersion);
  
                int length = indexOfZero(upperVersion.bytes);
                // Only the ASCII letters a to z are shifted to upper case, within the length
                // returned by indexOfZero.
                for (int i = 0; i < length; i++) {
                    byte ch = upperVersion.bytes[i]; 
                   if (ch >= 97 && ch <= 122) { // в верхний регистр
                        upperVersion.bytes[i] = (byte)(ch - 32);
                    }
                }
                appendBytes(upperVersion.bytes, text);
                appendBytes(Support.text("\n").bytes, text); // перенос строки для текста
                appendBytes(((ByteString) getItem(13, (Entity) obj.slots[6])).bytes, text);
                break;
        }
        setText(text, textLabel);
    }

    public static void syncPosition(int mode, boolean isWrite, Entity node, Entity n) {
        if (isWrite) {
            short x = 0;
            short y = 0;
            switch (mode) {
                case 1:
                case 2:
                case 3:
                    int[] pos = (int[]) node.slots[2];
                    x = (short) ((byte) node.timer != 0 ? pos[0] + pos[4] : pos[0]);
                    y = (short) ((byte) node.timer != 0 ? pos[1] + pos[5] : pos[1]);
                    break;
            }
            switch (mode) {
                case 4:
                    short bounds[] = getQuad(node);
                    ChunkUtil.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], n);
                    break;
                case 1:
                    setLocation(x, y, n);
                    break;
                case 2:
                    GameCore.setBoxSize(x, y, n);
                    break;
                case 3:
                    ChunkUtil.setBounds((short) ((getOffset(n) + ((GameCore.getNodeWidth(n) >> 1) - (x >> 1)))), (short) ((BitWriter.getTop(n) + ((getLayer(n) >> 1) - (y >> 1)))), x, y, n);
                    break;
                case 5:
                    setState(((ChunkUtil.getFlags(node) & 0x1) != 0), n);
                    break;
            }
        } else {
            switch (mode) {
                case 4:
                    BitWriter.storeBounds(n.offset, n.limit, n.phase, n.layer, node);
                    break;
                case 3: {
                    ((int[]) node.slots[2])[4] = n.phase;
                    ((int[]) node.slots[2])[5] = n.layer;
                    break;
                }
                case 2: {
                    ((int[]) node.slots[2])[4] = n.phase;
                    ((int[]) node.slots[2])[5] = n.layer;
                    break;
                }
                case 1: {
                    ((int[]) node.slots[2])[4] = n.offset;
                    ((int[]) node.slots[2])[5] = n.limit;
                    break;
                }
                case 5:
                    ((int[]) node.slots[2])[4] = isTimerSet(n) ? 1 : 0;
                    break;
            }
        }
    }

    public static void playSoundEffect(int soundId, boolean loop, Entity soundMgr) {
        BitWriter.playSound(soundId, loop, soundMgr);
    }

    public static int getCount(Entity node) {
        switch (node.kind) {
            case 105:
                return getCount((Entity) node.slots[19]);
            default:
                return GameCore.getIntAt(2, node);
        }
    } //конец getCount 

    public static void readSavedState(Entity node, Entity n) {
        switch (n.kind) {
            case 60:
                readSavedState(node, (Entity) n.slots[8]);
                Entity[] placements = ((Entity[]) n.slots[10]);
                Entity table = (Entity) n.slots[8];
                // There are always 10 slots to fill. A slot stays null when findRootIndex returns a
                // negative result, and is skipped when its entry 2 is -1.
                for (int i = 0; i < 10; i++) {
                    placements[i] = new Entity(node, 56);
                    if (findRootIndex(placements[i]) <= -1) {
                        placements[i] = null;
                        continue;
                    }
                    byte seatIndex = (byte) GameCore.getIntAt(2, placements[i]);
                    if (-1 == seatIndex) {
                        continue;
                    }
                    Entity seat = ChunkUtil.getSlotAt(seatIndex, table);
                    seat.slots[9] = placements[i];
                    refresh(seat);
                }
                GameCore.readRoundBase(node, n);
                Entity productList = (Entity) n.slots[14];
                loadProducts(State.readInt(node), productList);
                n.layer = (short) ((GameCore.readByte(node) != 0) ? 1 : 0);
                n.offset = GameCore.readByte(node);
                Entity smallBlind = ChunkUtil.getSlotAt(GameCore.readByte(node), table);
                n.slots[13] = smallBlind;
                Entity bigBlind = ChunkUtil.getSlotAt(GameCore.readByte(node), table);
                n.slots[12] = bigBlind;

                break;
            case 117:
                loadTable(node, n);
                break;
            case 150:
                GameCore.readRoundBase(node, n);
                break;
            case 94:
                ((ByteRange) n.slots[14]).code = GameCore.readByte(node);
                ((ByteRange) n.slots[14]).value = State.readInt(node);
                BitWriter.readStoredData(node, n);
                refresh(n);
                break;
            case 74:
                BitWriter.readStoredData(node, n);
                refresh(n);
                break;

            case 188:
                BitWriter.readStoredData(node, n);
                break;
            default:
                loadTable(node, n);
                State.setInt(4, GameCore.readByte(node), n);
                for (int i = 0; i < 5; i++) {
                    ((byte[]) n.slots[4])[i] = GameCore.readByte(node);
                }
                for (int i = 0; i < 5; i++) {
                    ((byte[]) n.slots[5])[i] = GameCore.readByte(node);
                }
                n.timer = GameCore.readByte(node);
                break;
        }
    } //конец readSavedState

    public static void adjustLevel(Entity node) {
        int sel = GameCore.getIntAt(2, (Entity) node.slots[17]);
        if (sel != 1) {
            return;
        }
        int level = GameCore.getIntAt(3, node) + 1;
        State.setInt(3, level < 20 ? level : 20, node);
        int step = GameCore.getIntAt(5, node) + GameCore.getIntAt(5, node) * Math.max(GameCore.getIntAt(3, node) - 3, 0);
        if (GameCore.getIntAt(1, node) == 3) {
            step *= -1;
        } // уменьшение
        if (step > 0) {
            if (GameCore.getIntAt(4, node) < ((ByteRange) node.slots[13]).value) {
                State.setInt(4, GameCore.getIntAt(4, node) + step, node);
                if (GameCore.getIntAt(4, node) > ((ByteRange) node.slots[13]).value) {
                    State.setInt(4, ((ByteRange) node.slots[13]).value, node);
                }
            } else {
                State.setInt(4, ((ByteRange) node.slots[14]).value, node);
            }
        } else {
            if (GameCore.getIntAt(4, node) > ((ByteRange) node.slots[14]).value) {
                State.setInt(4, GameCore.getIntAt(4, node) + step, node);
                if (GameCore.getIntAt(4, node) < ((ByteRange) node.slots[14]).value) {
                    State.setInt(4, ((ByteRange) node.slots[14]).value, node);
                }
            } else {
                State.setInt(4, ((ByteRange) node.slots[13]).value, node);
            }
        }
        Entity levelLabel = ((Entity[]) node.slots[18])[3];
        ByteString levelText = new ByteString(GameCore.getIntAt(4, node)); // значение уровня
        setText(levelText, levelLabel);
        State.setInt(2, 250, node);
    }

    private static void refreshSlots(Entity node) {
        ChunkUtil.resetBlock((byte) 4, node);
        if (node.kind != 77) {
            setState(true, (Entity) node.slots[7]);
        } else {
            BitWriter.setOptionEnabled(node.state == 0, itemAt(0, (Entity) node.slots[17]));
            if (node.state != 0) {
                setState(false, ((Entity[]) node.slots[18])[1]);
            }
            BitWriter.setOptionEnabled(node.count == 0, itemAt(1, (Entity) node.slots[17]));
            setState(node.count == 0, ((Entity[]) node.slots[18])[3]);
            BitWriter.setOptionEnabled(node.phase == 0, itemAt(2, (Entity) node.slots[17]));
            setState(node.phase == 0, ((Entity[]) node.slots[18])[4]);
            setState(true, (Entity) node.slots[7]);
        }
        ChunkUtil.clearEntry(node);
        if (node.kind != 47) {
            ByteString message = GameCore.getTextBuffer(node);
            int labelShown = GameCore.getTextShown(node);
            Entity label = (Entity) node.slots[5];
            setText(message, label);
            ChunkUtil.setLabelVisible(labelShown, label);
        } else if ((byte) node.offset != 18) {
            ByteString message = GameCore.getTextBuffer(node);
            int labelShown = GameCore.getTextShown(node);
            Entity label = (Entity) node.slots[5];
            setText(message, label);
            ChunkUtil.setLabelVisible(labelShown, label);
        }
        ChunkUtil.finishLayer(node);
    }

    public static int countMatching(byte status, Entity node) {
        int count = 0;
        for (int j = 0; j < GameCore.getIntAt(2, node); j++) {
            if (getStatus(((Entity[]) node.slots[1])[j]) == status) {
                count++;
            }
        }
        return count;
    }

    public static void removeEntry(byte cellId, Entity grid) {
        Entity node = ((Entity[]) grid.slots[0])[cellId];
        Entity worker = (Entity) node.slots[3];
        boolean paidWorker = isReady(worker);
        ChunkUtil.clearCounters(worker);

        Entity rootGroup = (Entity) BitWriter.getRoot().slots[8];
        ChunkUtil.detachNode(worker, rootGroup);

        Entity list = (Entity) grid.slots[1];
        Entity entry = ((Entity[]) grid.slots[0])[cellId];
        Entity newer = null;
        Entity older = null;
        // исключение из двусвязного списка
        if (entry != null) {
            newer = (Entity) entry.slots[2];
            older = (Entity) entry.slots[1];
            if (older != null) {
                older.slots[2] = newer;
                entry.slots[1] = null;
            }
            if (newer != null) {
                newer.slots[1] = older;
                entry.slots[2] = null;
            } else {
                list.slots[0] = older;
            }
        }
        // Once the list is empty, the grid itself is taken off the root group in slot 8.
        if (((Entity) grid.slots[1]).slots[0] == null) {
            ChunkUtil.detachNode(grid, (Entity) BitWriter.getRoot().slots[8]);
        }
        if (paidWorker) {
            Entity balance = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[5];
            ChunkUtil.setSlotValue(GameCore.getIntAt(0, ((Entity[]) grid.slots[0])[cellId]), balance);
        }
    }

    /**
     * Tells whether a grid entry's worker is paid and running, read from its counter int 1 (the
     * count that puts it into the root group). removeEntry asks before ChunkUtil.clearCounters
     * runs, because clearing the counters resets the answer.
     */
    public static boolean isReady(Entity worker) {
        if (worker == null) {
            return false;
        }
        return GameCore.getIntAt(1, worker) != 0;
    }

    public static Entity previousNode(Entity node, Entity list) {
        int idx = BitWriter.findSlotIndex(node, list) - 1;
        if (idx < 0) {
            idx = GameCore.getIntAt(2, list) - 1;
        }
        return ((Entity[]) list.slots[1])[idx];
    }

    public static void loadProducts(int base, Entity list) {
        if (list.kind != 37) {
            State.setInt(2, base, list);
            State.setInt(1, GameCore.getIntAt(0, (Entity) list.slots[1]), list);
            return;
        }
        State.setInt(4, base, list);

        if (BitWriter.isFull(list)) {
            if (((ByteString[]) list.slots[2]) == null) { //массив таблицы
                int productCount = 0;
                ByteString productsProperty = new ByteString(BitWriter.readAppProperty(Support.text("MG_PRODUCTS"))); 
                if (BitWriter.isNonEmpty(productsProperty, list)) {
                    ByteString separator = new ByteString(Support.text(","));
                    Entity reader = new Entity(productsProperty, separator);
                    ByteString names[] = readTokens(reader, productCount = countTokens(reader), list);
                    list.slots[2] = names;
                }
                State.setInt(2, productCount, list);
                State.setInt(5, productCount, list);
            }
            if ((ByteString[]) list.slots[3] == null) {
                ByteString str = (ByteString) getItem(0, (Entity) ((Entity) list.slots[4]).slots[1]);
                ByteString separator = new ByteString(Support.text(","));
                Entity reader = new Entity(str, separator);
                State.setInt(3, countTokens(reader), list);
                ByteString names[] = readTokens(reader, GameCore.getIntAt(3, list), list);
                list.slots[3] = names;
            }
            boolean ok = false;
            if (GameCore.getIntAt(2, list) > 0) {
                for (int j = 0; j < GameCore.getIntAt(3, list); j++) {
                    ByteString str = ((ByteString[]) list.slots[3])[j];
                    for (int i = 0; i < GameCore.getIntAt(2, list); i++) {
                        ByteString product = ((ByteString[]) list.slots[2])[i];
                        if (bytesEqual(product, str)) { //равен
                            ok = true;
                            break;
                        }
                    }
                    if (ok) {
                        break;
                    }
                }
            }
            // нет совпадений между двумя списками — сброс значения
            if (!ok) {
                State.setInt(4, 0, list);
            }
        }
    }

    public static void writeBytes(byte[] source, Entity node) {
        appendData(source, source.length, (Entity) node.slots[2]);
    }

    private static void rebuildTable(Entity node) {
        int allInCount = countMatching((byte) 4, node);
        BitWriter.clearMatrix(node);
        for (int i = 0; i < GameCore.getIntAt(2, node); i++) {
            ((int[][]) node.slots[3])[0][i] = ((int[]) node.slots[2])[i];
        }

        if (allInCount == 0) {
            State.setInt(3, 1, node);
            return;
        }

        int[] allInBets = new int[GameCore.getIntAt(2, node)];
        int idx = 0;
        for (byte i = 0; i < GameCore.getIntAt(2, node); i++) {
            if (getStatus(ChunkUtil.getSlotAt(i, node)) != 4) {
                continue;
            }
            allInBets[idx++] = ((int[]) node.slots[2])[i];
        }
        BitWriter.sortValues(allInBets, allInCount);
        // удаление повторов в отсортированном массиве
        int unique = 0;
        for (int i = 0; i < allInCount; i++) {
            // The test reads allInBets[unique - 1] and is reached with unique > 0 only after i == 0 has
            // stored the first value, so the list ends holding each distinct value once, in sorted
            // order. Example: 3,3,5,7,7 becomes 3,5,7 with unique = 3.
            if (i == 0 || allInBets[unique - 1] != allInBets[i]) {
                allInBets[unique++] = allInBets[i];
            }
        }
        BitWriter.sortValues(allInBets, unique);

        int[] sortedBets = new int[GameCore.getIntAt(2, node)];
        for (int i = 0; i < GameCore.getIntAt(2, node); i++) {
            sortedBets[i] = ((int[]) node.slots[2])[i];
        }
        BitWriter.sortValues(sortedBets, GameCore.getIntAt(2, node));
        State.setInt(3, unique, node);

        // When the largest value in the whole table is larger than the largest of the kind-4
        // values, one more row is counted in slot 3.
        if (sortedBets[0] > allInBets[0]) {
            State.setInt(3, GameCore.getIntAt(3, node) + 1, node);
        }

        // Rows are filled from the smallest distinct value up; each step's amount is the gap to
        // the previous value. Example: with distinct values sorted 9,5,2, step 0 uses 2 and step 1
        // uses 5 - 2 = 3.
        for (int i = 0; i < GameCore.getIntAt(3, node) - 1; i++) {
            int potStep = allInBets[(unique - i) - 1];
            if (i != 0) {
                potStep -= allInBets[unique - i];
            }
            int col;
            for (col = 0; col < GameCore.getIntAt(2, node); col++) {
                int valueInRow = ((int[][]) node.slots[3])[i][col];
                if (valueInRow - potStep <= 0) {
                    continue;
                }
                int newValue = ((int[][]) node.slots[3])[i][col];
                ((int[][]) node.slots[3])[i + 1][col] = newValue - potStep;
                newValue = potStep;
                ((int[][]) node.slots[3])[i][col] = newValue;
            }
        }
    }

    /**
     * Clears the bets of the seat table: after the last betting round rebuildTable has moved them
     * into the pot rows, which the pot award (kind 87) reads together with the seats' statuses, so
     * both are kept; a new hand starts from no bets (GameCore.clearStakes).
     */
    static void clearRound(Entity table) {
        for (int i = 0; i < GameCore.getIntAt(2, table); i++) {
            ((int[]) table.slots[2])[i] = 0;
        }
    }

    public static void runUntilChange(Entity node) {
        byte origOffset = (byte) node.offset;
        ChunkUtil.setNextState((byte)0, node);
        while (origOffset != (byte) node.offset) {
            update(node);
            GameCore.endWait(node);
        }
        node.layer = 0;
    }

	public static boolean saveOrLoad(int mode, Entity e) {
		boolean ok;
		if (mode != 0) {
			boolean dirty = false;
			for (int i = 0; i < GameCore.getIntAt(0, e); i++) {
				if (((Entity[]) e.slots[1])[i].timer != 0) {
					dirty = true;
					break;
				}
			}
			if (dirty) {
				int id = ChunkUtil.findRecordId(e);

				Entity handle = new Entity(
						(ByteString)e.slots[2], (byte)1, id);

				BitWriter.writeInt(-802227456, handle);
				int newCount = GameCore.getIntAt(1, e) + 1;
				State.setInt(1, newCount, e);
				BitWriter.writeInt(newCount, handle);

				for (int i = 0; i < GameCore.getIntAt(0, e); i++)
					writeRecord(handle, ((Entity[]) e.slots[1])[i]);

				ChunkUtil.closeHandle(handle);
			}
			ok = true;
		}
		else {
			ok = true;

			ByteString filename = (ByteString)e.slots[2];

			RecordStore store = null;

			// Only load when the record store already exists
			try {
				store = RecordStore.openRecordStore(
						ChunkUtil.bytesToString(
								filename, 0, indexOfZero(filename.bytes)), false);
			} catch (Exception ex) {
				ok = false;
			}

			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
				ok = false;
			}

			if (ok) {
				int id = ChunkUtil.findRecordId(e);

				Entity handle = new Entity(
						(ByteString)e.slots[2], (byte)0, id);

				ChunkUtil.resetHandle(e);

				if (hasPayload(handle) && State.readInt(handle) == -802227456) {
					State.setInt(1, State.readInt(handle), e);

					for (int i = 0; i < GameCore.getIntAt(0, e); i++)
						BitWriter.readRecord(handle, ((Entity[]) e.slots[1])[i]);
				}

				ChunkUtil.closeHandle(handle);
			}
		}

		return true;
	}

	public static Object getItem(int i, Entity e) {
		if (i == -1) {
			i = GameCore.getIntAt(1, e);
			State.setInt(1, i + 1, e);
		}

		return ((Object[]) e.slots[4])[i];
	}

	public static void navigate(int id, boolean highlight, Entity e) {
		switch (id) {
			case 0x0000:
				return;
			case 0x000b:
				if (!highlight) {
					Entity target = (Entity) Engine.globals.slots[4];
					setVolume((short)(target.offset + 51), target);
				}
				break;
			case 0x000c:
				if (!highlight) {
					Entity target = (Entity) Engine.globals.slots[4];
					setVolume((short)(target.offset - 51), target);
				}
				break;
			default:
				int mappedId = mapIndex(id, e);
				int selectedId = GameCore.getIntAt(1, e);
				Entity tail = (Entity) e.slots[6];

				if (highlight) {
					if (selectedId == id) {
						State.setInt(1, 0, e);
						walkAndApply((Entity) e.slots[6], -121, mappedId, (Entity) e.slots[6]);
						break;
					}
					if (ChunkUtil.getShortParam(3, e) != 0) {
						navigate(selectedId, true, e);
						break;
					}
				}
				else {
					if (selectedId != 0) {
						navigate(selectedId, true, e);
						if (ChunkUtil.getShortParam(3, e) != 0)
							break;
						navigate(id, false, e);
						break;
					}

					State.setInt(1, id, e);
					State.setInt(0, Integer.MAX_VALUE, e);

					walkAndApply(
							(Entity) e.slots[6], -120, mappedId, (Entity) e.slots[6]);

					if (e.slots[6] == tail) {
						walkAndApply(
								(Entity) e.slots[6], -119, mappedId, (Entity) e.slots[6]);
					}
				}
				break;
			}
	}

	public static void exitGame(texasholdem09 midlet) {
		midlet.isExiting = true;

		GameCore.handleTick(ChunkUtil.ticker);

		Entity soundBank = ChunkUtil.getSoundBank();

		ChunkUtil.saveState(soundBank);

		System.gc();

		if (midlet.openPlayLink) {
			try {
				midlet.platformRequest(midlet.playLink);
			} catch (Exception ex) {}
		}

		midlet.notifyDestroyed();
	}

	// Writes the decimal digits right-aligned before index 15; returns the start index
	public static int formatInt(byte[] result, int n) {
		boolean neg = false;
		int i = 15;

		if (n < 0) {
			neg = true;
			n = -n;
		}

		result[15] = 0;

		do {
			result[--i] = (byte)('0' + n % 10);
		}
		while (0 != (n = n / 10));

		if (neg) {
			result[--i] = '-';
		}

		return i;
	}

	private static void paintClipped(Entity dispatcher, Entity e) {
		short x = (short)(e.offset - e.count);
		short y = (short)(e.limit - ChunkUtil.getShortParam(0, e));

		BitWriter.translate(x, y, dispatcher);

		if (e.state != 0) {
			short clipX = (short)(dispatcher.limit - ChunkUtil.getOriginX(dispatcher));
			short clipY = (short)(dispatcher.phase - dispatcher.count);
			short clipW = dispatcher.state;
			short clipH = dispatcher.offset;
			short left = e.count;
			short l = left;
			short top = ChunkUtil.getShortParam(0, e);
			short t = top;
			short width = e.phase;

			int clipRight = clipX + clipW;
			int r = left + width;
			int clipBottom = clipY + clipH;
			int b = top + e.layer;

			if (clipX > left)
				l = clipX;

			if (clipY > top)
				t = clipY;

			if (clipRight < r)
				r = clipRight;

			if (clipBottom < b)
				b = clipBottom;

			short w = (short)(r - l);
			short h = (short)(b - t);

			if (w > 0 && h > 0) {
				GameCore.setRelativeClip(l, t, w, h, dispatcher);
				BitWriter.paintChildren(dispatcher, e);
				GameCore.setRelativeClip(clipX, clipY, clipW, clipH, dispatcher);
			}
		}
		else {
			BitWriter.paintChildren(dispatcher, e);
		}

		// The translation is undone so that dispatcher returns to its earlier origin.
		BitWriter.translate((short)-x, (short)-y, dispatcher);
	}

	public static void showNumber(int offset, Entity e) {
		ByteString res = new ByteString();

		ByteString valueString = new ByteString(offset);

		appendBytes(valueString.bytes, res);
		setText(res, (Entity) e.slots[14]);
	}

	public static void restorePart(int entry, Entity[] params) {
		Entity saveSet = params[0];

		Entity root = BitWriter.getRoot();

		switch (entry) {
		case 0: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[21];
			BitWriter.readRecord(ChunkUtil.getChildAt(0, saveSet), target);
			return;
		}
		case 1: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[22];
			BitWriter.readRecord(ChunkUtil.getChildAt(1, saveSet), target);
			return;
		}
		case 2:
		case 3:
			return;
		case 4: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[11];
			BitWriter.readRecord(ChunkUtil.getChildAt(4, saveSet), target);
			return;
		}
		case 5: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[2];
			BitWriter.readRecord(ChunkUtil.getChildAt(5, saveSet), target);
			return;
		}
		case 6: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[24];
			BitWriter.readRecord(ChunkUtil.getChildAt(6, saveSet), target);
			return;
		}
		case 7: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[10];
			BitWriter.readRecord(ChunkUtil.getChildAt(7, saveSet), target);
			break;
		}
		default:
			break;
		}
	}

	public static void setEnabled(boolean enabled, Entity e) {
		e.timer = (short)(enabled ? 1 : 0);

		if (!enabled)
			ChunkUtil.stopAll((Entity) e.slots[1]);
	}

	public static void showBoardCards(byte phase, Entity e) {
		int i;

		switch (phase) {
		case 0:
			for (i = 0; i < 5; i++)
				setState(false, (Entity) ((Entity[]) e.slots[0])[i].slots[11]);

			break;
		case 2:
			for (i = 0; i <= 2; i++)
				setState(true, (Entity) ((Entity[]) e.slots[0])[i].slots[11]);

			setState(false, (Entity) ((Entity[]) e.slots[0])[3].slots[11]);
			setState(false, (Entity) ((Entity[]) e.slots[0])[4].slots[11]);

			break;
		case 3:
			setState(true, (Entity) ((Entity[]) e.slots[0])[3].slots[11]);
			setState(false, (Entity) ((Entity[]) e.slots[0])[4].slots[11]);
			break;
		case 4:
			setState(true, (Entity) ((Entity[]) e.slots[0])[4].slots[11]);
			break;
		default:
			break;
		}
	}

	public static void assignSound(Entity sound, Entity voice) {
		acquireLock();

		if (voice.slots[1] != null) {
			if (isTimerSet(voice)
					|| ChunkUtil.wasStoppedByPause(voice) && !hasPlayer((Entity) Engine.globals.slots[1]))
				ChunkUtil.stopAll(voice);

			// Re-attaching to the same sound while the holder's handle is still open returns early
			// without reloading.
			if (voice.slots[2] == sound && ((Entity) voice.slots[1]).slots[2] != null) {
				BitWriter.releaseLock();

				return;
			}

			if (GameCore.getPlayerState((Entity) voice.slots[1]) != 300
					&& ((Entity) voice.slots[1]).slots[2] != null)
				ChunkUtil.releasePlayer((Entity) voice.slots[1]);
		}

		voice.slots[2] = sound;
		State.setInt(0, 0, voice);

		if (voice.slots[2] != null) {
			Entity holder = (Entity) sound.slots[0];
			voice.slots[1] = holder;

			if (holder.slots[2] == null)
				realizePlayer(holder);

			GameCore.setLooping(voice.timer != 0, voice);
		}
		else
			voice.slots[1] = null;

		BitWriter.releaseLock();
	}

    /**
     * Tells whether a sound holder already has its media Player in slot 2. A missing holder has
     * none.
     */
    public static boolean hasPlayer(Entity sound) {
        if (sound == null) {
            return false;
        }
        return sound.slots[2] != null;
    }

	public static void addEvent(short eventType, short param2, short param3, short param4, 
			texasholdem09 midlet) {
		// While play is paused or avatars are loaded, only event 6 (resume) is still processed
		// and queued; every other event is dropped here.
		if (midlet.paused || midlet.avatarsLoaded) {
			if (eventType!=6) {
				return;
			}
		}

		switch (eventType) {
		case 5:
			midlet.paused = true;
			midlet.pausedStamp = BitWriter.getPoolStamp(ChunkUtil.getSoundBank());

			if (ChunkUtil.getSoundBank().layer != 0) {
				Entity soundBank = ChunkUtil.getSoundBank();
				acquireLock();
				for (int i = 0; i < 1; i++)
					stopAndMark(((Entity[]) soundBank.slots[1])[i]);
				BitWriter.releaseLock();
			}
			else
				setFlag(true, ChunkUtil.getSoundBank());

			ChunkUtil.stopAll(GameCore.getEffectChannels());

			acquireLock();
			midlet.eventCount = 0;
			BitWriter.releaseLock();
			break;
		case 6:
			if (ChunkUtil.getSoundBank().layer != 0) {
				Entity soundBank = ChunkUtil.getSoundBank();
				acquireLock();
				for (int i = 0; i < 1; i++) {
					if (ChunkUtil.wasStoppedByPause(((Entity[]) soundBank.slots[1])[i]))
						playMedia(((Entity[]) soundBank.slots[1])[i]);
				}
				BitWriter.releaseLock();
			}
			setFlag(false, ChunkUtil.getSoundBank());
			break;
		default:
			break;
		}

		acquireLock();

		boolean append = true;

		switch (eventType) {
		case 1:
			if (midlet.eventCount >= 5) {
				append = false;
			}

			break;
		case 5:
		case 6:
			if (midlet.eventCount >= 8) {
				append = false;
			}

			break;
		default:
			if (midlet.eventCount >= 6) {
				append = false;
			}
		}

		// Pack the four 16-bit values into one long
		if (append) {
			// Each field is masked to 16 bits, so negative shorts do not sign-extend into the
			// higher fields. Example: eventType=5, param4=-1 packs to 0x000500000000FFFF.
			midlet.pendingEvents[midlet.eventCount++] =
					(((long)eventType << 48) & 0xffff000000000000L) |
					(((long)param2 << 32) & 0x0000ffff00000000L) |
					(((long)param3 << 16) & 0x00000000ffff0000L) |
					(((long)param4)       & 0x000000000000ffffL);
		}

		BitWriter.releaseLock();
	}

	public static void appendInt(int v, Entity e) {
		int[] array = (int[])e.slots[1];
		int newCount = GameCore.getIntAt(0, e) + 1;

		State.setInt(0, newCount, e);

		array[newCount] = v;
	}

	private static void resetLayout(Entity e) {
		ChunkUtil.clearLayer(e);

		State.setInt(
				ChunkUtil.getShownFlag((Entity) e.slots[29]), 14, e);
	}

	public static void writePlayerRecord(Entity dst, Entity src) {
		int n = 0;

		BitWriter.writeInt(GameCore.getIntAt(2, src), dst);
		ChunkUtil.writeByte((byte)src.offset, dst);
		BitWriter.writeInt(GameCore.getIntAt(3, src), dst);
		BitWriter.writeInt(GameCore.getIntAt(5, src), dst);
		BitWriter.writeInt(GameCore.getIntAt(1, src), dst);
		BitWriter.writeInt(((byte[])src.slots[1])[0], dst);
		BitWriter.writeInt(((byte[])src.slots[1])[1], dst);
		BitWriter.writeInt(((byte[])src.slots[2])[0], dst);
		BitWriter.writeInt(((byte[])src.slots[2])[1], dst);

		while (n < 4) {
			ChunkUtil.writeByte(((ByteRange[]) src.slots[6])[n].code, dst);
			BitWriter.writeInt(((ByteRange[]) src.slots[6])[n].value, dst);

			n++;
		}

		ChunkUtil.writeByte(((ByteRange) src.slots[5]).code, dst);
		BitWriter.writeInt(((ByteRange) src.slots[5]).value, dst);
		ChunkUtil.writeByte((byte)(src.timer == 1 ? 1 : 0), dst);
		writeBoolean(src.layer != 0, dst);
	}

	public static void evaluateSeatHand(Entity e) {
		Entity seat = (Entity)((Vector)e.slots[7])
				.elementAt(e.state);

		byte[] holeCards = (byte[])seat.slots[2];

		BitWriter.copyBuffer(
				(ByteList)e.slots[3], (ByteList)e.slots[4]);

		ByteList deck = (ByteList)e.slots[4];
		int index = Support.indexOf(holeCards[0], deck);

		if (index >= 0) {
			Game.removeAt(index, deck);
		}

		index = Support.indexOf(holeCards[1], deck);

		if (index >= 0) {
			Game.removeAt(index, deck);
		}

		clearEvaluator((Entity) e.slots[5]);

		BitWriter.addCards((byte[])e.slots[2], GameCore.getIntAt(0, e), 
				(Entity) e.slots[5]);

		State.setInt(
				5,
				evaluateHoleCards((byte[])seat.slots[2], (Entity) e.slots[5]),
				e);

		State.setInt(2, 0, e);
		State.setInt(4, 0, e);
		State.setInt(3, 0, e);
		e.phase = 0;
	}

	public static void showPlayer(byte slot, Entity e) {
		BitWriter.setDisplayState((byte)2, false, ((Entity[]) e.slots[7])[slot]);
	}

	public static void copyCString(byte[] dst, byte[] src, int dstStart, int srcStart, int numChars) {
		for (int i = 0; i < numChars; i++) {
			dst[i + dstStart] = src[i + srcStart];

			if (src[i + srcStart] == 0)
				break;
		}
	}

	public static void resetTable(Entity e) {
		setEnabledFlag(false, (Entity) ((Entity) e.slots[16]).slots[7]);
		setEnabledFlag(false, (Entity) ((Entity) e.slots[16]).slots[8]);
		walkAndApply((Entity) e.slots[16], -0x80, 1, (Entity) e.slots[16]);

		// Check whether the node is linked under the root
		Entity node = (Entity) e.slots[11];
		boolean underRoot;

		// This walks the parent chain until it reaches the root or runs out; the node is reset
		// only if the root is reached.
		while (true) {
			if (node == BitWriter.getRoot()) {
				underRoot = true;
				break;
			}

			node = BitWriter.getParent(node);

			if (node == null) {
				underRoot = false;
				break;
			}
		}

		if (underRoot)
			ChunkUtil.resetNode((Entity) e.slots[11]);

		GameCore.startEffect(
				(byte) 25, (Entity) e.slots[17]);

		BitWriter.setDirty(true, e);

		if (e.layer != 0) {
			e.layer = 0;

			boolean selected = true;

			if ((byte)e.limit != -1 && ChunkUtil.isSelectionOpen((byte)e.limit, e))
				selected = false;

			if (selected)
				GameCore.resetForHand(e);
		}
	}

	public static int mapIndex(int id, Entity e) {
		int alias = ((short[])e.slots[10])[id];

		if (alias != 0)
			id = alias;

		return id;
	}

	public static int getPercent(byte mode, Entity e) {
		if (!ChunkUtil.hasPercentBase(mode, true))
			return ((int[])e.slots[3])[mode];

		int base;

		switch (mode) {
		case 5:
			base = ((int[])e.slots[3])[20];
			break;
		case 17:
			base = ((int[])e.slots[3])[22];
			break;
		case 19:
			base = ((int[])e.slots[3])[21];
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			base = ((int[])e.slots[3])[0];
			break;
		default:
			return 0;
		}

		return base != 0 ? 100 * ((int[])e.slots[3])[mode] / base : 0;
	}

	private static void decideAction(Entity e) {
		int interval = 0;

		State.setInt(2, GameCore.getIntAt(2, e) + 1, e);

		Entity profile = (Entity)e.slots[1];

		// If the mode is outside 0 to 3, interval stays 0 and the modulo below throws
		// ArithmeticException.
		switch (BitWriter.getMode(profile)) {
		case 0:
			interval = 5;
			break;
		case 1:
			interval = 10;
			break;
		case 2:
			interval = 5;
			break;
		case 3:
			interval = 5;
			break;
		}

		int modeCap = 0;

		switch (BitWriter.getMode(profile)) {
		case 0:
		case 1:
			modeCap = 3;
			break;
		case 2:
		case 3:
			modeCap = 6;
			break;
		}

		boolean actAllowed = GameCore.getIntAt(2, e) % interval == 0
				&& GameCore.getIntAt(1, e) < modeCap;

		if (actAllowed && ChunkUtil.isPlaying((Entity) e.slots[1])) {
			int max = 3;

			switch (GameCore.getIntAt(7, (Entity) e.slots[1])) {
			case 1:
				max = 3;
				break;
			case 2:
				max = 5;
				break;
			case 3:
				max = 6;
				break;
			}

			actAllowed = GameCore.getIntAt(1, e) < max;
		}

		if (actAllowed) {
			State.setInt(1, GameCore.getIntAt(1, e) + 1, e);
			e.timer = 1;
			State.setInt(0, GameCore.getIntAt(1, e), profile);
			return;
		}

		e.timer = 0;
	}

	private static short getPartSrcX(int slot, Entity e) {
		return ((short[])((Entity) e.slots[1]).slots[0])[slot * 8];
	}

	public static short getPartBoxHeight(int slot, Entity e) {
		return ((short[])((Entity) e.slots[1]).slots[0])[slot * 8 + 7];
	}

	public static void setState(boolean enabled, Entity e) {
		short kind = e.kind;

		if (kind == 23) {
			Entity h = (Entity)getItem(0, (Entity) ((Entity) e.slots[0]).slots[1]);
			if (enabled)
				BitWriter.link(BitWriter.getRoot(), h);
			else
				BitWriter.link(null, h);

			return;
		}

		if (kind == 199 || kind == 190) {
			if (e.slots[0] != null)
				setState(enabled, (Entity) e.slots[0]);

			return;
		}

		if (e.timer != (enabled ? 1 : 0)) {
			repaintRegion(e);
			e.timer = (short)(enabled ? 1 : 0);

			if (e.kind == 41 && isTimerSet(e) && e.state != 0)
				repaintRegion(e);

			repaintRegion(e);
		}
	}

	public static void repaintRegion(Entity e) {
		if (!isTimerSet(e))
			return;

		Entity dirty = ChunkUtil.dirtyRect;

		short x0 = getOffset(e);
		short y0 = BitWriter.getTop(e);
		short width = GameCore.getNodeWidth(e);
		short height = getLayer(e);
		Entity parent = BitWriter.getParent(e);

		if (parent != null) {
			Entity last = e;
			short originX = 0;
			short originY = 0;

			// Sum the offsets up to the root
			while (parent != null) {
				if (!isTimerSet(parent))
					return;

				originX = (short)(originX + getOffset(parent) - parent.count);
				originY = (short)(originY + BitWriter.getTop(parent) - ChunkUtil.getShortParam(0, parent));
				last = parent;
				parent = BitWriter.getParent(parent);
			}

			if (BitWriter.getRoot() != last)
				return;

			short x = (short)(x0 + originX);
			short y = (short)(y0 + originY);
			short parentX = (short)(originX + BitWriter.getParent(e).count);
			short parentY = (short)(originY + ChunkUtil.getShortParam(0, BitWriter.getParent(e)));
			int parentRight = parentX + GameCore.getNodeWidth(BitWriter.getParent(e));
			int right = x + width;
			int parentBottom = parentY + getLayer(BitWriter.getParent(e));
			int bottom = y + height;

			if (parentX > x)
				x = parentX;

			if (parentY > y)
				y = parentY;

			if (parentRight < right)
				right = parentRight;

			if (parentBottom < bottom)
				bottom = parentBottom;

			ChunkUtil.addDirtyRect(x, y, (short)(right - x), (short)(bottom - y), dirty);
		}
		else if (e == BitWriter.getRoot())
			ChunkUtil.addDirtyRect(x0, y0, width, height, dirty);
	}

	public static ByteString appendBytes(byte[] newData, ByteString coreStr) {
		if (coreStr.bytes != newData) {
			int oldLen = indexOfZero(coreStr.bytes);
			int newLen = indexOfZero(newData);

			ensureCapacity(oldLen + newLen, coreStr);

			copyCString(coreStr.bytes, newData, oldLen, 0, newLen + 1);
		}

		return coreStr;
	}

	public static void reset(byte[] opponent, int firstSeat, Entity e) {
		for (int i = 0; i < ((Vector)e.slots[7]).size(); i++) {
			Entity player = (Entity)((Vector)e.slots[7]).elementAt(i);

			player.phase = (short)(ChunkUtil.countActive(player) != 0 ? 1 : 0);

			((boolean[])player.slots[8])[0] = false;
			((boolean[])player.slots[8])[1] = false;
			((boolean[])player.slots[8])[2] = false;
		}

		GameCore.copyBytes(opponent, (byte[])e.slots[1], 5);
		e.limit = (short)firstSeat;

		e.state = e.limit;
		e.layer = 0;
		e.timer = 0;
		refresh(e);
	}

	private static boolean containsChild(Entity child, Entity e) {
		return ((Vector)e.slots[1]).indexOf(child) >= 0;
	}


    public static void setText(ByteString text, Entity entity) {
        switch (entity.kind) {
            case 124:
                setText(text, (Entity) entity.slots[1]);
                break;
            case 48:
                setText(text, ChunkUtil.getChildAt(0, (Entity) entity.slots[0]));
                break;
            default:
                entity.slots[5] = text;
                int length = indexOfZero(text.bytes);
                int[] lengths = (int[]) entity.slots[3];
                lengths[0] = length;
                wrapText(entity);
                short width;
                if (0 >= ChunkUtil.getShortParam(1, entity) && ChunkUtil.getShortParam(1, entity) > 0) {
                    width = (short) (ChunkUtil.getShortParam(1, entity) - 1);
                } else {
                    width = 0;
                }
                setSpan(0, width, entity);
                repaintRegion(entity);
                break;
        }
    }

    public static void dealCards(Entity table) {
        Entity deck = new Entity(155);
        // Fisher-Yates shuffle of the 52 entries
        for (int i = 0; i < 52; i++) {
            int j = Game.randomInRange((short) 0, (short) (52 - i - 1)) + i;
            byte tmp = ((ByteList) deck.slots[1]).data[i];
            ((ByteList) deck.slots[1]).data[i] = ((ByteList) deck.slots[1]).data[j];
            ((ByteList) deck.slots[1]).data[j] = tmp;
        }
        int seatCount = getCount(table);
        // Cards go round the table: every seat gets its first card before any seat gets its
        // second.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < seatCount; i++) {
                Entity seat = ((Entity[]) table.slots[1])[i];
                byte v = Game.nextCard(deck);
                ((byte[]) seat.slots[2])[round] = v;
            }
        }
        // Five cards go to the table after the seats' cards, all from the same shuffled
        // deck.
        for (int i = 0; i < 5; i++) {
            int v = Game.nextCard(deck);
            ((byte[]) table.slots[5])[i] = (byte) v;
        }
    }

    public static void copyInto(Entity node, Entity model, Entity uv, Entity idBuf) {
        Support.copyBlock(node, model, uv, (Entity) idBuf.slots[6]);
    }

    public static void packSamples(int frame, int sample, int[] src, short[] dst) {
        int headerSize = dst[0];
        int samplesPerFrame = dst[1];
        int bytesPerSample = dst[2];
        int bitRate = dst[3];
        int oldShift = dst[4];

        // Raise the shared shift until the sample fits in 16 bits, rescaling the stored values
        short shift = 0;
        for (int temp = sample; temp < -32768 || temp >= 32768; temp >>= 1) {
            shift++;
        }
        if (shift > oldShift) {
            for (int i = 0; i < headerSize; i++) {
                dst[8 + i] = (short) (dst[8 + i] >> (shift - oldShift));
            }
            dst[6] = (short) (dst[6] >> (shift - oldShift));
            dst[4] = shift;
        }
        dst[8 + frame] = (short) (sample >> dst[4]);

        for (int i = 0; i < samplesPerFrame; i++) {
            src[i] >>= -bitRate;
        }

        int dstBase = 8 + headerSize;
        int base = frame * (bytesPerSample * samplesPerFrame);
        // For one byte per sample the base stays a plain index; the branch below adds dstBase itself and
        // halves k when it indexes dst.
        if (bytesPerSample > 1) {
            base >>= 1;
            base += dstBase;
        }

        int k = base;
        for (int i = 0; i < samplesPerFrame; i++) {
            int val = src[i];
            if (bytesPerSample == 4) {
                dst[k++] = (short) (val >> 16);
                dst[k] = (short) val;
            } else if (bytesPerSample == 2) {
                dst[k] = (short) val;
            } else {
                int at = dstBase + (k >> 1);
                dst[at] = (short) ((dst[at] & (255 << ((k & 1) << 3))) | ((val & 0xff) << ((~k & 1) << 3)));
            }
            k++;
        }
    }

    public static void removeItem(Entity panel, int idx) {
        setVisible(false, ((Entity[]) panel.slots[6])[idx]);
        int count = GameCore.getIntAt(1, panel);
        short rowHeight = getLayer(((Entity[]) panel.slots[6])[idx]);

        // Entries after idx move down one place and are repositioned at i * rowHeight, so every row takes
        // the height of the removed item.
        for (int i = idx; i < count - 1; i++) {
            ((Entity[]) panel.slots[6])[i] = ((Entity[]) panel.slots[6])[i + 1];
            setLocation((short) (0), (short) (i * rowHeight), ((Entity[]) panel.slots[6])[i]);
        }
        State.setInt(1, count - 1, panel);
        repaintRegion(panel);
        GameCore.relayout(panel);
    }

    public static boolean belongsToRoot(Entity canvas) {
        return containsChild(canvas, (Entity) BitWriter.getRoot().slots[8]);
    }

    private static void fillRegion(short x, short y, short width, short height, boolean fill, int r, int g, int b, Entity dispatcher) {
        x += dispatcher.index;
        y += dispatcher.count;
        Actions.setColor(r, g, b, dispatcher);
        if (fill) {
            clipRegion(x, y, width, height, dispatcher);
            return;
        }

        // Each border edge is drawn only when that edge lies inside the dispatcher's clip bounds.
        if (dispatcher.phase <= y) {
            clipRegion(x, y, width, (short) (1), dispatcher);
        }
        if (dispatcher.limit <= x) {
            clipRegion(x, y, (short) (1), height, dispatcher);
        }
        if (dispatcher.phase + dispatcher.offset >= y + height) {
            // The bottom and right edges are drawn at y + height - 1 and x + width - 1, so the outline
            // stays inside the given size.
            clipRegion(x, (short) (y + height - 1), width, (short) (1), dispatcher);
        }
        if (dispatcher.limit + dispatcher.state >= x + width) {
            clipRegion((short) (x + width - 1), y, (short) (1), height, dispatcher);
        }
    }

    public static int applyFlags(int v, boolean a, boolean b) {
        int flags = 0;
        if (a) {
            flags |= 0x080000;
        }
        if (b) {
            flags |= 0x100000;
        }
        int mask = 0x080000 | 0x100000;
        v = (v & ~mask) | flags;
        return v;
    }

    public static void closeItem(Entity item) {
        Entity obj = (Entity) item.slots[7];

        switch (obj.kind) {
            case 119:
            case 47:
            case 96:
                ChunkUtil.detachNode(obj, (Entity) BitWriter.getRoot().slots[8]);
                ChunkUtil.clearCounters(obj);
                break;
            default:
                ChunkUtil.clearCounters(obj);
                break;
        }
        // The id is read before the slot is cleared, because handleEvent needs it after slot 7 is
        // null.
        int id = GameCore.getIntAt(0, (Entity) item.slots[7]);
        item.timer = -1;

        refresh(item);
        if (((Entity) item.slots[7]).timer != 0) {
            item.slots[7] = null;
        } else {
            if (item.slots[7] != null) {
                GameCore.destroyRecursive((Entity) item.slots[7]);
            }
            item.slots[7] = null;
        }
        handleEvent(id, item);
    }

    public static short[] makeShortQuad(short x, short y, short width, short height) {
        short[] quad = new short[4];
        quad[0] = x;
        quad[1] = y;
        quad[2] = width;
        quad[3] = height;
        return quad;
    }

    private static short parseLocale(ByteString name) {
        if (indexOfZero(name.bytes) < 2) {
            return 0x0001;
        }

        toLowerCase(name);
        // Remove the first space, underscore and hyphen before matching
        byte[] separators = new byte[3];
        separators[0] = ' ';
        separators[1] = '_';
        separators[2] = '-';
        for (int i = 0; i < separators.length; i++) {
            byte c = separators[i];
            int idx = -1;
            int len = indexOfZero(name.bytes);
            for (int k = 0; k < len; k++) {
                if (name.bytes[k] == c) {
                    idx = k;
                    break;
                }
            }
            if (idx != -1) {
                Actions.deleteChars(idx, 1, name);
            }
        }

        if (bytesEqual(Support.text("menu"), name)) {
            return 2;
        }
        if (bytesEqual(Support.text("deat"), name)) {
            return 4105;
        }
        if (bytesEqual(Support.text("dede"), name)) {
            return 8201;
        }
        if (bytesEqual(Support.text("enau"), name)) {
            return 4107;
        }
        if (bytesEqual(Support.text("enca"), name)) {
            return 8203;
        }
        if (bytesEqual(Support.text("engb"), name)) {
            return 12299;
        }
        if (bytesEqual(Support.text("enus"), name)) {
            return 16395;
        }
        if (bytesEqual(Support.text("esco"), name)) {
            return 4108;
        }
        if (bytesEqual(Support.text("eses"), name)) {
            return 8204;
        }

        ChunkUtil.copyText(GameCore.substring(0, 2, name), name);
        if (bytesEqual(Support.text("de"), name)) {
            return 9;
        }
        if (bytesEqual(Support.text("en"), name)) {
            return 11;
        }
        if (bytesEqual(Support.text("es"), name)) {
            return 12;
        }
        if (bytesEqual(Support.text("fr"), name)) {
            return 14;
        }
        if (bytesEqual(Support.text("it"), name)) {
            return 19;
        }

        return 0x0001;
    }

    public static void releaseAll(Entity[] objs, int max) {
        if (objs != null) {
            for (int i = 0; i < max; i++) {
                if (objs[i] != null) {
                    Game.unlink(null, objs[i]);
                    GameCore.destroyRecursive(objs[i]);
                    objs[i] = null;
                }
            }
        }
    }

    public static int lookupLimit(int level, int step, int mode, boolean wideSchedule) {
        Entity tbl = GameCore.getTemplate(917532);
        int limit = 0;

        // Mode 2 always uses the table at step + 80; the branch at 92 + step is used only when
        // wideSchedule is true and the mode is not 2.
        if (!wideSchedule || mode == 0x0002) {
            switch (mode) {
                case 0:
                case 1:
                    limit = ((Integer) getItem(level * 4 + step + 5, (Entity) tbl.slots[1]));
                    if (mode == 0) {
                        limit *= 5;
                    }
                    break;
                case 2:
                case 3:
                    limit = ((Integer) getItem(step + 80, (Entity) tbl.slots[1]));
                    break;
            }
        } else {
            limit = ((Integer) getItem(92 + step, (Entity) tbl.slots[1]));
        }

        GameCore.destroyRecursive(tbl);
        return limit;
    }

    public static Entity itemAt(int i, Entity node) {
        return ((Entity[]) node.slots[6])[i];
    }

    public static int getSmallBlind(Entity schedule) {
        if (schedule.kind == 60) {
            return (getSmallBlind((Entity) schedule.slots[14]));
        } else {
            // The maxStep and step values depend on the same flag; a value read below maxStep replaces
            // step.
            int maxStep = (BitWriter.isReady((Entity) schedule.slots[1])) ? 7 : 4;
            int step = (BitWriter.isReady((Entity) schedule.slots[1])) ? 5 : 3;
            Entity profile = (Entity) schedule.slots[1];
            int level = BitWriter.getLevel((Entity) schedule.slots[1]);

            if (GameCore.getIntAt(1, schedule) < maxStep) {
                step = GameCore.getIntAt(1, schedule);
            }

            int limit = ArrayUtil.lookupLimit(level, step, BitWriter.getMode(profile), profile.timer != 0);
            return (limit / 2);
        }
    }

    public static boolean setFlag(boolean value, Entity target) {
        boolean prev = target.timer != 0x0000;
        target.timer = (short) ((value ? 0x0001 : 0x0000));
        return prev;
    }

    public static void resetPlayer(Entity player) {
        player.slots[1] = null;
        player.slots[2] = null;
        player.slots[6] = null;
        player.offset = -1;
        player.slots[3] = new ByteList();
        player.slots[1] = new byte[2];
        player.slots[2] = new byte[2];
        Logic.clearCards((byte[]) player.slots[2], 2);
        Logic.clearCards((byte[]) player.slots[1], 2);
        player.slots[6] = new ByteRange[4];
        for (int i = 0; i < ((ByteRange[]) player.slots[6]).length; i++) {
            ((ByteRange[]) player.slots[6])[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            ((ByteRange[]) player.slots[6])[i] = new ByteRange();
        }
    }

    private static ByteString[] readTokens(Entity reader, int count, Entity scoreSet) {
        ByteString[] names = null;
        if (count > 0) {
            names = new ByteString[count];
            int nameIdx = 0;
            while (true) {
                boolean mismatch = false;
                ByteString text = (ByteString) reader.slots[2];
                int start = GameCore.getIntAt(0, reader);
                int textLen = indexOfZero(text.bytes);
                int sepLen = indexOfZero(((ByteString) reader.slots[1]).bytes);
                boolean firstHit = true;
                for (; start < textLen && !mismatch; start += sepLen) {
                    boolean match = Game.matchesAt(text.bytes, start, sepLen, reader);
                    if (match) {
                        if (firstHit) {
                            firstHit = reader.timer == 0x0000;
                        } else {
                            mismatch = true;
                        }
                    } else {
                        mismatch = true;
                    }
                }
                if (!mismatch) {
                    return names;
                }
                ByteString next = new ByteString(Actions.copyOf(Actions.nextToken(reader)));
                names[nameIdx++] = new ByteString(next);
            }
        }
        return names;
    }

    public static void walkAndApply(Entity node, int code, int arg, Entity target) {
        do {
            boolean stop = Actions.dispatch(node, code, arg, target);
            if (stop) {
                return;
            }
            stop = Support.dispatchFallback(node, code, arg, target);
            if (stop) {
                return;
            }
            node = BitWriter.getParent(node);
        } while (node != null);
    }

    public static void updateOthers(boolean show, byte exclude, int amount, Entity target) {
        Entity game = GameCore.getRunningGame((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[8]);
        Entity seatTable = (Entity) game.slots[19];
        int dir = show ? 1 : -1;
        int count = slotCount(target);
        for (int i = 0; i < count; i++) {
            boolean ok = i != exclude;
            Entity seat = null;
            if (ok) {
                seat = ChunkUtil.getSlotAt((byte) i, seatTable);
                ok = ChunkUtil.countEntries(seat) != 0;
            }
            if (ok) {
                // A negative amount means each slot keeps its own stored value instead of one shared
                // value.
                int value = (amount >= 0) ? amount : GameCore.getIntAt(2, seat);
                BitWriter.applyPose((byte) i, show, value, false, target);
            }
        }
        GameCore.setPhase((byte) dir);
    }

    /**
     * Returns the number of seat sprites in a seat list (kind 6), kept in its int 0; it bounds the
     * per-seat loop of updateOthers.
     */
    public static int slotCount(Entity list) {
        return GameCore.getIntAt(0, list);
    }

    public static void clearTimer(Entity entry) {
        if (entry.kind != 172) {
            return;
        }
        entry.timer = 0;
    }

    public static int evaluateHoleCards(byte[] holeCards, Entity eval) {
        ByteList rankList = null;
        int limit = 2;

        BitWriter.addCards(holeCards, limit, eval);
        limit = Actions.evaluateHand(eval);
        State.setInt(0, 0, eval);
        State.setInt(1, 0, eval);
        for (int j = 0; j < 4; j++) {
            ((ByteList[]) eval.slots[6])[j].size = 0;
            ((ByteList[]) eval.slots[7])[j].size = 0;
        }

        for (int i = 0; i < 2; i++) {
            byte card = holeCards[i];
            // The low nibble selects the per-kind table at index rank + 1; index 0 is a shared table
            // that is also purged for kind 12.
            byte rank = (byte) (card & 0x0f);
            rankList = ((ByteList[]) eval.slots[5])[rank + 1];

            int pos = Support.indexOf(card, rankList);
            if (pos >= 0) {
                Game.removeAt(pos, rankList);
            }

            if (rank == 0x000c) {
                rankList = ((ByteList[]) eval.slots[5])[0];
                pos = Support.indexOf(card, rankList);
                if (pos >= 0) {
                    Game.removeAt(pos, rankList);
                }
            }
        }
        return limit;
    }

    public static void configureDefault(boolean first, boolean second, Entity target) {
        Actions.configure(first, second, true, target);
    }

    public static void seekStream(Entity stream, int offset, int len, byte stereo, Entity decoder) {
        if (stream == null || !(stream instanceof Entity) || !Game.isKindOf(stream.kind, (short) 168)) {
            return;
        }
        if (stereo != 0) {
            // The stereo value is placed in the upper 16 bits.
            State.setInt(1, stereo << 16, stream);
        }
        State.setInt(2, offset, stream);
        Actions.setRange(offset, len, stream);
        for (int ch = 0; ch < ((Vector) stream.slots[1]).size(); ch++) {
            Entity child = ChunkUtil.getChildAt(ch, stream);
            Actions.applyToChild(child, offset, stereo, decoder);
        }
    }

    /**
     * Places the widget of seat slotIdx in the seat view: the person's seat (getUserSeat()) gets
     * a kind-169 widget, which shows the avatar, every other seat a kind-8 widget, each with its
     * card holder (a kind-101 part) in slots[10]. A widget that is there already stays. Then the
     * avatar of the seat's player is loaded (updateSprite).
     */
    public static void placeEntry(Entity seat, byte slotIdx, Entity seatView) {
        Entity[] widgets = (Entity[]) seatView.slots[7];
        if (widgets[slotIdx] == null) {
            widgets[slotIdx] = new Entity(slotIdx, slotIdx == getUserSeat() ? 169 : 8);
            widgets[slotIdx].slots[10] = new Entity(101);
        }
        updateSprite(seat, slotIdx, seatView);
    }

    private static void updateSprite(Entity seat, byte slotIdx, Entity seatView) {
        int resourceId = 1671219;

        switch (Actions.getVariant(seat)) {
            case 0:
                resourceId = 1671219;
                break;
            case 1:
                resourceId = 1703988;
                break;
            case 2:
                resourceId = 1736757;
                break;
            case 3:
                resourceId = 1769526;
                break;
            case 4:
                resourceId = 1802295;
                break;
            case 5:
                resourceId = 1835064;
                break;
            case 6:
                resourceId = 1867833;
                break;
            case 7:
                resourceId = 1900602;
                break;
            case 8:
                resourceId = 1933371;
                break;
            case 9:
                resourceId = 1966140;
                break;
            case 10:
                resourceId = 1998909;
                break;
            case 11:
                resourceId = 2031678;
                break;
            case 12:
                resourceId = 2064447;
                break;
            case 13:
                resourceId = 2097216;
                break;
            case 14:
                resourceId = 2129985;
                break;
            case 15:
                resourceId = 2162754;
                break;
            case 16:
                resourceId = 2195523;
                break;
            case 17:
                resourceId = 2228292;
                break;
            case 18:
                resourceId = 2261061;
                break;
            case 19:
                resourceId = 2293830;
                break;
            case 20:
                resourceId = 2326599;
                break;
            case 21:
                resourceId = 2359368;
                break;
        }

        Entity sprite = ((Entity[]) seatView.slots[7])[slotIdx];
        if (ChunkUtil.getShortParam(6, sprite) != 0) {
            if (sprite.slots[12] != null) {
                clearImage(sprite);
            }
            sprite.slots[12] = GameCore.getTemplate(resourceId);
        }
    }

    /**
     * Releases the texture a sprite holds in slot 12 and clears the slot, so that updateSprite can
     * store the newly loaded one without leaving the old template behind.
     */
    public static void clearImage(Entity sprite) {
        Entity old = (Entity) sprite.slots[12];
        if (old != null) {
            GameCore.destroyRecursive(old);
        }
        sprite.slots[12] = null;
    }

    public static void applyBoolean(boolean busy, Entity rec) {
        if (busy) {
            ChunkUtil.finishWithMode((byte) 0x01, rec);
        } else {
            ChunkUtil.finishWithMode((byte) 0x00, rec);
        }
    }

    private static int countTokens(Entity tok) {
        int tokens = 0;
        {
            int textLen = indexOfZero(((ByteString) tok.slots[2]).bytes);
            int sepLen = indexOfZero(((ByteString) tok.slots[1]).bytes);
            boolean sep = false;
            ByteString name = ((ByteString) tok.slots[2]);
            int start = 1;
            for (int i = start; i < textLen + 1; i++) {
                if (name.bytes[GameCore.getIntAt(0, tok) + i] == 0 && !sep) {
                    tokens++;
                    break;
                }
                boolean isMatch = Game.matchesAt(name.bytes, GameCore.getIntAt(0, tok) + i, sepLen, tok);
                if (isMatch) {
                    // Adjacent separators count as one token unless the tok timer is non-zero, in
                    // which case each counts as its own token.
                    if (!sep || tok.timer != 0x0000) {
                        tokens++;
                    }
                    sep = true;
                    i += (sepLen - 1);
                } else {
                    sep = false;
                }
            }
        }
        return tokens;
    }

    public static void releaseRange(Entity[] keys, int len, Entity cache) {
        for (int i = 0; i < len; i++) {
            if (keys[i] != null) {
                GameCore.destroyRecursive(keys[i]);
                keys[i] = null;
            }
        }
    }

    public static void dropSlot(int idx, Entity panel) {
        if (panel.slots[7] == null) {
            return;
        }
        Support.setState(0, (Entity) panel.slots[10]);
        Support.setState(0, (Entity) panel.slots[9]);
        State.setInt(0, idx, (Entity) panel.slots[7]);
        if ((byte) ((Entity) panel.slots[7]).limit >= 2) {
            Game.advanceStep((Entity) panel.slots[7]);
        } else {
            closeItem(panel);
        }
    }

    public static void clearAttachments(Entity anim) {
        if (anim.slots[11] != null) {
            Entity bindings = (Entity) anim.slots[11];
            setText(new ByteString(), bindings);
            anim.slots[11] = null;
        }
        if (anim.slots[10] != null) {
            Game.unlink(null, (Entity) anim.slots[10]);
            anim.slots[10] = null;
        }
        if (anim.slots[12] != null) {
            Game.unlink(null, (Entity) anim.slots[12]);
            anim.slots[12] = null;
        }
        if (anim.slots[13] != null) {
            Game.unlink(null, (Entity) anim.slots[13]);
            anim.slots[13] = null;
        }
    }

    public static boolean isUserSeat(Entity host) {
        if (host.kind != 94) {
            return false;
        }

        return true;
    }

    public static void setActive(boolean active, Entity host) {
        host.layer = (short) (active ? 0x01 : 0x000);

        if (active && !Actions.isActive(getStatus((Entity) host.slots[19])) && !ChunkUtil.isEnabledSlot(((Entity[]) ((Entity) BitWriter.getRoot().slots[12]).slots[4])[13])) {
            int type = BitWriter.modeOf((Entity) host.slots[6]);
            if (type == 0x0004 || type == 0x0005) {
                host.offset = 0x0001;
                return;
            }
        }
    }

    public static void applyMode(byte code, Entity mp) {
        if (BitWriter.isReady((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11])) {
            code = (byte) (code + 2);
        }
        int speed = ((code == 0x0001) || (code == 0x0002)) ? 99 : 53;
        Entity res = (Entity) mp.slots[7];
        setSpan(Game.lastShortIndex((Entity) mp.slots[7]), (short) speed, res);
        Support.setState(code, mp);
    }

    public static ByteString charText(byte code) {
        byte[] arr = new byte[2];
        arr[0] = code;
        // A trailing zero ends the one-character string, as indexOfZero expects.
        arr[1] = 0;
        return new ByteString(arr);
    }

    public static int[] newIntArray(int length) {
        int[] arr = new int[length];
        for (int k = 0; k < length; k++) {
            arr[k] = 0;
        }
        return arr;
    }

    public static void toLowerCase(ByteString text) {
        int len = indexOfZero(text.bytes);
        for (int k = 0; k < len; k++) {
            byte ch = text.bytes[k];
            if (ch >= 'A' && ch <= 'Z') {
                ch += 'a' - 'A';
                text.bytes[k] = ch;
            } else if ((ch & 0xff) >= 0xc0 && (ch & 0xff) <= 0xd6) {
                ch += 0xe0 - 0xc0;
                text.bytes[k] = ch;
            } else if ((ch & 0xff) >= 0xd8 && (ch & 0xff) <= 0xde) {
                ch += 0xf8 - 0xd8;
                text.bytes[k] = ch;
            }
        }
    }

    public static int getSoundId(Entity command) {
        switch (command.kind) {
            case 36:
                switch ((byte) command.state) {
                    case 11:
                        return 5;
                    default:
                        return 2;
                }
            case 27:
                return (BitWriter.isReady((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11])) ? 2 : 0;
            case 105:
                return getSoundId((Entity) command.slots[6]);
            case 71:
                return 0;
            default:
                return 2;
        }
    }

    public static Entity createForId(int id, Entity screen) {
        Entity result = null;
        switch (id) {
            case -75:
                result = new Entity(93);
                break;
            case -38:
                result = new Entity(21, 1638450, 12);
                break;
            case -28:
                result = new Entity(13, 1572912, 79);
                break;
            case -27:
                result = new Entity(10, 1507374, 32);
                break;
            case -26:
                result = new Entity(17, 1409067, 89);
                break;
            case -22:
                result = new Entity(12, 1212453, 34);
                break;
            case -21:
                result = new Entity(14, 1245222, 44);
                break;
            case -20:
                result = new Entity(16, 1277991, 181);
                break;
            case -18:
                result = new Entity(29, 1474605, 91);
                break;
            // The end of a game (-86 when the run is finished, -88 otherwise) leads back to the
            // round choice.
            case -88:
            case -86:
            case -17:
                result = new Entity(11, 1179684, 163);
                break;
            case -16:
                result = new Entity(9, 1146915, 135);
                break;
            case -15:
                result = new Entity(4, 1015839, 4200, 0);
                break;
            case -14:
                result = new Entity(6, 1310760, 193);
                break;
            case -7:
                result = new Entity(15, 1081377, 66);
                break;
            case -6:
                result = new Entity(7, 1081377, 66);
                break;
            case -3:
                result = new Entity(2, 1048608, 3000, 19);
                break;
            default:
                result = Support.create(id, screen);
                break;
        }
        return result;
    }

    public static Entity getSlotFrom(int index, Entity[] slots) {
        return ChunkUtil.getSlotAt((byte) index, slots[0]);
    }


	public static Entity getSeatView (Entity obj) {
        return (Entity)obj.slots[28];
    }
	
    private static void clipRegion (short x, short y, short width, short height, Entity entity) {
        int viewportRight = entity.limit + entity.state;
        int rectRight = x + width;
        int viewportBottom = entity.phase + entity.offset;
        int rectBottom = y + height;
        if (entity.limit > x) {
            x = (short)entity.limit;
        }
        if (entity.phase > y) {
            y = (short)entity.phase;
        }
        if (viewportRight < rectRight) {
            rectRight = viewportRight;
        }
        if (viewportBottom < rectBottom) {
            rectBottom = viewportBottom;
        }
        width = (short)(rectRight - x);
        height = (short)(rectBottom - y);
        BitWriter.setClipBounds(x, y, width, height, entity);
        drawSpan(x, y, width, height, entity);
    }

    /**
     * Fills the rectangle with the current colour of the Graphics the dispatcher holds in slot 0.
     * The coordinates are device coordinates: clipRegion has already cut the rectangle to the
     * clip, so an empty or negative size draws nothing.
     */
    public static void drawSpan(short x, short y, short width, short height, Entity dispatcher) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Graphics g = (Graphics) dispatcher.slots[0];
        g.fillRect(x, y, width, height);
    }

    public static void setEnabledFlag (boolean enabled, Entity entity) {
        setSpan(4, (short)(enabled ? 1 : 0), entity);
    }

    public static boolean realizePlayer (Entity holderEntity) {
        acquireLock();
        try {
            Entity audioHolder = (Entity)holderEntity.slots[0];
            Player player = Manager.createPlayer(new ByteArrayInputStream((byte[])audioHolder.slots[0]), (String)holderEntity.slots[1]);
            holderEntity.slots[2] = player;
            ((Player)holderEntity.slots[2]).realize();
        }
        catch (Throwable error) {
            if (holderEntity.slots[2] != null) {
                ((Player)holderEntity.slots[2]).close();
            }
            holderEntity.slots[2] = null;
        }
        BitWriter.releaseLock();
        if (holderEntity.slots[2] != null) {
            return true;
        }
        return false;
    }

    public static short[] getShortTable (Entity entity) {
        return ChunkUtil.toShortTable(GameCore.shortCount(entity), ChunkUtil.getTableOffset(entity));
    }

    public static void resetSession (Entity player) {
        Entity soundMgr = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
        BitWriter.stopSounds(soundMgr);
        GameCore.flushPending(soundMgr);
        GameCore.link(null, soundMgr);
        Entity effects = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
        clearRange((byte)5, 3, effects);
        releaseRange((Entity[])player.slots[2], 4, player);
    }

    public static Entity getOwnSeatWidget (Entity entity) {
        return ((Entity[])entity.slots[7])[getUserSeat()];
    }

    public static void processNode (Entity obj) {
        Entity game;
        if (obj.kind != 36) {
            obj = (Entity)obj.slots[6];
            processNode(obj);
        } else {
        	game = (Entity)obj.slots[1];
            Entity seatView = getSeatView(game);
            BitWriter.setSlotFlag(BitWriter.findSlotIndex(((Entity)((Entity)obj.slots[3]).slots[1]), ((Entity)((Entity)obj.slots[2]).slots[19])), false, seatView);
        }
    }

    private static void loadTable(Entity reader, Entity table) {
        int i;
        for (i = 0; i < GameCore.getIntAt(2, table); ++i) {
            Entity element = ((Entity[])table.slots[1])[i];
            readPlayerRecord(reader, element);
        }
        for (i = 0; i < GameCore.getIntAt(2, table); ++i) {
            int j = 0;
            while (j < GameCore.getIntAt(2, table)) {
                ((int[][])table.slots[3])[j][i] = State.readInt(reader);
                ++j;
            }
            ((int[])table.slots[2])[i] = State.readInt(reader);
        }
        State.setInt(3, State.readInt(reader), table);
        State.setInt(0, State.readInt(reader), table);
        int level = GameCore.readByte(reader);
        State.setInt(1, level, table);
    }

    /**
     * Reads one player record from the stream in the order writePlayerRecord writes it: int 2, the status
     * byte into offset, ints 3, 5 and 1, the two card pairs (each card written as an int), the four
     * kept actions and the pending action as a code byte and a value int, and last the timer and
     * layer flags as one byte each.
     */
    public static void readPlayerRecord(Entity reader, Entity player) {
        State.setInt(2, State.readInt(reader), player);
        player.offset = GameCore.readByte(reader);
        State.setInt(3, State.readInt(reader), player);
        State.setInt(5, State.readInt(reader), player);
        State.setInt(1, State.readInt(reader), player);
        // The card pairs and the four kept actions exist from the seat's constructor on
        // (Engine.initSeat resets every seat); the pending action in slot 5 is made on first use.
        ((byte[]) player.slots[1])[0] = (byte) State.readInt(reader);
        ((byte[]) player.slots[1])[1] = (byte) State.readInt(reader);
        ((byte[]) player.slots[2])[0] = (byte) State.readInt(reader);
        ((byte[]) player.slots[2])[1] = (byte) State.readInt(reader);
        for (int n = 0; n < 4; n++) {
            ByteRange kept = ((ByteRange[]) player.slots[6])[n];
            kept.code = GameCore.readByte(reader);
            kept.value = State.readInt(reader);
        }
        ByteRange pending = (ByteRange) player.slots[5];
        if (pending == null) {
            pending = new ByteRange();
            player.slots[5] = pending;
        }
        pending.code = GameCore.readByte(reader);
        pending.value = State.readInt(reader);
        // writePlayerRecord writes 1 only for a timer of exactly 1, and any non-zero layer as 1.
        player.timer = (short) (GameCore.readByte(reader) == 1 ? 1 : 0);
        player.layer = (short) (GameCore.readByte(reader) != 0 ? 1 : 0);
    }

    public static int extractBits (int n, int mask, int offset) {
        return (n & mask) >>> offset;
    }

    public static void clearLinks (Entity entity) {
        BitWriter.link(null, entity);
        Entity list = (Entity)entity.slots[14];
        if (list != null) {
            Entity first = (Entity)list.slots[4];
            BitWriter.link((Entity)entity.slots[13], first);
            GameCore.destroyRecursive(list);
        }
        if (entity.slots[15] != null) {
            BitWriter.link((Entity)entity.slots[13], (Entity)entity.slots[15]);
            setState(false, (Entity)entity.slots[15]);
        }
    }

    public static void readTriple (Entity entity, short[] out) {
        out[0] = (short)(GameCore.readByte(entity) & 255);
        out[1] = (short)(GameCore.readByte(entity) & 255);
        out[2] = (short)(GameCore.readByte(entity) & 255);
    }

    public static boolean isFlag3Set (Entity entity) {
        byte flags = (byte)ChunkUtil.getShortParam(3, entity);
        if ((flags & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    public static void attachSource (Entity entity, Entity parent) {
        parent.slots[3] = entity;
        if (parent.slots[3] != null && parent.count == 0 && ChunkUtil.getShortParam(0, parent) == 0) {
            GameCore.setBoxSize(((Entity)parent.slots[3]).layer, ((Entity)parent.slots[3]).timer, parent);
        }
    }

    public static boolean isTimerSet (Entity obj) {
        if (obj.timer != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * The minimum capacity is three times minCount and never below the current count. On growth the new
     * size is at least the current size plus the increment in int field 0. Only the first field-1
     * elements are copied over. Field 1 ends up set to the requested count.
     */
    private static void ensureCapacity (Entity entity, int minCount) {
        int count = getLength(entity);
        minCount *= 3;
        if (count <= minCount) {
            count = minCount;
        }
        int size = minCount = count;
        int current = ArrayUtil.getLength(entity);
        if (current < count) {
            if (count - current < GameCore.getIntAt(0, entity)) {
                size = current + GameCore.getIntAt(0, entity);
            }
            int[] array = new int[size];
            int i = 0;
            while (i < GameCore.getIntAt(1, entity)) {
                array[i] = ((int[])entity.slots[1])[i];
                ++i;
            }
            entity.slots[1] = array;
        }
        State.setInt(1, minCount, entity);
    }

    public static boolean isFlag4Set (Entity entity) {
        if (ChunkUtil.getShortParam(4, entity) != 0) {
            return true;
        }
        return false;
    }

    public static void setLocation (short x, short y, Entity entity) {
        if (entity.kind != 23) {
            repaintRegion(entity);
            entity.offset = x;
            entity.limit = y;
            GameCore.repaintParent(entity);
            repaintRegion(entity);
        } else {
            Entity node = (Entity)getItem(0, (Entity)((Entity)entity.slots[0]).slots[1]);
            setLocation(x, y, node);
        }
    }

    public static boolean isFlag5Set (Entity entity) {
        if (ChunkUtil.getShortParam(5, entity) != 0) {
            return true;
        }
        return false;
    }

    public static void applyIfNotBusy (int slot, boolean on, Entity entity) {
        Entity gameHolder = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[8];
        Entity game = GameCore.getRunningGame(gameHolder);
        if (game.layer == 0) {
        	BitWriter.setSlotFlag((byte) slot, on, entity);
        }
    }

    public static void acquireLock () {
        int n = GameCore.indexOfThread(Thread.currentThread());
        if (ChunkUtil.depth[n] <= 0) {
            // While choosing[n] is true, other threads wait before comparing tickets, so they never
            // read a half-chosen ticket.
            ChunkUtil.choosing[n] = true;
            int maxTicket = 0;
            int i = 3;
            while (--i >= 0) {
                if (ChunkUtil.tickets[i] > maxTicket) {
                    maxTicket = ChunkUtil.tickets[i];
                }
            }
            ChunkUtil.tickets[n] = maxTicket + 1;
            ChunkUtil.choosing[n] = false;
            int j = 0;
            while (j < 3) {
                while (ChunkUtil.choosing[j]) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex) {
                    }
                }
                while (ChunkUtil.tickets[j] > 0 && (ChunkUtil.tickets[j] < ChunkUtil.tickets[n] || ChunkUtil.tickets[j] == ChunkUtil.tickets[n] && j < n)) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex2) {
                    }
                }
                ++j;
            }
        }
        ++ChunkUtil.depth[n];
    }

    public static void clearEvaluator (Entity entity) {
        if (entity.timer == 0) {
            return;
        }
        short n = 0;
        while (n < 14) {
            if (n < 4) {
                ((ByteList[])entity.slots[7])[n].size = 0;
                ((ByteList[])entity.slots[6])[n].size = 0;
            }
            ((ByteList[])entity.slots[5])[n].size = 0;
            ++n;
        }
        State.setInt(0, 0, entity);
        State.setInt(1, 0, entity);
        entity.timer = 0;
    }

    public static void checkCompletion (Entity entity) {
        int mode = ((ByteRange)entity.slots[10]).code;
        if (mode == 2 || mode == 3 || mode == 4) {
            int done = 0;
            if (mode == 4) {
                done = GameCore.getIntAt(1, entity);
            }
            int remaining = GameCore.getIntAt(2, entity) - (((ByteRange)entity.slots[10]).value - done);
            if (remaining + GameCore.getIntAt(1, entity) == 0 || remaining == 0) {
                ((ByteRange)entity.slots[10]).code = 5;
            }
        }
    }

    public static short getLayer (Entity entity) {
        return entity.layer;
    }

    /**
     * The counter is clamped to ±2,140,000,000 after the add. As long as each step delta stays below
     * about 7.4 million, the int never wraps past Integer.MAX_VALUE before the clamp applies.
     */
    public static void addToCount (byte index, int delta, Entity entity) {
        if (ChunkUtil.isFrozen(entity)) {
            ((int[])entity.slots[4])[index] += delta;
            if (((int[])entity.slots[4])[index] >= 2140000000) {
            	((int[])entity.slots[4])[index] = 2140000000;
            }
            else if (((int[])entity.slots[4])[index] <= -2140000000) {
            	((int[])entity.slots[4])[index] = -2140000000;
            }
        }
        else {
            ((int[])entity.slots[5])[index] += delta;
            if (((int[])entity.slots[5])[index] >= 2140000000) {
            	((int[])entity.slots[5])[index] = 2140000000;
            }
            else if (((int[])entity.slots[5])[index] <= -2140000000) {
            	((int[])entity.slots[5])[index] = -2140000000;
            }
        }
    }

    public static int getCountFour (Entity entity) {
        return GameCore.getIntAt(4, entity);
    }

    public static boolean checkBalance (boolean b, Entity entity) {
        int maxCount;
        if (b) {
            maxCount = countOf(entity);
        }
        else {
            Entity stats = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[2];
            maxCount = GameCore.getIntAt(0, stats);
        }
        if (maxCount - nextRandom(ChunkUtil.useNarrowRandom((Entity)entity.slots[1])) == 0) {
            return true;
        }
        return false;
    }

    public static short getStatus (Entity entity) {
    	return BitWriter.readStatus(entity);
    }

    public static void showCard (byte card, Entity entity) {
        Entity rankSprite;
        // Bits 4..5 of card select the type 0..3, and bits 0..3 select the index.
        setSpan(1, (short)((card & 0x30) >> 4), entity);
        GameCore.repaintCard((byte)((card & 0x30) >> 4), entity);
        int rank = card & 0xF;
        rankSprite = (Entity)entity.slots[9];
        GameCore.showFrame(rank, rankSprite);
        Entity suitSprite = (Entity)entity.slots[8];
        int suit = (byte)ChunkUtil.getShortParam(1, entity);
        GameCore.showFrame(suit, suitSprite);
    }

    public static void popHead (Entity listEntity) {
    	Entity head = (Entity)listEntity.slots[2];
        if (head != null) {
            if (head == listEntity.slots[1]) {
                listEntity.slots[2] = null;
                listEntity.slots[1] = null;
            }
            else {
                listEntity.slots[2] = head.slots[1];
                head.slots[1] = null;
            }
            State.setInt(0, GameCore.getIntAt(0, listEntity) - 1, listEntity);
        }
    }

    public static void rotateLink (Entity entity) {
    	Entity parent = (Entity)entity.slots[1];
        if (parent.slots[3] != parent.slots[4]) {
            BitWriter.unlinkNode(entity, parent);
            entity.slots[0] = parent.slots[4];
            parent.slots[4] = entity;
        }
        repaintRegion(entity);
    }

    /**
     * Brings a dialog's overlay to the front of its display parent once setState has shown it, so
     * it is drawn over the screen it covers. An overlay that is not linked has nothing to cover.
     */
    public static void finishRound(Entity panel) {
        if (panel.slots[1] != null) {
            rotateLink(panel);
        }
    }

    public static int appendData (byte[] src, int length, Entity dst) {
        System.arraycopy(src, 0, (byte[])dst.slots[1], GameCore.getIntAt(1, dst), length);
        State.setInt(1, GameCore.getIntAt(1, dst) + length, dst);
        if (GameCore.getIntAt(1, dst) > GameCore.getIntAt(2, dst)) {
            State.setInt(2, GameCore.getIntAt(1, dst), dst);
            State.setInt(3, GameCore.getIntAt(1, dst), dst);
        }
        return length;
    }

    public static void setSpan (int index, short value, Entity entity) {
        ((short[])entity.slots[2])[index] = value;
    }

    public static void resetAll (Entity table) {
        int i;
        State.setInt(0, 0, table);
        BitWriter.clearMatrix(table);
        int j = 0;
        while (j < GameCore.getIntAt(2, table)) {
            ((int[])table.slots[2])[j] = 0;
            ++j;
        }
        i = 0;
        while (i < GameCore.getIntAt(2, table)) {
        	GameCore.resetForHand(((Entity[])table.slots[1])[i]);
            ++i;
        }
    }

    public static boolean hasEntry (Entity entity) {
        if (getLine(entity) != null) {
            return true;
        }
        return false;
    }
    
    public static boolean containsInChain (Entity entity, Entity parent) {
        while (entity != null) {
            if (entity == parent) {
                return true;
            }
            entity = BitWriter.getParent(entity);
        }
        return false;
    }

    public static void notifyOwner (byte value, Entity handler) {
    	Entity tmp;
        if (((Entity)handler.slots[2]).layer != 0) {
            tmp = (Entity)handler.slots[0];
            removeEntry(value, tmp);
        } else if (ChunkUtil.isReady((Entity)handler.slots[0])) {
            tmp = (Entity)handler.slots[1];
            handleEvent((byte)2, tmp);
        }
    }

    /**
     * The one-argument form of notifyOwner: the caller has already found the game in its fast mode
     * (layer of slot 2 non-zero) and passes the sequence's slot 0, the effect table (kind 98) that
     * the two-argument form hands one entry of to removeEntry. With no entry id to pick, every
     * running entry of the table is ended, as freeChildren does. Any other owner has no running
     * entries and is left alone.
     */
    public static void notifyOwner(Entity owner) {
        if (owner != null && owner.kind == 98) {
            freeChildren(owner);
        }
    }

    public static void playIfFlagged (Entity entity) {
        int flags = ChunkUtil.getShortParam(1, (Entity)entity.slots[16]);
        if (flags != 0) {
            Entity root = BitWriter.getRoot();
            BitWriter.setFlagByte((byte)26, (byte)1, (Entity)((Entity)root.slots[12]).slots[0]);
        }
    }

    public static int indexOfZero (byte[] bytes) {
        int idx = 0;
        while (bytes[idx] != 0) {
            ++idx;
        }
        return idx;
    }

    public static void prepareLinks (Entity entity) {
    	Entity node = (Entity)entity.slots[6];
        Entity item = (Entity)getItem(0, node);
        entity.slots[13] = item;
        State.setInt(1, 3, (Entity)entity.slots[6]);
        if (entity.slots[2] != null) {
            Entity target = (Entity)entity.slots[2];
            refresh(target);
        }
    }

    public static int indexOfEntry (Vector container, Entity parent) {
    	Entity node = (Entity)parent.slots[4];
        int i = 0;
        while (i < 2) {
            for (node = BitWriter.nextInRing(node, (Entity)parent.slots[8]); getStatus(node) == 0; node = BitWriter.nextInRing(node, (Entity)parent.slots[8])) { }
            ++i;
        }
        return container.indexOf(node);
    }

    public static int getIntValue (int index, Entity entity) {
        return ((int[])entity.slots[4])[index];
    }

    public static ByteString buildLabel (int index, Entity entity) {
        ByteString label = new ByteString(Support.text("[CHIPS]"));
        ByteString raw = new ByteString((ByteString)getItem(index, (Entity)entity.slots[6]));
        GameCore.replaceFirst(raw, label, new ByteString(GameCore.getIntAt(5, (Entity)entity.slots[18])));
        return raw;
    }

    public static void setActiveState (boolean enabled, Entity entity) {
        if (entity.kind != 48) {
            // Deactivation runs only on an actual change to false, so a repeated false does not
            // call ChunkUtil.stopAll again.
            if (entity.timer != (short)(enabled ? 1 : 0)) {
                entity.timer = (short)(enabled ? 1 : 0);
                if (!enabled) {
                    ChunkUtil.stopAll(entity);
                }
            }
        }
        else {
        	setEnabled(enabled, (Entity)entity.slots[0]);
            setState(enabled, (Entity)entity.slots[0]);
        }
    }

    public static void initNewRoot (Entity container) {
        Entity template = GameCore.getTemplate(1114146);
        container.slots[12] = getItem(26, (Entity)template.slots[1]);
        Entity selection = (Entity)container.slots[12];
        Entity node = ChunkUtil.getChildAt(0, BitWriter.getRoot());
        BitWriter.link(node, selection);
        GameCore.destroyRecursive(template);
    }

    public static void clearRange (byte start, int count, Entity entity) {
        byte i = start;
        while (i < start + count) {
            if (((Entity[])entity.slots[0])[i] != null) {
                removeEntry(i, entity);
                ((Entity[])entity.slots[0])[i] = null;
            }
            ++i;
        }
    }

    public static void playAmountSound (Entity entity) {
        byte soundId;
        switch (GameCore.getIntAt(0, entity)) {
            case 500: {
                soundId = 5;
                break;
            }
            case 1000: {
                soundId = 4;
                break;
            }
            case 2000: {
                soundId = 3;
                break;
            }
            default: {
                soundId = 25;
                break;
            }
        }
        Entity soundMgr = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
        BitWriter.playSound(soundId, false, soundMgr);
    }

    public static short[] getQuad (Entity entity) {
        int[] coords = (int[])entity.slots[2];
        byte state = (byte)entity.timer;
        if (state != 0) {
            return makeShortQuad((short)(coords[0] + coords[4]), (short)(coords[1] + coords[5]), (short)(coords[2] + coords[6]), (short)(coords[3] + coords[7]));
        }
        return makeShortQuad((short)coords[0], (short)coords[1], (short)coords[2], (short)coords[3]);
    }

    public static void freeChildren (Entity container) {
        Entity current = (Entity)((Entity)container.slots[1]).slots[0];
        while (current != null) {
            Entity next = (Entity)current.slots[1];
            removeEntry(GameCore.indexOfEffect(current), container);
            current = next;
        }
    }

    public static void refreshIfPaid (Entity obj) {
        Entity root = BitWriter.getRoot();
        Entity shared = (Entity)root.slots[12];
        Entity effects = (Entity)shared.slots[0];
        if (ChunkUtil.hasItem((byte)4, effects) || ChunkUtil.isPending((byte)4, effects)) {
        	GameCore.refreshView(obj);
        }
        BitWriter.setFlagByte((byte)4, (byte)1, effects);
    }

    public static boolean containsNode (Entity node, Entity obj) {
        if (obj.kind != 123) {
            return containsNode(node, (Entity)obj.slots[8]);
        }
        for (int i = 0; i < GameCore.getIntAt(0, obj); ++i) {
            if (((Entity[])obj.slots[1])[i] == node) {
                return true;
            }
        }
        return false;
    }

    public static Entity findNextNode (Entity entity) {
        Entity head = (Entity)entity.slots[1];
        Entity next = BitWriter.nextInRing(head, (Entity)entity.slots[8]);
        while (getStatus(next) != 1) {
            next = BitWriter.nextInRing(next, (Entity)entity.slots[8]);
            if (next == head) {
                break;
            }
        }
        return next;
    }

    public static short getLocaleCode () {
        if (ChunkUtil.localeCode != 0) {
            return ChunkUtil.localeCode;
        }
        ByteString forcedLocale = new ByteString(BitWriter.readAppProperty(Support.text("Force-Locale")));
        // parseLocale rewrites its argument, so it gets a copy and forcedLocale keeps its "auto-" prefix.
        ChunkUtil.localeCode = parseLocale(new ByteString(forcedLocale));
        if (ChunkUtil.localeCode == 2) {
            return ChunkUtil.localeCode;
        }
        ChunkUtil.localeCode = GameCore.findMatchingCode(ChunkUtil.localeCode);
        if (ChunkUtil.localeCode == 1) {
            ByteString prefix = GameCore.substring(0, 5, forcedLocale);
            if (bytesEqual(Support.text("auto-"), prefix)) {
                ChunkUtil.localeCode = GameCore.findMatchingCode(parseLocale(GameCore.substring(5, -1, forcedLocale)));
            }
        }
        if (ChunkUtil.localeCode == 1) {
            ChunkUtil.localeCode = 2;
        }
        return ChunkUtil.localeCode;
    }

    public static int nextRandom (boolean narrow) {
        int seedVal = GameCore.getIntAt(0, Engine.globals);
        int result;
        if (!narrow) {
            long seedLong = seedVal * 214013L + 2531011L;
            result = (int)(seedLong >> 32) & Integer.MAX_VALUE;
            State.setInt(0, (int)seedLong, Engine.globals);
        } else {
            seedVal = seedVal * 214013 + 2531011;
            result = seedVal >> 16 & 0x7FFF;
            State.setInt(0, seedVal, Engine.globals);
        }
        return result;
    }

    public static boolean isTerminal (Entity entity) {
        if (entity.kind != 36) {
            if (BitWriter.modeOf((Entity)entity.slots[6]) == 4) {
                return isTerminal((Entity)entity.slots[6]);
            }
            return false;
        }
        if ((byte)entity.state == 3) {
            return true;
        }
        return false;
    }

    public static long computeCrc (byte[] data, int start, int length) {
        long[] table = new long[256];
        for (int j = 0; j < 256; j++) {
            long r = j;
            for (int k = 0; k < 8; ++k) {
                if ((r & 1L) != 0L) {
                    r = 0xEDB88320L ^ (r >> 1);
                } else {
                    r >>= 1;
                }
            }
            table[j] = r;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = start; i < start + length; i++) {
            crc = table[(int)((crc ^ (long)data[i]) & 0xFF)] ^ crc >> 8;
        }
        crc ^= 0xFFFFFFFFL;
        return crc;
    }

    public static void loadImage (final byte[] output, final byte[] input, Entity destination) {
        Image image;
        if (input != null) {
            // patch the chunk length and tag in front of the copied data
            final int length = input.length - 4;
            output[33] = 0;
            output[34] = 0;
            output[35] = (byte)(length >>> 8);
            output[36] = (byte)(length & 0xFF);
            ChunkUtil.writeString("\u504c\u5445", output, 37);
            System.arraycopy(input, 0, output, 41, input.length);
        }
        image = Image.createImage(output, 0, output.length);
        destination.layer = (short)image.getWidth();
        destination.timer = (short)image.getHeight();
        destination.slots[1] = image;
    }

    public static void stopAndMark (Entity obj) {
        acquireLock();
        try {
            if (!ChunkUtil.isPlaying(obj)) {
                BitWriter.releaseLock();
                return;
            }
            ((Player)((Entity)obj.slots[1]).slots[2]).stop();
            obj.offset = 1;
        }
        catch (Throwable t) {}
        BitWriter.releaseLock();
    }

    private static void setVolume (short volume, Entity entity) {
        short clamped;
        if (volume > 255) {
            clamped = 255;
        }
        else {
            clamped = volume;
        }
        volume = clamped;
        if (clamped < 0) {
            volume = 0;
        }
        entity.offset = volume;
        entity.limit = getOffset(entity);
        int i = 0;
        while (i < 1) {
            BitWriter.applyVolume(((Entity[])entity.slots[1])[i]);
            ++i;
        }
    }

    public static Entity getCurrentGame () {
        return (Entity)((Entity)((Entity)BitWriter.getRoot().slots[12]).slots[8]).slots[2];
    }

    public static int filterByte (byte n, Entity entity) {
        byte seat;
        if (n != -1) {
            Entity profile = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[11];
            seat = n;
            if (BitWriter.isLocked(profile)) {
                if (n == ArrayUtil.getUserSeat()) {
                    return seat;
                }
                else {
                    seat = 0;
                }
            }
        }
        else {
            seat = n;
        }
        return seat;
    }

    public static void setDirection (boolean forward, Entity entity) {
        if (ChunkUtil.getShortParam(2, entity) == 0) {
            int idx;
            if (forward) {
                idx = 1;
            }
            else {
                idx = 2;
            }
            GameCore.showFrame(idx, (Entity)entity.slots[8]);
            setState(true, (Entity)entity.slots[8]);
        }
    }

    public static int countOf (Entity obj) {
        switch (obj.kind) {
            case 6: {
                return GameCore.getIntAt(0, obj) - 1;
            }
            case 105: {
                return countOf((Entity)obj.slots[19]);
            }
            default: {
                return GameCore.getIntAt(2, obj) - 1;
            }
        }
    }

    public static void releaseSlots (Entity entity) {
        if (entity.slots[15] != null) {
            Game.unlink(null, ChunkUtil.getChildAt(0, ChunkUtil.getChildAt(3, (Entity)entity.slots[15])));
        }
        if (entity.slots[12] != null) {
            GameCore.destroyRecursive((Entity)entity.slots[12]);
        }
    }

    public static short getOffset (Entity entity) {
        return entity.offset;
    }

    /**
     * Turns the amount a seat widget already shows (ChunkUtil.getShownAmount of its data) into the
     * part the caller subtracts from the acting entry's int 2. Amounts are never negative; a
     * negative value only marks a widget that shows nothing yet and counts as 0, so showAmount
     * then gets the whole amount.
     */
    public static int clampToZero(int shown) {
        if (shown < 0) {
            return 0;
        }
        return shown;
    }

    public static void setEffectsEnabled (boolean value) {
        Entity effects = GameCore.getEffectChannels();
        setActiveState(value, effects);
    }
    
    public static int parseInt (ByteString text) {
        int digits = indexOfZero(text.bytes);
        if (digits == 0) {
            return 0;
        }
        int mul = 1;
        for (int d = 0; d < digits; ++d) {
            mul *= 10;
        }
        int neg = 0;
        int value = 0;
        int idx = 0;
        do {
            int c = text.bytes[idx++];
            mul /= 10;
            if (c == 45) {
                neg = 1;
            } else {
            	value += mul * (c - 48);
            }
        } while (mul != 1);
        if (neg != 0) {
        	value = -value;
        }
        return value;
    }
    
    public static void setVisibleFlag (boolean value, Entity obj) {
        if (obj.kind != 64) {
        	ChunkUtil.getCurrent().timer = (short)(value ? 1 : 0);
            if (value) {
            	repaintRegion(ChunkUtil.getCurrent());
            }
        }
        else {
            setVisibleFlag(value, (Entity)obj.slots[0]);
        }
    }
}
