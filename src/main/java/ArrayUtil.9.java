import java.util.Vector;

public final class ArrayUtil {

    public static void processEntry(ByteString text, Node entity) {
        // Kinds 124 and 48 are wrappers; the call recurses until it reaches a node that holds the
        // text itself.
        switch (entity.kind) {
            case 124:
                processEntry(text, (Node) entity.slots[1]);
                break;
            case 48:
                processEntry(text, Support.childAt(0, (Node) entity.slots[0]));
                break;
            default:
                entity.slots[5] = text;
                // The text is read back from slot 5 so the measured length is that of the stored
                // value.
                ByteString bodyA = (ByteString) entity.slots[5];
                int nLen = lengthOf(bodyA.bytes);
                int[] lenPtr = (int[]) entity.slots[3];
                lenPtr[0] = nLen;
                updateLayout(entity);
                short width;
                // This condition needs the field to be both at most 0 and above 0, so width is
                // always 0 as written.
                if (0 >= Support.getField(1, entity) && Support.getField(1, entity) > 0) {
                    width = (short) (Support.getField(1, entity) - 1);
                } else {
                    width = 0;
                }
                setSpan(0, width, entity);
                redraw(entity);
                break;
        }
    }

    public static void dealCards(Node parent) {
        Node gen = new Node(155);
        // Fisher-Yates shuffle of the 52 entries
        for (int i = 0; i < 52; i++) {
            // j is drawn from i to 51, so every position is swapped only with itself or a later
            // one, as the shuffle requires.
            int j = Game.randomInRange((short) 0, (short) (52 - i - 1)) + i;
            byte k = (byte) ((DataBlock) gen.slots[1]).data[i];
            ((DataBlock) gen.slots[1]).data[i] = (byte) ((DataBlock) gen.slots[1]).data[j];
            ((DataBlock) gen.slots[1]).data[j] = (byte) k;
        }
        int cnt = getCount(parent);
        // Cards go round the table: every child gets its first card before any child gets its
        // second.
        for (int d = 0; d < 2; d++) {
            for (int i = 0; i < cnt; i++) {
                Node child = ((Node[]) parent.slots[1])[i];
                byte v = Game.nextCard(gen);
                ((byte[]) child.slots[2])[d] = (byte) v;
            }
        }
        // Five cards go to the parent after the children's cards, all from the same shuffled
        // generator.
        for (int size = 0; size < 5; size++) {
            int v = Game.nextCard(gen);
            ((byte[]) parent.slots[5])[size] = (byte) v;
        }
    }

    public static void copyInto(Node node, Node model, Node uv, Node idBuf) {
        Support.copyBlock(node, model, uv, (Node) idBuf.slots[6]);
    }

