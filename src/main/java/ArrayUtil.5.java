import java.util.Vector;

public final class ArrayUtil {
	public static boolean hasPayload(Entity entity) {
		// Kind 203 carries its payload in slots[1]; every other kind signals one through a nonzero
		// timer.
		if (entity.kind != 203) {
			return entity.timer != 0;
		}
		return (Entity)entity.slots[1] != null;
	}

	// Serializes the state of the operand into the output entity, field layout depending on its kind.
	public static void writeInstruction(Entity entity, Entity operand) {
		switch(operand.kind) {
		case 17: {
			BitWriter.writeHeader(0, operand);
			int flag = GameCore.isFlagged(operand) ? 1 : 0;
			BitWriter.writeInt(flag, entity);
			decodeRecord((byte[])operand.slots[1], getCount(operand), entity);
			// The timer is cleared only after the record has been written, so hasPayload reports
			// false for this operand afterwards unless it is kind 203.
			operand.timer = (short)0;
			break;
		}
		case 27:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 36:
			ChunkUtil.writeByte((byte)operand.state, entity);
			applyFlag((operand.limit != 0), entity);
			applyFlag((operand.phase != 0), entity);
			break;
		case 45:
			ChunkUtil.writeByte((byte)operand.offset, entity);
			break;
		case 71:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 76:
			for(int index = 0; index < 5; ++index) {
				applyFlag(((boolean[])operand.slots[0])[index], entity);
			}

			BitWriter.writeBool(true, entity);
			break;
		case 78:
			ChunkUtil.writeByte((byte)operand.offset, entity);
			applyFlag((operand.layer != 0), entity);
			break;
		case 87: {
			Entity owner = (Entity)((Entity)operand.slots[3]).slots[8];
			// The count is truncated to a byte, so a vector of more than 127 entries gives a
			// negative count and no references are written by the loop below.
			byte count = (byte)((Vector)operand.slots[4]).size();
			ChunkUtil.writeByte((byte)operand.limit, entity);
			ChunkUtil.writeByte(count, entity);

			for(byte index = 0; index < count; ++index) {
				ChunkUtil.writeByte(BitWriter.writeRef((Entity)((Vector)operand.slots[4]).elementAt(index), owner), entity);
			}

			// pad the remaining slots with zeros
			int slotCount = countSlots(owner);

			// Zero bytes fill from count up to countSlots(owner), so the block always spans
			// max(count, slotCount) references; with 3 entries and 8 slots, 5 zeros follow. If
			// count exceeds slotCount nothing is padded.
			for(byte index = count; index < slotCount; ++index) {
				ChunkUtil.writeByte((byte)0, entity);
			}

			// This returns rather than breaking; the switch ends here anyway, so the effect is the
			// same.
			return;
		}
		case 97:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			ChunkUtil.writeByte((byte)operand.timer, entity);
			BitWriter.writeBool(true, entity);
			break;
		case 105:
			applyFlag((operand.offset != 0), entity);
			ChunkUtil.writeByte(BitWriter.writeId((Entity)operand.slots[6]), entity);
			ChunkUtil.writeByte((byte)((Entity)operand.slots[6]).timer, entity);
			writeInstruction(entity, (Entity)operand.slots[13]);
			writeInstruction(entity, (Entity)operand.slots[17]);
			writeInstruction(entity, (Entity)operand.slots[16]);
			writeInstruction(entity, (Entity)operand.slots[8]);
			writeInstruction(entity, (Entity)operand.slots[7]);
			writeInstruction(entity, (Entity)operand.slots[9]);
			writeInstruction(entity, (Entity)operand.slots[14]);
			writeInstruction(entity, (Entity)operand.slots[15]);
			writeInstruction(entity, (Entity)operand.slots[10]);
			writeInstruction(entity, (Entity)operand.slots[11]);
			writeInstruction(entity, (Entity)operand.slots[12]);
			// slots 13, 17, 16, 8, 7, 9, 14, 15, 10, 11, 12 and 3 are serialized in this exact
			// order, not slot order, so any reader must consume the nested records in the same
			// sequence.
			writeInstruction(entity, (Entity)operand.slots[3]);
			break;
		case 131: {
			Entity owner = (Entity)((Entity)operand.slots[3]).slots[8];
			ChunkUtil.writeByte((byte)operand.offset, entity);
			applyFlag((operand.layer != 0), entity);
			ChunkUtil.writeByte(BitWriter.writeRef((Entity)operand.slots[4], owner), entity);
			break;
		}
		case 138:
			BitWriter.writeInt(GameCore.getIntAt(0, operand), entity);
			// getIntAt indices are written in the order 0, 6, 8, 5, 3, then as bytes 2, 7, 4, 1,
			// then 9; the wire order is fixed and differs from index order.
			BitWriter.writeInt(GameCore.getIntAt(6, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(8, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(5, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(3, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(2, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(7, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(4, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(1, operand), entity);
			BitWriter.writeInt(GameCore.getIntAt(9, operand), entity);
			applyFlag((operand.layer != 0), entity);
			applyFlag((operand.timer != 0), entity);

			for(int index = 0; index < 5; ++index) {
				applyFlag(((boolean[])operand.slots[1])[index], entity);
			}

			BitWriter.writeBool(true, entity);
			break;
		case 143:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 165:
			ChunkUtil.writeByte((byte)operand.limit, entity);
			break;
		case 178:
			// Indices 1, 3, 5, 4, 6, 2, 0, 7 are each truncated to one byte, so values outside
			// -128..127 wrap.
			ChunkUtil.writeByte((byte)GameCore.getIntAt(1, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(3, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(5, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(4, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(6, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(2, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(0, operand), entity);
			ChunkUtil.writeByte((byte)GameCore.getIntAt(7, operand), entity);
			BitWriter.writeBool(true, entity);
			break;
		case 191:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 194:
			ChunkUtil.writeByte((byte)operand.layer, entity);
			break;
		case 195:
			// 16 + 16 flags, 24 ints and 9 ints are written; the arrays in slots 1, 2, 3 and 5
			// must be at least that long.
			for(int index = 0; index < 16; ++index) {
				applyFlag(((boolean[])operand.slots[1])[index], entity);
			}

			for(int index = 0; index < 16; ++index) {
				applyFlag(((boolean[])operand.slots[2])[index], entity);
			}

			for(int index = 0; index < 24; ++index) {
				BitWriter.writeInt(((int[])operand.slots[3])[index], entity);
			}

			for(int index = 0; index < 9; ++index) {
				BitWriter.writeInt(((int[])operand.slots[5])[index], entity);
			}

			BitWriter.writeInt(GameCore.getIntAt(0, operand), entity);
			BitWriter.writeBool(true, entity);
			break;
		case 205:
			ChunkUtil.writeByte((byte)operand.offset, entity);
			break;
		default: {
			Entity settings = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
			short settingsTimer = settings.timer;
			Entity profile = (Entity)settings.slots[1];
			// flush runs after settings and profile are looked up but before profile.limit is
			// read, so the written limit is the value after flushing.
			flush();
			short profileLimit = profile.limit;
			// beginRecord precedes readRandom and countItems, so those values are taken within the
			// new record.
			BitWriter.beginRecord();
			short randomValue = BitWriter.readRandom();
			short itemCount = BitWriter.countItems(operand);
			boolean enabled = BitWriter.checkEnabled(GameCore.getSharedBuffer());
			applyFlag((settingsTimer != 0), entity);
			GameCore.writeShort(profileLimit, entity);
			// The fixed byte, false flag and two zero shorts keep the default layout the same
			// width as the fields a reader expects at these positions.
			ChunkUtil.writeByte((byte)0, entity);
			applyFlag((false), entity);
			GameCore.writeShort((short)0, entity);
			GameCore.writeShort((short)0, entity);
			applyFlag(enabled, entity);
			BitWriter.writeInt(randomValue, entity);
			BitWriter.writeInt(itemCount, entity);
			BitWriter.writeInt(0, entity);
			applyFlag((operand.timer != 0), entity);
			BitWriter.writeBool(true, entity);
			break;
		}
		}

	}

	public static boolean bytesEqual(ByteString first, ByteString second) {
		// Arrays of unequal length are unequal; for equal lengths every byte is compared.
		int length = lengthOf(second.bytes);
		if(lengthOf(first.bytes) != length) {
			return false;
		} else {
			byte[] firstBytes = first.bytes;

			for(int index = 0; index < length; ++index) {
				if(second.bytes[index] != firstBytes[index]) {
					return false;
				}
			}

			return true;
		}
	}

	// Sets up the child entities and templates an entity needs, depending on its kind.
	public static void buildChildren(Entity entity) {
		switch(entity.kind) {
		case 0: {
			BitWriter.prepare(entity);
			Entity grid = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
			ChunkUtil.writeCell((Entity)entity.slots[6], (byte)7, 3, 1, grid);
			return;
		}
		case 19: {
			GameCore.setPhase(1);
			BitWriter.prepare(entity);
			Entity grid = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
			ChunkUtil.writeCell((Entity)entity.slots[6], (byte)6, 3, 1, grid);
			return;
		}
		case 20:
			GameCore.initBase(entity);
			// The template is attached only when slots[3] is empty, so calling this again keeps an
			// already assigned template.
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2424906);
				entity.slots[3] = template;
			}
			return;
		case 23: {
			Entity template = GameCore.getTemplate(0);
			entity.slots[0] = template;
			return;
		}
		case 27:
		case 36:
		case 45:
		case 71:
		case 78:
		case 87:
		case 114:
		case 131:
		case 191:
		case 194:
		case 205:
			return;
		case 31:
		case 93:
		case 201:
			BitWriter.prepare(entity);
			return;
		case 35:
			GameCore.initBase(entity);
			return;
		case 37: {
			Entity template = GameCore.getTemplate(65538);
			entity.slots[4] = template;
			return;
		}
		case 43:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2555982);
				entity.slots[3] = template;
				Entity extra = GameCore.getTemplate(884763);
				entity.slots[9] = extra;
			}
			return;
		case 47:
		case 96:
		case 119:
			// A positive value at index 2 attaches the entity to the root's slots[8] and skips
			// base initialization and template loading entirely.
			if (GameCore.getIntAt(2, entity) > 0) {
				attachTo(entity, (Entity)BitWriter.getRoot().slots[8]);
				return;
			}
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				// Kind 96 gets its own template; kinds 47 and 119 share the other one.
				if (entity.kind == 96) {
					Entity template = GameCore.getTemplate(2654289);
					entity.slots[3] = template;
					return;
				}
				Entity template = GameCore.getTemplate(2621520);
				entity.slots[3] = template;
			}
			return;
		case 75:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2523213);
				entity.slots[3] = template;
				Entity extra = GameCore.getTemplate(950301);
				entity.slots[9] = extra;
			}
			return;
		case 77:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2588751);
				entity.slots[3] = template;
			}
			return;
		case 82:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(1605681);
				entity.slots[3] = template;
				Entity extra = GameCore.getTemplate(-2143027107);
				entity.slots[9] = extra;
			}
			return;
		case 84:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(1441836);
				entity.slots[3] = template;
			}
			return;
		case 91: {
			BitWriter.prepare(entity);
			Entity root = BitWriter.getRoot();
			Entity holder = createHolder();
			entity.slots[31] = holder;
			// slots[32] is read from the holder just stored in slots[31], so the holder must be
			// assigned first.
			entity.slots[32] = (Entity)((Entity)entity.slots[31]).slots[8];
			Entity copy = GameCore.cloneEntity((Entity)((Entity)root.slots[12]).slots[8]);
			entity.slots[29] = copy;
			Entity template = GameCore.getTemplate(196614);
			entity.slots[26] = template;
			Entity settings = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[14];
			GameCore.link((Entity)entity.slots[26], settings);
			Entity child = new Entity(200);
			entity.slots[17] = child;
			Entity list = new Entity(6);
			entity.slots[28] = list;
			Entity special = new Entity(173);
			entity.slots[30] = special;
			Entity first = (Entity)entity.slots[28];
			// Entities of kind 173 are set up as lists; all others go through ChunkUtil.setup.
			if (first.kind != 173) {
				ChunkUtil.setup(first);
			} else {
				GameCore.setupList(first);
			}
			// slots[17] is built after the list in slots[28] is set up and before the special
			// entity in slots[30].
			buildChildren((Entity)entity.slots[17]);
			Entity second = (Entity)entity.slots[30];
			if (second.kind != 173) {
				ChunkUtil.setup(second);
			} else {
				GameCore.setupList(second);
			}
			int count = entryCount((Entity)entity.slots[32]);
			// Entries are placed with byte indices, so a count above 127 would wrap to negative
			// indices.
			for (int index = 0; index < count; index++) {
				placeEntry(ChunkUtil.getEntry((byte)index, (Entity)entity.slots[32]), (byte)index, (Entity)entity.slots[28]);
			}
			Entity cells = GameCore.getTemplate(1114146);
			ChunkUtil.writeCell((Entity)cells.slots[1], (byte)1, 24, 1, (Entity)entity.slots[16]);
			ChunkUtil.writeCell((Entity)cells.slots[1], (byte)2, 22, 1, (Entity)entity.slots[16]);
			// The template is only a temporary source for the two cells and is destroyed once they
			// are written.
			GameCore.destroyRecursive(cells);
			return;
		}
		case 121: {
			Entity template = GameCore.getTemplate(983070);
			entity.slots[0] = template;
			return;
		}
		case 130:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2490444);
				entity.slots[3] = template;
			}
			return;
		case 143: {
			Entity table = GameCore.getTemplate(1474605);
			Entity items = (Entity)table.slots[1];
			// Ten items, 202 through 211, are copied out of the table before it is destroyed.
			entity.slots[5] = new Entity[10];
			for (int index = 0; index < 10; index++) {
				((Entity[])entity.slots[5])[index] = (Entity)getItem(202 + index, items);
			}
			Entity grid = new Entity(10, 21);
			entity.slots[4] = grid;
			GameCore.fillGrid((byte)20, (Entity)entity.slots[4], 350, (Entity)entity.slots[0]);
			GameCore.destroyRecursive(table);
			return;
		}
		case 157:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(2687058);
				entity.slots[3] = template;
			}
			return;
		case 190: {
			Entity template = GameCore.getTemplate(229383);
			entity.slots[1] = template;
			return;
		}
		case 192: {
			Entity template = GameCore.getTemplate(1540143);
			entity.slots[5] = template;
			return;
		}
		case 196:
			GameCore.initBase(entity);
			if ((Entity)entity.slots[3] == null) {
				Entity template = GameCore.getTemplate(1376298);
				entity.slots[3] = template;
			}
			return;
		case 199: {
			Entity template = GameCore.getTemplate(32769);
			entity.slots[1] = template;
			Entity grid = (Entity)((Entity)BitWriter.getRoot().slots[12]).slots[0];
			ChunkUtil.writeCell((Entity)((Entity)entity.slots[1]).slots[1], (byte)4, 1, 1, grid);
			return;
		}
		case 200: {
			Entity table = GameCore.getTemplate(1474605);
			Entity items = (Entity)table.slots[1];
			Entity item = (Entity)getItem(123, items);
			entity.slots[1] = item;

			// The five entries are created only when the first is null, so existing entries are
			// kept; item offsets run 63, 67, 71, 75, 79.
			if (((Entity[])entity.slots[0])[0] == null) {
				for (int index = 0; index < 5; ++index) {
					((Entity[])entity.slots[0])[index] = new Entity(items, 63 + index * 4, 134);
				}
			}

			GameCore.destroyRecursive(table);
			return;
		}
		default: {
			BitWriter.prepare(entity);
			short kind = entity.kind;
			// Kinds 193, 18 and 12 get no child in slots[14]; all others get a new kind-121 child,
			// which is then built recursively.
			if (kind != 193 && kind != 18 && kind != 12) {
				Entity child = new Entity(121);
				entity.slots[14] = child;
			} else {
				entity.slots[14] = null;
			}

			if ((Entity)entity.slots[14] != null) {
				buildChildren((Entity)entity.slots[14]);
			}

			// slots[15] is built only if something else has already filled it.
			if ((Entity)entity.slots[15] != null) {
				buildChildren((Entity)entity.slots[15]);
			}
			return;
		}
		}
	}

	public static int[] copyTriple(int[] source) {
		// Only the first three elements are copied; the source must have at least three.
		return new int[]{source[0], source[1], source[2]};
	}

	private static void setSlot(Entity entity, int index, int value) {
		((int[])entity.slots[1])[3 * index] = value;
	}

	// Copies the nineteen values of the entity's template table into its fields.
	public static void writeTable(Entity entity) {
		// Entities with no root index get no table; otherwise the template id is 9 plus that
		// index.
		if (findRootIndex(entity) == -1) {
			return;
		}
		Entity table = GameCore.getTemplate(9 + findRootIndex(entity));
		Entity items = (Entity)table.slots[1];

		// Table items 0 through 18 map to field ids in a fixed permutation; the shifts by zero
		// leave values unchanged.
		BitWriter.writeField(23, ((Integer)getItem(0, items)).intValue() << 0, entity);
		BitWriter.writeField(24, ((Integer)getItem(1, items)).intValue() << 0, entity);
		BitWriter.writeField(18, ((Integer)getItem(2, items)).intValue() << 0, entity);
		BitWriter.writeField(10, ((Integer)getItem(3, items)).intValue() << 0, entity);
		BitWriter.writeField(8, ((Integer)getItem(4, items)).intValue() << 0, entity);
		BitWriter.writeField(6, ((Integer)getItem(5, items)).intValue() << 0, entity);
		BitWriter.writeField(22, ((Integer)getItem(6, items)).intValue() << 0, entity);
		BitWriter.writeField(9, ((Integer)getItem(7, items)).intValue() << 0, entity);
		BitWriter.writeField(15, ((Integer)getItem(8, items)).intValue() << 0, entity);
		BitWriter.writeField(16, ((Integer)getItem(9, items)).intValue() << 0, entity);
		BitWriter.writeField(7, ((Integer)getItem(10, items)).intValue() << 0, entity);
		BitWriter.writeField(12, ((Integer)getItem(11, items)).intValue() << 0, entity);
		BitWriter.writeField(14, ((Integer)getItem(12, items)).intValue() << 0, entity);
		BitWriter.writeField(17, ((Integer)getItem(13, items)).intValue() << 0, entity);
		BitWriter.writeField(19, ((Integer)getItem(14, items)).intValue() << 0, entity);
		BitWriter.writeField(11, ((Integer)getItem(15, items)).intValue() << 0, entity);
		BitWriter.writeField(20, ((Integer)getItem(16, items)).intValue() << 0, entity);
		BitWriter.writeField(21, ((Integer)getItem(17, items)).intValue() << 0, entity);
		BitWriter.writeField(13, ((Integer)getItem(18, items)).intValue(), entity);
		// The table is destroyed only after all nineteen fields have been copied.
		GameCore.destroyRecursive(table);
	}


}
