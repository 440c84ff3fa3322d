import javax.microedition.lcdui.Graphics;

/**
 * Actions on texts, tokens, hands and nodes that ArrayUtil hands over here: text editing and
 * splitting, the hand evaluation of the type 147 evaluator, drawing colour, event handling and
 * the settings of list and stream nodes.
 */
public final class Actions {

    /**
     * Returns a fresh copy of the bytes of s up to and including its zero terminator.
     */
    public static byte[] copyOf(ByteString s) {
        return new ByteString(s).bytes;
    }

    /**
     * Deletes n characters of s from index at, in place: the rest of the text, terminator
     * included, moves down by n. Bytes past the new terminator are left as they were.
     */
    public static void deleteChars(int at, int n, ByteString s) {
        int length = ArrayUtil.indexOfZero(s.bytes);
        // Nothing is deleted at or past the terminator.
        if (at < 0 || n <= 0 || at >= length) {
            return;
        }
        int from = at + n;
        if (from > length) {
            from = length;
        }
        for (int i = 0; from + i <= length; i++) {
            s.bytes[at + i] = s.bytes[from + i];
        }
    }

    /**
     * Reads the next token of a type 207 tokenizer (text in slot 2, separator in slot 1, scan
     * position in int 0). The separators before the token are skipped: every adjacent one when the
     * timer is 0, a single one otherwise, so that with a non-zero timer two separators in a row
     * give an empty token. The token runs to the next separator or the end of the text, and int 0
     * is left at its end.
     */
    public static ByteString nextToken(Entity tok) {
        byte[] text = ((ByteString) tok.slots[2]).bytes;
        int textLength = ArrayUtil.indexOfZero(text);
        int sepLength = ArrayUtil.indexOfZero(((ByteString) tok.slots[1]).bytes);
        int pos = GameCore.getIntAt(0, tok);
        if (sepLength > 0) {
            if (tok.timer == 0) {
                while (pos < textLength && Game.matchesAt(text, pos, sepLength, tok)) {
                    pos += sepLength;
                }
            } else if (pos < textLength && Game.matchesAt(text, pos, sepLength, tok)) {
                pos += sepLength;
            }
        }
        int end = pos;
        while (end < textLength && !(sepLength > 0 && Game.matchesAt(text, end, sepLength, tok))) {
            end++;
        }
        // The new array is one byte longer than the token, which leaves room for the terminator.
        byte[] token = new byte[end - pos + 1];
        System.arraycopy(text, pos, token, 0, end - pos);
        State.setInt(0, end, tok);
        return new ByteString(token);
    }

    /**
     * Evaluates the cards held by the type 147 evaluator and returns the hand value. The cards are
     * in the rank lists of slot 5: list r + 1 holds the cards of rank r (0 = deuce .. 12 = ace),
     * and list 0 repeats the aces so that they also count below the deuce in a straight. A card
     * is suit << 4 | rank.
     *
     * The value sorts as the hands do (a larger value is a better hand): the category sits in
     * bits 24 and up, then five ranks + 1 (0 = no card) in bits 20, 16, 12, 8 and 4, and the low
     * four bits repeat the category, which is what the statistics read (stat 3 & 0xF). The
     * categories: 0 high card, 1 pair, 2 two pairs, 3 three of a kind, 4 straight, 5 flush,
     * 6 full house, 7 four of a kind, 8 straight flush, 9 royal flush.
     */
    public static int evaluateHand(Entity eval) {
        ByteList[] rankLists = (ByteList[]) eval.slots[5];
        int[] rankCount = new int[13];
        int[] suitCount = new int[4];
        int[] suitMask = new int[4];
        int allMask = 0;
        for (int j = 1; j < 14; j++) {
            ByteList list = rankLists[j];
            int rank = j - 1;
            for (int k = 0; k < list.size; k++) {
                int suit = (list.data[k] >> 4) & 0x03;
                rankCount[rank]++;
                suitCount[suit]++;
                suitMask[suit] |= 1 << rank;
                allMask |= 1 << rank;
            }
        }

        int[] kick = new int[5];
        int flushSuit = -1;
        for (int s = 0; s < 4; s++) {
            if (suitCount[s] >= 5) {
                flushSuit = s;
            }
        }

        // A straight inside the flush suit beats every other hand; with the ace on top it is the
        // royal flush.
        if (flushSuit >= 0) {
            int top = straightTop(suitMask[flushSuit]);
            if (top >= 0) {
                kick[0] = top + 1;
                return handValue(top == 12 ? 9 : 8, kick);
            }
        }

        int quads = -1;
        int topTrips = -1;
        int secondTrips = -1;
        int topPair = -1;
        int secondPair = -1;
        for (int r = 12; r >= 0; r--) {
            if (rankCount[r] >= 4 && quads < 0) {
                quads = r;
            } else if (rankCount[r] == 3) {
                if (topTrips < 0) {
                    topTrips = r;
                } else if (secondTrips < 0) {
                    secondTrips = r;
                }
            } else if (rankCount[r] == 2) {
                if (topPair < 0) {
                    topPair = r;
                } else if (secondPair < 0) {
                    secondPair = r;
                }
            }
        }

        if (quads >= 0) {
            kick[0] = quads + 1;
            addKickers(rankCount, kick, 1, 1, quads, -1);
            return handValue(7, kick);
        }
        // A second three of a kind serves as the pair of a full house when it is higher than the
        // best pair.
        if (topTrips >= 0 && (secondTrips >= 0 || topPair >= 0)) {
            kick[0] = topTrips + 1;
            kick[1] = (secondTrips > topPair ? secondTrips : topPair) + 1;
            return handValue(6, kick);
        }
        if (flushSuit >= 0) {
            int n = 0;
            for (int r = 12; r >= 0 && n < 5; r--) {
                if ((suitMask[flushSuit] & (1 << r)) != 0) {
                    kick[n++] = r + 1;
                }
            }
            return handValue(5, kick);
        }
        int straight = straightTop(allMask);
        if (straight >= 0) {
            kick[0] = straight + 1;
            return handValue(4, kick);
        }
        if (topTrips >= 0) {
            kick[0] = topTrips + 1;
            addKickers(rankCount, kick, 1, 2, topTrips, -1);
            return handValue(3, kick);
        }
        if (topPair >= 0 && secondPair >= 0) {
            kick[0] = topPair + 1;
            kick[1] = secondPair + 1;
            addKickers(rankCount, kick, 2, 1, topPair, secondPair);
            return handValue(2, kick);
        }
        if (topPair >= 0) {
            kick[0] = topPair + 1;
            addKickers(rankCount, kick, 1, 3, topPair, -1);
            return handValue(1, kick);
        }
        addKickers(rankCount, kick, 0, 5, -1, -1);
        return handValue(0, kick);
    }

