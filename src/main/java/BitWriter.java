import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Save-stream writing and reading, the game-rule helpers that work on the table, the round and the
 * seat view, the display tree links and a few drawing helpers.
 */
public final class BitWriter {

    /**
     * The kind-125 root object. Logic.initScreen stores the first kind-125 object here.
     */
    static Entity root;

    // ------------------------------------------------------------------------------------------
    // Root and lock
    // ------------------------------------------------------------------------------------------

    /**
     * Returns the one global root object: its slot 12 is the game state and its slot 8 the top
     * display group.
     */
    public static Entity getRoot() {
        return root;
    }

    /**
     * Releases the lock taken by ArrayUtil.acquireLock. Nested acquires only lower the depth; the
     * last release drops the thread's ticket so that waiting threads pass.
     */
    public static void releaseLock() {
        int n = GameCore.indexOfThread(Thread.currentThread());
        short[] depth = ChunkUtil.depth;
        depth[n]--;
        if (depth[n] <= 0) {
            // A release without an acquire must not leave a negative depth behind, because the
            // next acquire would then skip the ticket wait.
            depth[n] = 0;
            ChunkUtil.tickets[n] = 0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Stream writing and reading
    // ------------------------------------------------------------------------------------------

    /**
     * Writes v as four bytes, most significant first, so that State.readInt reads it back.
     */
    public static void writeInt(int v, Entity out) {
        ChunkUtil.writeByte((byte) (v >> 24), out);
        ChunkUtil.writeByte((byte) (v >> 16), out);
        ChunkUtil.writeByte((byte) (v >> 8), out);
        ChunkUtil.writeByte((byte) v, out);
    }

    /**
     * Reads the next two bytes of the stream as a big-endian short, the inverse of
     * GameCore.writeShort.
     */
    public static short readShort(Entity in) {
        int high = GameCore.readByte(in) & 0xFF;
        int low = GameCore.readByte(in) & 0xFF;
        return (short) (high << 8 | low);
    }

    /**
     * Reads target's fields from stream in, exactly in the order and widths that
     * ArrayUtil.writeRecord writes them for target's kind. A kind-17 target is a save buffer
     * filled from the record handle; every other kind is a game part filled from a buffer.
     */
    public static void readRecord(Entity in, Entity target) {
        switch (target.kind) {
            case 17: {
                // The flag word tells whether the buffer was changed when it was saved. Writing
                // it cleared the change mark, so the freshly loaded buffer counts as unchanged.
                State.readInt(in);
                int size = ArrayUtil.getLength(target);
                GameCore.readFully((byte[]) target.slots[1], 0, size, in);
                target.timer = 0;
                // The buffer is read from its start when restorePart copies it into a part.
                State.seek(0, target);
                break;
            }
            case 27:
            case 71:
            case 143:
            case 191:
            case 194:
                target.layer = GameCore.readByte(in);
                break;
            case 36:
                target.state = GameCore.readByte(in);
                target.limit = (short) (readBool(in) ? 1 : 0);
                target.phase = (short) (readBool(in) ? 1 : 0);
                break;
            case 45:
            case 205:
                target.offset = GameCore.readByte(in);
                break;
            case 76:
                for (int i = 0; i < 5; i++) {
                    ((boolean[]) target.slots[0])[i] = readBool(in);
                }
                readBool(in);
                break;
            case 78:
                target.offset = GameCore.readByte(in);
                target.layer = (short) (readBool(in) ? 1 : 0);
                break;
            case 87: {
                Entity owner = (Entity) ((Entity) target.slots[3]).slots[8];
                target.limit = GameCore.readByte(in);
                byte count = GameCore.readByte(in);
                Vector pending = (Vector) target.slots[4];
                pending.removeAllElements();
                for (int i = 0; i < count; i++) {
                    Entity seat = ChunkUtil.getSlotAt(GameCore.readByte(in), owner);
                    if (seat != null) {
                        pending.addElement(seat);
                    }
                }
                // The writer pads the references with zero bytes up to the seat count; they carry
                // nothing and are skipped.
                int slotCount = ArrayUtil.getCount(owner);
                for (int i = count; i < slotCount; i++) {
                    GameCore.readByte(in);
                }
                break;
            }
            case 97:
                target.layer = GameCore.readByte(in);
                target.timer = GameCore.readByte(in);
                readBool(in);
                break;
            case 105:
                readController(in, target);
                break;
            case 131: {
                Entity owner = (Entity) ((Entity) target.slots[3]).slots[8];
                target.offset = GameCore.readByte(in);
                target.layer = (short) (readBool(in) ? 1 : 0);
                target.slots[4] = ChunkUtil.getSlotAt(GameCore.readByte(in), owner);
                break;
            }
            case 138:
                State.setInt(0, State.readInt(in), target);
                State.setInt(6, State.readInt(in), target);
                State.setInt(8, State.readInt(in), target);
                State.setInt(5, State.readInt(in), target);
                State.setInt(3, State.readInt(in), target);
                State.setInt(2, GameCore.readByte(in), target);
                State.setInt(7, GameCore.readByte(in), target);
                State.setInt(4, GameCore.readByte(in), target);
                State.setInt(1, GameCore.readByte(in), target);
                State.setInt(9, State.readInt(in), target);
                target.layer = (short) (readBool(in) ? 1 : 0);
                target.timer = (short) (readBool(in) ? 1 : 0);
                for (int i = 0; i < 5; i++) {
                    ((boolean[]) target.slots[1])[i] = readBool(in);
                }
                readBool(in);
                break;
            case 165:
                target.limit = GameCore.readByte(in);
                break;
            case 178:
                State.setInt(1, GameCore.readByte(in), target);
                State.setInt(3, GameCore.readByte(in), target);
                State.setInt(5, GameCore.readByte(in), target);
                State.setInt(4, GameCore.readByte(in), target);
                State.setInt(6, GameCore.readByte(in), target);
                State.setInt(2, GameCore.readByte(in), target);
                State.setInt(0, GameCore.readByte(in), target);
                State.setInt(7, GameCore.readByte(in), target);
                readBool(in);
                break;
            case 195:
                for (int i = 0; i < 16; i++) {
                    ((boolean[]) target.slots[1])[i] = readBool(in);
                }
                for (int i = 0; i < 16; i++) {
                    ((boolean[]) target.slots[2])[i] = readBool(in);
                }
                for (int i = 0; i < 24; i++) {
                    ((int[]) target.slots[3])[i] = State.readInt(in);
                }
                for (int i = 0; i < 9; i++) {
                    ((int[]) target.slots[5])[i] = State.readInt(in);
                }
                State.setInt(0, State.readInt(in), target);
                readBool(in);
                break;
            default:
                readOptions(in, target);
                break;
        }
    }

    /**
     * The kind-105 controller record: the host mark, the current sequence object with its timer,
     * then the nested records in the order the writer uses.
     */
    private static void readController(Entity in, Entity target) {
        target.offset = (short) (readBool(in) ? 1 : 0);
        byte mode = GameCore.readByte(in);
        byte currentTimer = GameCore.readByte(in);
        Entity current = null;
        // The mode number of a sequence object is its place in slots 7..17 (see modeOf), so the
        // object in slot 6 + mode is tried first; the search covers a nested controller too.
        if (mode >= 1 && mode <= 11 && target.slots[6 + mode] instanceof Entity
                && modeOf((Entity) target.slots[6 + mode]) == mode) {
            current = (Entity) target.slots[6 + mode];
        } else {
            for (int i = 7; i <= 17 && current == null; i++) {
                if (target.slots[i] instanceof Entity && modeOf((Entity) target.slots[i]) == mode) {
                    current = (Entity) target.slots[i];
                }
            }
        }
        if (current != null) {
            target.slots[6] = current;
        }
        if (target.slots[6] != null) {
            ((Entity) target.slots[6]).timer = currentTimer;
        }
        readRecord(in, (Entity) target.slots[13]);
        readRecord(in, (Entity) target.slots[17]);
        readRecord(in, (Entity) target.slots[16]);
        readRecord(in, (Entity) target.slots[8]);
        readRecord(in, (Entity) target.slots[7]);
        readRecord(in, (Entity) target.slots[9]);
        readRecord(in, (Entity) target.slots[14]);
        readRecord(in, (Entity) target.slots[15]);
        readRecord(in, (Entity) target.slots[10]);
        readRecord(in, (Entity) target.slots[11]);
        readRecord(in, (Entity) target.slots[12]);
        readRecord(in, (Entity) target.slots[3]);
    }

    /**
     * The options record that ArrayUtil.writeRecord writes for every kind without a case of
     * its own: sound on, volume, padding, vibration, two derived values, a zero int, the timer
     * flag and the closing flag.
     */
    private static void readOptions(Entity in, Entity target) {
        Entity settings = (Entity) ((Entity) getRoot().slots[12]).slots[14];
        boolean soundOn = readBool(in);
        ArrayUtil.setEnabled(soundOn, settings);
        short volume = readShort(in);
        // The settings keep the sound bank (kind 64) that the start gave them. The volume is
        // restored the way ArrayUtil.setVolume sets it: clamped to 0..255 in offset
        // (Support.clampVolume clamps it), mirrored in limit, and passed on to the voices.
        Entity bank = (Entity) settings.slots[1];
        bank.offset = volume;
        bank.offset = Support.clampVolume(bank);
        bank.limit = bank.offset;
        Entity[] voices = (Entity[]) bank.slots[1];
        for (int i = 0; i < voices.length; i++) {
            applyVolume(voices[i]);
        }
        // A fixed byte, a false flag and two zero shorts only keep the layout wide enough.
        GameCore.readByte(in);
        readBool(in);
        readShort(in);
        readShort(in);
        ArrayUtil.setEffectsEnabled(readBool(in));
        // The random draw and the item count were taken when the record was written; they are
        // derived values, so reading them back only keeps the stream in step.
        State.readInt(in);
        State.readInt(in);
        State.readInt(in);
        target.timer = (short) (readBool(in) ? 1 : 0);
        readBool(in);
    }

    /**
     * One boolean byte of the stream: any non-zero byte is true.
     */
    private static boolean readBool(Entity in) {
        return GameCore.readByte(in) != 0;
    }

    /**
     * Marks the start of an options record. The random draws that follow must not come from the
     * fixed sequence of seed 0, so a seed that was never set is taken from the clock here.
     */
    public static void ensureRandomSeeded() {
        Entity globals = Engine.globals;
        if (globals != null && GameCore.getIntAt(0, globals) == 0) {
            State.setInt(0, (int) System.currentTimeMillis(), globals);
        }
    }

    /**
     * A fresh draw of the narrow random generator (0..32767), stored in the options record.
     */
    public static short drawNarrowRandom() {
        return (short) ArrayUtil.nextRandom(true);
    }

    /**
     * The number of objects the operand holds: its non-null slots.
     */
    public static short countItems(Entity operand) {
        short count = 0;
        if (operand.slots != null) {
            for (int i = 0; i < operand.slots.length; i++) {
                if (operand.slots[i] != null) {
                    count++;
                }
            }
        }
        return count;
    }

    // ------------------------------------------------------------------------------------------
    // Table, round and seats
    // ------------------------------------------------------------------------------------------

    /**
     * The seat table of a game: a kind-105 game hands on to its table in slot 19.
     */
    static Entity tableOf(Entity table) {
        while (table != null && table.kind == 105) {
            table = (Entity) table.slots[19];
        }
        return table;
    }

    /**
     * The index of seat in the table's seat array, or -1 when it is not at the table. The result
     * indexes the seat-widget array of the seat view directly.
     */
    public static byte findSlotIndex(Entity seat, Entity table) {
        table = tableOf(table);
        if (table == null || seat == null) {
            return -1;
        }
        Entity[] seats = (Entity[]) table.slots[1];
        int count = GameCore.getIntAt(2, table);
        for (int i = 0; i < count; i++) {
            if (seats[i] == seat) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * The seat after seat in the table's ring. A seat that is not at the table is followed by
     * seat 0.
     */
    public static Entity nextInRing(Entity seat, Entity table) {
        table = tableOf(table);
        int count = GameCore.getIntAt(2, table);
        int index = findSlotIndex(seat, table);
        return ((Entity[]) table.slots[1])[(index + 1) % count];
    }

    /**
     * The seat status that ChunkUtil.setStatus writes: 0 folded, 1 can act, 4 all-in, 3/5 after
     * the showdown. It is the seat's offset (saved as a byte by writePlayerRecord, -1 after resetPlayer).
     */
    public static short readStatus(Entity seat) {
        return seat.offset;
    }

    /**
     * The last seat still waiting in the round's pending vector, or null when none waits.
     */
    public static Entity findTarget(Entity round) {
        Vector pending = (Vector) round.slots[9];
        if (pending == null || pending.size() == 0) {
            return null;
        }
        return (Entity) pending.elementAt(pending.size() - 1);
    }

    /**
     * True when the round has nothing pending in its slot-9 vector.
     */
    public static boolean isEmpty(Entity round) {
        Vector pending = (Vector) round.slots[9];
        return pending == null || pending.size() == 0;
    }

    /**
     * For a round (and any other table holder): true while betting can go on, that is while at
     * least two seats can still act, or one seat can and is short of the highest stake (it still
     * has to call or fold). For the kind-37 product list: the value just written to int 4 is set.
     */
    public static boolean isFull(Entity e) {
        if (e.kind == 37) {
            return GameCore.getIntAt(4, e) != 0;
        }
        Entity table = e.kind == 60 ? (Entity) e.slots[8] : tableOf(e);
        int canAct = 0;
        boolean shortOfHighest = false;
        int highest = highestBet(table);
        int count = GameCore.getIntAt(2, table);
        for (int i = 0; i < count; i++) {
            if (readStatus(((Entity[]) table.slots[1])[i]) == 1) {
                canAct++;
                shortOfHighest |= ((int[]) table.slots[2])[i] < highest;
            }
        }
        return canAct >= 2 || shortOfHighest;
    }

    /**
     * Moves the round's cursor (slot 1, the previous one kept in slot 5) to the next seat of the
     * table ring and returns it when that seat is still in the hand, else null.
     */
    public static Entity nextTarget(Entity round) {
        Entity table = (Entity) round.slots[8];
        Entity next = nextInRing((Entity) round.slots[1], table);
        round.slots[5] = round.slots[1];
        round.slots[1] = next;
        if (readStatus(next) != 0) {
            return next;
        }
        return null;
    }

    /**
     * Showdown step: moves the round's cursor to the next seat that is still in the hand. When no
     * other seat is, the cursor comes back to where it started.
     */
    public static void nextSeatInHand(Entity round) {
        Entity table = (Entity) round.slots[8];
        Entity start = (Entity) round.slots[1];
        round.slots[5] = start;
        Entity next = nextInRing(start, table);
        int count = GameCore.getIntAt(2, table);
        for (int i = 1; i < count && readStatus(next) == 0; i++) {
            next = nextInRing(next, table);
        }
        round.slots[1] = next;
    }

    /**
     * The seat whose hand value (int 3) seeds the best shown hand at the showdown: the round's
     * current seat.
     */
    public static Entity getCurrentSeat(Entity round) {
        return (Entity) round.slots[1];
    }

    /**
     * The amount of pot row pot: the sum of that row of the pot matrix over the seats.
     */
    public static int valueAt(int pot, Entity table) {
        int[] row = ((int[][]) table.slots[3])[pot];
        int sum = 0;
        int count = GameCore.getIntAt(2, table);
        for (int i = 0; i < count; i++) {
            sum += row[i];
        }
        return sum;
    }

    /**
     * The chips put into the current hand: the sum of what each seat has put in.
     */
    public static int totalBets(Entity table) {
        table = tableOf(table);
        int[] bets = (int[]) table.slots[2];
        int sum = 0;
        int count = GameCore.getIntAt(2, table);
        for (int i = 0; i < count; i++) {
            sum += bets[i];
        }
        return sum;
    }

    /**
     * Sets every cell of the pot matrix to 0, so that rebuilding the rows starts from empty rows.
     */
    public static void clearMatrix(Entity table) {
        int[][] matrix = (int[][]) table.slots[3];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = 0;
            }
        }
    }

    /**
     * Appends the winners of pot row pot to out: the seats with a share in that row that are
     * still in the hand and hold the best hand value (int 3); equal values all win. When no seat
     * with a share is still in the hand, the best seat still in the hand wins, and failing that
     * the first seat with a share, so a row that holds chips always has a winner.
     */
    public static void collect(Vector out, int pot, Entity table) {
        table = tableOf(table);
        Entity[] seats = (Entity[]) table.slots[1];
        int[] row = ((int[][]) table.slots[3])[pot];
        int count = GameCore.getIntAt(2, table);
        int best = -1;
        for (int i = 0; i < count; i++) {
            if (row[i] > 0 && readStatus(seats[i]) != 0
                    && (best < 0 || GameCore.compare(GameCore.getIntAt(3, seats[i]), GameCore.getIntAt(3, seats[best])) > 0)) {
                best = i;
            }
        }
        if (best >= 0) {
            for (int i = 0; i < count; i++) {
                if (row[i] > 0 && readStatus(seats[i]) != 0
                        && GameCore.compare(GameCore.getIntAt(3, seats[i]), GameCore.getIntAt(3, seats[best])) == 0) {
                    out.addElement(seats[i]);
                }
            }
            return;
        }
        int fallback = -1;
        for (int i = 0; i < count; i++) {
            if (readStatus(seats[i]) != 0
                    && (fallback < 0 || GameCore.compare(GameCore.getIntAt(3, seats[i]), GameCore.getIntAt(3, seats[fallback])) > 0)) {
                fallback = i;
            }
        }
        if (fallback < 0) {
            for (int i = 0; i < count && fallback < 0; i++) {
                if (row[i] > 0) {
                    fallback = i;
                }
            }
        }
        if (fallback >= 0) {
            out.addElement(seats[fallback]);
        }
    }

    /**
     * Pays pot row pot to the winners, split evenly with the odd chips going to the first
     * winners, then empties the row and lowers the pot-row count (int 3), so each call consumes
     * one row.
     */
    public static void payPot(Vector winners, int pot, Entity table) {
        table = tableOf(table);
        int amount = valueAt(pot, table);
        int n = winners.size();
        if (n > 0) {
            int share = amount / n;
            int rest = amount % n;
            for (int i = 0; i < n; i++) {
                int paid = share + (i < rest ? 1 : 0);
                if (paid != 0) {
                    ChunkUtil.addToStack(paid, (Entity) winners.elementAt(i));
                }
            }
        }
        int[] row = ((int[][]) table.slots[3])[pot];
        for (int i = 0; i < row.length; i++) {
            row[i] = 0;
        }
        int rows = GameCore.getIntAt(3, table);
        if (rows > 0) {
            State.setInt(3, rows - 1, table);
        }
    }

    /**
     * Applies the pending action of the round's current seat (the {code, chips to move} record in
     * the seat's slot 5): the chips, at most the seat's stack (int 2), move from the stack into
     * what the seat has put into this hand. A fold (code 0) takes the seat out of the hand
     * (status 0); a seat left without chips after putting some in is all-in (status 4). The blinds
     * (stage 1) end there: kind 45 moves the cursor itself. Any other action counts as the seat's
     * turn in the betting round (its timer); one that puts in more than the highest stake so far
     * gives every other seat a turn again. The cursor (slot 1, the previous seat kept in slot 5)
     * then moves on to the next seat that can act (status 1) and has had no turn yet or is short
     * of the highest stake. When there is none, or at most one seat is left in the hand, the
     * betting round is closed (ArrayUtil.stepState).
     */
    public static void applyAction(Entity round) {
        Entity seat = (Entity) round.slots[1];
        if (seat == null || !(seat.slots[5] instanceof ByteRange)) {
            return;
        }
        Entity table = (Entity) round.slots[8];
        int index = findSlotIndex(seat, table);
        if (index < 0) {
            return;
        }
        int[] bets = (int[]) table.slots[2];
        int highest = highestBet(table);
        ByteRange action = (ByteRange) seat.slots[5];
        if (action.code == 0) {
            seat.offset = 0;
        } else {
            int stack = GameCore.getIntAt(2, seat);
            int amount = action.value;
            if (amount > stack) {
                amount = stack;
            }
            if (amount < 0) {
                amount = 0;
            }
            bets[index] += amount;
            State.setInt(2, stack - amount, seat);
            if (amount > 0 && stack - amount == 0) {
                seat.offset = 4;
            }
        }
        if ((byte) round.offset == 1) {
            return;
        }
        Entity[] seats = (Entity[]) table.slots[1];
        int count = GameCore.getIntAt(2, table);
        for (int i = 0; i < count; i++) {
            if (bets[index] > highest || i == index) {
                seats[i].timer = (short) (i == index ? 1 : 0);
            }
        }
        highest = highestBet(table);
        Entity next = seat;
        for (int i = 0; i < count; i++) {
            next = nextInRing(next, table);
            if (readStatus(next) == 1 && (next.timer == 0 || bets[findSlotIndex(next, table)] < highest)) {
                break;
            }
        }
        if (next == seat || ArrayUtil.countMatching((byte) 1, table) + ArrayUtil.countMatching((byte) 4, table) <= 1) {
            ArrayUtil.stepState(round);
            return;
        }
        round.slots[5] = seat;
        round.slots[1] = next;
    }

    // The highest stake any seat of the table has put into the hand.
    static int highestBet(Entity table) {
        int[] bets = (int[]) table.slots[2];
        int highest = 0;
        for (int i = 0; i < GameCore.getIntAt(2, table); i++) {
            highest = Math.max(highest, bets[i]);
        }
        return highest;
    }

    /**
     * Opens the betting round of the round's stage (its offset): betting is open (timer 0), no seat
     * has had its turn yet (each seat's timer), and the cursor (slot 1, the previous seat kept in
     * slot 5) goes to the first seat that can act (status 1): before the flop (stage 3) the one
     * after the big blind (slot 12), later the one after the button (slot 4). Each seat still in
     * the hand gets the value of its best hand with the board cards shown so far (int 3, which
     * the showdown compares), valued by a hand evaluator (kind 68), and may act on this street
     * (its per-street flag, seat.slots[8][GameCore.stageIndex(stage)]).
     */
    public static void openBettingRound(Entity round) {
        Entity table = (Entity) round.slots[8];
        Entity[] seats = (Entity[]) table.slots[1];
        byte[] board = (byte[]) table.slots[4];
        round.timer = 0;
        Entity odds = new Entity(68);
        int shown = 0;
        while (shown < board.length && board[shown] != -1) {
            shown++;
        }
        System.arraycopy(board, 0, (byte[]) odds.slots[2], 0, board.length);
        State.setInt(0, shown, odds);
        for (int i = 0; i < GameCore.getIntAt(2, table); i++) {
            seats[i].timer = 0;
            ((Vector) odds.slots[7]).addElement(seats[i]);
            if (readStatus(seats[i]) != 0) {
                odds.state = (short) i;
                ArrayUtil.evaluateSeatHand(odds);
                State.setInt(3, GameCore.getIntAt(5, odds), seats[i]);
                ((boolean[]) seats[i].slots[8])[GameCore.stageIndex((byte) round.offset)] = true;
            }
        }
        round.slots[5] = round.slots[1];
        round.slots[1] = round.slots[(byte) round.offset == 3 ? 12 : 4];
        round.slots[1] = ArrayUtil.findNextNode(round);
    }

    /**
     * The big blind of the blind schedule: twice the small blind of ArrayUtil.getSmallBlind, which
     * halves the limit of the schedule's level (every limit of the table is even). A round hands
     * on to its schedule in slot 14.
     */
    public static int getBigBlind(Entity schedule) {
        return ArrayUtil.getSmallBlind(schedule) * 2;
    }

    /**
     * Resets the blind schedule: no raises done, no hands counted, no raise due.
     */
    public static void resetSchedule(Entity schedule) {
        State.setInt(1, 0, schedule);
        State.setInt(2, 0, schedule);
        schedule.timer = 0;
    }

    /**
     * The effect index for a seat's card holder: the number of set bits of its flag word (state).
     */
    public static int bitCount(Entity choice) {
        int bits = choice.state & 0xFFFF;
        int count = 0;
        while (bits != 0) {
            count += bits & 1;
            bits >>>= 1;
        }
        return count;
    }

    /**
     * Sorts v[0..n-1] in place, largest first: ArrayUtil.rebuildTable takes the last value as the
     * smallest stake (the step of pot row 0) and v[0] as the largest.
     */
    public static void sortValues(int[] v, int n) {
        for (int i = 1; i < n; i++) {
            int value = v[i];
            int j = i - 1;
            while (j >= 0 && v[j] < value) {
                v[j + 1] = v[j];
                j--;
            }
            v[j + 1] = value;
        }
    }

    /**
     * Makes dst a copy of src: the same size and the same bytes.
     */
    public static void copyBuffer(ByteList src, ByteList dst) {
        if (dst.data == null || dst.data.length < src.size) {
            dst.data = new byte[src.size];
        }
        System.arraycopy(src.data, 0, dst.data, 0, src.size);
        dst.size = src.size;
    }

    /**
     * Copies the code and the value of src into dst.
     */
    public static void copyRecord(ByteRange src, ByteRange dst) {
        dst.code = src.code;
        dst.value = src.value;
    }

    /**
     * Adds the first n cards to the kind-147 evaluator: each card goes to the list of its rank
     * (low nibble) + 1, and an ace (rank 12) also to list 0. The evaluator is then marked as
     * holding cards, so ArrayUtil.clearEvaluator clears it.
     */
    public static void addCards(byte[] cards, int n, Entity eval) {
        ByteList[] lists = (ByteList[]) eval.slots[5];
        for (int i = 0; i < n; i++) {
            byte card = cards[i];
            int rank = card & 0x0f;
            Logic.append(card, lists[rank + 1]);
            if (rank == 12) {
                Logic.append(card, lists[0]);
            }
        }
        eval.timer = 1;
    }

    /**
     * Loader step of ArrayUtil.readSavedState: reads the target's stored data from stream in. A
     * seat (kinds 74/94) reads the seat record that ArrayUtil.writePlayerRecord writes (ArrayUtil.readPlayerRecord
     * is its reader); any other kind reads one int per int of its register.
     */
    public static void readStoredData(Entity in, Entity target) {
        if (target.kind == 74 || target.kind == 94) {
            ArrayUtil.readPlayerRecord(in, target);
            return;
        }
        int[] ints = (int[]) target.slots[0];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = State.readInt(in);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Profile and sequences
    // ------------------------------------------------------------------------------------------

    /**
     * The profile's level (int 7): the number of successes, 0 to 3 (3 = top tier), which picks
     * the caps of the blind schedule and the next tier of three opponents.
     */
    public static int getLevel(Entity profile) {
        return GameCore.getIntAt(7, profile);
    }

    /**
     * The profile's game mode 0..3 (int 1).
     */
    public static int getMode(Entity profile) {
        return GameCore.getIntAt(1, profile);
    }

    /**
     * The profile's table kind (int 3, written together with the mode), which picks the sound
     * 18 + kind and the prize row.
     */
    public static int getSlotKind(Entity profile) {
        return GameCore.getIntAt(3, profile);
    }

    /**
     * The profile's lock flag (layer): while it is set, chips are not added and only the
     * player's own seat can be chosen.
     */
    public static boolean isLocked(Entity profile) {
        return profile.layer != 0;
    }

    /**
     * Two meanings by kind. The seat view (kind 6): its seat widgets are all in place. Any other
     * object (the profile): its global setting (timer, written by the options screen, type 135,
     * code -97), which puts the player's seat at 1, picks the wide blind schedule and moves the
     * speed codes of applyMode up by 2.
     */
    public static boolean isReady(Entity e) {
        if (e.kind == 6) {
            if (!(e.slots[7] instanceof Entity[])) {
                return false;
            }
            Entity[] widgets = (Entity[]) e.slots[7];
            for (int i = 0; i < widgets.length; i++) {
                if (widgets[i] == null) {
                    return false;
                }
            }
            return true;
        }
        return e.timer != 0;
    }

    /**
     * The mode number a sequence object stands for: its place among the controller's sequence
     * objects, slot 6 + mode (slots 7..17 give modes 1..11). A nested controller that is not
     * found that way stands for mode 4; anything else gives -1.
     */
    public static int modeOf(Entity seq) {
        if (seq == null) {
            return -1;
        }
        if (seq.slots != null && seq.slots.length > 2 && seq.slots[2] instanceof Entity) {
            Entity host = (Entity) seq.slots[2];
            if (host.kind == 105 && host != seq) {
                for (int i = 7; i <= 17; i++) {
                    if (host.slots[i] == seq) {
                        return i - 6;
                    }
                }
            }
        }
        if (seq.kind == 105) {
            return 4;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // Seat view
    // ------------------------------------------------------------------------------------------

    /**
     * The seat widgets of a seat view (slot 7), or null when it has none yet.
     */
    private static Entity[] widgetsOf(Entity scope) {
        if (scope == null || scope.slots.length <= 7 || !(scope.slots[7] instanceof Entity[])) {
            return null;
        }
        return (Entity[]) scope.slots[7];
    }

    /**
     * The seat widget at slot of a seat view, or null when there is none.
     */
    static Entity widgetAt(int slot, Entity scope) {
        Entity[] widgets = widgetsOf(scope);
        if (widgets == null || slot < 0 || slot >= widgets.length) {
            return null;
        }
        return widgets[slot];
    }

    /**
     * The short register of e in the slot GameCore.shortSlot names (7 for kinds 74/94, 2 for the
     * others), or null when e keeps no short array there.
     */
    static short[] shortsOf(Entity e) {
        int slot = GameCore.shortSlot(e.kind);
        if (e.slots.length <= slot || !(e.slots[slot] instanceof short[])) {
            return null;
        }
        return (short[]) e.slots[slot];
    }

    /**
     * Sets or clears the given bits of a seat widget's marker word (short 3) and repaints the
     * widget when they change. Bit 0x2 is the slot flag (read by ArrayUtil.isFlag3Set), bit 0x1
     * the target marker, bit 0x8 the win pose.
     */
    private static void setMarker(Entity widget, int bits, boolean on) {
        if (widget == null) {
            return;
        }
        short[] shorts = shortsOf(widget);
        if (shorts == null || shorts.length <= 3) {
            return;
        }
        short old = shorts[3];
        short now = (short) (on ? old | bits : old & ~bits);
        if (now != old) {
            shorts[3] = now;
            repaint(widget);
        }
    }

    /**
     * Puts a seat widget into display state code (3 out of the hand, 4 normal, 5 shown), kept in
     * its index field. The normal state also drops the target marker. forceRepaint forces a repaint even
     * when the state does not change.
     */
    public static void setDisplayState(byte code, boolean forceRepaint, Entity widget) {
        if (widget == null) {
            return;
        }
        if (code == 4) {
            setMarker(widget, 0x1, false);
        }
        if (widget.index != code || forceRepaint) {
            widget.index = code;
            repaint(widget);
        }
    }

    /**
     * Sets or clears the highlight (slot flag) of seat slot of the seat view.
     */
    public static void setSlotFlag(byte slot, boolean on, Entity scope) {
        setMarker(widgetAt(slot, scope), 0x2, on);
    }

    /**
     * Marks seat slot of the seat view as the current target: target marker and slot flag. Both
     * are undone by setDisplayState(4) and setSlotFlag(false). The value is the display state the seat
     * shows while it is the target.
     */
    public static void markSlot(byte slot, boolean on, int value, Entity scope) {
        Entity widget = widgetAt(slot, scope);
        if (widget == null) {
            return;
        }
        setMarker(widget, 0x1, on);
        setMarker(widget, 0x2, on);
        if (on) {
            setDisplayState((byte) value, false, widget);
        }
    }

    /**
     * Clears the first marker layer of the seat view: the slot flags of all seats.
     */
    public static void clearSlotFlags(Entity scope) {
        Entity[] widgets = widgetsOf(scope);
        if (widgets == null) {
            return;
        }
        for (int i = 0; i < widgets.length; i++) {
            setMarker(widgets[i], 0x2, false);
        }
    }

    /**
     * Clears the second marker layer of the seat view: the target markers and win poses of all
     * seats.
     */
    public static void clearTargetMarkers(Entity scope) {
        Entity[] widgets = widgetsOf(scope);
        if (widgets == null) {
            return;
        }
        for (int i = 0; i < widgets.length; i++) {
            setMarker(widgets[i], 0x1 | 0x8, false);
        }
    }

    /**
     * Shows (or drops) the win pose on seat slot of the seat view. A seat that wins nothing gets
     * no pose.
     */
    public static void applyPose(byte slot, boolean on, int amount, boolean animate, Entity scope) {
        Entity widget = widgetAt(slot, scope);
        setMarker(widget, 0x8, on && amount > 0);
        if (widget != null && animate) {
            repaint(widget);
        }
    }

    /**
     * The data a seat widget shows: the item ChunkUtil.attachItem attached to it (slot 13), or
     * null when nothing is attached yet.
     */
    public static Entity getSlotEntity(Entity widget) {
        if (widget != null && widget.slots.length > 13 && widget.slots[13] instanceof Entity) {
            return (Entity) widget.slots[13];
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Screens, settings and sound
    // ------------------------------------------------------------------------------------------

    /**
     * The kind-163 screen's alternate flag (state): left-aligned label and the "with amount"
     * status text.
     */
    public static boolean isAlternate(Entity screen) {
        return screen.state != 0;
    }

    /**
     * Whether the kind-163 screen asks for confirmation: it has changes pending (layer, cleared
     * by ArrayUtil.resetTable).
     */
    public static boolean canConfirm(Entity screen) {
        return screen.layer != 0;
    }

    /**
     * Closes a screen on code -77: it is hidden and its area repainted.
     */
    public static void dismiss(Entity screen) {
        ArrayUtil.setState(false, screen);
    }

    /**
     * Marks a screen for redraw after a reset.
     */
    public static void setDirty(boolean redraw, Entity screen) {
        if (redraw) {
            repaint(screen);
        }
    }

    /**
     * Enables or disables an option button (short 4) and repaints it.
     */
    public static void setOptionEnabled(boolean enabled, Entity option) {
        ArrayUtil.setEnabledFlag(enabled, option);
        repaint(option);
    }

    /**
     * True when the sound bank's volume (offset, 0..255) is 0.
     */
    public static boolean isMuted(Entity bank) {
        return bank.offset == 0;
    }

    /**
     * Re-applies a voice's volume to its player: the voice volume (limit, 0..255) scaled by the
     * bank volume (offset, 0..255), as a VolumeControl level 0..100.
     */
    public static void applyVolume(Entity channel) {
        if (channel == null || !(channel.slots[1] instanceof Entity)) {
            return;
        }
        Entity holder = (Entity) channel.slots[1];
        if (holder.slots.length <= 2 || !(holder.slots[2] instanceof Player)) {
            return;
        }
        Entity bank = ChunkUtil.getSoundBank();
        int bankVolume = bank != null ? bank.offset : 255;
        int level = channel.limit * bankVolume * 100 / (255 * 255);
        if (level < 0) {
            level = 0;
        }
        if (level > 100) {
            level = 100;
        }
        try {
            VolumeControl control = (VolumeControl) ((Player) holder.slots[2]).getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Throwable ex) {
            // A player that is closed or offers no volume control keeps its level.
        }
    }

    /**
     * The sound bank value kept at pause: the stamp counter of its player pool.
     */
    public static int getPoolStamp(Entity bank) {
        return GameCore.getIntAt(0, (Entity) bank.slots[0]);
    }

    /**
     * Clears the sound manager at session reset: whatever it plays is stopped.
     */
    public static void stopSounds(Entity soundMgr) {
        if (soundMgr.slots.length > 1 && soundMgr.slots[1] instanceof Entity) {
            ChunkUtil.stopAll((Entity) soundMgr.slots[1]);
        }
    }

    /**
     * Plays sound id through the sound manager when its sound is on: item id of the sound set
     * (template 196614, the one linked to the manager) goes to the bank's voice, which then plays
     * it. Sounds the set does not hold are skipped.
     */
    public static void playSound(int id, boolean loop, Entity soundMgr) {
        if (soundMgr == null || soundMgr.timer == 0) {
            return;
        }
        // The bank (kind 64) keeps its one voice in slots[1][0]; a template wrapper keeps its items
        // in slots[1].slots[4].
        Entity voice = ((Entity[]) ChunkUtil.getSoundBank().slots[1])[0];
        Object[] all = (Object[]) ((Entity) GameCore.getTemplate(196614).slots[1]).slots[4];
        if (id < 0 || id >= all.length || !(all[id] instanceof Entity)) {
            return;
        }
        Entity sound = (Entity) all[id];
        if (sound.slots == null || sound.slots.length == 0 || !(sound.slots[0] instanceof Entity)) {
            return;
        }
        voice.timer = (short) (loop ? 1 : 0);
        ArrayUtil.assignSound(sound, voice);
        ArrayUtil.playMedia(voice);
    }

    /**
     * Before a player starts. A sound voice (kind 3) gets its volume applied. A positioned screen
     * loads its template (the id in int 1), keeps it in slot 12 for ArrayUtil.releaseSlots and
     * puts its items holder in slot 6.
     */
    public static void prepare(Entity e) {
        if (e.kind == 3) {
            applyVolume(e);
            return;
        }
        Entity template = GameCore.getTemplate(GameCore.getIntAt(1, e));
        if (e.slots.length > 12) {
            e.slots[12] = template;
        }
        e.slots[6] = template.slots[1];
    }

    /**
     * Sets the state byte of effect-table entry id (1 = requested, not live yet). The table keeps
     * one state byte per entry in a byte[] in slot 2 of the grid, made on first use.
     */
    public static void setFlagByte(byte id, byte value, Entity grid) {
        flagTable(grid)[id] = value;
    }

    /**
     * The per-entry state bytes of the effect table, one per entry of its slot-0 array.
     */
    private static byte[] flagTable(Entity grid) {
        if (grid.slots.length < 3) {
            Object[] grown = new Object[3];
            System.arraycopy(grid.slots, 0, grown, 0, grid.slots.length);
            grid.slots = grown;
        }
        if (!(grid.slots[2] instanceof byte[])) {
            int size = grid.slots[0] instanceof Entity[] ? ((Entity[]) grid.slots[0]).length : 27;
            grid.slots[2] = new byte[size];
        }
        return (byte[]) grid.slots[2];
    }

    /**
     * True when no timed pop-up is still showing: no member of the root group is a pop-up (kinds
     * 47, 96 and 119) with lifetime left (int 2), which the tick counts down. The sequences that
     * end a hand (kinds 27 and 191) wait for this before they hand on, so an announcement has run
     * out first.
     */
    public static boolean isIdle() {
        Vector members = (Vector) ((Entity) root.slots[8]).slots[1];
        for (int i = 0; i < members.size(); i++) {
            Entity member = (Entity) members.elementAt(i);
            if ((member.kind == 47 || member.kind == 96 || member.kind == 119) && GameCore.getIntAt(2, member) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the MIDlet application property named by key. A missing property gives an empty
     * string.
     */
    public static ByteString readAppProperty(ByteString key) {
        String name = ChunkUtil.bytesToString(key, 0, ArrayUtil.indexOfZero(key.bytes));
        String value = null;
        if (Engine.app != null && Engine.app.slots[7] instanceof MIDlet) {
            value = ((MIDlet) Engine.app.slots[7]).getAppProperty(name);
        }
        if (value == null) {
            return new ByteString();
        }
        return Support.text(value);
    }

    /**
     * True when the property text is present (not empty), so its comma list is worth parsing.
     */
    public static boolean isNonEmpty(ByteString text, Entity list) {
        return text.bytes.length > 0 && text.bytes[0] != 0;
    }

    // ------------------------------------------------------------------------------------------
    // Display tree and drawing
    // ------------------------------------------------------------------------------------------

    /**
     * Repaints e's area when the dirty-rectangle collector exists.
     */
    private static void repaint(Entity e) {
        if (ChunkUtil.dirtyRect != null) {
            ArrayUtil.repaintRegion(e);
        }
    }

    /**
     * The display container (parent, slot 1) of e; null for the root and for a
     * detached node.
     */
    public static Entity getParent(Entity e) {
        if (e == root || e.slots == null || e.slots.length < 2 || !(e.slots[1] instanceof Entity)) {
            return null;
        }
        return (Entity) e.slots[1];
    }

    /**
     * The y of e in its parent.
     */
    public static short getTop(Entity e) {
        return e.limit;
    }

    /**
     * Attaches child as the last child of the display container parent, after taking it out of
     * its old container. A null parent only detaches it. A container keeps its first child in
     * slot 4 and its last in slot 3; each child links to the next in slot 0 and to its container
     * in slot 1.
     */
    public static void link(Entity parent, Entity child) {
        if (child == null || child.slots.length < 2) {
            return;
        }
        repaint(child);
        Entity old = child.slots[1] instanceof Entity ? (Entity) child.slots[1] : null;
        if (old != null) {
            unlinkNode(child, old);
            child.slots[1] = null;
        }
        if (parent == null) {
            return;
        }
        child.slots[1] = parent;
        // A container without child-list slots only records the parent, as Logic.bindChild does.
        if (parent.slots.length > 4) {
            child.slots[0] = null;
            Entity last = parent.slots[3] instanceof Entity ? (Entity) parent.slots[3] : null;
            if (last == null || !(parent.slots[4] instanceof Entity)) {
                parent.slots[4] = child;
            } else {
                last.slots[0] = child;
            }
            parent.slots[3] = child;
        }
        repaint(child);
    }

    /**
     * Takes child out of parent's display child chain, fixing the first and last links, and tells
     * whether it was there. A child that is not in the chain is left as it is. The walk is bounded
     * so that a broken chain cannot loop forever.
     */
    public static boolean unlinkNode(Entity child, Entity parent) {
        if (parent.slots.length <= 4 || !(parent.slots[4] instanceof Entity)) {
            return false;
        }
        Entity previous = null;
        Entity node = (Entity) parent.slots[4];
        for (int guard = 0; node != null && node != child && guard < 10000; guard++) {
            previous = node;
            node = node.slots[0] instanceof Entity ? (Entity) node.slots[0] : null;
        }
        if (node != child) {
            return false;
        }
        Entity next = child.slots[0] instanceof Entity ? (Entity) child.slots[0] : null;
        if (previous == null) {
            parent.slots[4] = next;
        } else {
            previous.slots[0] = next;
        }
        if (parent.slots[3] == child) {
            parent.slots[3] = previous;
        }
        child.slots[0] = null;
        return true;
    }

    /**
     * Binds a kind-4 cell to its content: the code goes into the cell's int 0 and the content
     * into its slot 1. The content may still be null.
     */
    public static void link(Entity content, int code, Entity holder) {
        State.setInt(0, code, holder);
        holder.slots[1] = content;
    }

    /**
     * Draws the visible children of container into dispatcher, first child first. dispatcher is already
     * translated and clipped by ArrayUtil.paintClipped.
     */
    public static void paintChildren(Entity dispatcher, Entity container) {
        if (container.slots.length <= 4 || !(container.slots[4] instanceof Entity)) {
            return;
        }
        Entity child = (Entity) container.slots[4];
        while (child != null) {
            if (child.timer != 0) {
                ArrayUtil.drawEntity(dispatcher, child);
            }
            child = child.slots[0] instanceof Entity ? (Entity) child.slots[0] : null;
        }
    }

    /**
     * Moves the dispatcher's origin by dx, dy.
     */
    public static void translate(short dx, short dy, Entity dispatcher) {
        dispatcher.index = (short) (dispatcher.index + dx);
        dispatcher.count = (short) (dispatcher.count + dy);
    }

    /**
     * Sets the clip of the dispatcher's Graphics to the absolute rectangle; the dispatcher's own
     * clip fields stay as they are. An empty or negative size clips everything away.
     */
    public static void setClipBounds(short x, short y, short w, short h, Entity dispatcher) {
        Graphics graphics = (Graphics) dispatcher.slots[0];
        if (graphics == null) {
            return;
        }
        graphics.setClip(x, y, w < 0 ? 0 : w, h < 0 ? 0 : h);
    }

    /**
     * Stores the box deltas that ArrayUtil.getQuad adds to the node's coordinates (ints 4..7).
     */
    public static void storeBounds(short x, short y, short w, short h, Entity node) {
        int[] values = (int[]) node.slots[2];
        values[4] = x;
        values[5] = y;
        values[6] = w;
        values[7] = h;
    }

    /**
     * The height of part of a nine-part frame: its table keeps eight shorts per part.
     */
    public static short getPartHeight(int part, Entity frame) {
        return ((short[]) ((Entity) frame.slots[1]).slots[0])[part * 8 + 3];
    }

    /**
     * The source y of part of a nine-part frame.
     */
    public static short getPartSrcY(int part, Entity frame) {
        return ((short[]) ((Entity) frame.slots[1]).slots[0])[part * 8 + 1];
    }

    /**
     * The width of part of a nine-part frame.
     */
    public static short getPartWidth(int part, Entity frame) {
        return ((short[]) ((Entity) frame.slots[1]).slots[0])[part * 8 + 2];
    }

    /**
     * The pixel width of text.bytes[start..start+len-1] in font, measured glyph by glyph as
     * ArrayUtil.wrapText measures a line.
     */
    public static int measureText(ByteString text, int start, int len, boolean last, Entity font) {
        int width = 0;
        int end = start + len;
        for (int i = start; i < end; i++) {
            width += GameCore.charWidth(text.bytes[i], width == 0, last && i == end - 1, font);
        }
        return width;
    }

    /**
     * The short param that holds a label's horizontal start: short 0 of a text label, which
     * ArrayUtil.setText also resets, else the last short of the label.
     */
    public static int getSpanIndex(Entity label) {
        if (label.kind == 41) {
            return 0;
        }
        short[] shorts = shortsOf(label);
        return shorts != null && shorts.length > 0 ? shorts.length - 1 : 0;
    }
}