    public static void packSamples(int frame, int sample, int[] src, short[] dst) {
        int headerSize = dst[0];
        int samplesPerFrame = dst[1];
        int bytesPerSample = dst[2];
        int bitRate = dst[3];
        int maxList = dst[4];

        int lastFrame = frame;
        int startVal = sample;

        // Raise the shared shift until the sample fits in 16 bits, rescaling the stored values
        short overflow = 0;
        // Counts how many right shifts bring the sample into the signed 16-bit range [-32768,
        // 32767]; for example 100000 needs 2 shifts (100000 -> 50000 -> 25000).
        for (int temp = startVal; temp < -32768 || temp >= 32768; temp >>= 1) {
            overflow++;
        }
        // Only a larger shift than the stored one (dst[4]) triggers rescaling, so the shift
        // recorded in dst[4] never decreases here.
        if (overflow > maxList) {
            for (int i = 0; i < headerSize; i++) {
                // Stored header values were scaled by the old shift, so they are shifted by the
                // difference to match the new one; with old 1 and new 3 each value is shifted
                // right by 2 more.
                dst[8 + i] = (short) (dst[8 + i] >> (overflow - maxList));
            }
            dst[6] = (short) (dst[6] >> (overflow - maxList));
            dst[4] = overflow;
        }
        // The sample is stored with the current shared shift from dst[4], which is either
        // unchanged or was just raised to cover this sample.
        dst[8 + lastFrame] = (short) (startVal >> dst[4]);

        for (int i = 0; i < samplesPerFrame; i++) {
            // Shifting by a negated count uses only the low five bits of the count in Java, so a
            // bitRate of 3 shifts by 29, not left by 3.
            src[i] >>= -bitRate;
        }

        int dstBase = 8 + headerSize;
        int step = bytesPerSample;
        int base = lastFrame * (step * samplesPerFrame);
        // For a step of 1 the base stays a plain index; the branch below adds dstBase itself and
        // halves k when it indexes dst.
        if (step > 1) {
            base >>= 1;
            base += dstBase;
        }

        int k = base;
        for (int i = 0; i < samplesPerFrame; i++) {
            int val = src[i];
            if (step == 4) {
                // With four bytes per sample each value takes two shorts, high half first; k is
                // advanced once here and once more at the end of the loop.
                dst[k++] = (short) (val >> 16);
                dst[k] = (short) val;
            } else if (step == 2) {
                dst[k] = (short) val;
            } else {
                // With one byte per sample two samples share a short: k >> 1 picks the short and
                // the low bit of k picks the half.
                int at = dstBase + (k >> 1);
                // The mask keeps the other half of the short and the sample's low 8 bits go into
                // this half; an even k writes the high byte and an odd k writes the low byte.
                dst[at] = (short) ((dst[at] & (255 << ((k & 1) << 3))) | ((val & 0xff) << ((~k & 1) << 3)));
            }
            k++;
        }
    }

    public static void removeItem(Node panel, int idx) {
        setVisible(false, ((Node[]) panel.slots[6])[idx]);
        int layers = Game.countOf(1, panel);
        short w = (short) getHeight(((Node[]) panel.slots[6])[idx]);

        // Entries after idx move down one place and are repositioned at i * w, so every row takes
        // the height of the removed item.
        for (int i = idx; i < layers - 1; i++) {
            ((Node[]) panel.slots[6])[i] = ((Node[]) panel.slots[6])[i + 1];
            setPosition((short) (0), (short) (i * w), ((Node[]) panel.slots[6])[i]);
        }
        // The count is lowered only after the shift, while the old last entry is still reachable.
        Support.setCount(layers - 1, panel);
        Support.update(panel);
        Game.relayout(panel);
    }

    public static boolean belongsToRoot(Node canvas) {
        return contains(canvas, (Node) Game.root().slots[8]);
    }

