import java.util.Vector;

public final class ArrayUtil {

	public static void updateState(Entity ref) {
		switch (ref.kind) {
			case 27:
				Entity entity9 = (Entity) ref.slots[1];
				resetLayout(entity9);

				// A value of -1 in the low byte marks the finishing pass, which moves the entity
				// to state 0.
				if ((byte) ref.layer == -1) {
					Entity entity10 = (Entity) ref.slots[3];

					((Vector) entity10.slots[9]).removeAllElements();

					int entity10Count = getCount2((Entity) entity10.slots[8]);

					for (short i = 0; i < entity10Count; i++) {
						Entity target = ChunkUtil.getSlotAt((byte) i, (Entity) entity10.slots[8]);

						// Only targets with stat 2 equal to 0 and a nonzero flag are collected,
						// and the vector is emptied first so each pass rebuilds it from scratch.
						if (GameCore.getIntAt(2, target) == 0 && ChunkUtil.getFlag(target) != 0) {
							((Vector) entity10.slots[9]).addElement(target);
						}
					}

					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 36:
				if ((byte) ref.state == -1) {
					// On the finishing pass the next state is 0 when slot 3 is empty and 12
					// otherwise.
					if (BitWriter.isEmpty((Entity) ref.slots[3])) {
						ChunkUtil.setNextState((byte) 0, ref);
					} else {
						ChunkUtil.setNextState((byte) 12, ref);
					}
				} else if (GameCore.isSelectable(ref)) {
					setActive(true, (Entity) ref.slots[2]);
					GameCore.collectRecursive(ref);
				}

				resetLayout((Entity) ref.slots[1]);

				GameCore.stopPlayback(ref);
				break;

			case 45:
				if ((byte) ref.offset == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				} else {
					ref.layer = (short) 1;
				}
				break;

			case 71:
				if ((byte) ref.layer == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				}

				resetLayout((Entity) ref.slots[1]);

				updateState2(ref);

				GameCore.stopPlayback(ref);
				break;

			case 78:
				ChunkUtil.resetNode((Entity) ref.slots[1]);

				Entity entity57 = (Entity) ref.slots[1];
				ChunkUtil.clearList(0, (Entity) entity57.slots[9]);
				ChunkUtil.setValue(0, 14, entity57);

				if ((byte) ref.offset == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 87:
				((Entity) ref.slots[2]).offset = (short) 0;

				resetLayout((Entity) ref.slots[1]);

				// offset becomes 1 when allCounted holds for slot 19 of the second slot entity,
				// else 0; it is recomputed after collectRecursive on the other branch.
				ref.offset = (short) (GameCore.allCounted((Entity) ((Entity) ref.slots[2]).slots[19]) ? 1 : 0);

				if ((byte) ref.limit == -1) {
					// Child 21 is ensured only when not everything was counted.
					if (ref.offset == 0) {
						ensureChild((byte) 21, ref);
					}

					ChunkUtil.setNextState((byte) 0, ref);

					Entity entity78 = (Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[22];

					Entity entity81 = ChunkUtil.getEntity(GameCore.getCurrent());

					if (GameCore.isCountable(entity81)) {
						addClamped((byte) 4, (int) 1, entity78);

						Entity entity80 = GameCore.getChildItem((Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[8]);

						// Only the low four bits of stat 3 select the counter; codes 3 to 9 each
						// add one to their own counter, and any other code adds nothing beyond
						// counter 4.
						byte typeCode = (byte) (((int) GameCore.getIntAt(3, ChunkUtil.getEntity((Entity) entity80.slots[19])) & 0xF));

						switch (typeCode) {
							case 3:
								addClamped((byte) 6, (int) 1, entity78);
								break;

							case 4:
								addClamped((byte) 7, (int) 1, entity78);
								break;

							case 5:
								addClamped((byte) 8, (int) 1, entity78);
								break;

							case 6:
								addClamped((byte) 9, (int) 1, entity78);
								break;

							// Codes 7 to 9 also set a flag through markFlagIfFree before
							// incrementing their counter.
							case 7:
								GameCore.markFlagIfFree((byte) 13, entity78);
								addClamped((byte) 10, (int) 1, entity78);
								break;

							case 8:
								GameCore.markFlagIfFree((byte) 14, entity78);
								addClamped((byte) 11, (int) 1, entity78);
								break;

							case 9:
								GameCore.markFlagIfFree((byte) 15, entity78);
								addClamped((byte) 12, (int) 1, entity78);
								break;
						}
					}
				} else {
					setActive(true, (Entity) ref.slots[2]);
					GameCore.collectRecursive(ref);
					ref.offset = (short) (GameCore.allCounted((Entity) ((Entity) ref.slots[2]).slots[19]) ? 1 : 0);
				}
				break;

			case 114:
				GameCore.stopPlayback(ref);
				break;

			case 131:
				((Entity) ref.slots[2]).offset = (short) 0;

				Entity entity133 = (Entity) ((Entity) ref.slots[2]).slots[19];

				Entity entity134 = getParent((Entity) ref.slots[1]);

				if ((byte) ref.offset == -1) {
					Vector vector11 = new Vector<>(0, 32);

					BitWriter.collectInto(vector11, 0, entity133);

					// Takes the first collected element; collectInto must supply at least one, or
					// elementAt throws.
					ref.slots[4] = (Entity) vector11.elementAt((byte) 0);

					byte i = BitWriter.findChoice((Entity) ref.slots[4], entity133);

					if ((byte) i != defaultSpan()) {
						BitWriter.applyPose((byte) i, true, GameCore.getIntAt(2, (Entity) ref.slots[4]), true, entity134);
						ref.layer = (short) 1;
					}

					int count = GameCore.getIntAt(3, entity133);

					// Removes from index count - 1, where count is read from stat 3 of entity133
					// before the removal.
					BitWriter.removeFrom(vector11, (int) (count - 1), entity133);

					vector11.removeAllElements();

					// layer is set to 1 above only when a choice other than defaultSpan() was
					// found, so the result is 250 in that case and 0 otherwise.
					boolean typeCode = (ref.layer != 0);

					ChunkUtil.setResult((byte) 0, (typeCode ? 250 : 0), ref);
				}
				break;

			case 143:
				resetLayout((Entity) ref.slots[1]);

				if ((byte) ref.layer == -1) {
					Entity entity166 = (Entity) ref.slots[3];
					int count = getCount2((Entity) entity166.slots[8]);

					for (byte i = 0; i < count; i++) {
						Entity entity169 = ChunkUtil.getSlotAt((byte) i, (Entity) entity166.slots[8]);

						if (GameCore.isCountable(entity169)) {
							GameCore.fillBytes((byte[]) entity169.slots[1], 2);
							GameCore.copyBytes((byte[]) entity169.slots[2], (byte[]) entity169.slots[1], 2);
						}
					}

					Entity entity171 = (Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[22];

					applyLevel((byte) 0, (int) 1, entity171);

					addClamped((byte) 0, (int) 1, entity171);

					ChunkUtil.setAction((byte) 20, ref);

					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 191:
				if ((byte) ref.layer == -1) {
					Entity entity199 = (Entity) ref.slots[3];

					Entity payload = (Entity) entity199.slots[14];

					if (payload.kind != 195) {
						decideAction(payload);
					} else {
						GameCore.checkScoreBonus(payload);
					}

					Entity entity201 = (Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[22];

					if (entity201.kind != 195) {
						decideAction(entity201);
					} else {
						GameCore.checkScoreBonus(entity201);
					}

					GameCore.resetState2((Entity) entity199.slots[8]);

					entity199.offset = (short) 12;

					Entity entity204 = (Entity) ref.slots[3];

					// The bonus path runs only when the player entry is active, its rank is below
					// 3, and more than two slots match code 0.
					if (ChunkUtil.isActive((Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[11]) && ChunkUtil.getRank((Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[11]) < 3 && countMatching((byte) 0, (Entity) entity204.slots[8]) > 2) {
						boolean check = (ChunkUtil.getFlag(ChunkUtil.getEntity((Entity) ref.slots[3])) == 0);
						if (!check) {
							Entity player = (Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[11];
							int _success_count = GameCore.getIntAt(7, player);
							// Adds one to stat 7 of the player entry.
							BitWriter.setStat(7, _success_count + 1, player);

							Entity entity211 = (Entity) ((Entity) ref.slots[3]).slots[14];
							BitWriter.flushBits(entity211);

							GameCore.markParent((Entity) ref.slots[2]);

							Entity entity212 = (Entity) ref.slots[3];
							Entity entity213 = getParent((Entity) ref.slots[1]);

							Entity[] entity214 = (Entity[]) entity212.slots[10];
							Entity entity217 = (Entity) entity212.slots[8];

							Entity entity219 = BitWriter.getGameState();
							Entity entity221 = (Entity) ((Entity) ((Entity) entity219.slots[12]).slots[8]).slots[2];

							int tmp = ((int) 3 * 1);

							// With tmp = 3, the start index is 4 + 3 * (rank - 2): rank 2 gives 4,
							// rank 1 gives 1, rank 0 gives -2. The enclosing check only requires
							// rank below 3.
							int stout = (int) 4 + tmp * (ChunkUtil.getRank((Entity) ((Entity) entity219.slots[12]).slots[11]) - 2);

							int anInt269 = 0;

							int count = countRemaining(GameCore.getChildItem((Entity) ((Entity) entity219.slots[12]).slots[8]));

							// Move up to three unflagged slots into the free entries starting at stout
							for (int i = 0; i < count && anInt269 < 3; i++) {
								Entity entity228 = ChunkUtil.getSlotAt((byte) i, entity217);

								if (ChunkUtil.getFlag(entity228) == 0) {
									byte bar = (byte) i;
									int anInt272 = -1;
									// Scans all ten entries and keeps the last one whose stat 2
									// equals i; if none matches, anInt272 stays -1 and the index
									// below is out of range.
									for (int j = 0; j < 10; j++) {
										if (GameCore.getIntAt(2, entity214[j]) == i) {
											anInt272 = j;
										}
									}
									// Stat 2 holds the slot index an entry is bound to; -1 unbinds
									// the old entry before the slot moves to entity214[stout].
									BitWriter.setStat(2, -1, entity214[anInt272]);

									GameCore.createChild(bar, ChunkUtil.getWeight(entity221), entity214[stout], false, entity217);

									BitWriter.setStat(2, i, entity214[stout]);

									Entity entity226 = ChunkUtil.getSlotAt((byte) i, entity217);
									GameCore.resetState2(entity226);

									Entity entity227 = (Entity) ((Entity[]) entity213.slots[7])[bar];

									if (entity227.kind != 169) {
										applyEffect((int) 3, (short) 0, entity227);

										BitWriter.markItem((byte) 5, false, entity227);
									} else {
										applyEffect((int) 6, (short) 1, entity227);

										applyEffect((int) 3, (short) 0, entity227);

										BitWriter.markItem((byte) 5, false, entity227);
									}

									// Each moved slot takes the next consecutive entry, and
									// anInt269 stops the loop after three moves.
									stout++;

									anInt269++;
								}
							}

							shuffleDeck((Entity) entity212.slots[8]);

							entity213.timer = (short) 1;

							ChunkUtil.refreshNode(GameCore.getChildItem((Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[8]));

							ensureChild((byte) 15, ref);
						}
					}

					ChunkUtil.setNextState((byte) 0, ref);
				}
				break;

			case 205:
				Entity parent = getParent((Entity) ref.slots[1]);

				applyToAll((byte) 4, parent);

				refreshSeats((byte) 0, (Entity) ((Entity) ref.slots[1]).slots[17]);

				ChunkUtil.bindTimer(GameCore.getTimer((Entity) ref.slots[1]));

				setState(false, (Entity) ((Entity) ((Entity) ref.slots[1]).slots[17]).slots[1]);

				setState(false, (Entity) getRoot(getParent((Entity) ref.slots[1])).slots[12]);

				GameCore.markParent((Entity) ref.slots[2]);

				if ((byte) ref.offset == -1) {
					ChunkUtil.setNextState((byte) 0, ref);
				} else {
					ref.layer = (short) 1;
				}
				break;

			default:
				Entity payload = getParent((Entity) ref.slots[1]);

				if ((byte) ref.layer == -1) {
					Entity entity7 = (Entity) ref.slots[3];

					if (entity7.kind == 60) {
						GameCore.clearSlots2(entity7);

						entity7.offset = (short) 0;

						((Vector) entity7.slots[9]).removeAllElements();

						BitWriter.setStat(3, (int) 0, entity7);
						BitWriter.setStat(0, (int) 0, entity7);
						BitWriter.setStat(1, (int) 0, entity7);

						entity7.timer = (short) 0;

						Entity entity32 = (Entity) entity7.slots[12];

						// Advance the linked entries kept in slots 4, 13 and 12
						entity7.slots[5] = (Entity) entity7.slots[1];
						entity7.slots[1] = (Entity) entity7.slots[4];
						entity7.slots[4] = getNext(entity7);

						entity7.slots[5] = (Entity) entity7.slots[1];
						entity7.slots[1] = (Entity) entity7.slots[4];
						entity7.slots[13] = getNext(entity7);

						entity7.slots[5] = (Entity) entity7.slots[1];
						entity7.slots[1] = (Entity) entity7.slots[13];
						entity7.slots[12] = getNext(entity7);

						// When slots 4 and 12 end up on the same entry, slot 12 is advanced once
						// more past slot 4 and slot 13 is set back to slot 4.
						if ((Entity) entity7.slots[4] == (Entity) entity7.slots[12]) {
							entity7.slots[1] = (Entity) entity7.slots[4];
							entity7.slots[12] = getNext(entity7);
							entity7.slots[13] = (Entity) entity7.slots[4];
						}

						// If slot 12 came back to the value it held before the advance, it is
						// moved one step past slot 13.
						if (entity32 == (Entity) entity7.slots[12]) {
							entity7.slots[12] = (Entity) entity7.slots[4];
							entity7.slots[12] = (Entity) entity7.slots[13];
							entity7.slots[1] = (Entity) entity7.slots[12];
							entity7.slots[12] = getNext(entity7);
						}

						if (entity7.layer == 0) {
							int flagCount = 0;
							Entity top = null;
							Entity entity11 = (Entity) entity7.slots[8];

							int count1 = getCount2(entity11);

							for (byte b1 = 0; b1 < count1; b1++) {
								// Counts every entry whose flag is exactly 1; top ends as the last
								// such entry that is not a command, and stays null if every
								// flagged entry is a command.
								if (ChunkUtil.getFlag((Entity) ((Entity[]) entity11.slots[1])[b1]) == 1) {
									flagCount++;
									if (!isCommand((Entity) ((Entity[]) entity11.slots[1])[b1])) {
										top = ((Entity[]) entity11.slots[1])[b1];
									}
								}
							}

							if (flagCount == 2) {
								// 102/256 scales to roughly 40%, e.g. 500 * 102 >> 8 = 199; the
								// long cast keeps the product from overflowing int before the
								// shift.
								BitWriter.setStat(23, (int) ((long) GameCore.getIntAt(23, top) * 102 >> 8), top);

								BitWriter.setStat(24, (int) ((long) GameCore.getIntAt(24, top) * 102 >> 8), top);

								// 154/256 scales to roughly 60%, e.g. 500 * 154 >> 8 = 300.
								BitWriter.setStat(14, (int) ((long) GameCore.getIntAt(14, top) * 154 >> 8), top);

								BitWriter.setStat(15, (int) ((long) GameCore.getIntAt(15, top) * 154 >> 8), top);

								BitWriter.setStat(17, (int) ((long) GameCore.getIntAt(17, top) * 154 >> 8), top);

								BitWriter.setStat(16, (int) ((long) GameCore.getIntAt(16, top) * 154 >> 8), top);

								// Always sets 1 here, since this line only runs when flagCount is
								// 2; it marks that the reduction has been applied, and the
								// enclosing layer == 0 check keeps it from being applied again.
								entity7.layer = (short) ((flagCount == 2) ? 1 : 0);
							}
						}
					} else {
						GameCore.clearSlots2(entity7);
					}
				}

				ChunkUtil.bindTimer(GameCore.getTimer((Entity) ref.slots[1]));

				applyToAll((byte) 4, payload);

				refreshSeats((byte) 0, (Entity) ((Entity) ref.slots[1]).slots[17]);

				resetLayout((Entity) ref.slots[1]);

				int count2 = getCount2((Entity) ref.slots[2]);

				for (int i = 0; i < count2; i++) {
					// A slot with flag 0 is marked with code 3; any other flag applies code 5 to
					// all entries and then an effect to that slot's entry.
					if (ChunkUtil.getFlag(ChunkUtil.getSlotAt((byte) i, (Entity) ((Entity) ref.slots[2]).slots[19])) == 0) {
						BitWriter.markItem((byte) 3, false, ((Entity[]) payload.slots[7])[(byte) i]);
					} else {
						applyToAll((byte) 5, payload);

						Entity cardRoot = ((Entity[]) payload.slots[7])[(byte) i];

						if (cardRoot.kind != 169) {
							Entity choice = (Entity) cardRoot.slots[10];

							applyEffect(BitWriter.bitCount((Entity) cardRoot.slots[10]), (short) 17, choice);
						} else {
							int rank = ChunkUtil.getStat(4, cardRoot);
							int count = 0;

							// Ranks 0 and 1 use 26 and ranks 2 and 3 use 24; any other rank leaves
							// count at 0.
							switch ((byte) rank) {
							case 0:
								count = 26;
								break;
							case 1:
								count = 26;
								break;
							case 2:
								count = 24;
								break;
							case 3:
								count = 24;
								break;
							}

							applyEffect((short) count, (short) 0, (Entity) cardRoot.slots[10]);
						}
					}
				}

				GameCore.resolveRefs(BitWriter.findChoice((Entity) ((Entity) ref.slots[3]).slots[4], (Entity) ((Entity) ref.slots[2]).slots[19]), payload);

				GameCore.syncPosition(ref);

				// On the finishing pass the next state is 0 when the parent timer is nonzero, else
				// 2.
				if ((byte) ref.layer == -1) {
					if (payload.timer != 0) {
						ChunkUtil.setNextState((byte) 0, ref);
					} else {
						ChunkUtil.setNextState((byte) 2, ref);
					}
				}
				break;
		}
	}

	public static void setSpanOfCurrent(short value) {
		// Applies the span to slot 13 of slot 12 of the current game state.
		setSpan(value, (Entity) ((Entity) BitWriter.getGameState().slots[12]).slots[13]);
	}
}
