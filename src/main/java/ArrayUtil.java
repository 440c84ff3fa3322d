import java.util.Vector;

public final class ArrayUtil {

    public static void setSpan(short lowerBound, Entity root) {
        if (root.kind != 120) {
            root.layer = lowerBound;
            return;
        }

        if (GameCore.findIndex(lowerBound, root) != -1) {
            root.timer = lowerBound;
        }
        else {
            root.timer = 11;
        }
    }

    public static int getslotId(Entity root) {
        if (root.kind != 17) {
            return root.slots[1] == null ? 0 : ((int[])root.slots[1]).length;
        }
        return GameCore.getIntAt(0, root);
    }

    public static int writeBytes(Entity root, int len, byte[] bytes, int offset) {
        GameCore.readFully(bytes, offset, len, (Entity)root.slots[2]);
        return offset + len;
    }

    public static void setEnabled(boolean enabled) {
        Entity typeRoot = (Entity)((Entity)BitWriter.current().slots[12]).slots[14];
        setEnabled(enabled, typeRoot);
    }

    public static byte defaultSpan() {
        return (byte)(BitWriter.isReady((Entity)((Entity)BitWriter.current().slots[12]).slots[11]) ? 1 : 4);
    }

    public static void addClamped(byte index, int delta, Entity root) {
        if (ChunkUtil.isFrozen(root)) {
            return;
        }

        int[] v = (int[])root.slots[3];
        v[index] += delta;

        // Clamps at plus or minus 2140000000, a little inside the int range. One addition of a
        // moderate delta lands within the limit and is pulled back, but a delta large enough to
        // wrap past the int range first is not caught.
        if (v[index] >= 2140000000) {
            v[index] = 2140000000;
        }
        else if (v[index] <= -2140000000) {
            v[index] = -2140000000;
        }
    }

    public static void addChild(Entity child, Entity parent) {
        if (parent.kind != 21) {
            if (!containsChild(child, parent)) {
                ((Vector)parent.slots[1]).addElement(child);
            }
        }
    }

    public static void applyToChildren(byte state, Entity root) {
        for (int i = 0; i < GameCore.getIntAt(0, root); i++) {
            BitWriter.setState(state, false, ((Entity[])root.slots[7])[(byte)i]);
        }
    }

    private static int findRootIndex(Entity root) {
        if (root.kind != 56) {
            // Walks up through slots[9] until it reaches a kind 56 entity. Returns -1 if the chain
            // ends first.
            return ((Entity)root.slots[9]) != null ? findRootIndex((Entity)root.slots[9]) : -1;
        }

        return GameCore.getIntAt(0, root);
    }

    public static void relayout(Entity root) {
        prepareLayout(root);
        GameCore.alignItem((Entity)root.slots[16]);
        GameCore.layoutRow((Entity)root.slots[17], GameCore.getIntAt(6, root));
        buildDescriptor(root);
    }

    public static void ensureCapacity(int index, TextBuffer buffer) {
        if (index + 1 > buffer.data.length) {
            byte[] old = buffer.data;
            // grow to the next multiple of 16 that holds the index
            buffer.data = new byte[(index + 1 >> 4) + 1 << 4];
            byte[] grown = buffer.data;
            // copy the old contents up to and including the zero terminator
            int pos = 0;
            // The copy stops at the first zero byte, so bytes after the terminator are left as
            // zero. The old array must hold a zero before its end, or the read runs past it.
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

    private static void setActive(boolean active, Entity root) {
        // Nothing runs unless the flag really changes. onActivated runs only on a change to
        // active, and always before onActiveChanged.
        if ((active ? 1 : 0) != root.activeFlag) {
            root.activeFlag = (short)(active ? 1 : 0);
            if (root.activeFlag != 0) {
                onActivated(root);
            }
            onActiveChanged(root);
        }
    }

    public static int getRecordCount(Entity root) {
        if (root.kind != 51) {
            return getRecordCount((Entity)root.slots[1]);
        }
        // each record takes eight shorts
        return ((short[])root.slots[0]).length >> 3;
    }

    public static boolean isLowerSide(boolean flag, byte side, Entity root) {
        int[] pair = GameCore.getPair(root);
        int lower;
        // On a tie, side 0 counts as the lower side.
        if (pair[0] <= pair[1]) {
            lower = 0;
        }
        else {
            lower = 1;
        }
        return lower == side;
    }

}