    private static void fillRegion(short x, short y, short u2, short v2, boolean fill, int col1, int col2, int col3, Node scope) {
        x += scope.index;
        y += scope.count;
        Actions.setColor(col1, col2, col3, scope);
        if (fill) {
            drawSpan(x, y, u2, v2, scope);
            return;
        }

        // Each border edge is drawn only when that edge lies inside the scope's clip bounds.
        if (scope.phase <= y) {
            drawSpan(x, y, u2, (short) (1), scope);
        }
        if (scope.limit <= x) {
            drawSpan(x, y, (short) (1), v2, scope);
        }
        if (scope.phase + scope.offset >= y + v2) {
            // The bottom and right edges are drawn at y + v2 - 1 and x + u2 - 1, so the outline
            // stays inside the given size.
            drawSpan(x, (short) (y + v2 - 1), u2, (short) (1), scope);
        }
        if (scope.limit + scope.state >= x + u2) {
            drawSpan((short) (x + u2 - 1), y, (short) (1), v2, scope);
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
        // Both flag bits are always cleared first, so a false argument turns its bit off rather
        // than leaving it unchanged.
        int mask = 0x080000 | 0x100000;
        v = (v & ~mask) | flags;
        return v;
    }

    public static void closeItem(Node item) {
        Node obj = (Node) item.slots[7];

        switch (obj.kind) {
            case 119:
            case 47:
            case 96:
                Support.bind(obj, (Node) Game.root().slots[8]);
                Support.reset(obj);
                break;
            default:
                Support.reset(obj);
                break;
        }
        // The id is read before the slot is cleared, because selectIndex needs it after slot 7 is
        // null.
        int id = Actions.getInt(0, (Node) item.slots[7]);
        item.timer = -1;

        Actions.refresh(item);
        // When the slot node's timer is non-zero the reference is only dropped; it is disposed
        // only when the timer is zero.
        if (((Node) item.slots[7]).timer != 0) {
            item.slots[7] = null;
        } else {
            if ((Node) item.slots[7] != null) {
                Support.dispose((Node) item.slots[7]);
            }
            item.slots[7] = null;
        }
        selectIndex(id, item);
    }

    public static short[] makeShortQuad(short base, short count, short width, short height) {
        short[] quad = new short[4];
        quad[0] = base;
        quad[1] = count;
        quad[2] = width;
        quad[3] = height;
        return quad;
    }

    private static short parseLocale(ByteString name) {
        // Names shorter than two characters fall straight through to the default result 0x0001.
        if (lengthOf(name.bytes) < 2) {
            return 0x0001;
        }

        // Lowercasing first makes the matching below case-insensitive.
        toLowerCase(name);
        // Remove the first space, underscore and hyphen before matching
        byte[] separators = new byte[3];
        separators[0] = ' ';
        separators[1] = '_';
        separators[2] = '-';
        // Only the first occurrence of each separator is removed, so "en-US" and "en_us" both
        // become "enus".
        for (int i = 0; i < separators.length; i++) {
            byte c = (byte) separators[i];
            int idx = -1;
            int len = lengthOf(name.bytes);
            for (int k = 0; k < len; k++) {
                if ((byte) name.bytes[k] == c) {
                    idx = k;
                    break;
                }
            }
            if (idx != -1) {
                Actions.deleteChars(idx, 1, name);
            }
        }

        if (textEquals(Support.text("menu"), name)) {
            return 2;
        }
        if (textEquals(Support.text("deat"), name)) {
            return 4105;
        }
        if (textEquals(Support.text("dede"), name)) {
            return 8201;
        }
        if (textEquals(Support.text("enau"), name)) {
            return 4107;
        }
        if (textEquals(Support.text("enca"), name)) {
            return 8203;
        }
        if (textEquals(Support.text("engb"), name)) {
            return 12299;
        }
        if (textEquals(Support.text("enus"), name)) {
            return 16395;
        }
        if (textEquals(Support.text("esco"), name)) {
            return 4108;
        }
        if (textEquals(Support.text("eses"), name)) {
            return 8204;
        }

        // If no full name matches, the name is cut to its first two characters and only the
        // language part is compared.
        Support.assign(Actions.substring(0, 2, name), name);
        if (textEquals(Support.text("de"), name)) {
            return 9;
        }
        if (textEquals(Support.text("en"), name)) {
            return 11;
        }
        if (textEquals(Support.text("es"), name)) {
            return 12;
        }
        if (textEquals(Support.text("fr"), name)) {
            return 14;
        }
        if (textEquals(Support.text("it"), name)) {
            return 19;
        }

        return 0x0001;
    }

    public static void releaseAll(Node[] objs, int max) {
        if (objs != null) {
            for (int i = 0; i < max; i++) {
                if (objs[i] != null) {
                    Game.unlink(null, objs[i]);
                    Support.dispose(objs[i]);
                    objs[i] = null;
                }
            }
        }
    }

    public static int lookupLimit(int band, int row, int mode, boolean enabled) {
        Node tbl = Actions.load(917532);
        int limit = 0;

        // Mode 2 always uses the table at row + 80; the branch at 92 + row is used only when
        // enabled is true and the mode is not 2.
        if (!enabled || mode == 0x0002) {
            switch (mode) {
                case 0:
                case 1:
                    limit = ((Integer) getValue(band * 4 + row + 5, (Node) tbl.slots[1]));
                    if (mode == 0) {
                        // Mode 0 reads the same table entry as mode 1, scaled by five.
                        limit *= 5;
                    }
                    break;
                case 2:
                case 3:
                    limit = ((Integer) getValue(row + 80, (Node) tbl.slots[1]));
                    break;
            }
        } else {
            limit = ((Integer) getValue(92 + row, (Node) tbl.slots[1]));
        }

        Actions.release(tbl);
        return limit;
    }

    public static Node itemAt(int i, Node node) {
        return ((Node[]) node.slots[6])[i];
    }

    public static int halfLimit(Node voice) {
        // Kind 60 forwards to the node in slot 14, so chains of such nodes resolve to the first
        // node of another kind.
        if (voice.kind == 60) {
            return (halfLimit((Node) voice.slots[14]));
        } else {
            // The top and middle values depend on the same flag; a level read below top replaces
            // the middle value.
            int top = (Support.isFlagSet((Node) voice.slots[1])) ? 7 : 4;
            int mid = (Support.isFlagSet((Node) voice.slots[1])) ? 5 : 3;
            Node prog = (Node) voice.slots[1];
            int row = Game.getLevel((Node) voice.slots[1]);

            if (Actions.getInt(1, voice) < top) {
                mid = Actions.getInt(1, voice);
            }

            int limit = ArrayUtil.lookupLimit(row, mid, Game.getMode(prog), prog.timer != 0);
            return (limit / 2);
        }
    }

    public static boolean setFlag(boolean value, Node target) {
        boolean prev = false;
        prev = target.timer == 0x0000 ? false : true;
        target.timer = (short) ((value ? 0x0001 : 0x0000));
        return prev;
    }

    public static void resetPlayer(Node player) {
        player.slots[1] = null;
        player.slots[2] = null;
        player.slots[6] = null;
        player.offset = -1;
        DataBlock zero = new DataBlock();
        player.slots[3] = zero;
        player.slots[1] = new byte[2];
        player.slots[2] = new byte[2];
        Actions.fillBytes((byte[]) player.slots[2], 2);
        Actions.fillBytes((byte[]) player.slots[1], 2);
        player.slots[6] = new Cell[4];
        for (int size = 0; size < ((Cell[]) player.slots[6]).length; size++) {
            ((Cell[]) player.slots[6])[size] = null;
        }
        for (int i = 0; i < 4; i++) {
            ((Cell[]) player.slots[6])[i] = new Cell();
        }
    }

    private static ByteString[] readNames(Node reader, int count, Node scoreSet) {
        ByteString[] names = null;
        if (count > 0) {
            names = new ByteString[count];
            int nameIdx = 0;
            while (true) {
                boolean mismatch = false;
                ByteString curName = (ByteString) reader.slots[2];
                int start = Actions.getInt(0, reader);
                int totalLen = lengthOf(curName.bytes);
                int blockSize = lengthOf(((ByteString) reader.slots[1]).bytes);
                boolean firstHit = true;
                // A name counts as matched only if every block from the start position matches; a
                // second hit ends the scan unless the reader timer is zero.
                for (; start < totalLen && !mismatch; start += blockSize) {
                    boolean match = Game.matchesAt(curName.bytes, start, blockSize, reader);
                    if (match) {
                        if (firstHit) {
                            firstHit = (reader.timer == 0x0000) ? true : false;
                        } else {
                            mismatch = true;
                        }
                    } else {
                        mismatch = true;
                    }
                }
                // Reading stops at the first name without a mismatch, so the array may be only
                // partly filled; more names than count would overflow it.
                if (!mismatch) {
                    return names;
                }
                ByteString next = new ByteString(Actions.copyOf(Actions.nextToken(reader)));
                names[nameIdx++] = new ByteString(next);
            }
        }
        return names;
    }

    public static void walkAndApply(Node node, int v, int w, Node target) {
        do {
            boolean stop = Actions.dispatch(node, v, w, target);
            if (stop) {
                return;
            }
            stop = Support.dispatchFallback(node, v, w, target);
            if (stop) {
                return;
            }
            node = Game.getParent(node);
        } while (node != null);
    }

    public static void updateOthers(boolean x, byte exclude, int use, Node target) {
        Node obj = Actions.getOwner((Node) ((Node) Game.root().slots[12]).slots[8]);
        Node vec = (Node) obj.slots[19];
        int dir = x ? 1 : -1;
        int count = slotCount(target);
        for (int i = 0; i < count; i++) {
            // The excluded index is skipped, along with any entry whose size is zero.
            boolean ok = (i != exclude) ? true : false;
            Node info = null;
            if (ok) {
                info = Support.getEntry((byte) i, vec);
                ok = (Support.size(info) == 0) == false;
            }
            if (ok) {
                byte slot = (byte) i;
                // A negative use means each slot keeps its own stored value instead of one shared
                // value.
                int value = (use >= 0) ? use : Actions.getInt(2, info);
                Actions.updateSlot(slot, x, value, false, target);
            }
        }
        Actions.setDirection((byte) dir);
    }

    public static void clearTimer(Node entry) {
        if (entry.kind != 172) {
            return;
        }
        entry.timer = (short) 0;
    }

    public static int decodeHeader(byte[] src, Node st) {
        DataBlock table = null;
        int limit = 2;

        Game.readBytes(src, limit, st);
        limit = Actions.readHeader(st);
        Game.setValue(0, 0, st);
        Game.setValue(1, 0, st);
        for (int j = 0; j < 4; j++) {
            ((DataBlock[]) st.slots[6])[j].size = 0;
            ((DataBlock[]) st.slots[7])[j].size = 0;
        }

        for (int i = 0; i < 2; i++) {
            byte hi = src[i];
            // The low nibble selects the per-kind table at index lo + 1; index 0 is a shared table
            // that is also purged for kind 12.
            byte lo = (byte) (hi & 0x0f);
            table = ((DataBlock[]) st.slots[5])[lo + 1];

            int slotIx = Support.indexOf(hi, table);
            if (slotIx >= 0) {
                Game.removeAt(slotIx, table);
            }

            if (lo == 0x000c) {
                table = ((DataBlock[]) st.slots[5])[0];
                slotIx = Support.indexOf(hi, table);
                if (slotIx >= 0) {
                    Game.removeAt(slotIx, table);
                }
            }
        }
        return limit;
    }

    public static void configureDefault(boolean first, boolean second, Node target) {
        Actions.configure(first, second, true, target);
    }

    public static void seekStream(Node stream, int offset, int len, byte stereo, Node decoder) {
        // Only nodes whose kind is 168 or a kind derived from it are seeked; anything else is
        // ignored without error.
        if (stream == null || !(stream instanceof Node) || !Game.isKindOf(((Node) stream).kind, (short) 168)) {
            return;
        }
        if (stereo != 0) {
            // The stereo value is placed in the upper 16 bits; the shift by zero has no effect.
            Game.setValue(1, (stereo << 16) >> 0x00, stream);
        }
        Game.setValue(2, offset, stream);
        Actions.setRange(offset, len, stream);
        for (int ch = 0; ch < ((Vector) stream.slots[1]).size(); ch++) {
            Node procs = Support.childAt(ch, stream);
            Actions.applyToChild(procs, offset, stereo, decoder);
        }
    }

    private static void updateSprite(Node element, byte slotIdx, Node scope) {
        int resourceId = 1671219;

        // Variants outside 0 to 21 keep the variant 0 resource id.
        switch (Actions.getVariant(element)) {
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

        Node sprite = (Node) ((Node[]) scope.slots[7])[slotIdx];
        // The texture is loaded only when field 6 is non-zero, and the old image is cleared first
        // so it is not left behind.
        if (Support.getField(6, sprite) != 0) {
            if ((Node) sprite.slots[12] != null) {
                clearImage(sprite);
            }
            Node tex = Actions.load(resourceId);
            sprite.slots[12] = tex;
        }
    }

    public static void applyBoolean(boolean busy, Node rec) {
        if (busy) {
            Support.setMode((byte) 0x01, rec);
        } else {
            Support.setMode((byte) 0x00, rec);
        }
    }

    private static int countTokens(Node item) {
        int matches = 0;
        {
            int tLen = lengthOf(((ByteString) item.slots[2]).bytes);
            int fLen = lengthOf(((ByteString) item.slots[1]).bytes);
            boolean sep = false;
            ByteString name = ((ByteString) item.slots[2]);
            int start = 1;
            // Scanning starts one byte past the stored offset and stops at the first zero byte,
            // which adds one final token.
            for (int i = start; i < tLen + 1; i++) {
                if (name.bytes[Actions.getInt(0, item) + i] == 0 && !sep) {
                    matches++;
                    break;
                }
                boolean isMatch = false;
                isMatch = Game.matchesAt(name.bytes, Actions.getInt(0, item) + i, fLen, item);
                if (isMatch) {
                    // Adjacent separators count as one token unless the item timer is non-zero, in
                    // which case each counts as its own token.
                    if (!sep || item.timer != 0x0000) {
                        matches++;
                    }
                    sep = true;
                    // After a match the scan skips past the whole separator; the loop increment
                    // adds the last byte.
                    i += (fLen - 1);
                } else {
                    sep = false;
                }
            }
        }
        return matches;
    }

    public static void releaseRange(Node[] keys, int len, Node cache) {
        for (int i = 0; i < len; i++) {
            if (keys[i] != null) {
                Actions.release(keys[i]);
                keys[i] = null;
            }
        }
    }

    public static void dropSlot(int idx, Node panel) {
        if ((Node) panel.slots[7] == null) {
            return;
        }
        Support.setState(0, (Node) panel.slots[10]);
        Support.setState(0, (Node) panel.slots[9]);
        Game.setValue(0, idx, (Node) panel.slots[7]);
        // With a limit of two or more the slot node is committed; otherwise the whole panel is
        // closed.
        if ((byte) ((Node) panel.slots[7]).limit >= 2) {
            Game.commit((Node) panel.slots[7]);
        } else {
            Support.close(panel);
        }
    }

    public static void clearAttachments(Node anim) {
        if ((Node) anim.slots[11] != null) {
            Node bindings = (Node) anim.slots[11];
            processEntry((ByteString) new ByteString(), bindings);
            anim.slots[11] = null;
        }
        if ((Node) anim.slots[10] != null) {
            Actions.detach((Node) null, (Node) anim.slots[10]);
            anim.slots[10] = null;
        }
        if ((Node) anim.slots[12] != null) {
            Game.unlink(null, (Node) anim.slots[12]);
            anim.slots[12] = null;
        }
        if ((Node) anim.slots[13] != null) {
            Game.unlink(null, (Node) anim.slots[13]);
            anim.slots[13] = null;
        }
    }

    public static boolean isListBox(Node host) {
        if (host.kind != 94) {
            return false;
        }

        return true;
    }

    public static void setActive(boolean y, Node host) {
        host.layer = (short) (y ? 0x01 : 0x000);

        if (y && !Actions.isActive(Support.getStatus((Node) host.slots[19])) && !Support.isLocked(((Node[]) ((Node) Game.root().slots[12]).slots[4])[13])) {
            int which = Game.getType((Node) host.slots[6]);
            if (which == 0x0004 || which == 0x0005) {
                host.offset = 0x0001;
                return;
            }
        }
    }

    public static void applyMode(byte code, Node mp) {
        if (Game.isEnabled((Node) ((Node) Game.root().slots[12]).slots[11])) {
            // When the global setting is enabled codes move up by 2, so codes 1 and 2 select speed
            // 99 only when the setting is off.
            code = (byte) (code + 2);
        }
        int spd = ((code == 0x0001) || (code == 0x0002)) ? 99 : 53;
        Node res = null;
        res = (Node) mp.slots[7];
        applySetting(Game.getTarget((Node) mp.slots[7]), (short) spd, res);
        Support.setState(code, mp);
    }

    public static ByteString charText(byte code) {
        ByteString t = null;
        byte[] arr = new byte[2];
        arr[0] = code;
        // A trailing zero ends the one-character string, as lengthOf expects.
        arr[1] = 0;
        t = new ByteString(arr);
        return t;
    }

    public static int[] newIntArray(int i) {
        int[] arr = new int[i];
        for (int k = 0; k < i; k++) {
            arr[k] = 0;
        }
        return arr;
    }

    public static void toLowerCase(ByteString text) {
        int len = lengthOf(text.bytes);
        for (int k = 0; k < len; k++) {
            byte ch = (byte) text.bytes[k];
            if (ch >= 'A' && ch <= 'Z') {
                ch += 'a' - 'A';
                text.bytes[k] = (byte) ch;
            } else if ((ch & 0xff) >= 0xc0 && (ch & 0xff) <= 0xd6) {
                ch += 0xe0 - 0xc0;
                text.bytes[k] = (byte) ch;
            } else if ((ch & 0xff) >= 0xd8 && (ch & 0xff) <= 0xde) {
                ch += 0xf8 - 0xd8;
                text.bytes[k] = (byte) ch;
            }
        }
    }

    public static int getSoundId(Node command) {
        switch (command.kind) {
            case 36:
                switch ((byte) command.state) {
                    case 11:
                        return 5;
                    default:
                        return 2;
                }
            case 27:
                return (Support.isFlagSet((Node) ((Node) Game.root().slots[12]).slots[11])) ? 2 : 0;
            case 105:
                // Kind 105 takes the sound of the node in slot 6.
                return getSoundId((Node) command.slots[6]);
            case 71:
                return 0;
            default:
                return 2;
        }
    }

    public static Node createForId(int pos, Node evt) {
        Node result = null;
        switch (pos) {
            case -75:
                result = new Node(93);
                break;
            case -38:
                result = new Node(21, 1638450, 12);
                break;
            case -28:
                result = new Node(13, 1572912, 79);
                break;
            case -27:
                result = new Node(10, 1507374, 32);
                break;
            case -26:
                result = new Node(17, 1409067, 89);
                break;
            case -22:
                result = new Node(12, 1212453, 34);
                break;
            case -21:
                result = new Node(14, 1245222, 44);
                break;
            case -20:
                result = new Node(16, 1277991, 181);
                break;
            case -18:
                result = new Node(29, 1474605, 91);
                break;
            case -17:
                result = new Node(11, 1179684, 163);
                break;
            case -16:
                result = new Node(9, 1146915, 135);
                break;
            case -15:
                result = new Node(4, 1015839, 4200, 0);
                break;
            case -14:
                result = new Node(6, 1310760, 193);
                break;
            case -7:
                result = new Node(15, 1081377, 66);
                break;
            case -6:
                result = new Node(7, 1081377, 66);
                break;
            case -3:
                result = new Node(2, 1048608, 3000, 19);
                break;
            // Ids without a fixed mapping are built by Support.create.
            default:
                result = Support.create(pos, evt);
                break;
        }
        return result;
    }

    public static Node getSlotFrom(int mask, Node[] slots) {
        Node n = Actions.findChild(mask, (Node) slots[0]);
        return n;
    }

}
