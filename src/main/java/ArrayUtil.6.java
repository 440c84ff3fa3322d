import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class ArrayUtil {

    /**
     * Mode 0 sets the text as one unwrapped line and records its width; any other mode wraps it to
     * getMaxWidth using a break-priority scan.
     */
    public static void wrapText(Entity ent) {
        if (ent.mode == 0) {
            setSpan(1, (short) 1, ent);
            ByteString text = (ByteString) ent.slots[5];
            int length = ((int[]) ent.slots[3])[0];
            if (text != null && (Entity) ent.slots[4] != null) {
                if (ent.style == 0) {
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
        short maxWidth = GameCore.getMaxWidth(ent);
        Entity font = (Entity) ent.slots[4];
        // With a zero max width or no font, nothing is wrapped and the earlier layout stays.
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
            // Text that starts with the terminator still gets one empty line, so the line table is
            // never left without an entry.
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
                boolean lineEmpty;
                if (lineWidth == 0) {
                    lineEmpty = true;
                } else {
                    lineEmpty = false;
                }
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
                boolean stillEmpty;
                if (lineWidth == 0) {
                    stillEmpty = true;
                } else {
                    stillEmpty = false;
                }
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
                        // A CR directly before an LF sets afterCr, so the hard break at the LF
                        // skips both bytes; consecutive hard breaks right after a soft break at
                        // the previous position accumulate their skip counts.
                        short skipCount = (short) (1 + crExtra);
                        if (breakLevel == 1 && breakPos == pos - skipCount) {
                            breakSkip += skipCount;
                        } else {
                            breakSkip = skipCount;
                        }
                        breakLevel = 0;
                        found = 1;
                    } else if (breakLevel >= 1 && (curFlags & 8) != 0) {
                        // A soft hyphen (byte -83) is only a break candidate when it still fits,
                        // and it is kept on the line (skip 0) so it renders as the visible hyphen
                        // at the break.
                        if (cur != -83 || fits != 0) {
                            int skip = 1;
                            if (cur == -83) {
                                skip = 0;
                            }
                            // Adjacent soft breaks, such as a run of spaces, merge into one break
                            // whose skip covers the whole run; otherwise the skip restarts at this
                            // character.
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
                        // A level 2 break falls between this character and the next, removing
                        // nothing, and only when the character still fits on the line.
                        if (breakLevel >= 2 && (curFlags & 4) != 0 && (nextFlags & 2) != 0) {
                            breakLevel = 2;
                            breakSkip = 0;
                            found = 1;
                        }
                        // The last character before the terminating zero forces a line close, so
                        // the final line always gets a recorded width and end.
                        if (breakLevel != 0 && after == 0) {
                            breakLevel = 0;
                            if (found == 0) {
                                breakSkip = 0;
                            }
                            found = 1;
                        }
                    } else if (breakLevel == 4) {
                        breakPos = (short) (pos - 1);
                        int widthBefore = lineWidth;
                        boolean emptyBeforeChar;
                        if (lineWidth == 0) {
                            emptyBeforeChar = true;
                        } else {
                            emptyBeforeChar = false;
                        }
                        breakWidth = widthBefore - GameCore.charWidth(cur, emptyBeforeChar, false, font);
                    }
                    if (found != 0) {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    // A hard break (level 0) closes the line at once; any other candidate is used
                    // only when the current character no longer fits.
                    if (breakLevel == 0 || fits == 0) {
                        // close the current line at the break point and start a new one
                        pos = breakPos;
                        byte back = text.bytes[breakPos];
                        // Walks breakPos back over the skipped bytes, removing their widths, so
                        // skipped blanks or line feeds are neither measured nor shown at the line
                        // end.
                        while (pos - breakSkip < breakPos) {
                            int widthBefore = breakWidth;
                            byte removed = back;
                            boolean breakEmpty;
                            if (breakWidth == 0) {
                                breakEmpty = true;
                            } else {
                                breakEmpty = false;
                            }
                            breakWidth = widthBefore - GameCore.charWidth(removed, breakEmpty, false, font);
                            breakPos--;
                            if (breakPos >= 0) {
                                back = text.bytes[breakPos];
                            }
                        }
                        // The last kept character is measured again as a line-final glyph, since
                        // charWidth's third argument changes its width; this is skipped when the
                        // line is empty.
                        if (breakPos > getShortField(lines, lineCount - 1)) {
                            int widthBefore = breakWidth;
                            byte removed = back;
                            boolean breakEmpty;
                            if (breakWidth == 0) {
                                breakEmpty = true;
                            } else {
                                breakEmpty = false;
                            }
                            int trimmedWidth = widthBefore - GameCore.charWidth(removed, breakEmpty, false, font);
                            boolean trimmedEmpty;
                            if (trimmedWidth == 0) {
                                trimmedEmpty = true;
                            } else {
                                trimmedEmpty = false;
                            }
                            breakWidth = trimmedWidth + GameCore.charWidth(back, trimmedEmpty, true, font);
                        }
                        ensureCapacity(lines, lineCount + 1);
                        ((int[]) lines.slots[1])[(lineCount - 1) * 3 + 2] = breakWidth;
                        ChunkUtil.setLineEnd(lines, lineCount - 1, breakPos);
                        setLineStart(lines, lineCount, pos + 1);
                        lineCount++;
                        // Reloads the lookahead from the byte after the break, because pos has
                        // moved back from where the scan stood.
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
            // A sentinel entry after the last real line holds the final position with end -1; it
            // is counted in lastLine but gets no width.
            ensureCapacity(lines, lineCount + 1);
            setLineStart(lines, lineCount, pos);
            ChunkUtil.setLineEnd(lines, lineCount, -1);
            // lineCount is one past the sentinel index, so lastLine is the number of real lines;
            // for 3 lines, lastLine is 3 and ranges has 4 entries.
            int lastLine = lineCount - 1;
            int[] ranges = new int[lastLine + 1];
            for (int line = 0; line <= lastLine; line++) {
                // low 16 bits: line start, high 16 bits: line end
                ranges[line] = ranges[line] & ~0xffff | (short) getShortField(lines, line);
                int packed = ranges[line] & 0xffff | ((int[]) lines.slots[1])[line * 3 + 1] << 16;
                ranges[line] = packed;
                ranges[line] = packed;
            }
            // Widths exist only for real lines, so the sentinel has none.
            short[] widths = new short[lastLine];
            for (int line = 0; line < lastLine; line++) {
                widths[line] = (short) ((int[]) lines.slots[1])[line * 3 + 2];
            }
            ent.slots[6] = ranges;
            ent.slots[7] = widths;
            setSpan(2, maxWidth, ent);
            setSpan(1, (short) lastLine, ent);
            // Height is lines times line pitch, less one spacing, since no gap follows the last
            // line; for 3 lines, pitch 12 and spacing 2, that is 34.
            GameCore.setSize(maxWidth, (short) (lastLine * GameCore.getScore(ent) - ChunkUtil.getSpacing(ent)), ent);
        }
    }

    public static Entity getLine(Entity x) {
        return ((Entity[]) x.slots[7])[GameCore.getIntAt(0, (Entity) x.slots[8])];
    }

    /**
     * Lays out one row per visible source child, 100 units apart, then adds the two extra nodes
     * below as rows when they were shown before this call.
     */
    public static void buildLines(Entity source, int visibleCount, byte mode, Entity menu) {
        short posY = 1;
        int[] yRef = new int[1];
        yRef[0] = 1;
        int[] zeroRef = new int[1];
        zeroRef[0] = 0;
        boolean showItems = false;
        BitWriter.putInt(1, visibleCount, menu);
        Entity firstExtra = ChunkUtil.getNode(0, ChunkUtil.getNode(1, source));
        Entity secondExtra = ChunkUtil.getNode(1, ChunkUtil.getNode(1, source));
        boolean firstShown = isShown(firstExtra);
        boolean secondShown = isShown(secondExtra);
        // In mode 1 the extra nodes are hidden, but their earlier visibility still decides below
        // whether they get rows.
        if (mode == 1) {
            setShown(false, firstExtra);
            setShown(false, secondExtra);
        } else {
            showItems = true;
        }
        // Two extra rows are reserved for the optional extra nodes; the table array reserves one
        // more shared by both.
        Entity[] rows = new Entity[GameCore.getIntAt(1, menu) + 2];
        menu.slots[2] = rows;
        short[][] tables = new short[GameCore.getIntAt(1, menu) + 1][];
        menu.slots[4] = tables;
        // A scroll value is set only when the source has more items than fit on screen; otherwise
        // it is reset to 0.
        if (BitWriter.readInt(1, source) > GameCore.getIntAt(1, menu)) {
            BitWriter.putInt(0, ChunkUtil.getTotalSize(source) / getSize(getChild(0, source)), menu);
        } else {
            BitWriter.putInt(0, 0, menu);
        }
        int row;
        for (row = 0; row < GameCore.getIntAt(1, menu); row++) {
            setShown(showItems, getChild(row + GameCore.getIntAt(0, menu), source));
            ((short[][]) menu.slots[4])[row] = GameCore.createTable((short) 2, (byte) 1, (byte) 0, (byte) 1);
            ((short[][]) menu.slots[4])[row][5] = 1;
            setTableValue(0, 0, zeroRef, ((short[][]) menu.slots[4])[row]);
            setTableValue(1, posY, yRef, ((short[][]) menu.slots[4])[row]);
            ((Entity[]) menu.slots[2])[row] = new Entity(4);
            ChunkUtil.applyTable(((short[][]) menu.slots[4])[row], ((Entity[]) menu.slots[2])[row]);
            Entity item = ((Entity[]) menu.slots[2])[row];
            BitWriter.link((Entity) item.slots[1], 5, item);
            Entity copy = ((Entity[]) menu.slots[2])[row];
            GameCore.copyRecord(getChild(row + GameCore.getIntAt(0, menu), source), copy);
            GameCore.addChild(((Entity[]) menu.slots[2])[row], 0, posY, (Entity) menu.slots[3]);
            posY += 100;
        }
        ((short[][]) menu.slots[4])[row] = GameCore.createTable((short) 2, (byte) 1, (byte) 0, (byte) 1);
        ((short[][]) menu.slots[4])[row][5] = 1;
        setTableValue(0, 0, zeroRef, ((short[][]) menu.slots[4])[row]);
        setTableValue(1, posY, yRef, ((short[][]) menu.slots[4])[row]);
        if (firstShown) {
            ((Entity[]) menu.slots[2])[row] = new Entity(4);
            Entity item = ((Entity[]) menu.slots[2])[row];
            ChunkUtil.applyTable(((short[][]) menu.slots[4])[GameCore.getIntAt(1, menu)], item);
            Entity linked = ((Entity[]) menu.slots[2])[row];
            BitWriter.link((Entity) linked.slots[1], 5, linked);
            GameCore.copyRecord(firstExtra, ((Entity[]) menu.slots[2])[row]);
            GameCore.addChild(((Entity[]) menu.slots[2])[row], 0, posY, (Entity) menu.slots[3]);
            row++;
        }
        if (secondShown) {
            ((Entity[]) menu.slots[2])[row] = new Entity(4);
            Entity item = ((Entity[]) menu.slots[2])[row];
            ChunkUtil.applyTable(((short[][]) menu.slots[4])[GameCore.getIntAt(1, menu)], item);
            Entity linked = ((Entity[]) menu.slots[2])[row];
            BitWriter.link((Entity) linked.slots[1], 5, linked);
            GameCore.copyRecord(secondExtra, ((Entity[]) menu.slots[2])[row]);
            GameCore.addChild(((Entity[]) menu.slots[2])[row], 0, posY, (Entity) menu.slots[3]);
            row++;
        }
        // The stored row count includes only the extras actually added.
        BitWriter.putInt(2, row, menu);
        BitWriter.putInt(1, posY, ((Entity[]) ((Entity) menu.slots[1]).slots[0])[26]);
    }

    public static void vibrate2(int value, Entity ent) {
        // Dividing by 1 leaves the value unchanged, so it is used directly as the vibration length
        // in milliseconds.
        int duration = value / 1;
        if (ent.timer != 0) {
            Display.getDisplay((texasholdem09) ChunkUtil.app.slots[7]).vibrate(duration);
            System.currentTimeMillis();
        }
    }

    /**
     * When at most one seat is in state 1, the single highest bet is trimmed to the matchable cap
     * and the excess is refunded; then the stage may advance.
     */
    public static void stepState(Entity ent) {
        ent.timer = 1;
        Entity table = (Entity) ent.slots[8];
        if (countByState((byte) 1, table) <= 1) {
            int useSecond = 0;
            if (countByState((byte) 1, table) == 1) {
                if (countByState((byte) 4, table) == 0) {
                    useSecond = 1;
                }
            } else if (countByState((byte) 4, table) == 1) {
                useSecond = 1;
            }
            int statusOneBet = -1;
            int topMarked = -1;
            int secondMarked = -1;
            int top = -1;
            int second = -1;
            // find the two highest bets, overall and among players in status 4
            for (int idx = 0; idx < GameCore.getIntAt(2, table); idx++) {
                byte seat = (byte) idx;
                // Both top-two tracks use >=, so a tie for the highest bet makes second equal top
                // and no refund happens.
                if (((int[]) table.slots[2])[seat] >= second) {
                    second = ((int[]) table.slots[2])[seat];
                    if (((int[]) table.slots[2])[seat] >= top) {
                        second = top;
                        top = ((int[]) table.slots[2])[seat];
                    }
                }
                if (ChunkUtil.getStatus(((Entity[]) table.slots[1])[seat]) == 4 && ((int[]) table.slots[2])[seat] >= secondMarked) {
                    secondMarked = ((int[]) table.slots[2])[seat];
                    if (((int[]) table.slots[2])[seat] >= topMarked) {
                        secondMarked = topMarked;
                        topMarked = ((int[]) table.slots[2])[seat];
                    }
                }
                if (ChunkUtil.getStatus(((Entity[]) table.slots[1])[seat]) == 1) {
                    statusOneBet = ((int[]) table.slots[2])[seat];
                }
            }
            // A refund applies only when one seat's bet strictly exceeds all others.
            if (top > second) {
                int cap = 0;
                if (useSecond != 0) {
                    cap = second;
                } else if (topMarked == top) {
                    cap = secondMarked;
                } else if (statusOneBet == top) {
                    cap = topMarked;
                }
                int owner = GameCore.getIntAt(2, table);
                int excess = 0;
                // owner starts one past the last seat and is always replaced, since one seat holds
                // top whenever top > second.
                for (byte seat = 0; seat < GameCore.getIntAt(2, table); seat++) {
                    if (((int[]) table.slots[2])[seat] == top) {
                        owner = seat;
                        ((int[]) table.slots[2])[seat] -= top - cap;
                        excess += top - cap;
                    } else if (((int[]) table.slots[2])[seat] > cap) {
                        excess += ((int[]) table.slots[2])[seat] - cap;
                        ((int[]) table.slots[2])[seat] -= ((int[]) table.slots[2])[seat] - cap;
                    }
                }
                ChunkUtil.refund(excess, ((Entity[]) table.slots[1])[owner]);
            }
        }
        // Only stages 1, 3, 5, 7, 9 and 10 advance here; every other stage is left unchanged.
        if ((byte) ent.offset != 3 && (byte) ent.offset != 1 && (byte) ent.offset != 5 && (byte) ent.offset != 7 && (byte) ent.offset != 9
                && (byte) ent.offset != 10) {
            return;
        }
        int playersFolded = countByState((byte) 0, (Entity) ent.slots[8]);
        int playersCalled = countByState((byte) 2, (Entity) ent.slots[8]);
        int onePlayerLeft;
        // When only one active player remains besides folded and called ones, the round closes and
        // the stage jumps straight to 11.
        if (getPlayerCount((Entity) ent.slots[8]) - playersFolded - playersCalled == 1) {
            onePlayerLeft = 1;
        } else {
            onePlayerLeft = 0;
        }
        if (onePlayerLeft == 0) {
            switch ((byte) ent.offset) {
                case 1:
                    // timer was set to 1 on entry, so stage 1 always moves to 4 in this method.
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
                    closeRound((Entity) ent.slots[8]);
                    ent.offset = 10;
                    clearRound((Entity) ent.slots[8]);
                    BitWriter.nextStage(ent);
                    BitWriter.putInt(2, GameCore.getIntAt(3, BitWriter.getTable(ent)), ent);
                    return;
                case 10:
                    BitWriter.nextStage(ent);
                    return;
                default:
                    return;
            }
        }
        closeRound((Entity) ent.slots[8]);
        ent.offset = 11;
        clearRound((Entity) ent.slots[8]);
    }

    /**
     * Reads value shorts in order from the entity's stream; a value of 0 gives an empty array.
     */
    public static short[] readShorts(int value, Entity ent) {
        short[] shortArray = new short[value];
        for (int idx = 0; idx < value; idx++) {
            shortArray[idx] = BitWriter.readShort(ent);
        }
        return shortArray;
    }

    public static void formatLabel(Entity ent) {
        BitWriter.putInt(6, BitWriter.readInt(2, (Entity) ent.slots[16]), ent);
        BitWriter.setFlag(false, ent);
        int roundIdx = GameCore.getIntAt(6, ent);
        ByteString title = new ByteString((ByteString) getElement(5, (Entity) ent.slots[6]));
        appendBytes(ChunkUtil.toText(" : ").bytes, title);
        int amount = ChunkUtil.valueAt(roundIdx, 1);
        appendBytes(new ByteString(amount).bytes, title);
        Entity label = (Entity) getElement(4, (Entity) ent.slots[6]);
        setText(title, label);
        Entity screen = GameCore.loadScreen(3080286);
        Entity screenRoot = (Entity) screen.slots[1];
        Entity icon;
        // The label is centred only when the round is set and the alternate flag is off; otherwise
        // it is left-aligned at 0.
        if (ChunkUtil.isSet(roundIdx, (Entity) ent.slots[18])) {
            icon = (Entity) getElement(4, screenRoot);
            if (BitWriter.isAlternate(ent)) {
                setSpan(BitWriter.getSpanIndex(label), (short) 0, label);
            } else {
                // center the label in its parent
                setSpan(BitWriter.getSpanIndex(label), (short) (getSize(BitWriter.getParent(label)) / 2 - getSize(label) / 2), label);
            }
        } else {
            icon = (Entity) getElement(2, screenRoot);
            setSpan(BitWriter.getSpanIndex(label), (short) 0, label);
        }
        ChunkUtil.attach(icon, label);
        GameCore.show(screen);
        Entity flags = (Entity) ent.slots[18];
        ByteString status;
        if (ChunkUtil.isSet(GameCore.getIntAt(6, ent), flags)) {
            if (BitWriter.isAlternate(ent)) {
                ByteString withAmount = new ByteString((ByteString) getElement(25, (Entity) ent.slots[6]));
                status = withAmount;
                appendBytes(ChunkUtil.toText(" : ").bytes, withAmount);
                appendBytes(new ByteString(ChunkUtil.valueAt(GameCore.getIntAt(6, ent), 2)).bytes, withAmount);
            } else {
                status = new ByteString((ByteString) getElement(31, (Entity) ent.slots[6]));
            }
        } else {
            Entity roundFlags = (Entity) ent.slots[18];
            int round = GameCore.getIntAt(6, ent);
            ByteString choice;
            if (((boolean[]) roundFlags.slots[1])[round]) {
                choice = (ByteString) getElement(27, (Entity) ent.slots[6]);
            } else {
                choice = (ByteString) getElement(26, (Entity) ent.slots[6]);
            }
            status = new ByteString(choice);
        }
        setText(status, (Entity) getElement(6, (Entity) ent.slots[6]));
        Entity marginFlags = (Entity) ent.slots[18];
        ByteString displayText;
        int leftMargin;
        if (ChunkUtil.isSet(GameCore.getIntAt(6, ent), marginFlags)) {
            displayText = (ByteString) getElement(30, (Entity) ent.slots[6]);
            leftMargin = 5;
        } else {
            displayText = (ByteString) getElement(31, (Entity) ent.slots[6]);
            leftMargin = 0;
        }
        Entity button = (Entity) ent.slots[10];
        setText(new ByteString(displayText), button);
        ChunkUtil.setMargin(leftMargin, (Entity) ent.slots[10]);
    }

    private static int getShortField(Entity ent, int fieldOffset) {
        return ((int[]) ent.slots[1])[fieldOffset * 3 + 0];
    }

    public static void refresh(Entity ent) {
        if (ent.kind != 130) {
            ChunkUtil.update(ent);
            return;
        }
        else {
            ChunkUtil.update(ent);
            ent = (Entity) ent.slots[10];
            ChunkUtil.layout(ent);
            BitWriter.redraw(ent);
            return;
        }
    }

    /**
     * Finds a sound channel, evicting the oldest player of the same type if needed, then starts
     * playback when the player is prefetched, unmuted and on layer 0.
     */
    public static void playMedia(Entity ent) {
        Entity sound = (Entity) ent.slots[1];
        if (GameCore.getPlayerState(sound) == 200 && ((Player) sound.slots[2] != null || loadPlayer(sound))) {
            Entity bank = ChunkUtil.getSoundBank();
            int useFreeSlot = 1;
            int done = 0;
            while (done == 0) {
                lock();
                attempt: {
                    try {
                        // A player that is already prefetched (JSR 135 state 300) skips channel
                        // choice.
                        if (((Player) sound.slots[2]).getState() != 300) {
                            Entity channels = (Entity) bank.slots[0];
                            String mimeType = (String) sound.slots[1];
                            int allowFree = useFreeSlot;
                            int oldest = Integer.MAX_VALUE;
                            int oldestSlot = -1;
                            int full = 0;
                            Entity[] players = (Entity[]) channels.slots[1];
                            int oldestSame = Integer.MAX_VALUE;
                            int oldestSameSlot = -1;
                            short sameCount = 0;
                            lock();
                            int slot = 0;
                            // pick a free channel, or the least recently used one to evict
                            while (true) {
                                int chosen;
                                pick: {
                                    if (slot < ChunkUtil.slotCount) {
                                        if (players[slot] == null) {
                                            if (allowFree != 0 && full == 0) {
                                                BitWriter.unlock();
                                                chosen = slot;
                                                break pick;
                                            }
                                        } else if ((String) players[slot].slots[1] == mimeType) {
                                            sameCount++;
                                        }
                                        // A type counts as full when its same-type count reaches
                                        // its limit: 16 for MIDI, and at once for WAV and AMR;
                                        // once full, only same-type players are eviction
                                        // candidates.
                                        if (mimeType.equals("audio/midi")) {
                                            if (sameCount == 16) {
                                                full = 1;
                                            }
                                        } else if (mimeType.equals("audio/x-wav")) {
                                            if (sameCount == 0) {
                                                full = 1;
                                            }
                                        } else if (mimeType.equals("audio/amr") && sameCount == 0) {
                                            full = 1;
                                        }
                                        if (players[slot] != null && (String) players[slot].slots[1] == mimeType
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
                                            // If the victim is the player held by the bank's first
                                            // entry, it is stopped and its slot reused, not
                                            // released.
                                            if ((Entity) ((Entity) ((Entity[]) ChunkUtil.getSoundBank().slots[1])[k].slots[2]).slots[0] == victim) {
                                                GameCore.stopPlayer(victim);
                                                BitWriter.unlock();
                                                chosen = oldestSlot;
                                                break pick;
                                            }
                                        }
                                        ChunkUtil.releasePlayer(victim);
                                    }
                                    BitWriter.unlock();
                                    chosen = oldestSlot;
                                }
                                if (chosen == -1) {
                                    break;
                                }
                                ((Player) sound.slots[2]).prefetch();
                                Entity bankRoot = (Entity) bank.slots[0];
                                lock();
                                ((Entity[]) bankRoot.slots[1])[chosen] = sound;
                                int[] stamps = (int[]) bankRoot.slots[2];
                                int stamp = GameCore.getIntAt(0, bankRoot);
                                BitWriter.putInt(0, stamp + 1, bankRoot);
                                stamps[chosen] = stamp;
                                BitWriter.unlock();
                                break attempt;
                            }
                        }
                        done = 1;
                    } catch (Throwable ex) {
                        useFreeSlot = 0;
                    }
                }
                BitWriter.unlock();
            }
        }
        lock();
        try {
            if (GameCore.getPlayerState(sound) == 300 && ent.layer == 0 && !BitWriter.isMuted(ChunkUtil.getSoundBank())) {
                BitWriter.prepare(ent);
                if (ent.offset != 0) {
                    ent.offset = 0;
                }
                ((Player) sound.slots[2]).start();
            }
        } catch (Throwable ex) {
            // A failed start retries by recursion, at most 20 times in total, counted in the
            // entity's int 0.
            if (GameCore.getIntAt(0, ent) < 20) {
                BitWriter.putInt(0, GameCore.getIntAt(0, ent) + 1, ent);
                playMedia(ent);
            }
        }
        BitWriter.unlock();
    }

    public static void setVisible(boolean flag, Entity ent) {
        setShown(flag, (Entity) ent.slots[2]);
        setShown(flag, (Entity) ent.slots[15]);
        setLabelShown(flag, (Entity) ent.slots[10]);
    }
}
