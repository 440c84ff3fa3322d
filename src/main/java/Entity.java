/*
 * Builds every kind of game object in one class. Each constructor first calls Engine.init with a
 * numeric type id and sizing numbers, then fills that type's slots, short registers and ints
 * through State.setInt. The parameter list picks a family of types, and within a family the int
 * type argument picks the layout. Often several ids collapse onto one stored id, and unknown ids
 * fall to a default. Many types build child Entity objects and link them back, or read objects
 * that must already exist: BitWriter.getRoot(), Support.getRound(), ChunkUtil.getSoundBank() or
 * Engine.globals.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Generic game object: a type id, a few short registers and a bag of slots.
 * Each constructor sets the object up for one type.
 */
public final class Entity {
    /**
     * The ten short registers are public and constructors write them directly after Engine.init,
     * so any value set here replaces whatever Engine.init left. For example, type 61 ends with
     * timer 1 and type 203 with layer 11.
     */
    public short state;
    public short limit;
    public short timer;
    public short kind;
    /**
     * Each type keeps its fields here by index, with mixed contents: child Entity objects, Entity
     * arrays, primitive arrays, ByteString, ByteList and Vector. Readers must cast to whatever the
     * constructor stored at that index. In each constructor here, the second Engine.init argument
     * is larger than the highest slot index written afterwards; type 79 asks for 20 and writes
     * slot 19. The fifth argument likewise exceeds every State.setInt index used on this.
     */
    public Object[] slots;
    public short phase;
    public short index;
    public short offset;
    public short count;
    public short layer;

