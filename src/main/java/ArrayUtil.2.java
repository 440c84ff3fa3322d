import java.util.Vector;

public final class ArrayUtil {

    // Advances the scripted sequence of the given entity by one step; the branch is chosen by its kind.
    public static void update(Entity entity) {
        short kind = entity.kind;
        if (kind == 0xc2) {
            Entity parentScope = getScope((Entity) entity.slots[1]);
            Entity panel = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[12];
            // This branch steps on layer: state 0 places every slot and holds the panel, state 1
            // waits for the parent scope to be ready before binding and releasing the panel, state
            // 2 switches mode.
            switch ((byte) entity.layer) {
                case 0: {
                    setHold(true, panel);
                    Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
                    int slotCount = getSlotCount((Entity) entity.slots[2]);
                    // Slot indices are cast to byte, so only counts up to 127 map to distinct
                    // slots.
                    for (int n = 0; n < slotCount; n++) {
                        byte index = (byte) n;
                        placeSlot(ChunkUtil.getEntry(index, owner), index, parentScope);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                }
                case 1:
                    if (BitWriter.isReady(parentScope)) {
                        GameCore.bind((Entity) entity.slots[2], parentScope);
                        setHold(false, panel);
                        ChunkUtil.setNextState((byte) 2, entity);
                        return;
                    }
                    break;
                case 2:
                    ChunkUtil.setMode((byte) 2, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x24) {
            // Every call in this branch first reloads slot 4 from slot 1 of slot 3, so lock always
            // reflects the current target of slot 3 rather than a cached value.
            if (entity.offset == 0) {
                entity.slots[4] = (Entity) ((Entity) entity.slots[3]).slots[1];
                Entity lock = (Entity) entity.slots[4];
                Entity parentScope = getScope((Entity) entity.slots[1]);
                Entity node = (Entity) ((Entity) entity.slots[2]).slots[19];
                switch ((byte) entity.state) {
                    case 0: {
                        resetLayout((Entity) entity.slots[1]);
                        if (((Entity) entity.slots[3]).height != 0) {
                            ChunkUtil.setBusy(false, entity);
                            if (ChunkUtil.isSettled((Entity) entity.slots[3])) {
                                ChunkUtil.setNextState((byte) 0x7, entity);
                                break;
                            }
                            ChunkUtil.setNextState((byte) 0xc, entity);
                            break;
                        }
                        ChunkUtil.setBusy(true, entity);
                        // The busy flag is set before this test so it stays set even when the flow
                        // stops here at state 1.
                        if (!isCommand(lock) && !ChunkUtil.isEnabledSlot(((Entity[]) ((Entity) BitWriter.getRoot().slots[12]).slots[4])[13])) {
                            ChunkUtil.setNextState((byte) 0x1, entity);
                            break;
                        }
                        byte lvl = (byte) ((Entity) entity.slots[3]).offset;
                        // Level 3 bypasses the mapIndex lookup and the lock's flag table, so it
                        // always takes layer 1; any other level indexes slot 8 of the lock through
                        // mapIndex.
                        if (lvl != 3) {
                            byte lvl2 = GameCore.mapIndex(lvl);
                            // A false entry in the lock's flag table leaves layer 0 and does not
                            // change state, so state 0 repeats on the next call.
                            if (!((boolean[]) lock.slots[8])[lvl2]) {
                                entity.layer = 0;
                                break;
                            }
                        }
                        entity.layer = 1;
                        ChunkUtil.setTarget((Entity) entity.slots[3], lock);
                        ChunkUtil.setNextState((byte) 0x3, entity);
                        break;
                    }
                    case 1: {
                        // Same level check as in state 0; when it fails, layer is 0 and the state
                        // is left unchanged so the check is retried next call.
                        if ((byte) ((Entity) entity.slots[3]).offset != 3) {
                            byte test = GameCore.mapIndex((byte) ((Entity) entity.slots[3]).offset);
                            if (!((boolean[]) lock.slots[8])[test]) {
                                entity.layer = 0;
                                break;
                            }
                        }
                        entity.layer = 1;
                        ChunkUtil.setTarget((Entity) entity.slots[3], lock);
                        Entity config = (Entity) entity.slots[2];
                        // limit becomes 1 only when the lock's own range code is 5 and the range
                        // level times 100 reaches config value 1; for example level 3 gives 300,
                        // so config value 250 sets limit and 400 does not.
                        entity.limit = (short) (((ByteRange) lock.slots[5]).code == 0x5 && ChunkUtil.getRange(lock).level * 100 >= GameCore.getIntAt(1, config) ? 1 : 0);
                        Entity parentScope2 = (Entity) entity.slots[2];
                        byte ch = ChunkUtil.getRange(lock).code;
                        int val = ChunkUtil.getRange(lock).level * 100;
                        boolean flag1 = ((ByteRange) lock.slots[5]).code == 0x5;
                        boolean exceeded;
                        // exceeded is false only when the lock's code is not 5 and every per-code
                        // test passes: code 2 needs val below config value 3, code 4 needs val at
                        // most config value 5 (inclusive, unlike the others), code 3 needs val
                        // below config value 2, and code 0 compares the lock's value 1 against
                        // config value 4 instead of val.
                        if (!flag1 && (ch != 0x2 || val < GameCore.getIntAt(3, parentScope2)) && (ch != 0x4 || val <= GameCore.getIntAt(5, parentScope2))
                                && (ch != 0x3 || val < GameCore.getIntAt(2, parentScope2)) && (ch != 0 || GameCore.getIntAt(1, lock) <= GameCore.getIntAt(4, parentScope2))) {
                            exceeded = false;
                        } else {
                            exceeded = true;
                        }
                        entity.phase = (short) (exceeded ? 1 : 0);
                        // When neither limit nor phase is set there is nothing to announce, so the
                        // flow skips the delayed step 2 and goes straight to state 2 on the next
                        // tick.
                        if (entity.limit == 0 && entity.phase == 0) {
                            ChunkUtil.setNextState((byte) 0x2, entity);
                            break;
                        }
                        if (((Entity) entity.slots[2]).layer == 0) {
                            BitWriter.setSlotFlag(BitWriter.findSlotIndex(lock, node), true, parentScope);
                        }
                        // State 2 reads limit and phase, so they must be assigned above before
                        // this delay is scheduled.
                        ChunkUtil.scheduleDelay((byte) 2, 1000, entity);
                        break;
                    }
                    case 2:
                        if (((Entity) entity.slots[2]).layer != 0) {
                            byte slot = BitWriter.findSlotIndex(lock, node);
                            // Only a slot still pending is cleared; a slot flag that was already
                            // settled is left as it is.
                            if (isPending(((Entity[]) parentScope.slots[7])[slot])) {
                                BitWriter.setSlotFlag(slot, false, parentScope);
                            }
                        } else if (entity.limit != 0) {
                            ensureChild((byte) 0x8, entity);
                        } else if (entity.phase != 0) {
                            ensureChild((byte) 0x9, entity);
                        }
                        ChunkUtil.setNextState((byte) 0x5, entity);
                        break;
                    case 3:
                        // Waits in state 3, doing nothing each call, until the parent scope is no
                        // longer busy.
                        if (!ChunkUtil.isBusy(parentScope)) {
                            ByteRange base = new ByteRange();
                            GameCore.copyBounds(base, lock);
                            ChunkUtil.setNextState((byte) 0x4, entity);
                            ensureChild((byte) 0xc, entity);
                        }
                        break;
                    case 5: {
                        BitWriter.rebuild((Entity) entity.slots[3]);
                        Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
                        byte slot = BitWriter.findSlotIndex(lock, owner);
                        Entity hero2 = getScope((Entity) entity.slots[1]);
                        ByteRange range = ChunkUtil.getRange(lock);
                        byte code = ChunkUtil.getRange(lock).code;
                        GameCore.syncPosition(entity);
                        if (code == 0x3 || code == 0x4 || code == 0x5) {
                            BitWriter.clearPrimary(hero2);
                        }
                        ChunkUtil.updateCell(slot, ChunkUtil.countEntries(lock), range, hero2);
                        Entity running = GameCore.getTimer((Entity) entity.slots[1]);
                        int sv = BitWriter.measure(owner);
                        Entity label = (Entity) running.slots[1];
                        showValue(new ByteString(sv), label);
                        // -1 is passed as the delay for commands, in contrast to 1000 for other
                        // locks.
                        int delay = -1;
                        if (!isCommand(lock)) {
                            delay = 1000;
                        }
                        // Exactly two entries sends the flow to state 6 instead of the delayed
                        // return to state 0.
                        if (ChunkUtil.countEntries(lock) == 2) {
                            ChunkUtil.scheduleStep((byte) 0x15, entity);
                            ChunkUtil.setNextState((byte) 0x6, entity);
                            break;
                        }
                        ChunkUtil.scheduleDelay((byte) 0, delay, entity);
                        break;
                    }
                    case 6:
                        if (((Entity) entity.slots[2]).layer != 0) {
                            notifyOwner((Entity) entity.slots[0]);
                        }
                        ChunkUtil.setNextState((byte) 0, entity);
                        break;
                    case 7:
                        ensureChild((byte) 0x15, entity);
                        ChunkUtil.setNextState((byte) 0x8, entity);
                        break;
                    case 8:
                        if (GameCore.advance((Entity) ((Entity) entity.slots[2]).slots[4])) {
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
                    case 11:
                        if (((Entity) entity.slots[2]).layer == 0) {
                            GameCore.setFlagEnabled(true, (byte) -1, parentScope);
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
                // offset is set to 1 only by state 12 within this branch, and once nonzero the
                // whole branch is skipped on later calls, so the state value is pushed exactly on
                // the tick that reaches state 12.
                if (entity.offset != 0) {
                    ChunkUtil.setStateValue(entity);
                }
            }
        } else if (kind == 0x83) {
            switch ((byte) entity.offset) {
                case 0: {
                    Entity item = (Entity) ((Entity) entity.slots[2]).slots[19];
                    Entity parentScope = getScope((Entity) entity.slots[1]);
                    byte front = BitWriter.findSlotIndex((Entity) entity.slots[4], item);
                    Entity data = BitWriter.getSlotEntity(((Entity[]) parentScope.slots[7])[front]);
                    ChunkUtil.setProgress(GameCore.getIntAt(2, (Entity) entity.slots[4]) - getDelta(ChunkUtil.getCapacity(data)), ChunkUtil.getDisplay());
                    ChunkUtil.attachItem(front, (Entity) entity.slots[4], parentScope);
                    int delay;
                    if (entity.layer != 0) {
                        delay = 500;
                    } else {
                        delay = 0;
                    }
                    ChunkUtil.scheduleStep((byte) 24, entity);
                    ChunkUtil.scheduleDelay((byte) 1, delay, entity);
                    return;
                }
                case 1:
                    ChunkUtil.setMode((byte) 9, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x47) {
            byte layer3 = (byte) ((Entity) entity.slots[3]).offset;
            // 25 marks that no level case matched; only a matched case changes it, and only then
            // is the console state cleared below.
            int stateValue = 25;
            boolean flag = ChunkUtil.isSettled((Entity) entity.slots[3]);
            // Slots are released when the action is settled or at level 4; front is released only
            // when settled, and left and right are skipped when they coincide with front so that
            // no slot is released twice.
            if (flag || layer3 == 0x4) {
                Entity parentScope = getScope((Entity) entity.slots[1]);
                Entity node = (Entity) ((Entity) entity.slots[2]).slots[19];
                byte front = BitWriter.findSlotIndex((Entity) ((Entity) entity.slots[3]).slots[4], node);
                byte left = BitWriter.findSlotIndex((Entity) ((Entity) entity.slots[3]).slots[13], node);
                byte right = BitWriter.findSlotIndex((Entity) ((Entity) entity.slots[3]).slots[12], node);
                if (front != left) {
                    GameCore.releaseSlot(left, parentScope);
                }
                if (front != right) {
                    GameCore.releaseSlot(right, parentScope);
                }
                if (flag) {
                    GameCore.releaseSlot(front, parentScope);
                }
            }
            switch ((byte) entity.layer) {
                case 0: {
                    int sp = -1;
                    Entity hero2 = (Entity) ((Entity) entity.slots[1]).slots[17];
                    int span = 0;
                    int sub = 0;
                    switch (layer3) {
                        case 0x4: {
                            stateValue = 8;
                            Entity action = (Entity) entity.slots[3];
                            // Slot 8 of the action is released three times at level 4, while
                            // levels 6 and 8 release it once.
                            for (int i = 0; i < 3; ++i) {
                                ChunkUtil.releaseSlot((Entity) action.slots[8]);
                            }
                            Entity dash = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];
                            if (GameCore.isCountable(ChunkUtil.unwrap(GameCore.getCurrent()))) {
                                Entity root = BitWriter.getRoot();
                                Entity amount = getPlayerState();
                                Entity target = ChunkUtil.unwrap((Entity) GameCore.getChildItem((Entity) ((Entity) root.slots[12]).slots[8]).slots[19]);
                                fillCell((byte) 2, 1, dash);
                                scheduleCell((byte) 1, 1, dash);
                                // Compares identities, not contents: the target is matched against
                                // slots 12 and 13 of the player state, falling back to cell 4 when
                                // neither matches.
                                if ((Entity) amount.slots[12] == target) {
                                    scheduleCell((byte) 2, 1, dash);
                                } else if ((Entity) amount.slots[13] == target) {
                                    scheduleCell((byte) 3, 1, dash);
                                } else {
                                    scheduleCell((byte) 4, 1, dash);
                                }
                            }
                            action.offset = 5;
                            BitWriter.commit(action);
                            // finishAction runs only when the action is not full after commit.
                            if (!BitWriter.isFull(action)) {
                                finishAction(action);
                            }
                            applyStage((byte) 0x2, hero2);
                            span = 0x1;
                            sub = 0x3;
                            sp = 0xf;
                            break;
                        }
                        case 0x6: {
                            stateValue = 6;
                            Entity action2 = (Entity) entity.slots[3];
                            ChunkUtil.releaseSlot((Entity) action2.slots[8]);
                            action2.offset = 7;
                            BitWriter.commit(action2);
                            if (!BitWriter.isFull(action2)) {
                                finishAction(action2);
                            }
                            applyStage((byte) 0x3, hero2);
                            span = 0x4;
                            sub = 0x4;
                            sp = 0x10;
                            break;
                        }
                        case 0x8: {
                            stateValue = 6;
                            Entity action3 = (Entity) entity.slots[3];
                            ChunkUtil.releaseSlot((Entity) action3.slots[8]);
                            Entity dash2 = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[22];
                            if (GameCore.isCountable(ChunkUtil.unwrap(GameCore.getCurrent()))) {
                                scheduleCell((byte) 6, 1, dash2);
                                fillCell((byte) 3, 1, dash2);
                            }
                            action3.offset = 9;
                            BitWriter.commit(action3);
                            if (!BitWriter.isFull(action3)) {
                                finishAction(action3);
                            }
                            applyStage((byte) 0x4, hero2);
                            span = 0x5;
                            sub = 0x5;
                            sp = 0x11;
                            break;
                        }
                        default:
                            break;
                    }
                    byte[] col = (byte[]) ((Entity) ((Entity) entity.slots[2]).slots[19]).slots[4];
                    // Fills cells span-1 up to sub-1 from the owner's byte column; for level 4
                    // that is cells 0 to 2, for level 6 cells 3, and for level 8 cell 4. With no
                    // matching level span is 0 and sub is 0, so nothing is filled, but sp stays -1
                    // and is still scheduled.
                    for (int i = span - 1; i < sub; ++i) {
                        ChunkUtil.fillCell((byte) i, col[i], hero2);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    ChunkUtil.scheduleStep((byte) sp, entity);
                    ChunkUtil.setMode((byte) 4, entity);
                    break;
                }
                default:
                    break;
            }
            if (25 != stateValue) {
                Entity console = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14];
                setStateAt(stateValue, false, console);
            }
        } else if (kind == 0x57) {
            Entity parentScope = getScope((Entity) entity.slots[1]);
            Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
            int count = countTargets(owner);
            boolean done = false;
            switch ((byte) entity.limit) {
                case 0:
                    entity.layer = 0;
                    BitWriter.clearPrimary(parentScope);
                    BitWriter.clearSecondary(parentScope);
                    if (GameCore.getIntAt(3, owner) > 0) {
                        ChunkUtil.scheduleDelay((byte) 1, 600, entity);
                        break;
                    }
                    ChunkUtil.scheduleDelay((byte) 7, 1000, entity);
                    resetLayout((Entity) entity.slots[1]);
                    break;
                case 1: {
                    Entity running = GameCore.getTimer((Entity) entity.slots[1]);
                    // The value shown is the one at index (owner's value 3) - 1, i.e. the last
                    // one; case 0 only comes here when value 3 is positive, so the index is never
                    // negative.
                    int value = BitWriter.valueAt(GameCore.getIntAt(3, owner) - 1, owner);
                    Entity label = (Entity) running.slots[1];
                    showValue(new ByteString(value), label);
                    ChunkUtil.setNextState((byte) 2, entity);
                    break;
                }
                case 2:
                    // source is reread each pass; when nextTarget returns null the pass does
                    // nothing, so count bounds the attempts, not the hits.
                    for (int n = 0; n < count; n++) {
                        Entity source = (Entity) entity.slots[3];
                        Entity target = BitWriter.nextTarget(source);
                        if (target != null) {
                            // A target whose value 3 is at least the source's value 2 gets status
                            // 5 and lowers the source's value 2 to it, so later targets are
                            // compared against the smaller value.
                            if (GameCore.compare(GameCore.getIntAt(2, source), GameCore.getIntAt(3, target)) > 0) {
                                ChunkUtil.setStatus((byte) 3, target);
                            } else {
                                ChunkUtil.setStatus((byte) 5, target);
                                BitWriter.putValue(2, GameCore.getIntAt(3, target), source);
                            }
                        }
                    }
                    ChunkUtil.setNextState((byte) 3, entity);
                    break;
                case 3:
                    // offset is set only in state 4, so on the first pass this waits for the
                    // advance call to report completion; after that offset decides whether to
                    // wait.
                    if (entity.offset == 0 && !GameCore.advance((Entity) ((Entity) entity.slots[2]).slots[4])) {
                        break;
                    }
                    ChunkUtil.setNextState((byte) 4, entity);
                    break;
                case 4:
                    entity.offset = (short) (GameCore.isAuto((Entity) ((Entity) entity.slots[2]).slots[19]) ? 1 : 0);
                    BitWriter.collect((Vector) entity.slots[4], GameCore.getIntAt(3, owner) - 1, owner);
                    ChunkUtil.scheduleStep((byte) 14, entity);
                    ensureChild((byte) 14, entity);
                    ChunkUtil.setNextState((byte) 5, entity);
                    break;
                case 5: {
                    short mode = ((Entity) entity.slots[2]).layer;
                    int delay = 0;
                    if (mode == 0) {
                        // last and lastSlot are taken from the final element of the vector; an
                        // empty vector leaves lastSlot at -1 and last null before they are used
                        // below.
                        Entity last = null;
                        byte lastSlot = -1;
                        byte selected = getSelectedSlot();
                        for (int n = 0; n < ((Vector) entity.slots[4]).size(); n++) {
                            Entity item = (Entity) ((Vector) entity.slots[4]).elementAt(n);
                            last = item;
                            byte slot = BitWriter.findSlotIndex(item, owner);
                            lastSlot = slot;
                            // Targets in the selected slot get no pose, and layer becomes 1 only
                            // if some other slot was posed, which later lengthens the pauses.
                            if (slot != selected) {
                                GameCore.applyPose(slot, true, GameCore.getIntAt(2, item), true, parentScope);
                                entity.layer = 1;
                            }
                        }
                        GameCore.setPhase((byte) 1);
                        BitWriter.applyAll((Vector) entity.slots[4], GameCore.getIntAt(3, owner) - 1, owner);
                        Entity data = BitWriter.getSlotEntity(((Entity[]) parentScope.slots[7])[lastSlot]);
                        ChunkUtil.setProgress(GameCore.getIntAt(2, last) - getDelta(ChunkUtil.getCapacity(data)), ChunkUtil.getDisplay());
                        for (int n = 0; n < ((Vector) entity.slots[4]).size(); n++) {
                            Entity item = (Entity) ((Vector) entity.slots[4]).elementAt(n);
                            ChunkUtil.attachItem(BitWriter.findSlotIndex(item, owner), item, parentScope);
                        }
                        int pause;
                        if (entity.layer != 0) {
                            pause = 250;
                        } else {
                            pause = 0;
                        }
                        delay = pause;
                    } else {
                        BitWriter.applyAll((Vector) entity.slots[4], GameCore.getIntAt(3, owner) - 1, owner);
                    }
                    // The vector is emptied after scheduling so state 4 can fill it again on the
                    // next round.
                    ChunkUtil.scheduleDelay((byte) 6, delay, entity);
                    ((Vector) entity.slots[4]).removeAllElements();
                    break;
                }
                case 6: {
                    int delay;
                    // Round ends: layer 1 from a posed slot gives a 500 delay before returning to
                    // state 0, otherwise no delay.
                    if (entity.layer != 0) {
                        delay = 500;
                    } else {
                        delay = 0;
                    }
                    if (((Entity) entity.slots[2]).layer == 0) {
                        ChunkUtil.scheduleStep((byte) 24, entity);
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
                ChunkUtil.setMode((byte) 8, entity);
            }
        } else if (kind == 0x8f) {
            switch ((byte) entity.layer) {
                case 0:
                    ChunkUtil.scheduleStep((byte) 13, entity);
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                case 1:
                    ChunkUtil.setMode((byte) 4, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x4e) {
            Entity root = BitWriter.getRoot();
            Entity player = (Entity) ((Entity) root.slots[12]).slots[11];
            switch ((byte) entity.offset) {
                case 0: {
                    int hit;
                    // layer records whether the item's value 2 is positive; it selects the reward
                    // branch now and the 18 child with no timeout in state 1.
                    if (GameCore.getIntAt(2, ChunkUtil.unwrap((Entity) ((Entity) entity.slots[2]).slots[19])) > 0) {
                        hit = 1;
                    } else {
                        hit = 0;
                    }
                    entity.layer = (short) hit;
                    if (!ChunkUtil.isFinished(player)) {
                        if (entity.layer != 0) {
                            int gain = GameCore.getIntAt(1, (Entity) ((Entity) entity.slots[2]).slots[19]);
                            Entity stats = (Entity) ((Entity) root.slots[12]).slots[2];
                            Entity root2 = BitWriter.getRoot();
                            Entity current = (Entity) ((Entity) root2.slots[12]).slots[11];
                            // A current value 1 of 3 sets the amount to 1000000 and writes 5 to
                            // index 9, and also suppresses the gain added below.
                            if (GameCore.getIntAt(1, current) == 3) {
                                ChunkUtil.setAmount(1000000, stats);
                                BitWriter.putValue(9, 5, (Entity) ((Entity) root2.slots[12]).slots[2]);
                            } else if (ChunkUtil.hasBonus(current)) {
                                BitWriter.putValue(2, 0, stats);
                                ChunkUtil.setAmount(GameCore.lookup(BitWriter.getSlotKind(current), 0), stats);
                                BitWriter.putValue(4, 1, stats);
                            } else {
                                ChunkUtil.setAmount(GameCore.getIntAt(3, stats), stats);
                            }
                            if (!BitWriter.isLocked(current)) {
                                int special;
                                if (GameCore.getIntAt(1, current) == 3) {
                                    special = 1;
                                } else {
                                    special = 0;
                                }
                                // The gain is added only when the current entity is not locked,
                                // its value 1 is not 3, and it is not finished.
                                if (special == 0 && !ChunkUtil.isFinished(current)) {
                                    BitWriter.putValue(1, gain, stats);
                                }
                            }
                            BitWriter.refresh(stats);
                            GameCore.store(stats);
                        } else {
                            Entity stats = (Entity) ((Entity) root.slots[12]).slots[2];
                            Entity root2 = BitWriter.getRoot();
                            Entity current = (Entity) ((Entity) root2.slots[12]).slots[11];
                            if (ChunkUtil.hasBonus(current)) {
                                if (ChunkUtil.getTier(current) == 3) {
                                    BitWriter.putValue(2, GameCore.getValue((Entity) GameCore.getChildItem((Entity) ((Entity) root2.slots[12]).slots[8]).slots[19]),
                                            stats);
                                    ChunkUtil.setAmount(GameCore.lookup(BitWriter.getSlotKind(current), GameCore.getIntAt(2, stats)), stats);
                                    BitWriter.putValue(4, 2, stats);
                                } else {
                                    BitWriter.putValue(4, 3, stats);
                                }
                            }
                            // The losing path writes -1 to index 3 before resetting the score and
                            // storing.
                            BitWriter.putValue(3, -1, stats);
                            GameCore.resetScore(stats);
                            BitWriter.refresh(stats);
                            GameCore.store(stats);
                        }
                        ChunkUtil.flush((Entity) ((Entity) root.slots[12]).slots[22]);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                }
                case 1: {
                    int delay = 2000;
                    // A hit waits with delay -1 after spawning child 18; otherwise state 2 follows
                    // after 2000.
                    if (entity.layer != 0) {
                        ensureChild((byte) 18, entity);
                        delay = -1;
                    }
                    ChunkUtil.scheduleDelay((byte) 2, delay, entity);
                    return;
                }
                case 2:
                    GameCore.resetStats((Entity) ((Entity) root.slots[12]).slots[2]);
                    GameCore.resetItems((Entity) ((Entity) root.slots[12]).slots[8]);
                    GameCore.resetBoard((Entity) ((Entity) root.slots[12]).slots[22]);
                    // The code sent depends on whether the player finished: -86 when finished, -88
                    // otherwise.
                    if (ChunkUtil.isFinished(player)) {
                        sendCode(-86, (Entity) entity.slots[1]);
                    } else {
                        sendCode(-88, (Entity) entity.slots[1]);
                    }
                    ChunkUtil.setNextState((byte) 3, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0xcd) {
            switch ((byte) entity.offset) {
                case 0:
                    if (entity.layer == 0) {
                        ensureChild((byte) 13, entity);
                        // The synced value index is 18 plus the slot kind of the current player.
                        syncValue(18 + BitWriter.getSlotKind((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11]), false,
                                (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14]);
                    }
                    ChunkUtil.setNextState((byte) 1, entity);
                    return;
                case 1:
                    ChunkUtil.scheduleStep((byte) 18, entity);
                    ChunkUtil.setNextState((byte) 2, entity);
                    return;
                case 2:
                    ChunkUtil.scheduleStep((byte) 19, entity);
                    ChunkUtil.setNextState((byte) 3, entity);
                    return;
                case 3:
                    Entity me = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11];
                    if (BitWriter.getLevel(me) == 2 && entity.layer == 0) {
                        ensureChild((byte) 15, entity);
                    }
                    ChunkUtil.setNextState((byte) 4, entity);
                    return;
                case 4:
                    ChunkUtil.setMode((byte) 1, entity);
                    break;
                default:
                    break;
            }
        } else if (kind == 0x2d) {
            Entity parentScope2 = (Entity) ((Entity) entity.slots[2]).slots[19];
            boolean done = false;
            switch ((byte) entity.offset) {
                case 0:
                    if (GameCore.advance((Entity) ((Entity) entity.slots[2]).slots[3])) {
                        ChunkUtil.setNextState((byte) 1, entity);
                    }
                    break;
                case 1:
                    if (entity.layer == 0) {
                        Entity node = (Entity) entity.slots[3];
                        node.offset = 1;
                        ByteRange lock = new ByteRange();
                        lock.code = 6;
                        // Both levels are capped: the first at getMaxLevel of slot 14, the second
                        // at getMaxSize of slot 14; for example a value 2 of 9 with a cap of 5
                        // gives level 5.
                        if (GameCore.getIntAt(2, (Entity) node.slots[13]) < getMaxLevel((Entity) node.slots[14])) {
                            lock.level = GameCore.getIntAt(2, (Entity) node.slots[13]);
                        } else {
                            lock.level = getMaxLevel((Entity) node.slots[14]);
                        }
                        GameCore.copyBounds(lock, (Entity) node.slots[13]);
                        Entity tmp = (Entity) node.slots[13];
                        // Each swap moves the old slot 1 into slot 5 and puts the new range in
                        // slot 1 before rebuild, so the first rebuild sees slot 13 and the second
                        // sees slot 12.
                        node.slots[5] = (Entity) node.slots[1];
                        node.slots[1] = tmp;
                        BitWriter.rebuild(node);
                        lock.code = 7;
                        if (GameCore.getIntAt(2, (Entity) node.slots[12]) < BitWriter.getMaxSize((Entity) node.slots[14])) {
                            lock.level = GameCore.getIntAt(2, (Entity) node.slots[12]);
                        } else {
                            lock.level = BitWriter.getMaxSize((Entity) node.slots[14]);
                        }
                        GameCore.copyBounds(lock, (Entity) node.slots[12]);
                        Entity tmp2 = (Entity) node.slots[12];
                        node.slots[5] = (Entity) node.slots[1];
                        node.slots[1] = tmp2;
                        BitWriter.rebuild(node);
                        // When the node becomes full it is set to offset 3 and committed, and
                        // finishAction follows only if the commit leaves it not full.
                        if (BitWriter.isFull(node)) {
                            node.offset = 3;
                            BitWriter.commit(node);
                            if (!BitWriter.isFull(node)) {
                                finishAction(node);
                            }
                        }
                    }
                    // An active node waits 2500 in state 3 before state 2; otherwise state 2
                    // follows at once.
                    if (isActive((Entity) entity.slots[3])) {
                        ChunkUtil.scheduleDelay((byte) 3, 2500, entity);
                    } else {
                        ChunkUtil.setNextState((byte) 2, entity);
                    }
                    break;
                case 2: {
                    Entity parentScope3 = getScope((Entity) entity.slots[1]);
                    Entity former = (Entity) ((Entity) entity.slots[3]).slots[13];
                    Entity next = (Entity) ((Entity) entity.slots[3]).slots[12];
                    byte removed = BitWriter.findSlotIndex(former, parentScope2);
                    // The next cell is updated before the removed one, both in the same parent
                    // scope.
                    ChunkUtil.updateCell(BitWriter.findSlotIndex(next, parentScope2), ChunkUtil.countEntries(next), ChunkUtil.getRange(next), parentScope3);
                    ChunkUtil.updateCell(removed, ChunkUtil.countEntries(former), ChunkUtil.getRange(former), parentScope3);
                    if (isCommand(next) || isCommand(former)) {
                        GameCore.syncPosition(entity);
                    }
                    ChunkUtil.markDirty(GameCore.getTimer((Entity) entity.slots[1]));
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
                ChunkUtil.setMode((byte) 3, entity);
            }
        } else {
            Entity parentScope = getScope((Entity) entity.slots[1]);
            Entity owner = (Entity) ((Entity) entity.slots[2]).slots[19];
            switch ((byte) entity.layer) {
                case 0: {
                    Entity target = BitWriter.findTarget((Entity) entity.slots[3]);
                    // With no target the flow ends: state 4 waits for the advance when the
                    // unwrapped source is empty, state 5 waits for idle otherwise.
                    if (target == null) {
                        if (ChunkUtil.countEntries(ChunkUtil.unwrap((Entity) entity.slots[3])) == 0) {
                            ChunkUtil.setNextState((byte) 4, entity);
                            return;
                        }
                        ChunkUtil.setNextState((byte) 5, entity);
                        return;
                    }
                    // Command targets take the state 1 path, which resets the layout and spawns
                    // child 20, instead of marking a slot.
                    if (isCommand(target)) {
                        ChunkUtil.setNextState((byte) 1, entity);
                        return;
                    }
                    BitWriter.markSlot(BitWriter.findSlotIndex(target, owner), true, 0, parentScope);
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
                    // Command targets have no slot to reset, so only their status is cleared.
                    if (!isCommand(target)) {
                        byte slot = BitWriter.findSlotIndex(target, owner);
                        BitWriter.setSlotMode((byte) 4, false, ((Entity[]) parentScope.slots[7])[slot]);
                        BitWriter.setSlotFlag(slot, false, parentScope);
                    }
                    ChunkUtil.setStatus((byte) 0, target);
                    Entity source = (Entity) entity.slots[3];
                    // Drops the last pending element of the source's slot 9 vector, if any, before
                    // looping back to state 0 to find the next target.
                    if (((Vector) source.slots[9]).size() != 0) {
                        ((Vector) source.slots[9])
                                .removeElementAt(((Vector) source.slots[9]).size() - 1);
                    }
                    ChunkUtil.setNextState((byte) 0, entity);
                    return;
                }
                case 4:
                    if (GameCore.advance((Entity) ((Entity) entity.slots[2]).slots[2])) {
                        ChunkUtil.setNextState((byte) 5, entity);
                        return;
                    }
                    break;
                case 5:
                    if (BitWriter.isIdle()) {
                        ChunkUtil.setMode((byte) 9, entity);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
