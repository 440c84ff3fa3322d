import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ArrayUtil {

	public static Entity getPlayerHolder (Entity obj) {
        return (Entity)obj.slots[28];
    }
	
    /**
     * Intersects the rectangle with the viewport. The viewport left edge is limit and its width is
     * state; the top edge is phase and its height is offset. Example: viewport limit=10, state=100
     * with rect x=0, width=50 gives x=10, width=40. A rectangle fully outside the viewport yields
     * a negative width or height.
     */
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
        GameCore.fillRectangle(x, y, width, height, entity);
    }

    public static void setEnabledFlag (boolean enabled, Entity entity) {
        setShortAt(4, (short)(enabled ? 1 : 0), entity);
    }

    /**
     * Runs under the shared lock. On any failure the partly built player is closed and slot 2 is
     * cleared, so slot 2 is either a realized player or null. The return value reports which.
     */
    public static boolean realizePlayer (Entity holderEntity) {
        acquireLock();
        try {
            Entity audioHolder = (Entity)holderEntity.slots[0];
            Player player = Manager.createPlayer(new ByteArrayInputStream((byte[])audioHolder.slots[0]), (String)holderEntity.slots[1]);
            holderEntity.slots[2] = player;
            ((Player)holderEntity.slots[2]).realize();
        }
        catch (Throwable error) {
            if ((Player)holderEntity.slots[2] != null) {
                ((Player)holderEntity.slots[2]).close();
            }
            holderEntity.slots[2] = null;
        }
        // The lock is released on both paths because the catch swallows every Throwable.
        BitWriter.releaseLock();
        if ((Player)holderEntity.slots[2] != null) {
            return true;
        }
        return false;
    }

    public static short[] getShortTable (Entity entity) {
        return ChunkUtil.toShortTable(GameCore.computeSize(entity), ChunkUtil.getTableOffset(entity));
    }

    public static void resetSession (Entity player) {
        Entity aux1 = BitWriter.getMainEntity();
        Entity aux2 = (Entity)aux1.slots[12];
        Entity aux3 = (Entity)aux2.slots[14];
        BitWriter.clearEntity(aux3);
        GameCore.flushPending(aux3);
        GameCore.appendTo(null, aux3);
        aux1 = BitWriter.getMainEntity();
        aux2 = (Entity)aux1.slots[12];
        aux3 = (Entity)aux2.slots[0];
        clearRange((byte)5, 3, aux3);
        releaseRange((Entity[])player.slots[2], 4, player);
    }

    public static Entity getCurrentItem (Entity entity) {
        return ((Entity[])entity.slots[7])[defaultSpan()];
    }

    public static void processNode (Entity obj) {
        Entity tmp;
        if (obj.kind != 36) {
            obj = (Entity)obj.slots[6];
            processNode(obj);
        } else {
        	tmp = (Entity)obj.slots[1];
            Entity targetEntity = getPlayerHolder(tmp);
            BitWriter.setOption(BitWriter.lookupIndex(((Entity)((Entity)obj.slots[3]).slots[1]), ((Entity)((Entity)obj.slots[2]).slots[19])), false, targetEntity);
        }
    }

    private static void loadTable(Entity entity, Entity src) {
        int i;
        for (i = 0; i < GameCore.getIntAt(2, src); ++i) {
            Entity element = ((Entity[])src.slots[1])[i];
            copyState(entity, element);
        }
        for (i = 0; i < GameCore.getIntAt(2, src); ++i) {
            int j = 0;
            while (j < GameCore.getIntAt(2, src)) {
                ((int[][])src.slots[3])[j][i] = BitWriter.readInt(entity);
                ++j;
            }
            ((int[])src.slots[2])[i] = BitWriter.readInt(entity);
        }
        BitWriter.setIntAt(3, BitWriter.readInt(entity), src);
        BitWriter.setIntAt(0, BitWriter.readInt(entity), src);
        int level = GameCore.readByte(entity);
        BitWriter.setIntAt(1, level, src);
    }

    /**
     * Example: extractBits(0x30, 0x30, 4) = 3.
     */
    public static int extractBits (int n, int mask, int offset) {
        return (n & mask) >>> offset;
    }

    public static void clearLinks (Entity entity) {
        BitWriter.unlink(entity);
        Entity list = (Entity)entity.slots[14];
        if (list != null) {
            Entity root = (Entity)list.slots[4];
            BitWriter.link((Entity)entity.slots[13], root);
            BitWriter.release(list);
        }
        if ((Entity)entity.slots[15] != null) {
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
        byte flags = (byte)ChunkUtil.getFieldAt(3, entity);
        if ((flags & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    public static void attachSource (Entity entity, Entity parent) {
        parent.slots[3] = entity;
        if ((Entity)parent.slots[3] != null && parent.count == 0 && ChunkUtil.getFieldAt(0, parent) == 0) {
            GameCore.setPosition(((Entity)parent.slots[3]).layer, ((Entity)parent.slots[3]).timer, parent);
        }
    }

    public static boolean isTimerSet (Entity obj) {
        if (obj.timer != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * The minimum capacity is three times n2 and never below the current count. On growth the new
     * size is at least the current size plus the increment in int field 0. Only the first field-1
     * elements are copied over. Field 1 ends up set to the requested count.
     */
    private static void ensureSize (Entity entity, int n2) {
        int count = getCount(entity);
        n2 *= 3;
        if (count <= n2) {
            count = n2;
        }
        int size = n2 = count;
        int current = ArrayUtil.getCount(entity);
        if (current < count) {
            // Small growths are rounded up to one full increment, so repeated small requests do
            // not reallocate every time.
            if (count - current < GameCore.getIntAt(0, entity)) {
                size = current + GameCore.getIntAt(0, entity);
            }
            int[] array = new int[size];
            int n3 = 0;
            while (n3 < GameCore.getIntAt(1, entity)) {
                array[n3] = ((int[])entity.slots[1])[n3];
                ++n3;
            }
            entity.slots[1] = array;
        }
        BitWriter.setIntAt(1, n2, entity);
    }

    public static boolean isFlag4Set (Entity entity) {
        if (ChunkUtil.getFieldAt(4, entity) != 0) {
            return true;
        }
        return false;
    }

    public static void setOffsetLimit (short x, short y, Entity entity) {
        // Repaints before and after the change so that both the old and new regions are redrawn.
        if (entity.kind != 23) {
            repaintRegion(entity);
            entity.offset = x;
            entity.limit = y;
            GameCore.checkCounter(entity);
            repaintRegion(entity);
        } else {
            Entity node = (Entity)getItem(0, (Entity)((Entity)entity.slots[0]).slots[1]);
            setOffsetLimit(x, y, node);
        }
    }

    public static boolean isFlag5Set (Entity entity) {
        if (ChunkUtil.getFieldAt(5, entity) != 0) {
            return true;
        }
        return false;
    }

    public static void applyIfNotBusy (int n, boolean b, Entity entity) {
        Entity aux1 = BitWriter.getMainEntity();
        Entity aux2 = (Entity)aux1.slots[12];
        Entity aux3 = (Entity)aux2.slots[8];
        Entity broadcastTarget = GameCore.getChildItem(aux3);
        if (broadcastTarget.layer == 0) {
        	BitWriter.setOption(n, b, entity);
        }
    }

    /**
     * Bakery-style mutual exclusion for up to three threads, indexed by indexOfThread. It is
     * re-entrant: a thread whose depth is already above zero skips the ticket wait and only bumps
     * its depth. Every call must be paired with BitWriter.releaseLock().
     */
    public static void acquireLock () {
        int n = GameCore.indexOfThread(Thread.currentThread());
        if (ChunkUtil.depth[n] <= 0) {
            // While busy[n] is true, other threads wait before comparing tickets, so they never
            // read a half-chosen ticket.
            ChunkUtil.busy[n] = true;
            int n2 = 0;
            int i = 3;
            while (--i >= 0) {
                if (ChunkUtil.tickets[i] > n2) {
                    n2 = ChunkUtil.tickets[i];
                }
            }
            // The ticket is one more than the largest ticket held, so a thread that arrives later
            // is served later.
            ChunkUtil.tickets[n] = n2 + 1;
            ChunkUtil.busy[n] = false;
            int j = 0;
            while (j < 3) {
                // Waits until thread j has finished choosing its ticket.
                while (ChunkUtil.busy[j]) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex) {
                    }
                }
                // Waits while j holds a smaller ticket. On equal tickets the lower thread index
                // wins, so two threads never both proceed.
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
        // The depth count is raised on both the first and the nested acquire.
        final short[] depth = ChunkUtil.depth;
        final int n3 = n;
        ++depth[n3];
    }

    public static void resetState (Entity entity) {
        if (entity.timer == 0) {
            return;
        }
        short n = 0;
        while (n < 14) {
            if (n < 4) {
                ((ByteBuffer[])entity.slots[7])[n].value = 0;
                ((ByteBuffer[])entity.slots[6])[n].value = 0;
            }
            ((ByteBuffer[])entity.slots[5])[n].value = 0;
            ++n;
        }
        BitWriter.setIntAt(0, 0, (Entity)entity);
        BitWriter.setIntAt(1, 0, (Entity)entity);
        entity.timer = 0;
    }

    public static void checkCompletion (Entity entity) {
        int n = ((ByteRange)entity.slots[10]).mode;
        if (n == 2 || n == 3 || n == 4) {
            int n2 = 0;
            if (n == 4) {
                n2 = GameCore.getIntAt(1, entity);
            }
            // mode 4 counts field 1 as already done. Completion (mode 5) is reached when the
            // remainder is zero, or when the remainder plus field 1 is zero.
            int n3 = GameCore.getIntAt(2, entity) - (((ByteRange)entity.slots[10]).total - n2);
            if (n3 + GameCore.getIntAt(1, entity) == 0 || n3 == 0) {
                ((ByteRange)entity.slots[10]).mode = 5;
            }
        }
    }

    public static short getLayer (Entity entity) {
        return entity.layer;
    }

    /**
     * The counter is clamped to ±2,140,000,000 after the add. As long as each step n2 stays below
     * about 7.4 million, the int never wraps past Integer.MAX_VALUE before the clamp applies.
     */
    public static void addToCount (byte n, int n2, Entity entity) {
        if (ChunkUtil.isPrimary(entity)) {
            final int[] value = (int[])entity.slots[4];
            final int value2 = n;
            value[value2] += n2;
            if (((int[])entity.slots[4])[n] >= 2140000000) {
            	((int[])entity.slots[4])[n] = 2140000000;
            }
            else if (((int[])entity.slots[4])[n] <= -2140000000) {
            	((int[])entity.slots[4])[n] = -2140000000;
            }
        }
        else {
            final int[] value3 = (int[])entity.slots[5];
            final int value4 = n;
            value3[value4] += n2;
            if (((int[])entity.slots[5])[n] >= 2140000000) {
            	((int[])entity.slots[5])[n] = 2140000000;
            }
            else if (((int[])entity.slots[5])[n] <= -2140000000) {
            	((int[])entity.slots[5])[n] = -2140000000;
            }
        }
    }

    public static int getCountFour (Entity entity) {
        return GameCore.getIntAt(4, entity);
    }

    public static boolean checkBalance (boolean b, Entity entity) {
        int maxCount;
        if (b) {
            maxCount = GameCore.getLastIndex(entity);
        }
        else {
            Entity aux1 = BitWriter.getMainEntity();
            Entity aux2 = (Entity)aux1.slots[12];
            Entity aux3 = (Entity)aux2.slots[2];
            maxCount = GameCore.getIntAt(0, aux3);
        }
        if (maxCount - nextRandom(ChunkUtil.useNarrowRandom((Entity)entity.slots[1])) == 0) {
            return true;
        }
        return false;
    }

    public static short getStatus (Entity entity) {
    	return BitWriter.readStatus(entity);
    }

    public static void applyLevel (byte mask, Entity entity) {
        Entity idxNode;
        // Bits 4..5 of mask select the type 0..3, and bits 0..3 select the index.
        setShortAt(1, (short)((mask & 0x30) >> 4), entity);
        GameCore.dispatchByType((byte)((mask & 0x30) >> 4), entity);
        int v1 = mask & 0xF;
        idxNode = (Entity)entity.slots[9];
        GameCore.selectIndex(v1, idxNode);
        Entity node = (Entity)entity.slots[8];
        int v4 = (byte)ChunkUtil.getFieldAt(1, entity);
        GameCore.selectIndex(v4, node);
    }

    /**
     * Singly linked queue: slot 2 is the head and slot 1 the tail. Removing the last node clears
     * both. Field 0 counts the nodes, and an empty queue is left unchanged.
     */
    public static void popHead (Entity listEntity) {
    	Entity head = (Entity)listEntity.slots[2];
        if (head != null) {
            if (head == (Entity)listEntity.slots[1]) {
                listEntity.slots[2] = null;
                listEntity.slots[1] = null;
            }
            else {
                listEntity.slots[2] = (Entity)head.slots[1];
                head.slots[1] = null;
            }
            BitWriter.setIntAt(0, GameCore.getIntAt(0, listEntity) - 1, listEntity);
        }
    }

    /**
     * The node is moved only when slots 3 and 4 of slot 1 differ. It is then made the new slot-4
     * entry, with its slot 0 pointing to the old entry. The region is repainted in both cases.
     */
    public static void rotateLink (Entity entity) {
    	Entity aux3 = (Entity)entity.slots[1];
        if (aux3.slots[3] != aux3.slots[4]) {
            BitWriter.unlinkNode(entity, aux3);
            entity.slots[0] = (Entity)aux3.slots[4];
            aux3.slots[4] = entity;
        }
        repaintRegion(entity);
    }

    /**
     * Copies into slot 1 at the write position held in field 1, then advances it. When the
     * position passes field 2, fields 2 and 3 are raised to it. The array must have room, or
     * arraycopy throws.
     */
    public static int appendData (byte[] src, int length, Entity dst) {
        System.arraycopy(src, 0, (byte[])dst.slots[1], GameCore.getIntAt(1, dst), length);
        BitWriter.setIntAt(1, GameCore.getIntAt(1, dst) + length, dst);
        if (GameCore.getIntAt(1, dst) > GameCore.getIntAt(2, dst)) {
            BitWriter.setIntAt(2, GameCore.getIntAt(1, dst), dst);
            BitWriter.setIntAt(3, GameCore.getIntAt(1, dst), dst);
        }
        return length;
    }

    public static void setShortAt (int index, short value, Entity entity) {
    	final int value2 = index;
    	
        ((short[])entity.slots[2])[value2] = value;
    }

    public static void resetAll (Entity manager) {
        int i;
        BitWriter.setIntAt(0, 0, manager);
        BitWriter.clearBuffer(manager);
        int j = 0;
        while (j < GameCore.getIntAt(2, manager)) {
            ((int[])manager.slots[2])[j] = 0;
            ++j;
        }
        i = 0;
        while (i < GameCore.getIntAt(2, manager)) {
        	GameCore.resetState2(((Entity[])manager.slots[1])[i]);
            ++i;
        }
    }

    public static boolean hasEntry (Entity entity) {
        if (getLine(entity) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Walks the parent chain; an entity also counts as contained in itself.
     */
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
            GameCore.refreshSlot2(value, tmp);
        } else if (ChunkUtil.isReady((Entity)handler.slots[0])) {
            tmp = (Entity)handler.slots[1];
            ChunkUtil.sendEvent((byte)2, tmp);
        }
    }

    public static void playIfFlagged (Entity entity) {
        int flags = ChunkUtil.getFieldAt(1, (Entity)entity.slots[16]);
        if (flags != 0) {
            Entity manager = BitWriter.getMainEntity();
            BitWriter.setFlagByte((byte)26, (byte)1, (Entity)((Entity)manager.slots[12]).slots[0]);
        }
    }

    /**
     * Needs a 0 byte in the array; without one the loop runs past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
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
        BitWriter.setIntAt(1, 3, (Entity)entity.slots[6]);
        if ((Entity)entity.slots[2] != null) {
            Entity target = (Entity)entity.slots[2];
            ChunkUtil.refresh(target);
        }
    }

    /**
     * Skips forward through the ring twice past nodes whose state is 0 and returns the second
     * hit's index in the container, or -1. If no node in the ring has a nonzero state, the loop
     * never ends.
     */
    public static int indexOfEntry (Vector container, Entity parent) {
    	Entity node = (Entity)parent.slots[4];
        int i = 0;
        while (i < 2) {
            for (node = BitWriter.nextInRing(node, (Entity)parent.slots[8]); ChunkUtil.getNodeState(node) == 0; node = BitWriter.nextInRing(node, (Entity)parent.slots[8])) { }
            ++i;
        }
        return container.indexOf(node);
    }

    public static int getIntValue (int index, Entity entity) {
        return ((int[])entity.slots[4])[index];
    }

    public static ByteString buildLabel (int index, Entity entity) {
        ByteString label = new ByteString(ChunkUtil.toBytes("[CHIPS]"));
        ByteString raw = new ByteString((ByteString)getItem(index, (Entity)entity.slots[6]));
        GameCore.replaceFirst(raw, label, new ByteString(GameCore.getIntAt(5, (Entity)entity.slots[18])));
        return raw;
    }

    public static void setActiveState (boolean enabled, Entity entity) {
        if (entity.kind != 48) {
            // Deactivation runs only on an actual change to false, so a repeated false does not
            // call onDeactivate again.
            if (entity.timer != (short)(enabled ? 1 : 0)) {
                entity.timer = (short)(enabled ? 1 : 0);
                if (!enabled) {
                    ChunkUtil.onDeactivate(entity);
                }
            }
        }
        else {
        	BitWriter.setEnabled(enabled, (Entity)entity.slots[0]);
            setState(enabled, (Entity)entity.slots[0]);
        }
    }

    public static void initNewRoot (Entity container) {
        Entity template = GameCore.getTemplate(1114146);
        container.slots[12] = (Entity)getItem(26, (Entity)template.slots[1]);
        Entity selection = (Entity)container.slots[12];
        Entity node = ChunkUtil.getChildAt(0, BitWriter.getMainEntity());
        BitWriter.link(node, selection);
        GameCore.destroyRecursive(template);
    }

    public static void clearRange (byte start, int count, Entity entity) {
        byte i = start;
        // Non-null entries in [start, start+count) are removed and then cleared.
        while (i < start + count) {
            if (((Entity[])entity.slots[0])[i] != null && ((Entity[])entity.slots[0])[i] != null) {
                removeEntry(i, entity);
                ((Entity[])entity.slots[0])[i] = null;
            }
            ++i;
        }
    }

    public static void setLevelByValue (Entity entity) {
        byte value;
        // Only the values 500, 1000 and 2000 map to a specific level; everything else uses 25.
        switch (GameCore.getIntAt(0, entity)) {
            case 500: {
                value = 5;
                break;
            }
            case 1000: {
                value = 4;
                break;
            }
            case 2000: {
                value = 3;
                break;
            }
            default: {
                value = 25;
                break;
            }
        }
        Entity root = BitWriter.getMainEntity();
        Entity handler = (Entity)root.slots[12];
        Entity subHandler = (Entity)handler.slots[14];
        ChunkUtil.setLevel(value, false, subHandler);
    }

    /**
     * When timer is nonzero, each base coordinate gets the matching delta from coords[4..7] added
     * before the narrowing to short.
     */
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
            GameCore.refreshSlot2(GameCore.getCurrentByte(current), container);
            current = next;
        }
    }

    public static void refreshIfPaid (Entity obj) {
        Entity aux1 = BitWriter.getMainEntity();
        Entity aux2 = (Entity)aux1.slots[12];
        Entity aux3 = (Entity)aux2.slots[0];
        if (ChunkUtil.hasItem((byte)4, aux3) || ChunkUtil.isPending((byte)4, aux3)) {
        	ChunkUtil.refreshView(obj);
        }
        BitWriter.setFlagByte((byte)4, (byte)1, aux3);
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

    /**
     * Looks for the next node in state 1 after the head. It stops when it wraps back to the head,
     * so it returns the head if no other node qualifies.
     */
    public static Entity findNextNode (Entity entity) {
        Entity head = (Entity)entity.slots[1];
        Entity next = BitWriter.nextInRing(head, (Entity)entity.slots[8]);
        while (ChunkUtil.getNodeState(next) != 1) {
            next = BitWriter.nextInRing(next, (Entity)entity.slots[8]);
            if (next == head) {
                break;
            }
        }
        return next;
    }

    /**
     * The result is cached in localeCode, so the property is read only while the code is still 0.
     * Code 1 means no match: "auto-" prefixed values are then parsed from offset 5, and a final 1
     * falls back to 2.
     */
    public static short getLocaleCode () {
        if (ChunkUtil.localeCode != 0) {
            return ChunkUtil.localeCode;
        }
        ByteString key = new ByteString(BitWriter.readProperty(ChunkUtil.toBytes("Force-Locale")));
        ChunkUtil.localeCode = parseLocale(key);
        if (ChunkUtil.localeCode == 2) {
            return ChunkUtil.localeCode;
        }
        if (ChunkUtil.localeCode == 1) {
            ChunkUtil.localeCode = 1;
        }
        ChunkUtil.localeCode = GameCore.findMatchingCode(ChunkUtil.localeCode);
        if (ChunkUtil.localeCode == 1) {
            ByteString prefix = GameCore.substring(0, 5, key);
            if (bytesEqual(ChunkUtil.toBytes("auto-"), prefix)) {
                ChunkUtil.localeCode = GameCore.findMatchingCode(parseLocale(GameCore.substring(5, -1, key)));
            }
        }
        if (ChunkUtil.localeCode == 1) {
            ChunkUtil.localeCode = 2;
        }
        return ChunkUtil.localeCode;
    }

    /**
     * Linear congruential step with multiplier 214013 and increment 2531011. The narrow mode uses
     * 32-bit int arithmetic and returns bits 16..30, giving 0..32767. The wide mode computes in
     * long, returns bits 32 and up masked to non-negative, and stores only the low 32 bits back as
     * the next seed.
     */
    public static int nextRandom (boolean narrow) {
        int seedVal = GameCore.getIntAt(0, ChunkUtil.seed);
        int result;
        if (!narrow) {
            // seedVal * 214013L is a long product, so the high bits survive for the shift by 32.
            long seedLong = seedVal * 214013L + 2531011L;
            result = (int)(seedLong >> 32) & Integer.MAX_VALUE;
            BitWriter.setIntAt(0, (int)seedLong, ChunkUtil.seed);
        } else {
            seedVal = seedVal * 214013 + 2531011;
            result = seedVal >> 16 & 0x7FFF;
            BitWriter.setIntAt(0, seedVal, ChunkUtil.seed);
        }
        return result;
    }

    public static boolean isTerminal (Entity entity) {
        if (entity.kind != 36) {
            if (BitWriter.getType((Entity)entity.slots[6]) == 4) {
                return isTerminal((Entity)entity.slots[6]);
            }
            return false;
        }
        if ((byte)entity.state == 3) {
            return true;
        }
        return false;
    }

    /**
     * Standard reflected CRC-32 (IEEE polynomial 0xEDB88320). The 256-entry table is rebuilt on
     * every call, so each call costs 2048 shift steps before any data is read. Precondition: start
     * + length must not exceed data.length.
     */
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
            // The byte is sign-extended to long before the XOR, but the & 0xFF keeps only the low
            // 8 bits, so negative bytes still index 0..255.
            crc = table[(int)((crc ^ (long)data[i]) & 0xFF)] ^ crc >> 8;
        }
        // Final inversion; the result always fits in 32 bits (0..0xFFFFFFFF) held in a long.
        crc ^= 0xFFFFFFFFL;
        return crc;
    }

    /**
     * When input is given, output must already hold at least 41 + input.length bytes. Bytes 33..36
     * receive a big-endian 32-bit length of input.length - 4, with the upper two bytes always
     * zero. The 4-byte tag is written at 37 and the data at 41. The length is limited to 16 bits,
     * so input above 65539 bytes is truncated.
     */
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
        // layer and timer receive the decoded width and height.
        destination.layer = (short)image.getWidth();
        destination.timer = (short)image.getHeight();
        destination.slots[1] = image;
    }

    /**
     * Every exit must release the lock exactly once. The early return releases it itself, and a
     * Throwable from stop() falls through to the final release. offset becomes 1 only after stop()
     * returns normally.
     */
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

    private static void setLimit (short n, Entity entity) {
        short which;
        // Clamps offset to 0..255.
        if (n > 255) {
            which = 255;
        }
        else {
            which = n;
        }
        n = which;
        if (which < 0) {
            n = 0;
        }
        entity.offset = n;
        entity.limit = getOffset(entity);
        int i = 0;
        while (i < 1) {
            BitWriter.refreshRegion(((Entity[])entity.slots[1])[i]);
            ++i;
        }
    }

    public static Entity getCurrentRoot () {
    	Entity aux1 = BitWriter.getMainEntity();
        Entity aux2 = (Entity)aux1.slots[12];
        Entity aux3 = (Entity)aux2.slots[8];
        Entity aux4 = (Entity)aux3.slots[2];
        return aux4;
    }

    public static int filterByte (byte n, Entity entity) {
        byte yes;
        if (n != -1) {
        	Entity aux1 = BitWriter.getMainEntity();
            Entity aux2 = (Entity)aux1.slots[12];
            Entity aux3 = (Entity)aux2.slots[11];
            yes = n;
            if (BitWriter.isLocked(aux3)) {
                if (n == ArrayUtil.defaultSpan()) {
                    return yes;
                }
                else {
                    yes = 0;
                }
            }
        }
        else {
            yes = n;
        }
        return yes;
    }

    public static void setDirection (boolean forward, Entity entity) {
        if (ChunkUtil.getFieldAt(2, entity) == 0) {
            int idx;
            if (forward) {
                idx = 1;
            }
            else {
                idx = 2;
            }
            GameCore.selectIndex(idx, (Entity)entity.slots[8]);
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
        if ((Entity)entity.slots[15] != null) {
            ChunkUtil.dispose(null, ChunkUtil.getChildAt(0, ChunkUtil.getChildAt(3, (Entity)entity.slots[15])));
        }
        if ((Entity)entity.slots[12] != null) {
            GameCore.destroyRecursive((Entity)entity.slots[12]);
        }
    }

    public static short getOffset (Entity entity) {
        return entity.offset;
    }

    public static void applyToCurrent (boolean value) {
        Entity sharedBuffer = GameCore.getSharedBuffer();
        setActiveState(value, sharedBuffer);
    }
    
    /**
     * The multiplier starts at 10^digits and is divided once per character, so the last character
     * gets weight 1. Example: "42" gives digits=2, mul=100, then 4*10 + 2*1 = 42. A '-' only sets
     * the sign flag, so it must come first. More than nine digits overflows int.
     */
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
            	ChunkUtil.show(ChunkUtil.getCurrent());
            }
        }
        else {
            setVisibleFlag(value, (Entity)obj.slots[0]);
        }
    }
}