    /**
     * Builds the positioned types. Most cases pass x and y to Engine.setPair and write 2 into int
     * 5. Type 40 uses x as an array length and y as int 0, and type 56 stores x and y as ints. Any
     * id without a case, 201 included, falls to the default. The default stores id 201 with
     * setPair but never writes int 5, and that is what the new Entity(0, 0, 201) calls below
     * produce.
     */
    public Entity(int x, int y, int type) {
        switch (type) {
            case 2:
                Engine.init((short) 2, 17, 0, -1, 6, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                return;
            case 12:
                // Type 12 takes exactly the same steps as type 2; only the stored id differs.
                Engine.init((short) 12, 17, 0, -1, 6, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                return;
            case 18:
                {
                    Engine.init((short) 18, 18, 0, -1, 10, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    // Slot 17 is cleared before the children are built. Slot 2 gets a type 199
                    // child and slot 15 a type 190 child, the same pair that types 44, 89, 135 and
                    // 181 add.
                    slots[17] = null;
                    // new Entity(199) goes through the single-int constructor, so the child stores
                    // id 199 and holds no data of its own yet.
                    slots[2] = new Entity(199);
                    slots[15] = new Entity(190);
                    return;
                }
            case 30:
                Engine.init((short) 30, 17, 0, -1, 8, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                return;
            case 32:
                Engine.init((short) 32, 19, 0, -1, 9, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                // Type 32 only clears slot 18 and builds no children, unlike its neighbours.
                slots[18] = null;
                return;
            case 34:
                Engine.init((short) 34, 18, 0, -1, 7, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                return;
            case 40:
                // Type 40 skips setPair. y becomes int 0 and x becomes the length of an int array
                // in slot 1.
                Engine.init((short) 40, 2, 0, -1, 2, 0, 0, -1, this);
                slots[1] = null;
                State.setInt(0, y, this);
                // With x of 0, slot 1 stays null rather than holding an empty array. A negative x
                // would make new int[x] throw NegativeArraySizeException.
                if (x != 0) {
                    slots[1] = new int[x];
                }
                return;
            case 44:
                {
                    Engine.init((short) 44, 17, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    slots[2] = new Entity(199);
                    slots[15] = new Entity(190);
                    return;
                }
            case 56:
                // Type 56 stores x, y and -1 as ints 0, 1 and 2. The four-int constructor builds
                // the same id with a caller-chosen int 2, and the (Entity, int) constructor copies
                // all three ints from a source.
                Engine.init((short) 56, 1, 0, -1, 3, 0, 0, -1, this);
                State.setInt(0, x, this);
                State.setInt(1, y, this);
                State.setInt(2, -1, this);
                return;
            case 66:
                {
                    Engine.init((short) 66, 17, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    slots[2] = new Entity(199);
                    return;
                }
            case 72:
                Engine.init((short) 72, 18, 0, -1, 7, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                return;
            case 79:
                Engine.init((short) 79, 20, 0, -1, 9, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                // Slot 19 is cleared before slot 16 receives the type 201 child.
                slots[19] = null;
                // The choice the handler reads on code -71: int 2 is the style of its dialog.
                slots[16] = new Entity(0, 0, 201);
                return;
            case 89:
                {
                    // Type 89 matches type 44 apart from the stored id and the larger slot count
                    // passed to Engine.init.
                    Engine.init((short) 89, 20, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    slots[2] = new Entity(199);
                    slots[15] = new Entity(190);
                    return;
                }
            case 91:
                {
                    // Type 91 writes 4 into int 5 where the other positioned types write 2, and it
                    // also sets limit and layer.
                    Engine.init((short) 91, 33, 0, -1, 6, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    limit = 0;
                    layer = 1;
                    // This reads slot 12 of BitWriter.getRoot() and then slot 0 of that object. Both must
                    // already exist, so the root has to be set up before any type 91 is created.
                    slots[16] = ((Entity) BitWriter.getRoot().slots[12]).slots[0];
                    State.setInt(5, 4, this);
                    slots[2] = new Entity(199);
                    return;
                }
            case 126:
                Engine.init((short) 126, 16, 0, -1, 6, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                State.setInt(5, 2, this);
                return;
            case 135:
                {
                    Engine.init((short) 135, 18, 0, -1, 9, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    // layer starts at -1 and int 8 at 0; type 135 asks Engine.init for 9 ints, so
                    // int 8 is its last one.
                    layer = -1;
                    State.setInt(8, 0, this);
                    // The choice the handler reads on code -97: int 2 is 1 when the option is on.
                    slots[16] = new Entity(0, 0, 201);
                    slots[2] = new Entity(199);
                    slots[15] = new Entity(190);
                    return;
                }
            case 163:
                {
                    Engine.init((short) 163, 25, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    // Slots 17, 18 and 19 take entries 0, 2 and 11 of the object in root slot 12.
                    // As with type 91, the root and that object must exist first. The slots hold
                    // references to those same objects, so later changes made through root slot 12
                    // show here.
                    slots[17] = ((Entity) BitWriter.getRoot().slots[12]).slots[0];
                    layer = 1;
                    slots[18] = ((Entity) BitWriter.getRoot().slots[12]).slots[2];
                    slots[19] = ((Entity) BitWriter.getRoot().slots[12]).slots[11];
                    // Type 163 ends with phase and limit at -1 and layer at 1, and it writes no
                    // children.
                    phase = -1;
                    limit = -1;
                    return;
                }
            case 181:
                {
                    Engine.init((short) 181, 17, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    // This ORs bit 0x20 into int 5 after the plain 2 is written. If
                    // GameCore.getIntAt reads back what State.setInt stored, int 5 ends as 2 |
                    // 0x20 = 34. The two calls must stay in this order, or the later plain write
                    // would drop the bit.
                    State.setInt(5, GameCore.getIntAt(5, this) | 0x20, this);
                    slots[2] = new Entity(199);
                    slots[15] = new Entity(190);
                    return;
                }
            case 193:
                {
                    Engine.init((short) 193, 17, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(5, 2, this);
                    // Type 193 adds only the type 190 child in slot 15 and leaves slot 2 without a
                    // type 199 child.
                    slots[15] = new Entity(190);
                    return;
                }
            default:
                // Any other id, including 201, gets setPair but no int 5 write, so its int 5 keeps
                // whatever Engine.init left.
                Engine.init((short) 201, 14, 0, -1, 6, 0, 0, -1, this);
                Engine.setPair(x, y, this);
                return;
        }
    }

    /**
     * Builds the types that need only their id. Several case lists share one stored id, so an
     * object made here can carry a different id from the one requested. Ids with no case become
     * type 208.
     */
    public Entity(int type) {
        switch (type) {
            case 0:
            case 2:
            case 12:
            case 18:
            case 19:
            case 30:
            case 31:
            case 32:
            case 34:
            case 44:
            case 66:
            case 72:
            case 79:
            case 89:
            case 91:
            case 126:
            case 135:
            case 159:
            case 163:
            case 181:
            case 193:
            case 201:
                // All of these ids, including positioned ones such as 18, 44 and 135, store 159
                // with no slots. Their full layouts come only from the (x, y, type) constructor.
                Engine.init((short) 159, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 1:
                Engine.init((short) 1, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 3:
                Engine.init((short) 3, 3, 0, -1, 1, 0, 0, -1, this);
                // Type 3 starts with limit at 255. Its owner, type 64, creates one of these for
                // its single child.
                limit = 255;
                return;
            case 4:
                Engine.init((short) 4, 4, 0, -1, 1, 0, 0, -1, this);
                // Types 4 and 85 both finish with State.resetCell after Engine.init.
                State.resetCell(this);
                return;
            case 6:
                Engine.init((short) 6, 10, 0, -1, 1, 0, 0, -1, this);
                // Type 6 clears slots 5, 6 and 7 and sets int 0 to -1; it fills no other slots.
                slots[7] = null;
                slots[5] = null;
                slots[6] = null;
                State.setInt(0, -1, this);
                return;
            case 7:
                {
                    Engine.init((short) 7, 2, 0, -1, 4, 0, 0, -1, this);
                    State.setInt(1, 0, this);
                    // Slot 1 takes entry 11 of the object in root slot 12, so the root must be
                    // ready before a type 7 exists. Type 60 creates a type 7 in its slot 14, so a
                    // type 60 needs the root ready too.
                    slots[1] = ((Entity) BitWriter.getRoot().slots[12]).slots[11];
                    return;
                }
            case 8:
            case 59:
            case 101:
            case 127:
            case 134:
            case 169:
                // Ids 8, 59, 101, 127, 134 and 169 all store 101 here. Ids 8, 127 and 169 get
                // their own layouts from the (byte, int) constructor, 59 from (Entity, int), and
                // 134 from (Entity, int, int).
                Engine.init((short) 101, 5, 1, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                // index is set after Logic.initDefaults, so any value that call left in index is
                // overwritten with -1. Types 70, 73, 88, 171, 174 and 192 follow the same order.
                index = -1;
                return;
            case 10:
                {
                    Engine.init((short) 10, 8, 0, -1, 1, 0, 0, -1, this);
                    // Vector(0, 32) starts with capacity 0 and grows by 32 elements each time it
                    // fills.
                    slots[6] = new Vector<>(0, 32);
                    return;
                }
            case 14:
                Engine.init((short) 14, 11, 6, 2, 2, 5, 0, -1, this);
                // Types 14 and 125 both pass to Logic.initScreen after Engine.init with 6, 2, 2, 5
                // as the third to sixth arguments.
                Logic.initScreen(this);
                return;
            case 20:
            case 35:
            case 43:
            case 47:
            case 75:
            case 77:
            case 80:
            case 82:
            case 84:
            case 96:
            case 119:
            case 124:
            case 130:
            case 157:
            case 196:
                // All these ids store the empty type 80. Most of them, such as 20, 43, 77, 84, 124
                // and 196, are built with content by the dialog, popup, toggle and (Entity, int)
                // constructors instead.
                Engine.init((short) 80, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 21:
                Engine.init((short) 21, 3, 0, -1, 3, 0, 0, -1, this);
                // The (size, type) constructor casts slot 1 to Vector right after
                // Engine.createList, so that call is what puts a Vector there. Slot 2 is then left
                // null here, while that constructor fills it with a short array.
                Engine.createList(this);
                slots[2] = null;
                return;
            case 22:
                Engine.init((short) 22, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 23:
                Engine.init((short) 23, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 25:
                {
                    Engine.init((short) 25, 3, 0, -1, 0, -1, 0, -1, this);
                    // Slot 1 starts as an empty String, and slot 0 holds a fresh type 187 object.
                    slots[1] = new String();
                    slots[0] = new Entity(187);
                    return;
                }
            case 28:
                Engine.init((short) 28, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 29:
                Engine.init((short) 29, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 33:
                Engine.init((short) 33, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 37:
                {
                    Engine.init((short) 37, 5, 0, -1, 6, 0, 0, -1, this);
                    // Slots 2 and 3 start null, int 4 at 0, and slot 1 holds a new ByteString.
                    slots[2] = null;
                    slots[3] = null;
                    State.setInt(4, 0, this);
                    slots[1] = new ByteString();
                    return;
                }
            case 38:
                Engine.init((short) 38, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 40:
                Engine.init((short) 40, 2, 0, -1, 2, 0, 0, -1, this);
                slots[1] = null;
                // Built this way, type 40 has int 0 fixed at 32 and slot 1 left null, whereas the
                // three-int constructor sets int 0 from y and may add an array.
                State.setInt(0, 32, this);
                return;
            case 41:
                {
                    Engine.init((short) 41, 8, 3, 2, 1, 3, 0, -1, this);
                    Logic.initDefaults(this);
                    // count starts at 0, slot 5 gets a ByteString, and span 1 is set to 1 after
                    // Logic.initDefaults, so that call cannot overwrite these.
                    count = 0;
                    slots[5] = new ByteString();
                    ArrayUtil.setSpan(1, (short) 1, this);
                    return;
                }
            case 42:
                Engine.init((short) 42, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 46:
                Engine.init((short) 46, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 48:
                Engine.init((short) 48, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 49:
                Engine.init((short) 49, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 50:
                Engine.init((short) 50, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 51:
                Engine.init((short) 51, 1, 0, -1, 0, -1, 0, -1, this);
                slots[0] = null;
                return;
            case 52:
                Engine.init((short) 52, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 54:
                Engine.init((short) 54, 3, 0, -1, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                // Type 54 gets a three-short array in slot 2 after Logic.initDefaults. Type 65
                // builds one of these as its rectangle.
                slots[2] = new short[3];
                return;
            case 55:
                Engine.init((short) 55, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 57:
                {
                    Engine.init((short) 57, 3, 0, -1, 4, 0, 0, -1, this);
                    slots[2] = null;
                    State.setInt(0, 0, this);
                    // The type 88 child stores this in its own slot 5, giving a back reference.
                    // Type 88 asks Engine.init for 6 slots, so index 5 is its last. Type 65 links
                    // its type 88 child the same way.
                    Entity child = new Entity(88);
                    slots[1] = child;
                    child.slots[5] = this;
                    // Slot 2 is cleared first and then replaced with an 18-int array.
                    slots[2] = new int[18];
                    return;
                }
            case 58:
                Engine.init((short) 58, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 60:
                {
                    Engine.init((short) 60, 15, 0, -1, 4, 0, 0, -1, this);
                    // State.initPendingSeats runs before the slots are set, so the later writes override
                    // anything it put in slots 8, 10, 11 or 14.
                    State.initPendingSeats(this);
                    slots[11] = null;
                    // The type 7 child reads root slot 12 while it is constructed, so creating a
                    // type 60 needs the root set up first.
                    slots[14] = new Entity(7);
                    offset = 0;
                    // Slot 8 holds a type 81 object, whose constructor sets up two five-byte
                    // arrays.
                    slots[8] = new Entity(81);
                    // Eleven empty child slots. Type 94 reads index 10 of this array through
                    // Support.getRound() and fills it lazily.
                    Entity[] children = new Entity[11];
                    for (int n = 0; n < 11; n++) {
                        children[n] = null;
                    }
                    slots[10] = children;
                    return;
                }
            case 61:
                Engine.init((short) 61, 0, 0, -1, 0, -1, 0, -1, this);
                timer = 1;
                return;
            case 63:
                Engine.init((short) 63, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 64:
                {
                    Engine.init((short) 64, 2, 0, -1, 0, -1, 0, -1, this);
                    slots[1] = null;
                    // offset starts at 255 before slot 0 and the volume are set.
                    offset = 255;
                    // The type 180 child sizes its arrays from Engine.channelCount.
                    slots[0] = new Entity(180);
                    // clampVolume runs after slot 0 exists and before this object is published in
                    // Engine.globals slot 4.
                    limit = Support.clampVolume(this);
                    Engine.globals.slots[4] = this;
                    Entity[] children = new Entity[1];
                    for (int n = 0; n < 1; n++) {
                        children[n] = new Entity(3);
                    }
                    slots[1] = children;
                    return;
                }
            case 65:
                {
                    Engine.init((short) 65, 8, 0, -1, 0, -1, 0, -1, this);
                    // Slot 4 holds a type 88 child that points back to this through its slot 5;
                    // slot 6 holds a type 128 with two Entity arrays.
                    Entity child = new Entity(88);
                    slots[4] = child;
                    slots[6] = new Entity(128);
                    child.slots[5] = this;
                    Entity root = BitWriter.getRoot();
                    // The same display box array feeds State.setBox for both the type 101
                    // container and the type 54 rectangle. Both therefore cover one box, and each
                    // is linked under the root after its box is set.
                    short[] data = Engine.displayBox(Engine.app);
                    Entity container = new Entity(101);
                    slots[7] = container;
                    State.setBox(data, container);
                    BitWriter.link(root, container);
                    Entity rect = new Entity(54);
                    slots[5] = rect;
                    // The rectangle's colour is whatever Engine.packRgb returns for 0, 0, 0, and
                    // it is set before the state change and the repaint.
                    Logic.setColour(Engine.packRgb(0, 0, 0), rect);
                    // ArrayUtil.refresh runs only when state actually changes to 1, which avoids a
                    // second refresh.
                    if (rect.state != 1) {
                        rect.state = 1;
                        ArrayUtil.refresh(rect);
                    }
                    State.setBox(data, rect);
                    BitWriter.link(root, rect);
                    // The repaint comes last, after the box, the colour and the link are all in
                    // place.
                    ArrayUtil.repaintRegion(rect);
                    return;
                }
            case 67:
                Engine.init((short) 67, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 68:
                {
                    Engine.init((short) 68, 8, 0, -1, 6, 0, 0, -1, this);
                    // Slot 6 is a 52 by 52 int grid, and all its entries start at 0 as Java does
                    // for new arrays.
                    slots[6] = new int[52][52];
                    slots[1] = null;
                    slots[2] = null;
                    // int 1 starts at 100, while state, limit and layer are set to -1 and timer to
                    // 0 just below.
                    State.setInt(1, 100, this);
                    state = -1;
                    limit = -1;
                    offset = 2;
                    layer = -1;
                    timer = 0;
                    // limit, state and layer start at -1; offset starts at 2.
                    slots[7] = new Vector<>(0, 32);
                    slots[3] = new ByteList();
                    slots[4] = new ByteList();
                    // Slot 5 gets a type 147 object, whose constructor builds its own ByteLists
                    // and byte arrays.
                    slots[5] = new Entity(147);
                    // Both five-byte buffers are created before Logic.clearCards runs on them, because
                    // fill takes the array stored in the slot.
                    slots[2] = new byte[5];
                    slots[1] = new byte[5];
                    Logic.clearCards((byte[]) slots[2], 5);
                    Logic.clearCards((byte[]) slots[1], 5);
                    return;
                }
            case 69:
                {
                    Engine.init((short) 69, 1, 0, -1, 0, -1, 0, -1, this);
                    slots[0] = new ByteString();
                    return;
                }
            case 70:
                Engine.init((short) 70, 10, 4, 2, 4, 5, 0, -1, this);
                // Span 1 is first set to 1 and then set back to 0 by the last call, so it ends at
                // 0. Removing the last call would leave it at 1. Ints 2 and 3 become -1, and span
                // 3 becomes 1.
                Logic.initDefaults(this);
                index = -1;
                ArrayUtil.setSpan(1, (short) 1, this);
                State.setInt(2, -1, this);
                State.setInt(3, -1, this);
                ArrayUtil.setSpan(3, (short) 1, this);
                ArrayUtil.setSpan(1, (short) 0, this);
                return;
            case 73:
                Engine.init((short) 73, 6, 6, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                // Type 73 sets span 4 to -1 after Logic.initDefaults, so that default is replaced.
                ArrayUtil.setSpan(4, (short) -1, this);
                return;
            case 74:
            case 188:
                // Ids 74 and 188 both store 188 here. Id 74 with a seat source is built by the
                // (Entity, boolean) constructor and by the default of (Entity, int).
                Engine.init((short) 188, 7, 0, -1, 6, 0, 0, -1, this);
                Support.initPanel(this);
                return;
            case 76:
                Engine.init((short) 76, 1, 0, -1, 0, -1, 0, -1, this);
                // Slot 0 is cleared before Logic.clear runs, so that call sees a null slot 0.
                slots[0] = null;
                Logic.clear(this);
                return;
            case 81:
                Engine.init((short) 81, 6, 0, -1, 5, 0, 0, -1, this);
                // initSeatTable runs before slots 4 and 5 are cleared and replaced, so anything it
                // put there is discarded.
                Logic.initSeatTable(this);
                slots[4] = null;
                slots[5] = null;
                // timer starts at -1, and both five-byte arrays are created before
                // Logic.clearCards runs on them.
                timer = -1;
                slots[4] = new byte[5];
                slots[5] = new byte[5];
                Logic.clearCards((byte[]) slots[4], 5);
                Logic.clearCards((byte[]) slots[5], 5);
                return;
            case 85:
                Engine.init((short) 85, 3, 0, -1, 1, 0, 0, -1, this);
                State.resetCell(this);
                return;
            case 88:
                Engine.init((short) 88, 6, 1, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                return;
            case 90:
            case 118:
            case 152:
                // Types 90, 118 and 152 share the empty type 118 here. The ByteString constructors,
                // however, also use the ids 90 and 152, for other layouts.
                Engine.init((short) 118, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 92:
                Engine.init((short) 92, 2, 0, -1, 1, 0, 0, -1, this);
                slots[1] = null;
                State.setInt(0, -1, this);
                // Slot 1 is a nine-int array, so its indices run 0 to 8. Support.enable is then
                // called with 8, 7, 6, 5, 4 and 2, never with 0, 1 or 3.
                slots[1] = new int[9];
                Support.enable(8, this);
                Support.enable(7, this);
                Support.enable(6, this);
                Support.enable(5, this);
                Support.enable(4, this);
                Support.enable(2, this);
                return;
            case 93:
                Engine.init((short) 93, 15, 0, -1, 8, 0, 0, -1, this);
                // Unlike the positioned types, type 93 passes fixed numbers to setPair, writes 16
                // rather than 2 into int 5, and sets int 6 to 0.
                Engine.setPair(28, 2719827, this);
                State.setInt(6, 0, this);
                State.setInt(5, 16, this);
                return;
            case 94:
                {
                    Engine.init((short) 94, 15, 1, 7, 25, 0, 0, -1, this);
                    // Slot 10 of Support.getRound() must already be an Entity array with at least
                    // 11 entries, as type 60 builds it, or the cast or index fails.
                    Entity[] children = (Entity[]) Support.getRound().slots[10];
                    // Entry 10 is created only once and then reused by later type 94 objects. new
                    // Entity(7, -1, 56) takes the three-int path: type 56 with int 0 = 7, int 1 =
                    // -1 and int 2 = -1.
                    if (children[10] == null) {
                        children[10] = new Entity(7, -1, 56);
                    }
                    Engine.initSeat(children[10], false, this);
                    // Slot 14 gets a fresh ByteRange after the seat is set up.
                    slots[14] = new ByteRange();
                    return;
                }
            case 95:
                Engine.init((short) 95, 3, 0, -1, 1, 0, 0, -1, this);
                // Type 95 only sets int 0 to -1 after Engine.init.
                State.setInt(0, -1, this);
                return;
            case 97:
                Engine.init((short) 97, 0, 0, -1, 0, -1, 0, -1, this);
                Logic.clear(this);
                return;
            case 98:
                {
                    Engine.init((short) 98, 2, 0, -1, 0, -1, 0, -1, this);
                    // Slot 0 is a 27-entry Entity array with every entry null. Slot 1 holds a type
                    // 113 object.
                    slots[0] = new Entity[27];
                    for (int n = 0; n < ((Entity[]) slots[0]).length; n++) {
                        ((Entity[]) slots[0])[n] = null;
                    }
                    slots[1] = new Entity(113);
                    return;
                }
            case 99:
                {
                    Engine.init((short) 99, 1, 0, -1, 0, -1, 0, -1, this);
                    slots[0] = new ByteString();
                    return;
                }
            case 100:
                Engine.init((short) 100, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 102:
                Engine.init((short) 102, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            case 103:
                Engine.init((short) 103, 7, 1, 2, 1, 4, 0, -1, this);
                Logic.initDefaults(this);
                slots[6] = new int[1];
                return;
            case 104:
                {
                    Engine.init((short) 104, 4, 0, -1, 0, -1, 0, -1, this);
                    // Slot 0 holds Support.text of "NULL", slot 1 "static", slot 2 "wapstatic" and
                    // slot 3 "wap". Each is built from its literal at construction time.
                    slots[1] = Support.text("static");
                    slots[3] = Support.text("wap");
                    slots[2] = Support.text("wapstatic");
                    slots[0] = Support.text("NULL");
                    return;
                }
            case 105:
                // Ints 0 to 5 are all set to -1, limit starts at 0 and phase at -1.
                Engine.init((short) 105, 20, 0, -1, 7, 0, 0, -1, this);
                State.setInt(0, -1, this);
                State.setInt(1, -1, this);
                State.setInt(3, -1, this);
                State.setInt(5, -1, this);
                State.setInt(2, -1, this);
                State.setInt(4, -1, this);
                limit = 0;
                phase = -1;
                return;
            case 106:
                Engine.init((short) 106, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 107:
                Engine.init((short) 107, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 108:
                Engine.init((short) 108, 6, 0, -1, 6, 0, 0, -1, this);
                // Type 108 differs from a bare Engine.init only in setting timer to 0.
                timer = 0;
                return;
            case 112:
                Engine.init((short) 112, 6, 1, 2, 0, -1, 0, -1, this);
                State.setup(this);
                return;
            case 113:
                Engine.init((short) 113, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 115:
                Engine.init((short) 115, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                // Types 115, 154, 172 and 183 take identical steps: slot 1 null and int 1 = 20.
                // Only the stored id differs.
                State.setInt(1, 20, this);
                return;
            case 117:
                Engine.init((short) 117, 4, 0, -1, 4, 0, 0, -1, this);
                // Types 117 and 81 both run Logic.initSeatTable, but only type 81 replaces slots
                // afterwards.
                Logic.initSeatTable(this);
                return;
            case 120:
                {
                    Engine.init((short) 120, 1, 0, -1, 0, -1, 0, -1, this);
                    slots[0] = null;
                    // timer is 11 and layer is 2. Slot 0 then receives a new five-short array
                    // holding 9, 11, 12, 14 and 19, copied element by element from values. These
                    // are the same five numbers type 145 compares with the locale code.
                    timer = 11;
                    layer = 2;
                    short[] values = new short[5];
                    values[0] = 9;
                    values[1] = 11;
                    values[2] = 12;
                    values[3] = 14;
                    values[4] = 19;
                    slots[0] = new short[5];
                    for (int n = 0; n < 5; n++) {
                        ((short[]) slots[0])[n] = values[n];
                    }
                    return;
                }
            case 121:
                Engine.init((short) 121, 5, 0, -1, 0, -1, 0, -1, this);
                return;
            case 122:
                Engine.init((short) 122, 0, 0, -1, 0, -1, 0, -1, this);
                // All five aliases are set on BitWriter.getRoot(), so the root must exist before a
                // type 122 is built.
                Engine.setAlias(7, 5, BitWriter.getRoot());
                Engine.setAlias(13, 5, BitWriter.getRoot());
                Engine.setAlias(9, 6, BitWriter.getRoot());
                Engine.setAlias(10, 6, BitWriter.getRoot());
                Engine.setAlias(14, 6, BitWriter.getRoot());
                return;
            case 123:
                Engine.init((short) 123, 2, 0, -1, 1, 0, 0, -1, this);
                slots[1] = new Entity[7];
                for (int n = 0; n < 7; n++) {
                    ((Entity[]) slots[1])[n] = null;
                }
                return;
            case 125:
                {
                    Engine.init((short) 125, 13, 6, 2, 2, 5, 0, -1, this);
                    Logic.initScreen(this);
                    // Int 0 of Engine.globals gets System.currentTimeMillis() cast to int, which
                    // keeps only the low 32 bits and can be negative.
                    State.setInt(0, (int) System.currentTimeMillis(), Engine.globals);
                    Entity child = new Entity(182);
                    slots[12] = child;
                    // The type 182 child is registered before its timer is set.
                    State.register(child);
                    // timer becomes 1 when Support.check returns true and 0 otherwise.
                    child.timer = (short) (Support.check(true, (byte) 1, Engine.app) ? 1 : 0);
                    GameCore.setPhase(0);
                    // This object is added as a child of the object in root slot 8 only after its
                    // own type 182 child exists and the phase is set to 0.
                    ArrayUtil.addChild(this, (Entity) BitWriter.getRoot().slots[8]);
                    return;
                }
            case 128:
                Engine.init((short) 128, 3, 0, -1, 1, 0, 0, -1, this);
                slots[1] = null;
                slots[2] = null;
                // Slot 1 ends as an eight-entry Entity array and slot 2 as a four-entry one, both
                // with all entries null.
                slots[1] = new Entity[8];
                slots[2] = new Entity[4];
                return;
            case 132:
                Engine.init((short) 132, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 136:
                Engine.init((short) 136, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 137:
                Engine.init((short) 137, 4, 1, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                return;
            case 138:
                Engine.init((short) 138, 2, 0, -1, 10, 0, 0, -1, this);
                slots[1] = null;
                // Ints 0 and 6 start at 500, ints 2 and 7 at 6, ints 1, 3 and 8 at -1, int 4 at 0
                // and int 9 at 25.
                State.setInt(0, 500, this);
                State.setInt(6, 500, this);
                State.setInt(8, -1, this);
                State.setInt(3, -1, this);
                State.setInt(2, 6, this);
                State.setInt(7, 6, this);
                State.setInt(4, 0, this);
                State.setInt(1, -1, this);
                State.setInt(9, 25, this);
                slots[1] = new boolean[5];
                // The flags array marks only index 0. For n = 0, n == 0 gives true; for n = 1 to 4
                // it gives false.
                for (int n = 0; n < 5; n++) {
                    boolean[] flags = (boolean[]) slots[1];
                    flags[n] = n == 0;
                }
                return;
            case 140:
                Engine.init((short) 140, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 142:
                Engine.init((short) 142, 2, 0, -1, 0, -1, 0, -1, this);
                Logic.initEmptyMedia(this);
                return;
            case 144:
                Engine.init((short) 144, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 145:
                {
                    Engine.init((short) 145, 2, 0, -1, 0, -1, 0, -1, this);
                    slots[1] = null;
                    ByteString text = new ByteString();
                    // The child resource name is the "gamelib" text followed by an empty ByteString,
                    // passed with type 9.
                    slots[0] = new Entity(ArrayUtil.appendBytes(Support.text("gamelib").bytes, text), 9);
                    // Slot 1 is a 95-entry Entity array left null, after slot 0 receives the type
                    // 9 resource child.
                    slots[1] = new Entity[95];
                    short localeCode = ArrayUtil.getLocaleCode();
                    Entity root = BitWriter.getRoot();
                    Entity screen;
                    // Locales 9, 11, 12, 14 and 19 get a new type 166 screen in root slot 11. Any
                    // other locale leaves that slot null.
                    if (11 == localeCode) {
                        screen = new Entity(166);
                    } else if (14 == localeCode) {
                        screen = new Entity(166);
                    } else if (9 == localeCode) {
                        screen = new Entity(166);
                    } else if (19 == localeCode) {
                        screen = new Entity(166);
                    } else if (12 == localeCode) {
                        screen = new Entity(166);
                    } else {
                        screen = null;
                    }
                    // Root slot 11 is overwritten each time a type 145 is built. For any other
                    // locale it is set to null, not left alone.
                    root.slots[11] = screen;
                    return;
                }
            case 146:
                Engine.init((short) 146, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 147:
                {
                    Engine.init((short) 147, 8, 0, -1, 2, 0, 0, -1, this);
                    // Slot 5 holds 14 ByteLists and slots 6 and 7 hold four each. Slots 2 and 3
                    // are cleared and then replaced with 13-byte arrays.
                    slots[5] = Engine.newByteLists(14);
                    slots[2] = null;
                    slots[7] = Engine.newByteLists(4);
                    slots[6] = Engine.newByteLists(4);
                    slots[3] = null;
                    slots[1] = new byte[5];
                    slots[4] = new ByteList();
                    // The ByteList in slot 4 receives seven zero bytes, one append per pass.
                    for (int n = 0; n < 7; n++) {
                        Logic.append((byte) 0, (ByteList) slots[4]);
                    }
                    slots[2] = new byte[13];
                    slots[3] = new byte[13];
                    // All five bytes in slot 1 are set to -1, while the 13-byte arrays in slots 2
                    // and 3 keep Java's default of 0.
                    for (int n = 0; n < 5; n++) {
                        ((byte[]) slots[1])[n] = -1;
                    }
                    return;
                }
            case 149:
                Engine.init((short) 149, 1, 0, -1, 0, -1, 0, -1, this);
                Logic.initEmptyMedia(this);
                return;
            case 150:
                Engine.init((short) 150, 10, 0, -1, 4, 0, 0, -1, this);
                State.initPendingSeats(this);
                return;
            case 153:
                Engine.init((short) 153, 6, 1, 2, 0, -1, 0, -1, this);
                State.setup(this);
                return;
            case 154:
                Engine.init((short) 154, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                State.setInt(1, 20, this);
                return;
            case 155:
                {
                    Engine.init((short) 155, 2, 0, -1, 1, 0, 0, -1, this);
                    ByteList deck = new ByteList();
                    slots[1] = deck;
                    State.setInt(0, 0, this);
                    // Capacity is ensured before size is set to 52 and before any write to data,
                    // so data holds at least 52 entries for rank * 4 + suit.
                    Logic.ensureCapacity(52, deck);
                    deck.size = 52;
                    // 52 entries: bits 4-5 hold the suit, the low bits the rank
                    for (int rank = 0; rank < 13; rank++) {
                        for (int suit = 0; suit < 4; suit++) {
                            // Index rank * 4 + suit fills 0 to 51 exactly once, grouped by rank.
                            // For rank 12 and suit 3, the index is 51 and the byte is (3 << 4) &
                            // 0x30 | 12 = 48 | 12 = 60.
                            deck.data[rank * 4 + suit] = (byte) ((byte) ((byte) suit << 4) & 0x30 | (byte) rank);
                        }
                    }
                    return;
                }
            case 156:
                {
                    Engine.init((short) 156, 3, 0, -1, 1, 0, 0, -1, this);
                    // int 0 starts at 25 and slot 2 holds a type 164 object.
                    State.setInt(0, 25, this);
                    slots[2] = new Entity(164);
                    // This reads entry 0 of the Entity array in slot 1 of
                    // ChunkUtil.getSoundBank(). The sound bank must exist and that array must have
                    // at least one entry.
                    slots[1] = ((Entity[]) ChunkUtil.getSoundBank().slots[1])[0];
                    timer = 1;
                    // timer is set to 1 before the sound bank's flag is set to true.
                    ArrayUtil.setFlag(true, ChunkUtil.getSoundBank());
                    return;
                }
            case 158:
                Engine.init((short) 158, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 160:
                Engine.init((short) 160, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 161:
                Engine.init((short) 161, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 162:
                Engine.init((short) 162, 4, 0, -1, 0, -1, 0, -1, this);
                slots[3] = null;
                slots[0] = null;
                slots[2] = null;
                return;
            case 164:
                Engine.init((short) 164, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 166:
                Engine.init((short) 166, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 168:
                Engine.init((short) 168, 2, 0, -1, 3, 0, 0, -1, this);
                Engine.createList(this);
                return;
            case 171:
                Engine.init((short) 171, 6, 1, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                return;
            case 172:
                Engine.init((short) 172, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                State.setInt(1, 20, this);
                return;
            case 173:
                Engine.init((short) 173, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 174:
                Engine.init((short) 174, 10, 3, 2, 2, 5, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                ArrayUtil.setSpan(1, (short) 1, this);
                return;
            case 175:
                Engine.init((short) 175, 3, 0, -1, 0, -1, 0, -1, this);
                Logic.initEmptyMedia(this);
                return;
            case 177:
                Engine.init((short) 177, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 178:
                Engine.init((short) 178, 1, 0, -1, 8, 0, 0, -1, this);
                Logic.clear(this);
                return;
            case 180:
                Engine.init((short) 180, 3, 0, -1, 1, 0, 0, -1, this);
                // Both arrays have length Engine.channelCount and their entries line up by index.
                slots[1] = new Entity[Engine.channelCount];
                slots[2] = new int[Engine.channelCount];
                return;
            case 182:
                Engine.init((short) 182, 25, 0, -1, 0, -1, 0, -1, this);
                return;
            case 183:
                Engine.init((short) 183, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                State.setInt(1, 20, this);
                return;
            case 185:
                Engine.init((short) 185, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 186:
                Engine.init((short) 186, 5, 0, -1, 3, 0, 0, -1, this);
                slots[2] = null;
                slots[4] = null;
                return;
            case 187:
                Engine.init((short) 187, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 189:
                Engine.init((short) 189, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 190:
                Engine.init((short) 190, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 192:
                Engine.init((short) 192, 8, 1, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                return;
            case 195:
                Engine.init((short) 195, 6, 0, -1, 1, 0, 0, -1, this);
                slots[1] = null;
                slots[2] = null;
                slots[3] = null;
                slots[5] = null;
                slots[4] = null;
                // Slots 1 and 2 get 16-entry boolean arrays and slot 3 a 24-entry int array. The
                // loops write false and 0, the values Java already gives new arrays.
                slots[1] = new boolean[16];
                for (int n = 0; n < 16; n++) {
                    ((boolean[]) slots[1])[n] = false;
                }
                slots[2] = new boolean[16];
                for (int n = 0; n < 16; n++) {
                    ((boolean[]) slots[2])[n] = false;
                }
                slots[3] = new int[24];
                for (int n = 0; n < 24; n++) {
                    ((int[]) slots[3])[n] = 0;
                }
                // Logic.resetFlags and Logic.resetCounters run only after all three arrays exist
                // in their slots.
                Logic.resetFlags(this);
                Logic.resetCounters(this);
                return;
            case 197:
                Engine.init((short) 197, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 198:
                Engine.init((short) 198, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 199:
                Engine.init((short) 199, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 200:
                Engine.init((short) 200, 2, 0, -1, 0, -1, 0, -1, this);
                slots[0] = new Entity[5];
                for (int n = 0; n < 5; n++) {
                    ((Entity[]) slots[0])[n] = null;
                }
                return;
            case 202:
                {
                    Engine.init((short) 202, 1, 0, -1, 0, -1, 0, -1, this);
                    // The type 25 child in turn builds its own type 187 child and an empty String.
                    slots[0] = new Entity(25);
                    return;
                }
            case 203:
                Engine.init((short) 203, 2, 0, -1, 2, 0, 0, -1, this);
                // Type 203 sets int 0 to 95 and layer to 11.
                State.setInt(0, 95, this);
                layer = 11;
                return;
            case 204:
                Engine.init((short) 204, 2, 0, -1, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                return;
            default:
                Engine.init((short) 208, 0, 0, -1, 0, -1, 0, -1, this);
                return;
        }
    }

    /**
     * Any type other than 21 becomes type 17, with a byte array of size bytes in slot 1 and size
     * in int 0. Type 21 instead gets a short array of twice size; size 10 gives 20 shorts. The
     * Vector in slot 1 is grown or trimmed to size entries, and Vector.setSize pads with null. A
     * negative size throws when an array is created.
     */
    public Entity(int size, int type) {
        if (type != 21) {
            Engine.init((short) 17, 2, 0, -1, 2, 0, 0, -1, this);
            slots[1] = null;
            State.setInt(0, size, this);
            slots[1] = new byte[size];
            return;
        }
        Engine.init((short) 21, 3, 0, -1, 3, 0, 0, -1, this);
        Engine.createList(this);
        slots[2] = new short[size * 2];
        ((Vector) slots[1]).setSize(size);
    }

    /**
     * An int array builds type 16 when type is 16 and type 170 otherwise. Both pass the values to
     * Engine.applyInts; type 170 asks for one more slot.
     */
    public Entity(int[] values, int type) {
        if (type != 16) {
            Engine.init((short) 170, 9, 0, -1, 4, 0, 0, -1, this);
            Engine.applyInts(values, this);
            return;
        }
        Engine.init((short) 16, 8, 0, -1, 4, 0, 0, -1, this);
        Engine.applyInts(values, this);
    }

    /**
     * Types 19 and 31 and the fallback type 0 take the same steps: setPair with x and y, int 6 =
     * value and int 5 = 1 (the three-int constructor writes 2 into int 5). Type 56 instead stores
     * x, y and value as ints 0, 1 and 2.
     */
    public Entity(int x, int y, int value, int type) {
        if (type != 19) {
            if (type != 31) {
                if (type != 56) {
                    Engine.init((short) 0, 14, 0, -1, 8, 0, 0, -1, this);
                    Engine.setPair(x, y, this);
                    State.setInt(6, value, this);
                    State.setInt(5, 1, this);
                    return;
                }
                Engine.init((short) 56, 1, 0, -1, 3, 0, 0, -1, this);
                State.setInt(0, x, this);
                State.setInt(1, y, this);
                State.setInt(2, value, this);
                return;
            }
            Engine.init((short) 31, 14, 0, -1, 8, 0, 0, -1, this);
            Engine.setPair(x, y, this);
            State.setInt(6, value, this);
            State.setInt(5, 1, this);
            return;
        }
        Engine.init((short) 19, 14, 0, -1, 8, 0, 0, -1, this);
        Engine.setPair(x, y, this);
        State.setInt(6, value, this);
        State.setInt(5, 1, this);
    }

    /**
     * Every type other than 8, 139 and 169 becomes type 127. Type 139 keeps the byte in layer; the
     * others keep it in short 4.
     */
    public Entity(byte value, int type) {
        if (type != 139) {
            if (type != 8) {
                if (type != 169) {
                    Engine.init((short) 127, 13, 5, 2, 0, -1, 0, -1, this);
                    Logic.initDefaults(this);
                    index = -1;
                    ArrayUtil.setSpan(4, value, this);
                    return;
                }
                // Type 169 repeats type 8's steps with more slots and also sets span 6 to 1.
                Engine.init((short) 169, 16, 7, 2, 0, -1, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                ArrayUtil.setSpan(4, value, this);
                ArrayUtil.setSpan(6, (short) 1, this);
                return;
            }
            Engine.init((short) 8, 12, 5, 2, 0, -1, 0, -1, this);
            Logic.initDefaults(this);
            index = -1;
            ArrayUtil.setSpan(4, value, this);
            return;
        }
        // Type 139 skips Logic.initDefaults and setSpan. It keeps the byte in layer and sets int 0
        // to 10.
        Engine.init((short) 139, 4, 0, -1, 2, 0, 0, -1, this);
        layer = value;
        State.setInt(0, 10, this);
    }

    public Entity(ByteString name, int type) {
        if (type != 9) {
            // Every type other than 9 opens a stream on the path "/" + name + ".": appendBytes adds
            // the name after the 47 and then the 46 after that.
            Engine.init((short) 152, 4, 0, -1, 5, 0, 0, -1, this);
            // Slot 1 is a four-byte array, and slot 2 holds the path ByteString that
            // ChunkUtil.copyText fills before Logic.openStream uses this object.
            slots[1] = new byte[4];
            ByteString path = new ByteString();
            slots[2] = path;
            ByteString slash = ArrayUtil.charText((byte) 47);
            ByteString withSlash = ArrayUtil.appendBytes(name.bytes, slash);
            ChunkUtil.copyText(ArrayUtil.appendBytes(ArrayUtil.charText((byte) 46).bytes, withSlash), path);
            Logic.openStream(0, this);
            // If Logic.openStream leaves slot 3 null, the constructor returns with none of the
            // ints below written.
            if (slots[3] != null) {
                // int 1 holds 4096 only while the header is read, and int 4 briefly takes
                // GameCore.getIntAt(1). Both are replaced below by the sizes read from the stream.
                State.setInt(1, 4096, this);
                State.setInt(4, GameCore.getIntAt(1, this), this);
                // The two State.readInt calls stay in this order: partSize takes the first value
                // and totalSize the second. int 2 then rises by 8.
                int partSize = State.readInt(this);
                int totalSize = State.readInt(this);
                State.setInt(2, GameCore.getIntAt(2, this) + 8, this);
                // A part size of 0, or one larger than the total size, is replaced by the total
                // size. For example, part size 0 and total size 300 make both 300.
                if (partSize == 0 || totalSize < partSize) {
                    partSize = totalSize;
                }
                // Part size 500 with total 300 becomes 300. Part size 100 with total 300 stays
                // 100, giving int 4 = 100, int 1 = 300 and int 3 = 100 before the seek to 0.
                State.setInt(4, partSize, this);
                State.setInt(1, totalSize, this);
                State.setInt(3, partSize, this);
                State.seek(0, this);
            }
            return;
        }
        // Type 9 clears slot 3 and puts a new ByteString built from name into slot 1.
        // Logic.loadResource runs only after both slots are set.
        Engine.init((short) 9, 4, 0, -1, 1, 0, 0, -1, this);
        slots[3] = null;
        slots[1] = new ByteString(name);
        Logic.loadResource(this);
    }

    public Entity(ByteString name, byte mode, int id) {
        // Builds type 90 and passes the name, mode and id to State.open with true. The single-int
        // constructor maps id 90 to the empty type 118.
        Engine.init((short) 90, 4, 0, -1, 4, 0, 0, -1, this);
        State.open(name, mode, id, true, this);
    }

    public Entity(ByteString text, ByteString separator) {
        // Builds type 207 and passes text and separator to State.initTokenizer with false.
        Engine.init((short) 207, 3, 0, -1, 1, 0, 0, -1, this);
        State.initTokenizer(text, separator, false, this);
    }

    /**
     * Types 119, 96 and 47 become popups through State.initPopup and differ only in the slot count
     * given to Engine.init. Type 20 becomes a dialog. Every other type becomes a type 35 dialog
     * with false.
     */
    public Entity(Entity owner, Entity second, Entity third, byte style, int type) {
        if (type != 119) {
            if (type != 96) {
                if (type != 47) {
                    if (type != 20) {
                        Engine.init((short) 35, 9, 0, -1, 1, 0, 0, -1, this);
                        Engine.initDialog(owner, second, third, style, false, this);
                        return;
                    }
                    Engine.init((short) 20, 9, 0, -1, 1, 0, 0, -1, this);
                    // Only style 7 passes true to initDialog for type 20.
                    Engine.initDialog(owner, second, third, style, style == 7, this);
                    return;
                }
                Engine.init((short) 47, 10, 0, -1, 3, 0, 0, -1, this);
                State.initPopup(owner, second, third, style, this);
                return;
            }
            Engine.init((short) 96, 14, 0, -1, 3, 0, 0, -1, this);
            State.initPopup(owner, second, third, style, this);
            return;
        }
        Engine.init((short) 119, 10, 0, -1, 3, 0, 0, -1, this);
        State.initPopup(owner, second, third, style, this);
    }

    /**
     * Type 43 becomes a toggle with the fixed value -68; the seven-argument constructor builds the
     * same toggle with a caller-chosen value. Every other type is a type 35 dialog that passes the
     * caller's flag.
     */
    public Entity(Entity owner, Entity second, Entity third, byte style, boolean flag, int type) {
        if (type != 43) {
            Engine.init((short) 35, 9, 0, -1, 1, 0, 0, -1, this);
            Engine.initDialog(owner, second, third, style, flag, this);
            return;
        }
        Engine.init((short) 43, 10, 0, -1, 2, 0, 0, -1, this);
        State.initToggle(owner, second, third, style, flag, -68, this);
    }

    public Entity(Entity owner, Entity second, Entity third) {
        // Builds type 157 as a dialog with style 17 and true. Slot 9 is cleared after initDialog,
        // so anything that call put there is dropped.
        Engine.init((short) 157, 10, 0, -1, 2, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 17, true, this);
        slots[9] = null;
    }

    public Entity(Entity owner, Entity second, Entity third, int value, boolean flag) {
        // Builds type 130 as a style 4 dialog with false, with value in int 1.
        Engine.init((short) 130, 12, 0, -1, 3, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 4, false, this);
        State.setInt(1, value, this);
        // phase is 1 when flag is true and 0 when it is false.
        phase = (short) (flag ? 1 : 0);
    }

    public Entity(Entity owner, Entity second, Entity third, Entity fourth) {
        // Builds type 77 as a style 12 dialog with true. Slot 18 is then cleared, int 2 set to -1,
        // int 1 set to 0, and fourth placed in slot 9 after initDialog. Slots 10 to 14 each get a
        // new ByteRange.
        Engine.init((short) 77, 19, 0, -1, 6, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 12, true, this);
        slots[18] = null;
        State.setInt(2, -1, this);
        State.setInt(1, 0, this);
        slots[9] = fourth;
        slots[14] = new ByteRange();
        slots[13] = new ByteRange();
        slots[11] = new ByteRange();
        slots[12] = new ByteRange();
        slots[10] = new ByteRange();
    }

    /**
     * Most cases call Engine.copyFrom and then set one register to -1. Layer is used by 27, 71,
     * 143, 191 and 194; state by 36; offset by 45, 78, 131, 167 and 205; limit by 87 and 165.
     * Types 114 and 133 only copy. Types 53, 56, 59 and 124 each use the source differently, and
     * any other type becomes a type 74 seat with flag false.
     */
    public Entity(Entity source, int type) {
        switch (type) {
            case 27:
                Engine.init((short) 27, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                layer = -1;
                return;
            case 36:
                Engine.init((short) 36, 5, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                state = -1;
                return;
            case 45:
                Engine.init((short) 45, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                offset = -1;
                return;
            case 53:
                Engine.init((short) 53, 3, 0, -1, 0, -1, 0, -1, this);
                // Type 53 stores the source itself in slot 0 instead of copying from it.
                slots[0] = source;
                return;
            case 56:
                Engine.init((short) 56, 1, 0, -1, 3, 0, 0, -1, this);
                // Three State.readInt calls on the source fill ints 0, 1 and 2 in that order, so
                // the order of the calls decides which value lands where.
                State.setInt(0, State.readInt(source), this);
                State.setInt(1, State.readInt(source), this);
                State.setInt(2, State.readInt(source), this);
                return;
            case 59:
                Engine.init((short) 59, 9, 1, 2, 1, 5, 0, -1, this);
                Logic.initDefaults(this);
                index = -1;
                State.setInt(0, 0, this);
                // This object is registered with State before Engine.setFrameSource ties it to the
                // source, and after int 0 and index are set.
                State.register(this);
                Engine.setFrameSource(source, this);
                return;
            case 71:
                Engine.init((short) 71, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                layer = -1;
                return;
            case 78:
                Engine.init((short) 78, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                offset = -1;
                return;
            case 87:
                {
                    Engine.init((short) 87, 5, 0, -1, 0, -1, 0, -1, this);
                    Engine.copyFrom(source, this);
                    limit = -1;
                    // Type 87 sets limit to -1 and adds a new Vector with capacity 0 and growth 32
                    // in slot 4.
                    slots[4] = new Vector<>(0, 32);
                    return;
                }
            case 109:
                Engine.init((short) 109, 5, 0, -1, 3, 4, 0, -1, this);
                Engine.copyFrom(source, this);
                limit = -1;
                // Type 109 sets limit to -1, offset to 1 and int 0 to -1 after copying.
                offset = 1;
                State.setInt(0, -1, this);
                return;
            case 114:
                Engine.init((short) 114, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                return;
            case 124:
                {
                    Engine.init((short) 124, 3, 0, -1, 0, -1, 0, -1, this);
                    slots[1] = source;
                    short[] values = GameCore.createTable((short) 2, (byte) 4, (byte) 0, (byte) 1);
                    slots[2] = values;
                    // Entry 5 of the table from GameCore.createTable is set to 1 before
                    // ChunkUtil.applyTable applies it to the child, so the table must have at
                    // least 6 entries.
                    values[5] = 1;
                    Entity child = new Entity(4);
                    slots[0] = child;
                    // Slot 1 of the type 4 child is read after State.resetCell in that child's
                    // constructor.
                    BitWriter.link((Entity) child.slots[1], 101, child);
                    ChunkUtil.applyTable(values, child);
                    // Logic.bindChild runs last, once the child is linked and its table applied.
                    Logic.bindChild(this, child);
                    return;
                }
            case 131:
                Engine.init((short) 131, 5, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                offset = -1;
                return;
            case 133:
                Engine.init((short) 133, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                return;
            case 143:
                Engine.init((short) 143, 6, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                // Type 143 clears slot 5 and sets layer to -1 after copying, so the copy cannot
                // leave anything in slot 5.
                slots[5] = null;
                layer = -1;
                return;
            case 165:
                Engine.init((short) 165, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                limit = -1;
                return;
            case 167:
                Engine.init((short) 167, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                offset = -1;
                return;
            case 191:
                Engine.init((short) 191, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                layer = -1;
                return;
            case 194:
                Engine.init((short) 194, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                layer = -1;
                return;
            case 205:
                Engine.init((short) 205, 4, 0, -1, 0, -1, 0, -1, this);
                Engine.copyFrom(source, this);
                offset = -1;
                return;
            default:
                Engine.init((short) 74, 14, 1, 7, 25, 0, 0, -1, this);
                Engine.initSeat(source, false, this);
                return;
        }
    }

    public Entity(ByteString first, ByteString second, ByteString third, ByteString fourth, ByteString fifth, Entity owner, int type) {
        // Builds type 206. Slot 0 holds owner and slots 1, 2 and 3 hold new ByteStrings built from
        // first, fifth and third, in that order.
        Engine.init((short) 206, 4, 0, -1, 0, -1, 0, -1, this);
        slots[1] = new ByteString(first);
        new ByteString(second);
        slots[2] = new ByteString(fifth);
        new ByteString(fourth);
        slots[3] = new ByteString(third);
        slots[0] = owner;
    }

    public Entity(Entity owner, Entity second, Entity third, byte style, boolean flag, int value, int type) {
        // Same toggle as the type 43 branch above, with value in place of -68.
        Engine.init((short) 43, 10, 0, -1, 2, 0, 0, -1, this);
        State.initToggle(owner, second, third, style, flag, value, this);
    }

    public Entity(Entity owner, Entity second, Entity third, int value1, int value2, int value3, int value4) {
        // Builds type 84 as a style 3 dialog with false, writing value1 to int 4, value2 to int 2,
        // value3 to int 3 and value4 to int 1.
        Engine.init((short) 84, 11, 0, -1, 5, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 3, false, this);
        State.setInt(4, value1, this);
        State.setInt(2, value2, this);
        State.setInt(3, value3, this);
        State.setInt(1, value4, this);
    }

    public Entity(ByteString storeName, Entity[] buffers, int bufferCount, int type) {
        // Builds type 129. Slot 2 gets a new ByteString built from storeName, and slot 1 is
        // cleared before the buffers array is stored.
        Engine.init((short) 129, 3, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        slots[2] = new ByteString(storeName);
        // buffers is stored as given, with no copy, so later changes to that array show through
        // here.
        State.setInt(0, bufferCount, this);
        slots[1] = buffers;
    }

    public Entity(Entity source, boolean flag) {
        // Builds the same type 74 seat as the default branch of the (Entity, int) constructor, but
        // passes the caller's flag.
        Engine.init((short) 74, 14, 1, 7, 25, 0, 0, -1, this);
        Engine.initSeat(source, flag, this);
    }

    public Entity(Entity owner, Entity second, Entity third, int value) {
        // Builds type 75 as a style 5 dialog with false, with value in int 1.
        Engine.init((short) 75, 10, 0, -1, 2, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 5, false, this);
        State.setInt(1, value, this);
    }

    public Entity(Entity owner, Entity second, Entity third, ByteString label, int value) {
        // Builds type 196 as a style 0 dialog with false. The label goes into slot 9 after
        // initDialog, and value into int 1.
        Engine.init((short) 196, 10, 0, -1, 2, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 0, false, this);
        slots[9] = label;
        State.setInt(1, value, this);
    }

    public Entity(Entity owner, Entity second, Entity third, int value1, int value2, ByteString label, int value3) {
        // Builds the same type 84 dialog as the four-int constructor, but slot 9 holds the label
        // and int 3 is fixed at -1.
        Engine.init((short) 84, 11, 0, -1, 5, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 3, false, this);
        State.setInt(4, value1, this);
        State.setInt(2, value2, this);
        slots[9] = label;
        State.setInt(3, -1, this);
        State.setInt(1, value3, this);
    }

    public Entity(Entity owner, Entity second, Entity third, byte phase, int value, int type) {
        Engine.init((short) 82, 10, 0, -1, 2, 0, 0, -1, this);
        Engine.initDialog(owner, second, third, (byte) 19, false, this);
        // The phase parameter shadows the field, so this.phase is needed to write the register.
        // The dialog uses style 19 and stores value in int 1.
        this.phase = phase;
        State.setInt(1, value, this);
    }

    public Entity(Entity source, int start, int type) {
        // Builds type 134 with span 1 set to 5 after Logic.initDefaults, and index set to -1.
        Engine.init((short) 134, 12, 2, 2, 0, -1, 0, -1, this);
        Logic.initDefaults(this);
        index = -1;
        ArrayUtil.setSpan(1, (short) 5, this);
        // Four consecutive items from the source, starting at start, fill slots 11 down to 8. For
        // start 4, items 4, 5, 6 and 7 land in slots 11, 10, 9 and 8.
        int next = start + 1;
        slots[11] = (Entity) ArrayUtil.getItem(start, source);
        int after = next + 1;
        slots[10] = (Entity) ArrayUtil.getItem(next, source);
        slots[9] = (Entity) ArrayUtil.getItem(after, source);
        slots[8] = (Entity) ArrayUtil.getItem(after + 1, source);
    }
}
