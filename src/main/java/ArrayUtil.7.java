public final class ArrayUtil {

    public static void processItem(Entity node) {
        switch (node.kind) {
            case 77:
                refreshSlots(node);
                int mode = 0;
                if (node.index != 0) {
                    // With a nonzero index, the mode is taken from the shared level data: modes 1
                    // and 2 give 0, 3 and 4 give 1, 5 gives 2, and anything else gives 3. The
                    // index is then cleared, so this runs only once.
                    ByteRange levelData = (ByteRange) ((Entity) getMainNode().slots[1]).slots[5];
                    mode = 3;
                    switch (levelData.mode) {
                        case 1:
                        case 2:
                            mode = 0;
                            break;
                        case 3:
                        case 4:
                            mode = 1;
                            BitWriter.writeValue(4, levelData.value, node);
                            ByteString strlevel = new ByteString(GameCore.getIntAt(4, node)); // значение уровня
                            Entity nodelevel = ((Entity[]) node.slots[18])[3];
                            processEntry(strlevel, nodelevel);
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
                    // Without an index, the choice is state-based: a nonzero state picks mode 2,
                    // otherwise mode 0.
                    if (node.state != 0)
                    {
                        mode = 2;
                    } else {
                        mode = 0;
                    }
                    GameCore.setSelected(mode, true, (Entity) node.slots[17]);
                }
                ChunkUtil.setBranch((Entity) node.slots[1], getChild(mode, (Entity) node.slots[17]), -127, 1);
                
                BitWriter.writeValue(2, 0, node);
                addChild(node, (Entity) BitWriter.getRoot().slots[8]);
                setState(true, (Entity) node.slots[9]);
                finishRound((Entity) node.slots[9]);
                break;

            case 20:
                refreshSlots(node);
                if ((byte) node.offset == 1) {
                    ByteString strpoints = (ByteString) getItem(1, (Entity) ((Entity) node.slots[3]).slots[1]);
                    Entity nodepoints = (Entity) node.slots[6];
                    processEntry(strpoints, nodepoints);
                }
                break;

            case 96:
                // Offsets 8 to 11 match the kinds that ensureChild puts into slot 14 as kind 96.
                if ((byte) node.offset == 9 || (byte) node.offset == 8 || (byte) node.offset == 11 || (byte) node.offset == 10) {
                    GameCore.markSelected(true, node);
                    if ((byte) node.offset == 8) {
                        ChunkUtil.applyChunk((byte) 12, (byte) 1, 1, (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[0]);
                    }
                }
                // The node is added to the root group only when entry 1 is positive.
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
        // Kind 60 delegates to its child in slot 14, which may be nested to any depth.
        return isTimerRunning((Entity) node.slots[14]);
    }

    public static void drawPair(ByteString text1, ByteString text2, short top, short bottom, boolean isLast, Entity node) { //изменение надписей элементов с двумя значениями
        Entity group = GameCore.getTemplate(3080286);
        Entity spellmv1 = (Entity) getItem(3, (Entity) group.slots[1]);
        Entity spell1 = (Entity) getItem(1, (Entity) group.slots[1]);
        Entity spellmin = (Entity) getItem(0, (Entity) ((Entity) node.slots[5]).slots[1]);
        // Both labels are new kind-41 entities put into slots 6 and 7. When isLast is set they
        // copy their style from the items' own children; otherwise they use the template's styles.
        Entity markmin = new Entity(41);
        node.slots[6] = markmin;
        updateFlag(false, (Entity) node.slots[6]);
        // передаем атрибуты
        if (isLast) {
            ChunkUtil.copyAttributes((Entity) spellmin.slots[4], (Entity) node.slots[6]);
        } else {
            ChunkUtil.copyAttributes(spell1, (Entity) node.slots[6]);
        }
        GameCore.setPosition(top, bottom, (Entity) node.slots[6]);
        ChunkUtil.writeByte((byte) spellmin.count, (Entity) node.slots[6]);
        processEntry(new ByteString(text1), (Entity) node.slots[6]);
        BitWriter.linkNode(node, (Entity) node.slots[6]); //добавить в иерархию 

        Entity spellsmmax = (Entity) getItem(1, (Entity) ((Entity) node.slots[5]).slots[1]);
        Entity marksmax = new Entity(41);
        node.slots[7] = marksmax;
        updateFlag(false, (Entity) node.slots[7]);
        // передаем атрибуты
        if (isLast) {
            ChunkUtil.copyAttributes((Entity) spellsmmax.slots[4], (Entity) node.slots[7]);
        } else {
            ChunkUtil.copyAttributes(spellmv1, (Entity) node.slots[7]);
        }
        GameCore.setPosition(top, bottom, (Entity) node.slots[7]);
        ChunkUtil.writeByte((byte) spellsmmax.count, (Entity) node.slots[7]);
        processEntry(new ByteString(text2), (Entity) node.slots[7]);
        BitWriter.linkNode(node, (Entity) node.slots[7]); //добавить в иерархию как дочерний

        GameCore.setPosition(top, bottom, node);
        // The template group is only read from, so it is destroyed once both labels have copied
        // from it.
        GameCore.destroyRecursive(group);
    }

    public static void ensureChild(byte kind, Entity node) {
        if (node.kind == 91) {
            switch (kind) {
                case 8:
                case 9:
                case 10:
                case 11: {
                    // Each group of kinds shares one cached child slot. The child is created once
                    // and afterwards only its offset is updated to the requested kind.
                    if ((Entity) node.slots[14] == null) {
                        Entity curobj = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], kind, 96);
                        node.slots[14] = curobj;
                    } else {
                        ((Entity) node.slots[14]).offset = kind;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[14], true, node);
                    break;
                }
                case 12: {
                    if ((Entity) node.slots[27] == null) {
                        Entity curobj = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], (Entity) node.slots[2]);
                        node.slots[27] = curobj;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[27], true, node);
                    break;
                }
                case 7: {
                    if ((Entity) node.slots[15] == null) {
                        Entity curobj = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], (byte) 7, 20);
                        node.slots[15] = curobj;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[15], true, node);
                    break;
                }
                case 17: {
                    if ((Entity) node.slots[25] == null) {
                        Entity curobj = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9]);
                        node.slots[25] = curobj;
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
                    if ((Entity) node.slots[24] == null) {
                        Entity curobj = new Entity(node, (Entity) node.slots[10], (Entity) node.slots[9], kind, 47);
                        node.slots[24] = curobj;
                    } else {
                        ((Entity) node.slots[24]).offset = kind;
                    }
                    ChunkUtil.activateNode((Entity) node.slots[24], true, node);
                    // Kind 14 also sets entry 2 of the shared child to 3000.
                    if (kind == 14) {
                        BitWriter.writeValue(2, 3000, (Entity) node.slots[24]);
                    }
                    break;
                }
            }
        } else if (((Entity) node.slots[2]).layer == 0) {
            // Other kinds climb to the parent in slot 1, but only while slot 2 has layer 0.
            ensureChild(kind, (Entity) node.slots[1]);
        }
    }

    public static void buildDescriptor(Entity obj) { //добавление строки по индексу
        Entity mn = (Entity) obj.slots[16]; //строка
        Entity selector = (Entity) obj.slots[17];
        int sel = BitWriter.readChoice(2, selector);
        ByteString text = ChunkUtil.toByteString("");
        switch (sel) {
            case 0:
            case 3:
            case 2:
            case 4:
            case 5:
            case 6:
                // Each selector value picks item 5 + sel. Value 1 also adds item 14, and value 7
                // uses items 12 and 13 around the version line.
                appendBytes(((ByteString) getItem(5 + sel, (Entity) obj.slots[6])).data, text);
                break;
            case 1:
                appendBytes(((ByteString) getItem(5 + sel, (Entity) obj.slots[6])).data, text);
                appendBytes(((ByteString) getItem(14, (Entity) obj.slots[6])).data, text);
                break;
            case 7:
                appendBytes(((ByteString) getItem(12, (Entity) obj.slots[6])).data, text);
                ByteString mnid = new ByteString();
                ByteString ir = new ByteString(ChunkUtil.toByteString("."));
                // строка вида 1.20.93, сверяется с MIDlet-Version
                ByteString ir2 = new ByteString((byte) 1);
                appendBytes(ir.data, ir2);
                appendBytes(new ByteString((byte) 20).data, ir2);
                appendBytes(ir.data, ir2);
                appendBytes(new ByteString((short) 93).data, ir2);
                ByteString version = new ByteString(ir2);

                // The version built here is compared with the application property. When they
                // differ, "-Error" is appended so the mismatch shows in the text.
                if (!bytesEqual(version, new ByteString(BitWriter.encodeString(ChunkUtil.toByteString("MIDlet-Version")))))
                {
                    appendBytes(ChunkUtil.toByteString("-Error").data, version);
                }
                appendBytes(version.data, mnid);
  
                int str = lowerCaseAscii(mnid.data);
                // Only the ASCII letters a to z are shifted to upper case, within the length
                // returned by lowerCaseAscii.
                for (int i = 0; i < str; i++) {
                    byte char_ = mnid.data[i]; 
                   if (char_ >= 97 && char_ <= 122) { // в верхний регистр
                        mnid.data[i] = (byte)(char_ - 32);
                    }
                }
                appendBytes(mnid.data, text);
                appendBytes(ChunkUtil.toByteString("\n").data, text); // перенос строки для текста
                appendBytes(((ByteString) getItem(13, (Entity) obj.slots[6])).data, text);
                break;
        }
        ChunkUtil.writeString(mn, text, false);
    }

    public static void syncPosition(int getType, boolean isWrite, Entity node, Entity n) {
        if (isWrite) {
            short x = 0;
            short y = 0;
            switch (getType) {
                case 1:
                case 2:
                case 3:
                    int[] pos = (int[]) node.slots[2];
                    // The extra offsets in pos[4] and pos[5] are added only while the low byte of
                    // timer is nonzero.
                    x = (short) ((byte) node.timer != 0 ? pos[0] + pos[4] : pos[0]);
                    y = (short) ((byte) node.timer != 0 ? pos[1] + pos[5] : pos[1]);
                    break;
            }
            switch (getType) {
                case 4:
                    short bounds[] = getBounds(node);
                    ChunkUtil.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], n);
                    break;
                case 1:
                    setSize((short) x, (short) y, n);
                    break;
                case 2:
                    GameCore.setPosition((short) x, (short) y, n);
                    break;
                case 3:
                    // Centers a box of size x by y inside n: half of n's size minus half of the
                    // box size is added to n's origin. Example: width 100 and x 40 gives an offset
                    // of 50 - 20 = 30.
                    ChunkUtil.drawRect((short) ((BitWriter.getX(n) + ((GameCore.getDelta(n) >> 1) - (x >> 1)))), (short) ((BitWriter.getY(n) + ((getHeight(n) >> 1) - (y >> 1)))), (short) x, (short) y, n);
                    break;
                case 5:
                    setState(((ChunkUtil.getFlags(node) & 0x1) != 0), n);
                    break;
            }
        } else {
            switch (getType) {
                case 4:
                    // When reading back, these branches store n's values into positions 4 and 5 of
                    // the same array that the write branch adds to positions 0 and 1.
                    BitWriter.storeBounds(n.offset, n.limit, n.phase, n.layer, node);
                    break;
                case 3: {
                    ((int[]) node.slots[2])[0 + 4] = n.phase;
                    ((int[]) node.slots[2])[1 + 4] = n.layer;
                    break;
                }
                case 2: {
                    ((int[]) node.slots[2])[0 + 4] = n.phase;
                    ((int[]) node.slots[2])[1 + 4] = n.layer;
                    break;
                }
                case 1: {
                    ((int[]) node.slots[2])[0 + 4] = n.offset;
                    ((int[]) node.slots[2])[1 + 4] = n.limit;
                    break;
                }
                case 5:
                    ((int[]) node.slots[2])[0 + 4] = isDone(n) ? 1 : 0;
                    break;
            }
        }
    }

    public static void syncValue(int getType, boolean isWrite, Entity node) {
        BitWriter.setMode(getType, isWrite, node);
    }

    public static int getCount2(Entity node) {
        switch (node.kind) {
            case 105:
                return getCount2((Entity) node.slots[19]);
            default:
                return GameCore.getIntAt(2, node);
        }
    } //конец getCount2 

    public static void processItems(Entity node, Entity n) {
        switch (n.kind) {
            case 60:
                processItems(node, (Entity) n.slots[8]);
                Entity[] shopartent = ((Entity[]) n.slots[10]);
                Entity shopart = (Entity) n.slots[8];
                // There are always 10 slots to fill. A slot stays null when findSource returns a
                // negative result, and is skipped when its entry 2 is -1.
                for (int i = 0; i < 10; i++) {
                    shopartent[i] = new Entity(node, 56);
                    if (GameCore.findSource(shopartent[i]) <= -1) {
                        shopartent[i] = null;
                        shopartent[i] = null;
                        continue;
                    }
                    byte get_kind = (byte) GameCore.getIntAt(2, shopartent[i]);
                    if (-1 == get_kind) {
                        continue;
                    }
                    Entity buttonfrac = ChunkUtil.findNode(get_kind, shopart);
                    Entity shopartt = shopartent[i];
                    buttonfrac.slots[9] = null;
                    buttonfrac.slots[9] = shopartt;
                    refreshNode(buttonfrac);
                }
                GameCore.layoutItems(node, n);
                Entity d2mod = (Entity) n.slots[14];
                loadProducts(BitWriter.readLength(node), d2mod);
                // After layout, the order of reads from node is fixed: length, flag byte, offset
                // byte, then two button indices for slots 13 and 12.
                n.layer = (short) ((GameCore.readByte(node) != 0) ? 1 : 0);
                n.offset = GameCore.readByte(node);
                Entity b2 = (Entity) n.slots[8];
                Entity b2mod = ChunkUtil.findNode(GameCore.readByte(node), b2);
                n.slots[13] = b2mod;
                Entity b1 = (Entity) n.slots[8];
                Entity b1mod = ChunkUtil.findNode(GameCore.readByte(node), b1);
                n.slots[12] = b1mod;

                break;
            case 117:
                mergeState(node, n);
                break;
            case 150:
                GameCore.layoutItems(node, n);
                break;
            case 94:
                ((ByteRange) n.slots[14]).mode = GameCore.readByte(node);
                ((ByteRange) n.slots[14]).value = BitWriter.readLength(node);
                BitWriter.copyTemplate(node, n);
                refreshNode(n);
                break;
            case 74:
                BitWriter.copyTemplate(node, n);
                refreshNode(n);
                break;

            case 188:
                BitWriter.copyTemplate(node, n);
                break;
            default:
                mergeState(node, n);
                BitWriter.writeValue(4, GameCore.readByte(node), n);
                // After the state merge, this reads one byte into entry 4, five bytes into each of
                // the arrays in slots 4 and 5, then one timer byte, in that order.
                for (int i = 0; i < 5; i++) {
                    ((byte[]) n.slots[4])[i] = GameCore.readByte(node);
                }
                for (int i = 0; i < 5; i++) {
                    ((byte[]) n.slots[5])[i] = GameCore.readByte(node);
                }
                n.timer = GameCore.readByte(node);
                break;
        }
    } //конец processItems

    public static void adjustLevel(Entity node) {
        int sel = BitWriter.readChoice(2, (Entity) node.slots[17]);
        if (sel != 1) {
            return;
        }
        int level = GameCore.getIntAt(3, node) + 1;
        BitWriter.writeValue(3, level, node);
        // The level is written twice, so the stored value ends up capped at 20.
        BitWriter.writeValue(3, level < 20 ? level : 20, node);
        // The step grows with level past 3. Example: a base of 2 at level 5 gives 2 + 2 * 2 = 6;
        // at level 3 or below it stays 2.
        int delta_sat = GameCore.getIntAt(5, node) + GameCore.getIntAt(5, node) * Math.max(GameCore.getIntAt(3, node) - 3, 0);
        // When entry 1 equals 3 the step is negated and the value moves toward the lower limit
        // instead.
        if (GameCore.getIntAt(1, node) == 3) {
            delta_sat *= -1;
        } // уменьшение
        if (delta_sat > 0) {
            // On the way up the value is clamped at the limit in slot 13. When it has already
            // reached that limit it jumps to the limit in slot 14.
            if (GameCore.getIntAt(4, node) < ((ByteRange) node.slots[13]).value) {
                BitWriter.writeValue(4, GameCore.getIntAt(4, node) + delta_sat, node);
                if (GameCore.getIntAt(4, node) > ((ByteRange) node.slots[13]).value) {
                    BitWriter.writeValue(4, ((ByteRange) node.slots[13]).value, node);
                }
            } else {
                BitWriter.writeValue(4, ((ByteRange) node.slots[14]).value, node);
            }
        } else {
            // This mirrors the branch above: the value goes down to the limit in slot 14, and when
            // it is already there it jumps back to slot 13.
            if (GameCore.getIntAt(4, node) > ((ByteRange) node.slots[14]).value) {
                BitWriter.writeValue(4, GameCore.getIntAt(4, node) + delta_sat, node);
                if (GameCore.getIntAt(4, node) < ((ByteRange) node.slots[14]).value) {
                    BitWriter.writeValue(4, ((ByteRange) node.slots[14]).value, node);
                }
            } else {
                BitWriter.writeValue(4, ((ByteRange) node.slots[13]).value, node);
            }
        }
        Entity nodelevel = ((Entity[]) node.slots[18])[3];
        ByteString strlevel = new ByteString(GameCore.getIntAt(4, node)); // значение уровня
        processEntry(strlevel, nodelevel);
        BitWriter.writeValue(2, 250, node);
    }

    private static void refreshSlots(Entity node) {
        ChunkUtil.resetBlock((byte) 4, node);
        if (node.kind != 77) {
            setState(true, (Entity) node.slots[7]);
        } else {
            BitWriter.writeFlag(node.state == 0, getChild(0, (Entity) node.slots[17]));
            if (node.state != 0) {
                setState(false, ((Entity[]) node.slots[18])[1]);
            }
            BitWriter.writeFlag(node.count == 0, getChild(1, (Entity) node.slots[17]));
            setState(node.count == 0, ((Entity[]) node.slots[18])[3]);
            BitWriter.writeFlag(node.phase == 0, getChild(2, (Entity) node.slots[17]));
            setState(node.phase == 0, ((Entity[]) node.slots[18])[4]);
            setState(true, (Entity) node.slots[7]);
        }
        ChunkUtil.clearEntry(node);
        // Kind 47 skips the text and timer refresh only when its offset byte is 18.
        if (node.kind != 47) {
            ByteString stats = GameCore.getTextBuffer(node);
            int tile_amount = GameCore.getHeightBonus(node);
            Entity gr = (Entity) node.slots[5];
            processEntry(stats, gr);
            ChunkUtil.setTimer(tile_amount, gr);
        } else if ((byte) node.offset != 18) {
            ByteString stats = GameCore.getTextBuffer(node);
            int tile_amount = GameCore.getHeightBonus(node);
            Entity gr = (Entity) node.slots[5];
            processEntry(stats, gr);
            ChunkUtil.setTimer(tile_amount, gr);
        }
        ChunkUtil.finishLayer(node);
    }

    public static int countMatching(byte getType, Entity node) {
        int number = 0;
        for (int j = 0; j < GameCore.getIntAt(2, node); j++) {
            if (ChunkUtil.getKind(((Entity[]) node.slots[1])[j]) == getType) {
                number++;
            }
        }
        return number;
    }

    public static void removeEntry(byte inst_type, Entity owner) {
        Entity node = ((Entity[]) owner.slots[0])[inst_type];
        Entity nodeworker = (Entity) node.slots[3];
        // This is read before the counters are cleared, because clearCounters may change what
        // isReady reports.
        boolean paidWorker = isReady(nodeworker);
        ChunkUtil.clearCounters(nodeworker);

        Entity tilegroup = (Entity) BitWriter.getRoot().slots[8];
        ChunkUtil.detachNode(nodeworker, tilegroup);

        Entity mn1 = (Entity) owner.slots[1];
        Entity mnt = ((Entity[]) owner.slots[0])[inst_type];
        Entity mnnext = null;
        Entity mnytnext = null;
        // исключение из двусвязного списка
        if (mnt != null) {
            mnnext = (Entity) mnt.slots[2];
            mnytnext = (Entity) mnt.slots[1];
            if (mnytnext != null) {
                mnytnext.slots[2] = mnnext;
                mnt.slots[1] = null;
            }
            if (mnnext != null) {
                mnnext.slots[1] = mnytnext;
                mnt.slots[2] = null;
            } else {
                mn1.slots[0] = mnytnext;
            }
        }
        // Once the list is empty, the owner itself is taken off the root group in slot 8.
        if ((Entity) ((Entity) owner.slots[1]).slots[0] == null) {
            ChunkUtil.detachNode(owner, (Entity) BitWriter.getRoot().slots[8]);
        }
        if (paidWorker) {
            Entity sliderbalance = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[5];
            ChunkUtil.setSlotValue(GameCore.getIntAt(0, ((Entity[]) owner.slots[0])[inst_type]), sliderbalance);
        }
    }

    public static Entity previousNode(Entity node, Entity list) {
        int idx = BitWriter.indexOfChild(node, list) - 1;
        // Going back from the first child wraps to the last one, using entry 2 as the child count.
        if (idx < 0) {
            idx = GameCore.getIntAt(2, list) - 1;
        }
        return ((Entity[]) list.slots[1])[idx];
    }

    public static void loadProducts(int base, Entity list) {
        if (list.kind != 37) {
            BitWriter.writeValue(2, base, list);
            BitWriter.writeValue(1, GameCore.getIntAt(0, (Entity) list.slots[1]), list);
            return;
        }
        BitWriter.writeValue(4, base, list);

        if (BitWriter.isFull(list)) {
            // Both name tables are built once and cached in slots 2 and 3, and later calls reuse
            // them. The cached arrays are not rebuilt if their sources change.
            if (((ByteString[]) list.slots[2]) == null) { //массив таблицы
                int currentspem = 0;
                ByteString strts = new ByteString(BitWriter.encodeString(ChunkUtil.toByteString("MG_PRODUCTS"))); 
                if (BitWriter.hasEntry(strts, list)) {
                    ByteString del = new ByteString(ChunkUtil.toByteString(","));
                    Entity gr2 = new Entity(strts, del);
                    ByteString mnter[] = readNames(gr2, currentspem = countSegments(gr2), list);
                    list.slots[2] = mnter;
                }
                BitWriter.writeValue(2, currentspem, list);
                BitWriter.writeValue(5, currentspem, list);
            }
            if ((ByteString[]) list.slots[3] == null) {
                ByteString str = (ByteString) getItem(0, (Entity) ((Entity) list.slots[4]).slots[1]);
                ByteString del = new ByteString(ChunkUtil.toByteString(","));
                Entity gr2 = new Entity(str, del);
                BitWriter.writeValue(3, countSegments(gr2), list);
                ByteString mnter[] = readNames(gr2, GameCore.getIntAt(3, list), list);
                list.slots[3] = mnter;
            }
            // The value in entry 4 survives only if at least one name in slot 3 also appears in
            // slot 2; without any overlap it is reset to 0.
            boolean ok = false;
            if (GameCore.getIntAt(2, list) > 0) {
                for (int j = 0; j < GameCore.getIntAt(3, list); j++) {
                    ByteString str = ((ByteString[]) list.slots[3])[j];
                    for (int i = 0; i < GameCore.getIntAt(2, list); i++) {
                        ByteString eqstr = ((ByteString[]) list.slots[2])[i];
                        if (bytesEqual(eqstr, str)) { //равен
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
                BitWriter.writeValue(4, 0, list);
            }
        }
    }

    public static void writeBytes(byte[] source, Entity node) {
        BitWriter.writeData((Entity) node.slots[2], source, node);
    }

    private static void rebuildTable(Entity node) {
        // An empty count means no kind-4 entries, and the table is left at one row with only row 0
        // copied.
        int len = countMatching((byte) 4, node);
        BitWriter.clearMatrix(node);
        // Row 0 of the matrix always starts as a copy of the raw values in slot 2, before any
        // splitting.
        for (int i = 0; i < GameCore.getIntAt(2, node); i++) {
            ((int[][]) node.slots[3])[0][i] = ((int[]) node.slots[2])[i];
        }

        if (len == 0) {
            BitWriter.writeValue(3, 1, node);
            return;
        }

        int[] v = new int[GameCore.getIntAt(2, node)];
        int idx = 0;
        for (byte i = 0; i < GameCore.getIntAt(2, node); i++) {
            if (ChunkUtil.getKind(ChunkUtil.findNode(i, node)) != 4) {
                continue;
            }
            v[idx++] = ((int[]) node.slots[2])[i];
        }
        BitWriter.sortValues(v, len);
        // удаление повторов в отсортированном массиве
        int unique = 0;
        for (int i = 0; i < len; i++) {
            // The test reads v[unique - 1] and is reached with unique > 0 only after i == 0 has
            // stored the first value, so the list ends holding each distinct value once, in sorted
            // order. Example: 3,3,5,7,7 becomes 3,5,7 with unique = 3.
            if (i == 0 || v[unique - 1] != v[i]) {
                v[unique++] = v[i];
            }
        }
        int newLen = unique;
        BitWriter.sortValues(v, unique);

        int[] aSorted = new int[GameCore.getIntAt(2, node)];
        for (int i = 0; i < GameCore.getIntAt(2, node); i++) {
            aSorted[i] = ((int[]) node.slots[2])[i];
        }
        BitWriter.sortValues(aSorted, GameCore.getIntAt(2, node));
        BitWriter.writeValue(3, newLen, node);

        // When the smallest value in the whole table is larger than the smallest of the kind-4
        // values, one more row is counted in slot 3.
        if (aSorted[0] > v[0]) {
            BitWriter.writeValue(3, GameCore.getIntAt(3, node) + 1, node);
        }

        // Rows are filled from the largest distinct value down; each step's amount is the gap to
        // the previous value. Example: with distinct values 2,5,9, step 0 uses 9 and step 1 uses 5
        // - 9 = -4.
        for (int i = 0; i < GameCore.getIntAt(3, node) - 1; i++) {
            int vv = v[(newLen - i) - 1];
            if (i != 0) {
                vv -= v[newLen - i];
            }
            int iRow = i;
            int col;
            for (col = 0; col < GameCore.getIntAt(2, node); col++) {
                int valueInRow = ((int[][]) node.slots[3])[iRow][col];
                // Only cells above the step amount are split: the excess moves one row down and
                // the amount stays in the current row.
                if (valueInRow - vv <= 0) {
                    continue;
                }
                int newValue = ((int[][]) node.slots[3])[iRow][col];
                ((int[][]) node.slots[3])[iRow + 1][col] = newValue - vv;
                newValue = vv;
                ((int[][]) node.slots[3])[iRow][col] = newValue;
            }
        }
    }

    public static void runUntilChange(Entity node) {
        byte origLayer = (byte) node.offset;
        ChunkUtil.resetLayer((byte)0, node);
        // Steps repeat until the offset byte comes back to its value from before the reset, so a
        // node that never returns to it keeps looping.
        while (origLayer != (byte) node.offset) {
            dispatchStep(node);
            GameCore.resetState5(node);
        }
        node.layer = 0;
    }

}
