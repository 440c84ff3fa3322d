/*
 * JUnit tests of sound playback built on fake JSR-135 Players. holder() makes a kind-175 holder
 * whose Player is a Proxy that tracks its own state and can throw MediaException a set number of
 * times; play() wraps it in a kind-177 sound, assigns it to a voice and plays it. onOwnBank runs a
 * body under the lock on a freshly made sound manager and then puts the game's manager back, so
 * the tests can check channel eviction, start retries, and pause and resume without touching the
 * shipped bank.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {
    private static int depth() {
        // The tests read this as the calling thread's lock depth: 1 inside acquireLock and 0 once
        // released.
        return ChunkUtil.depth[GameCore.indexOfThread(Thread.currentThread())];
    }

    private static int state(Entity holder) {
        return GameCore.getPlayerState(holder);
    }

    // A sound holder (kind 175) whose Player keeps its JSR-135 state; the method named fail throws
    // fails[0] times (its calls are counted in fails[1]).
    private static Entity holder(String mime, String fail, int[] fails) {
        int[] st = {Player.REALIZED};
        Entity h = new Entity(175);
        h.slots[1] = mime;
        h.slots[2] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, a) -> {
            String n = m.getName();
            // fails[1] counts every call to the named method and the call throws while that count
            // is still below fails[0]; with {1, 0} the first call fails and the second succeeds.
            if (n.equals(fail) && fails[1]++ < fails[0]) {
                throw new MediaException(n);
            }
            int i = Arrays.asList("prefetch", "start", "stop", "deallocate", "close").indexOf(n);
            // Maps each call to its JSR-135 state (prefetch and stop to PREFETCHED 300, start to
            // STARTED 400, deallocate to REALIZED 200, close to CLOSED 0); any other call leaves
            // the state as it is.
            st[0] = i < 0 ? st[0] : new int[] {300, 400, 300, 200, 0}[i];
            return n.equals("getState") ? (Object) st[0] : null;
        });
        return h;
    }

    /**
     * Returns the holder rather than the sound, so callers can compare it with channel entries and
     * read its state.
     */
    private static Entity play(Entity voice, Entity holder) {
        Entity sound = new Entity(177);
        sound.slots[0] = holder;
        ArrayUtil.assignSound(sound, voice);
        ArrayUtil.playMedia(voice);
        return holder;
    }

    private static void pause(texasholdem09 midlet, int type) {
        // Type 5 pauses and type 6 resumes, as the tests use them.
        ArrayUtil.addEvent((short) type, (short) 0, (short) 0, (short) 0, midlet);
    }

    // Waits until the game thread has taken the resume event.
    private static void awaitResumed(texasholdem09 midlet) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, then asserts, so a resume the game thread never
        // takes fails here.
        for (int i = 0; i < 100 && midlet.paused; i++) {
            Thread.sleep(20);
        }
        assertFalse(midlet.paused);
    }

    @Test
    public void shippedSoundPlaysOnTheVoiceAndStopsOnPauseAndSoundOff() throws Exception {
        texasholdem09 midlet = Host.midlet();
        Entity voice = ((Entity[]) ChunkUtil.getSoundBank().slots[1])[0];
        ArrayUtil.acquireLock();
        Entity sound = (Entity) ((Object[]) ((Entity) GameCore.getTemplate(196614).slots[1]).slots[4])[2];
        Entity holder = (Entity) sound.slots[0];
        voice.timer = 1;
        ArrayUtil.assignSound(sound, voice);
        assertSame(holder, voice.slots[1]);
        ArrayUtil.playMedia(voice);
        assertEquals(Player.STARTED, state(holder));
        assertTrue(Arrays.asList((Entity[]) GameCore.getEffectChannels().slots[1]).contains(holder));
        assertEquals(1, depth());
        BitWriter.releaseLock();
        pause(midlet, 5);
        // The pause stops the player back to PREFETCHED rather than closing it, and the resume
        // plus playMedia starts it again.
        assertEquals(Player.PREFETCHED, state(holder));
        pause(midlet, 6);
        ArrayUtil.playMedia(voice);
        assertEquals(Player.STARTED, state(holder));
        // Turning sound off stops the player and zeroes the timer of root slot 12's slot 14.
        ArrayUtil.setEnabled(false);
        assertEquals(Player.PREFETCHED, state(holder));
        assertEquals(0, ((Entity) ((Entity) BitWriter.getRoot().slots[12]).slots[14]).timer);
        ArrayUtil.setEnabled(true);
        assertEquals(0, depth());
        awaitResumed(midlet);
    }

    private interface Body {
        void run(Entity bank, Entity voice, Entity[] channels) throws Exception;
    }

    // Runs body under the lock on a sound manager of its own (new Entity(64) makes itself
    // getSoundBank()), then gives the game its manager back.
    private static void onOwnBank(Body body) throws Exception {
        Host.midlet();
        ArrayUtil.acquireLock();
        Entity saved = ChunkUtil.getSoundBank();
        try {
            Entity bank = new Entity(64);
            // The voice is the first entry of the bank's slot 1, and the channels are slot 1 of
            // the bank's slot 0.
            body.run(bank, ((Entity[]) bank.slots[1])[0], (Entity[]) ((Entity) bank.slots[0]).slots[1]);
            assertEquals(1, depth());
        } finally {
            // Puts the game's own manager back in globals slot 4 even when the body fails, since
            // new Entity(64) replaced it there.
            Engine.globals.slots[4] = saved;
            BitWriter.releaseLock();
        }
    }

    @Test
    public void channelsGoFreeFirstThenOneWavEachThenTheOldest() throws Exception {
        onOwnBank((bank, voice, ch) -> {
            int[] none = {0, 0};
            Entity music = play(voice, holder("audio/midi", null, none));
            Entity w1 = play(new Entity(3), holder("audio/x-wav", null, none));
            assertSame(w1, ch[1]);
            assertEquals(Player.STARTED, state(w1));
            Entity w2 = play(new Entity(3), holder("audio/x-wav", null, none));
            // A second WAV takes channel 1 from the first, whose Player slot is emptied: only one
            // WAV holds a channel at a time.
            assertSame(w2, ch[1]);
            assertNull(w1.slots[2]);
            assertSame(play(new Entity(3), holder("audio/midi", null, none)), ch[2]);
            // Prefetch fails on the free channel 3; the retry evicts the oldest, the voice's own
            // music, which is stopped and kept rather than closed.
            assertSame(play(new Entity(3), holder("audio/midi", "prefetch", new int[] {1, 0})), ch[0]);
            assertNull(ch[3]);
            assertEquals(Player.REALIZED, state(music));
            assertSame(play(new Entity(3), holder("audio/midi", null, none)), ch[3]);
            // With every channel full, the next sound goes to channel 1 and evicts the second WAV.
            assertSame(play(new Entity(3), holder("audio/midi", null, none)), ch[1]);
            assertNull(w2.slots[2]);
        });
    }

    @Test
    public void startNeedsPrefetchSoundAndLayerZeroAndRetries20Times() throws Exception {
        onOwnBank((bank, voice, ch) -> {
            int[] fails = {99, 0};
            play(voice, holder("audio/midi", "start", fails));
            // One failing start plus 20 retries gives 21 calls, and the voice's int 0 holds the 20
            // retries.
            assertEquals(21, fails[1]);
            assertEquals(20, GameCore.getIntAt(0, voice));
            bank.offset = 0;
            Entity h = play(voice, holder("audio/midi", null, new int[2]));
            // With bank.offset at 0 the player is prefetched but not started; at 255 it still
            // waits while voice.layer is 1.
            assertEquals(Player.PREFETCHED, state(h));
            bank.offset = 255;
            voice.layer = 1;
            ArrayUtil.playMedia(voice);
            assertEquals(Player.PREFETCHED, state(h));
            voice.layer = 0;
            ArrayUtil.playMedia(voice);
            assertEquals(Player.STARTED, state(h));
            // AMR gets no Player in MicroEmulator: realizing fails and leaves none.
            Entity amr = new Entity(175);
            amr.slots[1] = "audio/amr";
            assertFalse(ArrayUtil.realizePlayer(amr));
            assertNull(amr.slots[2]);
        });
    }

    @Test
    public void pauseMarksResumeRestartsReattachClosesUnprefetched() throws Exception {
        texasholdem09 midlet = Host.midlet();
        onOwnBank((bank, voice, ch) -> {
            Entity a = play(voice, holder("audio/midi", null, new int[2]));
            bank.layer = 1;
            pause(midlet, 5);
            // The pause marks voice.offset with 1 and the resume clears it again and restarts the
            // player.
            assertEquals(1, voice.offset);
            assertEquals(Player.PREFETCHED, state(a));
            pause(midlet, 6);
            assertEquals(0, voice.offset);
            assertEquals(Player.STARTED, state(a));
            ArrayUtil.stopAndMark(voice);
            Entity b = play(voice, holder("audio/midi", null, new int[2]));
            assertEquals(Player.PREFETCHED, state(a));
            assertEquals(Player.STARTED, state(b));
            Entity c = new Entity(177);
            c.slots[0] = holder("audio/midi", null, new int[2]);
            ArrayUtil.assignSound(c, voice);
            // Assigning c to the voice empties b's Player slot, and the voice now points at c's
            // holder.
            assertNull(b.slots[2]);
            assertSame(c.slots[0], voice.slots[1]);
        });
        awaitResumed(midlet);
    }
}
