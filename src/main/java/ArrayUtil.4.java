public final class ArrayUtil {

    // Draws the entity according to its kind, clipped to the dispatcher's area.
    public static void dispatchOpcode(Entity dispatcher, Entity entity) {
        short kind = entity.kind;
        switch (kind) {
            case 54:
                fillRegion(entity.offset, entity.limit, entity.phase, entity.layer, entity.state != 0, ((short[]) entity.slots[2])[0], ((short[]) entity.slots[2])[1], ((short[]) entity.slots[2])[2], dispatcher);
                return;
            case 137: {
                Entity chunkTarget = (Entity) entity.slots[3];
                if (chunkTarget == null) {
                    return;
                }
                short state = entity.state;
                short index = entity.index;
                // flag bits taken from state and index
                int extraFlags;
                // state contributes 0x20000 and index contributes 0x10000, so both together give
                // 0x30000. The result is ORed with 0xff below.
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
                int chunkState = computeDrawFlags(0xff | extraFlags, entity.count != 0, ChunkUtil.getShortParam(0, entity) != 0);
                // The plain draw is used only when both count and short param 0 are zero.
                // Otherwise the chunk is drawn scaled into offset/limit/phase/layer.
                if (entity.count == 0 && ChunkUtil.getShortParam(0, entity) == 0) {
                    GameCore.drawImageFlags(chunkTarget, BitWriter.getDrawX(entity), BitWriter.getDrawY(entity), (short) 0, (short) 0, GameCore.getDrawWidth(entity), getDrawHeight(entity), chunkState, dispatcher);
                    return;
                }
                ChunkUtil.drawScaled(chunkTarget, chunkTarget.layer, chunkTarget.timer, (short) 0, (short) 0, (short) 0, (short) 0, chunkTarget.layer, chunkTarget.timer, entity.offset, entity.limit, entity.phase, entity.layer, chunkState, dispatcher);
                return;
            }
            case 59: {
                short[] solidRect = ChunkUtil.getBounds(entity);
                short solidX = solidRect[0];
                short solidY = solidRect[1];
                short solidW = solidRect[2];
                short solidH = solidRect[3];
                // quadCount decides how many of the nine frame pieces exist. With 3 or fewer, only
                // the top corners and the top edge are drawn.
                int quadCount = getSlotCount((Entity) entity.slots[6]);
                Entity quadCfg = (Entity) entity.slots[6];
                Entity srcFrame = (Entity) quadCfg.slots[0];
                short cornerTL = BitWriter.getPartHeight(0, quadCfg);
                short edgeTopH = BitWriter.getPartHeight(1, quadCfg);
                short cornerLW = BitWriter.getPartWidth(0, quadCfg);
                short cornerRW = BitWriter.getPartWidth(2, quadCfg);
                int rightInset = ChunkUtil.getPartEnd(2, quadCfg) - GameCore.getOffsetX(2, quadCfg) - cornerRW;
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
                    bottomInset = getSlotEnd(5, quadCfg) - GameCore.getOffsetY(5, quadCfg) - bottomLeftH;
                    bottomRightInset = bottomInset;
                }
                int bottomRowH = bottomH;
                int bottomEdgeRowH = bottomEdgeH;
                // This branch runs when the box is shorter than the top and bottom corners
                // together. The rows are shrunk so they exactly fill solidH. For example, with
                // solidH 20, cornerTL 14 and bottomH 10, half is 10 and neither corner fits under
                // it, so each row gets 10. The tiled edge heights are then clamped to their rows.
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
                // This is the same shrinking as for rows, applied to columns when solidW <
                // cornerLW + cornerRW. Here the bottom corner columns take the shrunk side widths
                // directly.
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
                // Parts 8 to 11 are read only when the frame has at least 8 slots. Parts 3 to 7
                // are read only when it has more than 3.
                if (quadCount >= 8) {
                    int headerH = middleH;
                    // The title strip is at most 14 pixels high, and less when the middle area is
                    // shorter than that.
                    if (14 < middleH) {
                        headerH = 14;
                    }
                    int titleH = headerH;
                    fillRegion((short) middleX, (short) middleY, (short) middleW, (short) middleH, true, ((short[]) entity.slots[7])[0], ((short[]) entity.slots[7])[1], ((short[]) entity.slots[7])[2], dispatcher);
                    int iconW;
                    if (middleW < (iconW = BitWriter.getPartWidth(11, quadCfg))) {
                        iconW = middleW;
                    }
                    int iconClampedW = iconW;
                    int remainingH = middleH - titleH;
                    int iconH;
                    if (remainingH < (iconH = BitWriter.getPartHeight(11, quadCfg))) {
                        iconH = remainingH;
                    }
                    int iconY = middleY + titleH;
                    if (GameCore.hasFlag(2, entity)) {
                        ChunkUtil.drawImage(srcFrame, (short) middleX, (short) iconY, getSlotStart(11, quadCfg), BitWriter.getPartSrcY(11, quadCfg), (short) iconClampedW, (short) iconH, false, false, dispatcher);
                    }
                    if (GameCore.hasFlag(4, entity)) {
                        fillRegion((short) middleX, (short) middleY, (short) middleW, (short) titleH, true, ((short[]) entity.slots[8])[0], ((short[]) entity.slots[8])[1], ((short[]) entity.slots[8])[2], dispatcher);
                    }
                    int buttonW;
                    if (middleW < (buttonW = BitWriter.getPartWidth(8, quadCfg))) {
                        buttonW = middleW;
                    }
                    int buttonClampedW = buttonW;
                    short buttonH = BitWriter.getPartHeight(8, quadCfg);
                    if (GameCore.hasFlag(1, entity)) {
                        short buttonX = (short) (solidX + midLeftColW + middleW - midRightInset - buttonW);
                        short buttonY = (short) middleY;
                        short buttonSrcX = getSlotStart(8, quadCfg);
                        int cropX;
                        // When the button image is wider than the middle, cropX skips its left
                        // part. For example, with part width 30 and middleW 20, cropX is 10, so
                        // the right 20 pixels are drawn.
                        if ((cropX = BitWriter.getPartWidth(8, quadCfg) - middleW) < 0) {
                            cropX = 0;
                        }
                        ChunkUtil.drawImage(srcFrame, buttonX, buttonY, (short) (buttonSrcX + cropX), BitWriter.getPartSrcY(8, quadCfg), (short) buttonClampedW, buttonH, false, false, dispatcher);
                    }
                    if (GameCore.hasFlag(32, entity) || GameCore.hasFlag(64, entity)) {
                        int part;
                        if (GameCore.hasFlag(32, entity)) {
                            part = 9;
                        } else {
                            part = 10;
                        }
                        ChunkUtil.drawImage(srcFrame, (short) (solidX + bottomLeftW), (short) (middleY + middleH - bottomInset - buttonH), getSlotStart(part, quadCfg), BitWriter.getPartSrcY(part, quadCfg), (short) buttonClampedW, buttonH, false, false, dispatcher);
                    }
                }
                ChunkUtil.drawImage(srcFrame, (short) (solidX + GameCore.getOffsetX(0, quadCfg)), (short) (solidY + GameCore.getOffsetY(0, quadCfg)), getSlotStart(0, quadCfg), BitWriter.getPartSrcY(0, quadCfg), (short) leftColW, (short) topRowH, false, false, dispatcher);
                ChunkUtil.drawTiled(srcFrame, getSlotStart(1, quadCfg), BitWriter.getPartSrcY(1, quadCfg), BitWriter.getPartWidth(1, quadCfg), edgeTopH, (short) topEdgeX, (short) (solidY + GameCore.getOffsetY(1, quadCfg)), (short) topEdgeW, (short) topEdgeH, dispatcher);
                // The source x is advanced by cornerRW - rightColW, so a narrowed right corner
                // keeps its right-hand pixels instead of its left.
                ChunkUtil.drawImage(srcFrame, (short) (topEdgeX + topEdgeW - rightInset), (short) (solidY + GameCore.getOffsetY(2, quadCfg)), (short) (getSlotStart(2, quadCfg) + cornerRW - rightColW), BitWriter.getPartSrcY(2, quadCfg), (short) rightColW, (short) topRowH, false, false, dispatcher);
                if (quadCount > 3) {
                    ChunkUtil.drawTiled(srcFrame, getSlotStart(3, quadCfg), BitWriter.getPartSrcY(3, quadCfg), midLeftW, BitWriter.getPartHeight(3, quadCfg), (short) (solidX + GameCore.getOffsetX(3, quadCfg)), (short) middleY, (short) midLeftColW, (short) middleH, dispatcher);
                    ChunkUtil.drawTiled(srcFrame, (short) (getSlotStart(4, quadCfg) + midRightW - midRightColW), BitWriter.getPartSrcY(4, quadCfg), midRightW, BitWriter.getPartHeight(4, quadCfg), (short) (solidX + midLeftColW + middleW - midRightInset), (short) middleY, (short) midRightColW, (short) middleH, dispatcher);
                    // The source y is advanced by bottomH - bottomRowH, so a shortened bottom row
                    // keeps the lower pixels of the corner image.
                    ChunkUtil.drawImage(srcFrame, (short) (solidX + GameCore.getOffsetX(5, quadCfg)), (short) (middleY + middleH - bottomInset), getSlotStart(5, quadCfg), (short) (BitWriter.getPartSrcY(5, quadCfg) + bottomH - bottomRowH), (short) bottomLeftColW, (short) bottomRowH, false, false, dispatcher);
                    ChunkUtil.drawTiled(srcFrame, getSlotStart(6, quadCfg), (short) (BitWriter.getPartSrcY(6, quadCfg) + bottomEdgeH - bottomEdgeRowH), BitWriter.getPartWidth(6, quadCfg), bottomEdgeH, (short) (solidX + bottomLeftW), (short) (middleY + (solidH - topRowH - bottomEdgeRowH) - bottomInset), (short) bottomEdgeW, (short) bottomEdgeRowH, dispatcher);
                    // This corner is shifted in both x and y, so a shrunk bottom-right corner
                    // shows its outer bottom-right pixels.
                    ChunkUtil.drawImage(srcFrame, (short) (solidX + bottomLeftColW + bottomEdgeW - bottomRightXInset), (short) (middleY + middleH - bottomRightInset), (short) (getSlotStart(7, quadCfg) + bottomRightW - bottomRightColW), (short) (BitWriter.getPartSrcY(7, quadCfg) + BitWriter.getPartHeight(7, quadCfg) - bottomRowH), (short) bottomRightColW, (short) bottomRowH, false, false, dispatcher);
                }
                paintClipped(dispatcher, entity);
                return;
            }
            case 103: {
                if ((Entity) entity.slots[5] == null) {
                    return;
                }
                Entity child2 = (Entity) entity.slots[5];
                ChunkUtil.drawChunk(getIntParam(0, entity), dispatcher, entity.offset, entity.limit, entity.phase, entity.layer, entity.state != 0, entity.index != 0, entity.count != 0, ChunkUtil.getShortParam(0, entity) != 0, child2);
                return;
            }
            case 41: {
                ByteString label = (ByteString) entity.slots[5];
                Entity child = (Entity) entity.slots[4];
                int isEmpty;
                // A label whose first byte is zero counts as empty, and nothing is drawn for it.
                if (label.data[0] == 0) {
                    isEmpty = 1;
                } else {
                    isEmpty = 0;
                }
                if (isEmpty == 0) {
                    if (child == null) {
                        return;
                    }
                    // The multi-line path is taken only when state is set and there is more than
                    // one line. Otherwise the single-line path draws the first textLength
                    // characters.
                    if (entity.state != 0 && ChunkUtil.getShortParam(1, entity) > 1) {
                        int[] lines = (int[]) entity.slots[6];
                        short numLines = ChunkUtil.getShortParam(1, entity);
                        short f0 = entity.offset;
                        short f1 = entity.limit;
                        short f2 = entity.phase;
                        short f3 = entity.layer;
                        short startLine = ChunkUtil.getShortParam(0, entity);
                        byte alignment = (byte) entity.count;
                        short[] widths = (short[]) entity.slots[7];
                        if (child == null) {
                            return;
                        }
                        int lineHeight = GameCore.getFormatByte(child);
                        int ascent = lineHeight - ChunkUtil.getDescent(child);
                        short absX = (short) (f0 + dispatcher.index);
                        short originY = dispatcher.count;
                        short firstLineY = (short) (f1 + originY);
                        int xInside;
                        // Positions are compared after narrowing to short, so both the box and the
                        // clip edges wrap in the same way.
                        if (absX >= dispatcher.limit && (short) (absX + f2 - 1) <= (short) (dispatcher.limit + dispatcher.state - 1)) {
                            xInside = 1;
                        } else {
                            xInside = 0;
                        }
                        int fullyInsideX = xInside;
                        short clipTop = dispatcher.phase;
                        short clipBottom = (short) (dispatcher.phase + dispatcher.offset - 1);
                        short boundsBottom = (short) (firstLineY + f3 - 1);
                        int dyClip = clipTop - firstLineY;
                        int firstLine = startLine;
                        int visibleTop = firstLineY;
                        if (dyClip > 0) {
                            visibleTop = firstLineY + dyClip;
                            if (dyClip > ascent) {
                                // When the clip cuts past the first line's ascent, whole lines are
                                // skipped. For example, with ascent 10, lineHeight 12 and dyClip
                                // 30, the first drawn line is startLine + 1 + 20 / 12 = startLine
                                // + 2. Every later line then advances by the full lineHeight, so
                                // ascent is replaced by it.
                                firstLine = startLine + 1 + (dyClip - ascent) / lineHeight;
                                ascent = lineHeight;
                            }
                        }
                        // Return when the clip skips past every line, so that lines[firstLine] is
                        // never read out of range.
                        if (firstLine > numLines - 1) {
                            return;
                        }
                        short visibleBottom = boundsBottom;
                        if (boundsBottom > clipBottom) {
                            visibleBottom = clipBottom;
                        }
                        int skippedHeight = (firstLine - startLine) * lineHeight;
                        // baseY is relative to the dispatcher's y origin and already includes the
                        // height of the skipped lines.
                        short baseY = (short) (firstLineY - dispatcher.count + skippedHeight);
                        int visTop = visibleTop - originY;
                        int visBottom = visibleBottom - originY;
                        int lineIdx = firstLine;
                        int lineTop = f1 + skippedHeight;
                        int lineBot = lineTop + ascent;
                        // A do-while loop, so at least one line is drawn once firstLine has passed
                        // the bounds check. Drawing stops at the last line or when a line's top
                        // passes the visible bottom.
                        do {
                            int lineVisible;
                            if (fullyInsideX != 0 && lineTop >= visTop && lineBot - 1 <= visBottom) {
                                lineVisible = 1;
                            } else {
                                lineVisible = 0;
                            }
                            // timer is 1 only for a line that lies wholly inside the clip
                            // horizontally and vertically. Partly visible lines are drawn with 0.
                            // It is reset to 0 after the loop.
                            dispatcher.timer = (short) lineVisible;
                            // Each entry packs two 16-bit values: the high half is the inclusive
                            // end index and the low half is the start index. For example,
                            // 0x00050002 gives start 2 and end 5, which draws 4 characters.
                            int lineEnd = lines[lineIdx] >> 16;
                            int lineStart = lines[lineIdx] & 0xffff;
                            GameCore.drawText(dispatcher, label, (short) (f0 + GameCore.computeDelta(alignment, f2, widths[lineIdx])), baseY, lineStart, lineEnd - lineStart + 1, child);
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
                    if (label.data[0] == 0) {
                        return;
                    }
                    short absX2 = (short) (boxX + dispatcher.index);
                    short absY = (short) (boxY + dispatcher.count);
                    short clipLeft = dispatcher.limit;
                    short clipTop2 = dispatcher.phase;
                    short clipW = dispatcher.state;
                    short clipH = dispatcher.offset;
                    // A box lying fully inside the clip draws with timer 1. A box that only
                    // overlaps draws with timer 0. A box with no overlap is not drawn at all.
                    if (absX2 >= clipLeft && absY >= clipTop2 && (short) (absX2 + boxW - 1) <= (short) (clipLeft + clipW - 1)
                            && (short) (absY + boxH - 1) <= (short) (clipTop2 + clipH - 1)) {
                        dispatcher.timer = 1;
                    } else {
                        int overlaps;
                        if (absX2 + boxW > clipLeft && absY + boxH > clipTop2 && clipLeft + clipW > absX2 && clipTop2 + clipH > absY) {
                            overlaps = 1;
                        } else {
                            overlaps = 0;
                        }
                        if (overlaps == 0) {
                            return;
                        }
                    }
                    GameCore.drawText(dispatcher, label, (short) (boxX + GameCore.computeDelta(alignment, boxW, lineWidth)), boxY, 0, textLength, child);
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
     * back to GameCore.checkFlag for codes the kind does not handle itself.
     */
    public static boolean handleEvent(int code, Entity self) {
        switch (self.kind) {
            case 0:
            case 19:
            case 31:
            case 93:
            case 201:
                return GameCore.checkFlag(code);
            case 18: {
                boolean handled = false;
                Entity first = (Entity) getItem(5, (Entity) self.slots[6]);
                Entity second = (Entity) getItem(6, (Entity) self.slots[6]);
                // Code 0 is never treated as a trigger, even if a child's param 5 is 0.
                if (code != 0 && (code == -46 || code == ChunkUtil.getShortParam(5, first) || code == ChunkUtil.getShortParam(5, second))) {
                    Entity target = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[15];
                    ChunkUtil.copyText((ByteString) ((Entity[]) self.slots[17])[BitWriter.getState(2, (Entity) self.slots[16])].slots[1], (ByteString) target.slots[1]);
                    Entity list = (Entity) getItem(4, (Entity) self.slots[6]);
                    if (BitWriter.getState(1, list) > 0) {
                        short action = ChunkUtil.getShortParam(5, getSlot(BitWriter.getState(2, list), list));
                        boolean result = true;
                        int dialog = -36;
                        switch (action) {
                            // -35 falls through to the -34 call with dialog -37. -34 alone posts
                            // dialog -36.
                            case -35:
                                dialog = -37;
                                // fall through
                            case -34:
                                GameCore.postAction(dialog, -68, 17, false, -1, self);
                                break;
                            case -30:
                                GameCore.postMessage((ByteString) getItem(11, (Entity) self.slots[6]), -68, true, self);
                                break;
                            default:
                                if (GameCore.checkFlag((int) action)) {
                                    result = true;
                                    break;
                                }
                                result = false;
                                break;
                        }
                        handled = result;
                    }
                } else if (GameCore.checkFlag(code)) {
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
                boolean notEnabled = false;
                if (code == -61) {
                    notEnabled = !BitWriter.isEnabled();
                }
                boolean handled = GameCore.checkFlag(code);
                Entity optionTarget = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14];
                // The option is cleared only for code -54, and only when ChunkUtil.isReady() is
                // false.
                if (notReady) {
                    ChunkUtil.setOption(2, false, optionTarget);
                }
                if (notEnabled) {
                    GameCore.delay(500);
                }
                if (code == 11) {
                    GameCore.refresh((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[24]);
                }
                return handled;
            }
            case 66: {
                boolean handled = GameCore.checkFlag(code);
                // Unhandled codes from -139 to -99 are turned into a selection. The result then
                // comes from checkFlag(-90) instead of the original code.
                if (!handled && code <= -99 && code >= -139) {
                    Entity panel = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[21];
                    short selection = (short) GameCore.toIndex(code);
                    applySelection(selection);
                    GameCore.applyIndex(selection, panel);
                    handled = GameCore.checkFlag(-90);
                }
                return handled;
            }
            case 77: {
                boolean handled = true;
                if (code == -93) {
                    DataBlock block = new DataBlock();
                    switch (BitWriter.getState(2, (Entity) self.slots[17])) {
                        case 0:
                            BitWriter.copyRecord((DataBlock) self.slots[11], block);
                            break;
                        case 1:
                            ((DataBlock) self.slots[13]).value = GameCore.getField(4, self);
                            BitWriter.copyRecord((DataBlock) self.slots[13], block);
                            break;
                        case 2:
                            BitWriter.copyRecord((DataBlock) self.slots[10], block);
                            break;
                        case 3:
                            BitWriter.copyRecord((DataBlock) self.slots[12], block);
                            break;
                        default:
                            break;
                    }
                    GameCore.sendRecord(block, (Entity) getContext().slots[1]);
                    // After sending the record, -68 is forwarded to the entity in slots[1]. Its
                    // result does not change the return value.
                    handleEvent(-68, (Entity) self.slots[1]);
                } else {
                    handled = false;
                }
                return handled;
            }
            case 79: {
                boolean handled = false;
                if (code == -71) {
                    ChunkUtil.pushScreen(new Entity(self, (Entity) self.slots[10], (Entity) self.slots[9], (byte) BitWriter.getState(2, (Entity) self.slots[16]), false, 43), true, self);
                    handled = true;
                }
                if (!handled && !GameCore.checkFlag(code)) {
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
                if (!handled && !GameCore.checkFlag(code)) {
                    return false;
                }
                return true;
            }
            case 91: {
                if (code == -20) {
                    ((Entity) self.slots[29]).timer = 1;
                    Entity panel = (Entity) self.slots[29];
                    if (panel.slots[5] != null) {
                        // layer is forced to 1 only for the duration of relayout and is then
                        // restored.
                        short savedLayer = panel.layer;
                        panel.layer = 1;
                        GameCore.relayout((Entity) panel.slots[6]);
                        panel.layer = savedLayer;
                    }
                }
                boolean handled = GameCore.checkFlag(code);
                if (self.slots[27] != null) {
                    Entity nested = (Entity) self.slots[27];
                    if (nested.slots[7] != null && isActive((Entity) nested.slots[7])) {
                        handled = handleEvent(code, (Entity) self.slots[27]);
                    }
                }
                return handled;
            }
            case 135:
                if (code == -97) {
                    Entity item = (Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[11];
                    if (BitWriter.getState(2, (Entity) self.slots[16]) == 1) {
                        item.timer = 1;
                    } else {
                        item.timer = 0;
                    }
                }
                return GameCore.checkFlag(code);
            case 163: {
                boolean handled = false;
                // While item 25 is pending or blocked, the code switch is skipped. Code 13 below
                // still resets the table.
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
                            // the code is passed to dropSlot.
                            if (self.slots[7] == null) {
                                switch (code) {
                                    case 5:
                                        if (ChunkUtil.contains(GameCore.getField(6, self), (Entity) self.slots[18]) && (byte) self.phase == 8) {
                                            if (BitWriter.canConfirm(self)) {
                                                GameCore.postAction(6, 7, 12, true, 19, self);
                                            } else {
                                                handleEvent(7, self);
                                            }
                                        }
                                        break;
                                    case 6: {
                                        Entity mode = (Entity) self.slots[19];
                                        BitWriter.setValue(3, 2, mode);
                                        BitWriter.setValue(1, 2, mode);
                                        GameCore.refreshView(self);
                                        break;
                                    }
                                    case 7: {
                                        Entity mode = (Entity) self.slots[19];
                                        BitWriter.setValue(3, 1, mode);
                                        BitWriter.setValue(1, 1, mode);
                                        GameCore.refreshView(self);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            dropSlot(code, self);
                            break;
                        case 15: {
                            Entity mode = (Entity) self.slots[19];
                            BitWriter.setValue(3, 0, mode);
                            BitWriter.setValue(1, 0, mode);
                            GameCore.refreshView(self);
                            break;
                        }
                        case 17:
                            BitWriter.setValue(1, -1, (Entity) self.slots[18]);
                            break;
                        case 19: {
                            Entity mode = (Entity) self.slots[19];
                            BitWriter.setValue(3, 3, mode);
                            BitWriter.setValue(1, 3, mode);
                            GameCore.refreshView(self);
                            break;
                        }
                        case 21:
                            ((Entity) self.slots[18]).layer = 0;
                            break;
                        case 22:
                            // Code 22 drops with code 23, not 22.
                            dropSlot(23, self);
                            break;
                        case 23:
                            GameCore.submit(self);
                            break;
                        case 24:
                            ChunkUtil.commit(self);
                            break;
                        default:
                            handled = false;
                            break;
                    }
                }
                // This check runs outside the pending/blocked guard, so code 13 always resets the
                // table.
                if (code == 13) {
                    resetTable(self);
                    handled = true;
                }
                if (!handled && !GameCore.checkFlag(code)) {
                    return false;
                }
                return true;
            }
            case 193: {
                boolean handled = GameCore.checkFlag(code);
                // For -54 and -55, the result of the first check is discarded and replaced by that
                // of -90.
                if (code == -54 || code == -55) {
                    handled = GameCore.checkFlag(-90);
                }
                return handled;
            }
            default:
                return GameCore.checkFlag(code);
        }
    }
}
