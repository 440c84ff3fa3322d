/**
 * Card and token helpers of the game: drawing from the deck, the random range, list removal,
 * separator matching, kind tests and the popup and node steps that ArrayUtil hands over here.
 */
public final class Game {

    /**
     * Returns the next card of a type 155 deck: the entry of the 52-card list in slot 1 at the
     * draw cursor (int 0), after which the cursor moves on by one.
     */
    public static byte nextCard(Entity deck) {
        int cursor = GameCore.getIntAt(0, deck);
        // The cursor is read before it moves, so a new deck with cursor 0 gives entry 0 first.
        byte card = ((ByteList) deck.slots[1]).data[cursor];
        State.setInt(0, cursor + 1, deck);
        return card;
    }

    /**
     * Returns a uniformly drawn int from lo to hi, both included, from the game's random
     * generator (nextRandom in its narrow mode, 0..32767).
     */
    public static int randomInRange(short lo, short hi) {
        int span = hi - lo + 1;
        // Narrow mode never returns a negative value, so the remainder stays in 0..span-1. For
        // example, lo 2 and hi 5 give span 4 and results 2..5.
        return lo + ArrayUtil.nextRandom(true) % span;
    }

    /**
     * Removes entry idx of the list: the entries after it move down one place and the used size
     * shrinks by one.
     */
    public static void removeAt(int idx, ByteList list) {
        // An index outside the used entries names nothing to remove.
        if (idx < 0 || idx >= list.size) {
            return;
        }
        // For example, with size 5 and idx 1, entries 2..4 move down. Removing the last entry
        // moves nothing, and the byte left behind lies past the new size.
        System.arraycopy(list.data, idx + 1, list.data, idx, list.size - idx - 1);
        list.size -= 1;
    }

    /**
     * Returns whether the len bytes of text from pos equal the first len bytes of the separator
     * that the type 207 tokenizer keeps in slot 1. The compare stops at the first difference; a
     * position past the end of text is a difference.
     */
    public static boolean matchesAt(byte[] text, int pos, int len, Entity tok) {
        byte[] sep = ((ByteString) tok.slots[1]).bytes;
        for (int k = 0; k < len; k++) {
            // The bounds are tested before either array is indexed. A separator shorter than len
            // never matches.
            if (pos + k >= text.length || k >= sep.length || text[pos + k] != sep[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether kind is base or a kind derived from it. Kind 21 is the fixed-size variant of
     * the list kind 168: both keep a Vector of children in slot 1 and three ints in slot 0.
     */
    public static boolean isKindOf(short kind, short base) {
        if (kind == base) {
            return true;
        }
        // Kind 21 is the only kind that counts as another, and only as 168.
        return base == 168 && kind == 21;
    }

    /**
     * Returns the index of the short parameter of res that a setting is written to: the last of
     * its short parameters.
     */
    public static int lastShortIndex(Entity res) {
        // An empty short array gives -1.
        return ((short[]) res.slots[2]).length - 1;
    }

    /**
     * Takes the chosen id (int 0) of a multi-step popup as one step without closing its panel:
     * the remaining step count in limit goes down by one and the popup is redrawn. Once fewer
     * than two steps are left, the next choice closes the panel (dropSlot).
     */
    public static void advanceStep(Entity popup) {
        popup.limit = (short) (popup.limit - 1);
        ArrayUtil.refresh(popup);
    }

    /**
     * Takes n out of the child chain of its current display parent (slot 1): the parent's first
     * child is in slot 4, its last in slot 3, and each child links to the next in slot 0. n itself
     * is not freed. An object that is not in such a chain (a loaded template, for example) is left
     * as it is. Every caller passes a null newParent; a parent is joined through BitWriter.link.
     */
    public static void unlink(Entity newParent, Entity n) {
        // The checks run in this order so that unlinkNode is only reached with a parent entity.
        // The repaint and the clearing happen only when it reports that n was in the chain.
        if (n.slots.length > 1 && n.slots[1] instanceof Entity && BitWriter.unlinkNode(n, (Entity) n.slots[1])) {
            // The region is repainted while n still names its old parent, so the place it leaves
            // is redrawn.
            ArrayUtil.repaintRegion(n);
            // The parent is cleared after the repaint, so the repaint still covers the old place.
            n.slots[1] = null;
        }
        if (newParent != null) {
            BitWriter.link(newParent, n);
        }
    }
}