    /**
     * Sets the current drawing colour of the dispatcher's Graphics (slot 0) to r, g and b, each
     * taken as 0..255.
     */
    public static void setColor(int r, int g, int b, Entity scope) {
        ((Graphics) scope.slots[0]).setColor(r & 0xFF, g & 0xFF, b & 0xFF);
    }

    /**
     * Stores the window of a list or stream node: its offset is int 2 and its length int 0.
     */
    public static void setRange(int offset, int len, Entity list) {
        State.setInt(2, offset, list);
        State.setInt(0, len, list);
    }

    /**
     * Passes a new offset on to one child of a seeked list: a child that is itself a list (kind
     * 168 or derived) is seeked in turn over its own window length (int 0). Other children hold no
     * window.
     */
    public static void applyToChild(Entity child, int offset, byte stereo, Entity decoder) {
        if (child != null && Game.isKindOf(child.kind, (short) 168)) {
            ArrayUtil.seekStream(child, offset, GameCore.getIntAt(0, child), stereo, decoder);
        }
    }

    /**
     * Applies two option flags to target's flag word (int 5) with ArrayUtil.applyFlags; with
     * redraw set the target is refreshed at once. Objects without a flag word are left as they
     * are.
     */
    public static void configure(boolean first, boolean second, boolean redraw, Entity target) {
        int[] ints = ChunkUtil.intRegister(target);
        if (ints != null && ints.length > 5) {
            State.setInt(5, ArrayUtil.applyFlags(GameCore.getIntAt(5, target), first, second), target);
            if (redraw) {
                ArrayUtil.refresh(target);
            }
        }
    }

    /**
     * The node's own handler in the walk of walkAndApply: a screen of a kind that handles codes
     * itself gets the code through ArrayUtil.handleEvent. Other nodes have no handler of their
     * own. Returns true when the event was consumed.
     */
    public static boolean dispatch(Entity node, int code, int arg, Entity target) {
        switch (node.kind) {
            case 18:
            case 44:
            case 66:
            case 77:
            case 79:
            case 89:
            case 91:
            case 135:
            case 163:
            case 193:
                return ArrayUtil.handleEvent(code, node);
            default:
                return false;
        }
    }

    /**
     * Returns the avatar variant of a seat: the profile number, int 0 of the type 56 record found
     * by following slot 9 (the seat's source record), as ArrayUtil.findRootIndex walks it. -1
     * when the chain has no such record.
     */
    public static int getVariant(Entity element) {
        Entity node = element;
        while (node != null) {
            if (node.kind == 56) {
                return GameCore.getIntAt(0, node);
            }
            if (node.slots.length > 9 && node.slots[9] instanceof Entity) {
                node = (Entity) node.slots[9];
            } else {
                node = null;
            }
        }
        return -1;
    }

    /**
     * Returns whether a seat status counts as active: status 1, the seat can still act in this
     * hand (the state stepState counts and findNextNode looks for).
     */
    public static boolean isActive(short status) {
        return status == 1;
    }

    /**
     * Returns the highest rank on top of a run of five ranks in mask (bit r = rank r), or -1. The
     * ace (rank 12) also counts below the deuce, so A-2-3-4-5 is a straight with top rank 3.
     */
    private static int straightTop(int mask) {
        // Bit 0 of the extended mask is the low ace, bit r + 1 is rank r.
        int extended = (mask << 1) | ((mask >> 12) & 1);
        for (int top = 13; top >= 4; top--) {
            if (((extended >> (top - 4)) & 0x1F) == 0x1F) {
                return top - 1;
            }
        }
        return -1;
    }

    /**
     * Fills kick from index from with the count highest present ranks (+ 1) other than the two
     * excluded ones; a hand with fewer cards leaves the rest at 0.
     */
    private static void addKickers(int[] rankCount, int[] kick, int from, int count, int excludeHigh, int excludeLow) {
        int n = from;
        for (int r = 12; r >= 0 && n < from + count; r--) {
            if (rankCount[r] > 0 && r != excludeHigh && r != excludeLow) {
                kick[n++] = r + 1;
            }
        }
    }

    /**
     * Packs a category and five ranks into a hand value (see evaluateHand).
     */
    private static int handValue(int category, int[] kick) {
        return (category << 24) | (kick[0] << 20) | (kick[1] << 16) | (kick[2] << 12) | (kick[3] << 8) | (kick[4] << 4) | category;
    }
}
