import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BettingRoundTest {
    // A round of five dealt seats (BettingStageTest.round) with the button on seat 0, the small
    // blind on seat 1 and the big blind on seat 2.
    private static Entity round(int stage, int[] bets, int[] status) {
        // Every seat starts with a stack of 1000; the cards are dealt so the hands can be valued
        // when the betting opens.
        Entity r = BettingStageTest.round(stage, bets, status, new int[] {1000, 1000, 1000, 1000, 1000});
        ArrayUtil.dealCards((Entity) r.slots[8]);
        r.slots[4] = seat(0, r);
        r.slots[13] = seat(1, r);
        r.slots[12] = seat(2, r);
        return r;
    }

    private static Entity seat(int i, Entity round) {
        return BettingStageTest.seat(i, round);
    }

    // The seat at the cursor acts: code and the chips it moves.
    private static void act(int code, int chips, Entity round) {
        ByteRange action = new ByteRange();
        action.code = (byte) code;
        action.value = chips;
        // The action goes to the seat at the cursor (round slot 1); applyAction then moves the
        // cursor or the stage.
        GameCore.setAction(action, (Entity) round.slots[1]);
        BitWriter.applyAction(round);
    }

    @Test
    public void commitOpensTheBettingOnTheFirstSeatToActAndValuesTheHandsStillIn() {
        // Before the flop the seat after the big blind acts first.
        Entity r = round(3, new int[] {0, 25, 50, 0, 0}, new int[] {1, 1, 1, 1, 1});
        // Set to 1 so the check below shows that opening the betting clears it.
        r.timer = 1;
        BitWriter.openBettingRound(r);
        assertSame(seat(3, r), r.slots[1]);
        assertEquals(0, r.timer);
        // On the flop the first seat after the button that can still act: seat 1 has folded.
        r = round(5, new int[5], new int[] {1, 0, 1, 4, 1});
        byte[] board = (byte[]) ((Entity) r.slots[8]).slots[4];
        // The first three board cards; seats 2 and 4 get the hole cards that are compared below.
        System.arraycopy(EvaluateTest.cards("Ah Kd 7c"), 0, board, 0, 3);
        System.arraycopy(EvaluateTest.cards("As 2d"), 0, (byte[]) seat(2, r).slots[2], 0, 2);
        System.arraycopy(EvaluateTest.cards("Qs Jd"), 0, (byte[]) seat(4, r).slots[2], 0, 2);
        BitWriter.openBettingRound(r);
        assertSame(seat(2, r), r.slots[1]);
        // A pair of aces beats queen high; the folded seat gets no turn on the street.
        assertTrue(GameCore.getIntAt(3, seat(2, r)) > GameCore.getIntAt(3, seat(4, r)));
        // Flag 0 of a seat marks that it still has a turn on this street.
        assertTrue(((boolean[]) seat(3, r).slots[8])[0]);
        assertFalse(((boolean[]) seat(1, r).slots[8])[0]);
    }

    @Test
    public void theCursorGoesRoundUntilEverySeatHasMatchedTheHighestBet() {
        Entity r = round(3, new int[] {0, 25, 50, 0, 0}, new int[] {1, 1, 1, 0, 0});
        BitWriter.openBettingRound(r);
        assertSame(seat(0, r), r.slots[1]);
        // Seat 0 puts in 50 to match the big blind.
        act(2, 50, r);
        assertSame(seat(1, r), r.slots[1]);
        assertSame(seat(0, r), r.slots[5]);
        // A raise gives the seats that have acted another turn.
        act(4, 125, r);
        assertSame(seat(2, r), r.slots[1]);
        // Seat 2 had 50 in: 50 + 100 = 150.
        act(2, 100, r);
        assertSame(seat(0, r), r.slots[1]);
        // Seat 0 had 50 in: 50 + 100 = 150.
        act(2, 100, r);
        // All have matched 150: the round is closed and the stage moves on.
        assertEquals(4, r.offset);
        assertEquals(1, r.timer);
        // Three seats in at 150 each: 450 / 3 = 150.
        assertEquals(150, BitWriter.totalBets((Entity) r.slots[8]) / 3);
        // The big blind gets its turn when nobody raised, and checks the round closed.
        r = round(3, new int[] {0, 25, 50, 0, 0}, new int[] {1, 1, 1, 0, 0});
        BitWriter.openBettingRound(r);
        act(2, 50, r);
        // The small blind adds 25 to reach 50.
        act(2, 25, r);
        assertSame(seat(2, r), r.slots[1]);
        // Code 1 with no chips is a check.
        act(1, 0, r);
        assertEquals(4, r.offset);
    }

    @Test
    public void foldsLeaveOneSeatAndTheBlindsMoveNoCursor() {
        Entity r = round(5, new int[] {50, 50, 50, 0, 0}, new int[] {1, 1, 1, 0, 0});
        BitWriter.openBettingRound(r);
        // On the flop the cursor opens on seat 1, which bets 100; the next two seats fold.
        act(3, 100, r);
        act(0, 0, r);
        assertEquals(5, r.offset);
        act(0, 0, r);
        // Only the bettor is left: his bet is cut back and the hand goes to him (stage 11).
        assertEquals(11, r.offset);
        assertEquals(1000, GameCore.getIntAt(2, seat(1, r)));
        // The blinds (stage 1) are applied where the blind sequence put the cursor.
        r = round(1, new int[5], new int[] {1, 1, 1, 1, 1});
        r.slots[1] = seat(1, r);
        // Code 6 posts a blind of 25 into bet slot 1.
        act(6, 25, r);
        assertSame(seat(1, r), r.slots[1]);
        assertEquals(25, ((int[]) ((Entity) r.slots[8]).slots[2])[1]);
    }

    @Test
    public void blindsThatLeaveOneSeatAbleToActGiveItATurnOnlyWhenItIsShort() {
        // Two blinds all-in and the one seat that can act has put in nothing: it calls or folds.
        Entity r = round(1, new int[] {0, 50, 150, 0, 0}, new int[] {1, 4, 4, 0, 0});
        // Seats 1 and 2 have status 4; only seat 0 can still act.
        assertTrue(BitWriter.isFull(r));
        r.offset = 3;
        BitWriter.openBettingRound(r);
        assertSame(seat(0, r), r.slots[1]);
        // Seat 0 matches the 150 and the round closes at stage 4.
        act(2, 150, r);
        assertEquals(4, r.offset);
        // The small blind is all-in below the big blind: the big blind has nobody to answer.
        assertFalse(BitWriter.isFull(round(1, new int[] {0, 25, 50, 0, 0}, new int[] {0, 4, 1, 0, 0})));
    }

    @Test
    public void onlyAnOpenRoundCanBeChosen() {
        Host.midlet();
        Entity flags = new Entity(138);
        // A fresh Entity(138) leaves round 0 open.
        assertTrue(ChunkUtil.isRoundOpen(0, flags));
        assertFalse(ChunkUtil.isRoundOpen(2, flags));
        ((boolean[]) flags.slots[1])[2] = true;
        // Round 2 is open only once flag 2 of slot 1 is set.
        assertTrue(ChunkUtil.isRoundOpen(2, flags));
    }
}
