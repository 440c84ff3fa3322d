import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ArrayUtil {
	/**
	 * mode != 0 saves and anything else loads. The method always returns true; a failed load only
	 * skips reading.
	 */
	public static boolean storeGame(int mode, Entity e) {
		boolean ok;
		if (mode != 0) {
			boolean dirty = false;
			// A save is written only when at least one child entry has a non-zero timer. Otherwise
			// nothing is stored.
			for (int i = 0; i < GameCore.getIntAt(0, e); i++) {
				if (((Entity[]) e.slots[1])[i].timer != 0) {
					dirty = true;
					break;
				}
			}
			if (dirty) {
				int id = ChunkUtil.allocId(e);

				Entity h = new Entity(
						(ByteString)e.slots[2], (byte)1, id);

				// The save is written as the header key, then the incremented save counter, then
				// each entry in order. Loading checks for this same key, so the two must stay in
				// step.
				BitWriter.writeValue(-802227456, h);
				// The counter is stored in e before being written, so the file and memory hold the
				// same value.
				int newCount = GameCore.getIntAt(1, e) + 1;
				BitWriter.setField(1, newCount, e);
				BitWriter.writeValue(newCount, h);

				for (int i = 0; i < GameCore.getIntAt(0, e); i++)
					writeInstruction(h, ((Entity[]) e.slots[1])[i]);

				ChunkUtil.closeHandle(h);
			}
			ok = true;
		}
		else {
			ok = true;

			ByteString filename = (ByteString)e.slots[2];

			RecordStore rs = null;

			// Only load when the record store already exists
			try {
				// Opening with create=false fails if the store does not exist. That sets ok to
				// false and skips the load, so no empty store is created.
				rs = RecordStore.openRecordStore(
						ChunkUtil.toFileName(
								filename, 0, stringLength(filename.bytes)), false);
			} catch (Exception ex) {
				ok = false;
			}

			// The store is closed straight away because it was opened only to test that it exists;
			// the handle below reopens it by name.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
				ok = false;
			}

			if (ok) {
				int id = ChunkUtil.allocId(e);

				Entity h = new Entity(
						(ByteString)e.slots[2], (byte)0, id);

				ChunkUtil.resetHandle(e);

				// Fields are copied only when the data is present and begins with the save key.
				// Otherwise e keeps the values it has after the reset.
				if (hasPayload(h) && BitWriter.getKey(h) == -802227456) {
					BitWriter.setField(1, BitWriter.getKey(h), e);

					for (int i = 0; i < GameCore.getIntAt(0, e); i++)
						BitWriter.writeCopy(h, ((Entity[]) e.slots[1])[i]);
				}

				ChunkUtil.closeHandle(h);
			}
		}

		return true;
	}

	public static Object getItem(int i, Entity e) {
		int i2 = i;

		// Passing -1 takes the next item at cursor field 1 and advances the cursor by one.
		if (i2 == -1) {
			i2 = GameCore.getIntAt(1, e);
			BitWriter.setField(1, i2 + 1, e);
		}

		Object extra = ((Object[]) e.slots[4])[i2];

		return extra;
	}

	public static void navigate(int id, boolean highlight, Entity e) {
		switch (id) {
			case 0x0000:
				return;
			// Ids 0x0b and 0x0c scroll the target by 51 in either direction, but only on the
			// non-highlight pass.
			case 0x000b:
				if (!highlight) {
					Entity target = (Entity) ChunkUtil.root.slots[4];
					setX((short)(target.offset + 51), target);
				}
				break;
			case 0x000c:
				if (!highlight) {
					Entity target = (Entity) ChunkUtil.root.slots[4];
					setX((short)(target.offset - 51), target);
				}
				break;
			default:
				int id2 = mapIndex(id, e);
				int state = BitWriter.getCounter(1, e);
				Entity tail = (Entity) e.slots[6];

				if (highlight) {
					// Highlighting the current selection again clears it and applies action -121.
					if (state == id) {
						ChunkUtil.setSlot(1, 0, e);
						walkAndApply((Entity) e.slots[6], -121, id2, (Entity) e.slots[6]);
						break;
					}
					if (ChunkUtil.getChildOffset(3, e) != 0) {
						navigate(state, true, e);
						break;
					}
				}
				else {
					// If another item is selected, it is first deselected by the recursive call.
					// The new item is selected only if that leaves child offset 3 at zero.
					if (state != 0) {
						navigate(state, true, e);
						if (ChunkUtil.getChildOffset(3, e) != 0)
							break;
						navigate(id, false, e);
						break;
					}

					ChunkUtil.setSlot(1, id, e);
					ChunkUtil.setSlot(0, Integer.MAX_VALUE, e);

					walkAndApply(
							(Entity) e.slots[6], -120, id2, (Entity) e.slots[6]);

					// Action -119 runs only if applying -120 left the list tail unchanged.
					if ((Entity) e.slots[6] == tail) {
						walkAndApply(
								(Entity) e.slots[6], -119, id2, (Entity) e.slots[6]);
					}
				}
				break;
			}
	}

	public static void exitGame(texasholdem09 comm) {
		comm.isExiting = true;

		// The final tick and the save run before notifyDestroyed, because the MIDlet must not run
		// code after it is destroyed.
		GameCore.handleTick(ChunkUtil.ticker);

		Entity main = ChunkUtil.getMain();

		ChunkUtil.saveState(main);

		System.gc();

		// The platform link is opened only when requested; any failure is ignored so the exit
		// still happens.
		if (comm.openPlayLink) {
			try {
				((MIDlet)comm).platformRequest(comm.playLink);
			} catch (Exception ex) {}
		}

		((MIDlet)comm).notifyDestroyed();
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
			// The do-while emits at least one digit, so zero yields "0" starting at index 14.
			result[--i] = (byte)('0' + n % 10);
		}
		while (0 != (n = (int)(n/10)));

		if (neg) {
			result[--i] = '-';
		}

		return i;
	}

	private static void paintClipped(Entity src, Entity e) {
		short x = (short)(e.offset - e.count);
		short y = (short)(e.limit - ChunkUtil.getChildOffset(0, e));

		BitWriter.translate(x, y, src);

		// A non-zero state means the drawing is clipped. The child's rectangle is intersected with
		// the current clip, drawing happens only if the overlap is non-empty, and then the old
		// clip is restored.
		if (e.state != 0) {
			short clipX = (short)(src.limit - ChunkUtil.getHalf(src));
			short clipY = (short)(src.phase - src.count);
			short clipW = src.state;
			short clipH = src.offset;
			short left = e.count;
			short l = left;
			short top = ChunkUtil.getChildOffset(0, e);
			short t = top;
			short width = e.phase;

			// Right and bottom edges are kept as int so that adding two shorts cannot overflow
			// before the comparison.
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
				GameCore.shiftPosition(l, t, w, h, src);
				BitWriter.writeInstruction(src, e);
				GameCore.shiftPosition(clipX, clipY, clipW, clipH, src);
			}
		}
		else {
			BitWriter.writeInstruction(src, e);
		}

		// The translation is undone so that src returns to its earlier origin.
		BitWriter.translate((short)-x, (short)-y, src);
	}

	public static void loadBytes(int offset, Entity e) {
		ByteString res = new ByteString();

		ByteString valueString = new ByteString(offset);

		appendBytes(valueString.bytes, res);
		assignText(res, (Entity) e.slots[14]);
	}

	public static void handleCommand(int id, Entity[] params) {
		Entity e = params[0];

		Entity root = BitWriter.getRoot();

		switch (id) {
		case 0: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[21];
			BitWriter.writeCopy(GameCore.getChild(0, e), target);
			return;
		}
		case 1: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[22];
			BitWriter.writeCopy(GameCore.getChild(1, e), target);
			return;
		}
		case 2:
		case 3:
			return;
		case 4: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[11];
			BitWriter.writeCopy(GameCore.getChild(4, e), target);
			return;
		}
		case 5: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[2];
			BitWriter.writeCopy(GameCore.getChild(5, e), target);
			return;
		}
		case 6: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[24];
			BitWriter.writeCopy(GameCore.getChild(6, e), target);
			return;
		}
		case 7: {
			Entity target = (Entity) ((Entity) root.slots[12]).slots[10];
			BitWriter.writeCopy(GameCore.getChild(7, e), target);
			// Unlike the other cases, case 7 breaks instead of returning; the effect is the same
			// because nothing follows the switch.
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

	public static void refreshSeats(byte phase, Entity e) {
		int i;

		switch (phase) {
		case 0:
			for (i = 0; i < 5; i++)
				setState(false, (Entity) ((Entity[]) e.slots[0])[i].slots[11]);

			break;
		// Phase 2 shows the first three seats and hides seats 3 and 4. Phase 3 shows seat 3, and
		// phase 4 shows seat 4.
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

	public static void setParent(Entity parent, Entity e) {
		beginBatch();

		if ((Entity) e.slots[1] != null) {
			if (ChunkUtil.isDone(e)
					|| ChunkUtil.isRunning(e) && !hasPlayer((Entity) ChunkUtil.root.slots[1]))
				ChunkUtil.stopAll(e);

			// Re-attaching to the same parent while the child's handle is still open returns early
			// without reloading.
			if ((Entity) e.slots[2] == parent && ((Entity) e.slots[1]).slots[2] != null) {
				BitWriter.endBatch();

				return;
			}

			// The old handle is closed unless the player state is 300.
			if (GameCore.getPlayerState((Entity) e.slots[1]) != 300
					&& ((Entity) e.slots[1]).slots[2] != null)
				ChunkUtil.closeHandle((Entity) e.slots[1]);
		}

		e.slots[2] = parent;
		BitWriter.setField(0, 0, e);

		if ((Entity) e.slots[2] != null) {
			Entity child = (Entity) parent.slots[0];
			e.slots[1] = child;

			if (child.slots[2] == null)
				loadPlayer(child);

			GameCore.setLooping(e.timer != 0, e);
		}
		else
			e.slots[1] = null;

		BitWriter.endBatch();
	}

	public static void addEvent(short param1, short param2, short param3, short param4, 
			texasholdem09 comm) {
		// Once the game is over or avatars are loaded, only event 6 (resume) is still processed
		// and queued; every other event is dropped here.
		if (comm.gameOver || comm.avatarsLoaded) {
			if (param1!=6) {
				return;
			}
		}

		switch (param1) {
		// Event 5 pauses play and stops the shared buffer, then clears the pending queue, so the
		// pause event is queued first in an otherwise empty queue.
		case 5:
			comm.gameOver = true;
			comm.btnSelect = BitWriter.getSeed(ChunkUtil.getMain());

			if (ChunkUtil.getMain().layer != 0) {
				Entity main = ChunkUtil.getMain();
				beginBatch();
				for (int i = 0; i < 1; i++)
					pausePlayer(((Entity[]) main.slots[1])[i]);
				BitWriter.endBatch();
			}
			else
				setPaused(true, ChunkUtil.getMain());

			ChunkUtil.stopAll(GameCore.getSharedBuffer());

			beginBatch();
			comm.eventCount = 0;
			BitWriter.endBatch();
			break;
		case 6:
			if (ChunkUtil.getMain().layer != 0) {
				Entity main = ChunkUtil.getMain();
				beginBatch();
				for (int i = 0; i < 1; i++) {
					if (ChunkUtil.isRunning(((Entity[]) main.slots[1])[i]))
						resumePlayer(((Entity[]) main.slots[1])[i]);
				}
				BitWriter.endBatch();
			}
			setPaused(false, ChunkUtil.getMain());
			break;
		default:
			break;
		}

		beginBatch();

		boolean append = true;

		switch (param1) {
		case 1:
			// Event type 1 is queued only while fewer than 5 events are pending, types 5 and 6
			// while fewer than 8, and all others while fewer than 6. The limits differ so that
			// pause and resume events still fit when other types have already filled their share.
			if (comm.eventCount >= 5) {
				append = false;
			}

			break;
		case 5:
		case 6:
			if (comm.eventCount >= 8) {
				append = false;
			}

			break;
		default:
			if (comm.eventCount >= 6) {
				append = false;
			}
		}

		// Pack the four 16-bit values into one long
		if (append) {
			// Each field is masked to 16 bits, so negative shorts do not sign-extend into the
			// higher fields. Example: param1=5, param4=-1 packs to 0x000500000000FFFF.
			comm.pendingEvents[comm.eventCount++] =
					(((long)param1 << 48) & 0xffff000000000000L) |
					(((long)param2 << 32) & 0x0000ffff00000000L) |
					(((long)param3 << 16) & 0x00000000ffff0000L) |
					(((long)param4)       & 0x000000000000ffffL);
		}

		BitWriter.endBatch();
	}

	public static void appendInt(int v, Entity e) {
		int[] array = (int[])e.slots[1];
		int newCount = GameCore.getIntAt(0, e) + 1;

		BitWriter.setField(0, newCount, e);

		// The count is incremented before the store, so index 0 is never written and values begin
		// at index 1. The array needs count+1 slots.
		array[newCount] = v;
	}

	private static void resetLayout(Entity e) {
		ChunkUtil.clearLayer(e);

		ChunkUtil.setValue(
				ChunkUtil.getIndex((Entity) e.slots[29]), 14, e);
	}

	public static void copyState2(Entity dst, Entity src) {
		int n = 0;

		BitWriter.writeValue(GameCore.getIntAt(2, src), dst);
		ChunkUtil.writeByte((byte)src.offset, dst);
		BitWriter.writeValue(GameCore.getIntAt(3, src), dst);
		BitWriter.writeValue(GameCore.getIntAt(5, src), dst);
		BitWriter.writeValue(GameCore.getIntAt(1, src), dst);
		BitWriter.writeValue(((byte[])src.slots[1])[0], dst);
		BitWriter.writeValue(((byte[])src.slots[1])[1], dst);
		BitWriter.writeValue(((byte[])src.slots[2])[0], dst);
		BitWriter.writeValue(((byte[])src.slots[2])[1], dst);

		while (n < 4) {
			ChunkUtil.writeByte(((Entry[]) src.slots[6])[n].key, dst);
			BitWriter.writeValue(((Entry[]) src.slots[6])[n].value, dst);

			n++;
		}

		ChunkUtil.writeByte(((Entry) src.slots[5]).key, dst);
		BitWriter.writeValue(((Entry) src.slots[5]).value, dst);
		ChunkUtil.writeByte((byte)(src.timer == 1 ? 1 : 0), dst);
		setLayered(src.layer != 0, dst);
	}

	public static void prepareRound(Entity e) {
		Entity btn = (Entity)((Vector)e.slots[7])
				.elementAt(e.state);

		byte[] initList = (byte[])btn.slots[2];

		BitWriter.copyBuffer(
				(CodeBuffer)e.slots[3], (CodeBuffer)e.slots[4]);

		CodeBuffer first = (CodeBuffer)e.slots[4];
		int index = ChunkUtil.findCode(initList[0], first);

		if (index >= 0) {
			BitWriter.putInt(index, first);
		}

		CodeBuffer second = (CodeBuffer)e.slots[4];
		index = ChunkUtil.findCode(initList[1], second);

		if (index >= 0) {
			BitWriter.putInt(index, second);
		}

		resetCursor((Entity) e.slots[5]);

		BitWriter.setBytes((byte[])e.slots[2], GameCore.getIntAt(0, e), 
				(Entity) e.slots[5]);

		BitWriter.setField(
				5,
				readCount((byte[])btn.slots[2], (Entity) e.slots[5]),
				e);

		BitWriter.setField(2, 0, e);
		BitWriter.setField(4, 0, e);
		BitWriter.setField(3, 0, e);
		e.phase = 0;
	}

	public static void showPlayer(byte player, Entity e) {
		BitWriter.setKind((byte)2, false, ((Entity[]) e.slots[7])[player]);
	}

	public static void copyCString(byte[] dst, byte[] src, int dstStart, int srcStart, int numChars) {
		for (int i = 0; i < numChars; i++) {
			dst[i + dstStart] = src[i + srcStart];

			if (src[i + srcStart] == 0)
				break;
		}
	}

	public static void resetTable(Entity e) {
		BitWriter.setEnabledFlag(false, (Entity) ((Entity) e.slots[16]).slots[7]);
		BitWriter.setEnabledFlag(false, (Entity) ((Entity) e.slots[16]).slots[8]);
		ChunkUtil.setBit((Entity) e.slots[16], -0x80, 1, (Entity) e.slots[16]);

		// Check whether the node is linked under the root
		Entity left = (Entity) e.slots[11];
		boolean good;

		// This walks the sibling chain until it reaches the root or runs out; the node is reset
		// only if the root is reached.
		while (true) {
			if (left == BitWriter.getRoot()) {
				good = true;
				break;
			}

			left = BitWriter.nextSibling(left);

			if (left == null) {
				good = false;
				break;
			}
		}

		if (good)
			ChunkUtil.resetNode((Entity) e.slots[11]);

		GameCore.setColor2(
				(byte) 25, (Entity) e.slots[17]);

		BitWriter.setDirty(true, e);

		if (e.layer != 0) {
			e.layer = 0;

			boolean selected = true;

			// A limit byte of -1 means there is no selection to check.
			if ((byte)e.limit != -1 && ChunkUtil.checkByte((byte)e.limit, e))
				selected = false;

			if (selected)
				GameCore.resetState2(e);
		}
	}

	public static int mapIndex(int id, Entity e) {
		int alias = ((short[])e.slots[10])[id];

		// A zero alias means the id maps to itself.
		if (alias != 0)
			id = alias;

		return id;
	}

	public static int getPercent(byte mode, Entity e) {
		// Invalid codes return the raw value. Valid codes return a percentage of their base, for
		// example 30 of a base 120 gives 25, and a zero base gives 0.
		if (!ChunkUtil.isCodeValid(mode, true))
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
		int every = 0;

		BitWriter.setField(2, GameCore.getIntAt(2, e) + 1, e);

		Entity btn = (Entity)e.slots[1];

		// If the mode is outside 0 to 3, every stays 0 and the modulo below throws
		// ArithmeticException.
		switch (BitWriter.getMode(btn)) {
		case 0:
			every = 5;
			break;
		case 1:
			every = 10;
			break;
		case 2:
			every = 5;
			break;
		case 3:
			every = 5;
			break;
		}

		int totalActions = 0;

		switch (BitWriter.getMode(btn)) {
		case 0:
		case 1:
			totalActions = 3;
			break;
		case 2:
		case 3:
			totalActions = 6;
			break;
		}

		// An action is allowed every 5th or 10th call, up to a mode limit; while playing, a cap of
		// 3, 5 or 6 replaces that limit.
		boolean actAllowed = GameCore.getIntAt(2, e) % every == 0
				&& GameCore.getIntAt(1, e) < totalActions;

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
			BitWriter.setField(1, GameCore.getIntAt(1, e) + 1, e);
			e.timer = 1;
			BitWriter.setField(0, GameCore.getIntAt(1, e), btn);
			return;
		}

		e.timer = 0;
	}

	private static short getSlotStart(int slot, Entity e) {
		return ((short[])((Entity) e.slots[1]).slots[0])[slot * 8];
	}

	public static short getSlotEnd(int slot, Entity e) {
		return ((short[])((Entity) e.slots[1]).slots[0])[slot * 8 + 7];
	}

	public static void setState(boolean enabled, Entity e) {
		short kind = e.kind;

		if (kind == 23) {
			Entity h = (Entity)getItem(0, (Entity) ((Entity) e.slots[0]).slots[1]);
			if (enabled)
				BitWriter.setReference(BitWriter.getRoot(), h);
			else
				BitWriter.setReference(null, h);

			return;
		}

		if (kind == 199 || kind == 190) {
			if ((Entity) e.slots[0] != null)
				setState(enabled, (Entity) e.slots[0]);

			return;
		}

		// The old region is repainted before the flag changes and again after, so both the old and
		// new appearance are redrawn.
		if (e.timer != (enabled ? 1 : 0)) {
			repaintRegion(e);
			e.timer = (short)(enabled ? 1 : 0);

			if (e.kind == 41 && isAttached(e) && e.state != 0)
				repaintRegion(e);

			repaintRegion(e);
		}
	}

	public static void repaintRegion(Entity e) {
		if (!isAttached(e))
			return;

		Entity shapes = ChunkUtil.sharedSlot;

		short l = BitWriter.getLeft(e);
		short t = BitWriter.getTop(e);
		short p = GameCore.getDelta(e);
		short lh = getHeight(e);
		Entity r = BitWriter.nextSibling(e);

		if (r != null) {
			Entity last = e;
			short xt = 0;
			short xb = 0;

			// Sum the offsets up to the root
			while (r != null) {
				if (!isAttached(r))
					return;

				xt = (short)(xt + BitWriter.getLeft(r) - r.count);
				xb = (short)(xb + BitWriter.getTop(r) - ChunkUtil.getChildOffset(0, r));
				last = r;
				r = BitWriter.nextSibling(r);
			}

			if (BitWriter.getRoot() != last)
				return;

			short x = (short)(l + xt);
			short y = (short)(t + xb);
			short px = (short)(xt + BitWriter.nextSibling(e).count);
			short py = (short)(xb + ChunkUtil.getChildOffset(0, BitWriter.nextSibling(e)));
			int lr = px + GameCore.getDelta(BitWriter.nextSibling(e));
			int right = x + p;
			int lb = py + getHeight(BitWriter.nextSibling(e));
			int bottom = y + lh;

			// The item's rectangle is clipped to its parent's bounds. A zero or negative size can
			// be passed through.
			if (px > x)
				x = px;

			if (py > y)
				y = py;

			if (lr < right)
				right = lr;

			if (lb < bottom)
				bottom = lb;

			ChunkUtil.setRect(x, y, (short)(right - x), (short)(bottom - y), shapes);
		}
		else if (e == BitWriter.getRoot())
			ChunkUtil.setRect(l, t, p, lh, shapes);
	}

	public static ByteString appendBytes(byte[] newData, ByteString coreStr) {
		// Appending a buffer to itself is skipped.
		if (coreStr.bytes != newData) {
			int oldLen = stringLength(coreStr.bytes);
			int newLen = stringLength(newData);

			ensureCapacity(oldLen + newLen, coreStr);

			// newLen + 1 also copies the terminating zero.
			copyCString(coreStr.bytes, newData, oldLen, 0, newLen + 1);
		}

		return coreStr;
	}

	public static void reset(byte[] opponent, int bank, Entity e) {
		for (int i = 0; i < ((Vector)e.slots[7]).size(); i++) {
			Entity player = (Entity)((Vector)e.slots[7]).elementAt(i);

			player.phase = (short)(ChunkUtil.countActive(player) != 0 ? 1 : 0);

			((boolean[])player.slots[8])[0] = false;
			((boolean[])player.slots[8])[1] = false;
			((boolean[])player.slots[8])[2] = false;
		}

		GameCore.copyBytes(opponent, (byte[])e.slots[1], 5);
		e.limit = (short)bank;

		e.state = e.limit;
		e.layer = 0;
		e.timer = 0;
		BitWriter.refresh(e);
	}

	private static boolean containsChild(Entity child, Entity e) {
		return ((Vector)e.slots[1]).indexOf(child) >= 0;
	}
}
