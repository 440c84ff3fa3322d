import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the global objects in the order the game code needs them, opens the
 * first screen and runs the game thread. Keys and lifecycle changes reach the game only as queued
 * events (ArrayUtil.addEvent), which the game thread hands on in GameCore.handleTick.
 */
public final class texasholdem09 extends MIDlet implements Runnable {
    /** Milliseconds between two ticks of the game thread. */
    private static final int TICK_MS = 50;

    public long[] pendingEvents = new long[8];
    public int eventCount;
    public int pausedStamp;
    public boolean paused;
    public boolean avatarsLoaded;
    public boolean isExiting;
    public boolean openPlayLink;
    public String playLink;

    /** The save set (kind 129) that saveOrLoad writes on exit and reads at the start. */
    public Entity saveSet;

    private Canvas canvas;
    private Entity dispatcher;

    protected void startApp() {
        // canvas is set only by the first startApp, so the set-up below runs once.
        if (canvas != null) {
            // A later startApp is a resume after pauseApp.
            ArrayUtil.addEvent((short) 6, (short) 0, (short) 0, (short) 0, this);
            return;
        }
        Engine.channelCount = 4;
        Entity app = new Entity(10);
        app.slots[7] = this;
        // The application object is published before the other objects are built.
        Engine.globals = app;
        Engine.app = app;
        dispatcher = new Entity(22);
        ChunkUtil.dirtyRect = new Entity(0, 0, 0);
        ChunkUtil.ticker = app;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // The whole set-up runs under the lock that paint also takes, so the canvas just shown
        // cannot draw a half-built root.
        ArrayUtil.acquireLock();
        try {
            new Entity(64);
            // The first kind-125 object becomes the root, and createParts fills its game state in
            // slot 12 right after.
            Entity root = new Entity(125);
            createParts((Entity) root.slots[12]);
            // Storing the round here means getRound never has to build its own.
            Support.round = new Entity(60);
            new Entity(145);
            // Each buffer is as long as the record that writeRecord writes for its part
            // (kinds 178, 195, none, none, 178, 138, 76 and the settings record), because the
            // saved bytes carry no length and a load reads back as many bytes as the buffer holds.
            int[] sizes = {9, 169, 0, 0, 9, 36, 6, 24};
            Entity[] buffers = new Entity[8];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = new Entity(sizes[i], 17);
            }
            saveSet = new Entity(Support.text("texasholdem09"), buffers, buffers.length, 129);
            // The load runs after every part exists, because restorePart writes the buffers back
            // into those parts.
            ArrayUtil.saveOrLoad(0, saveSet);
            // A save counter above 0 means a saved game was read; each buffer then goes back into
            // the game-state part it was written from.
            if (GameCore.getIntAt(1, saveSet) > 0) {
                for (int i = 0; i < buffers.length; i++) {
                    ArrayUtil.restorePart(i, new Entity[] {saveSet});
                }
            }
            // A negative code is a command that opens a screen; this one is the first screen.
            GameCore.openScreen(-15);
        } finally {
            BitWriter.releaseLock();
        }
        // The game thread starts only after the lock is released and set-up is complete.
        new Thread(this).start();
    }

    /**
     * Fills the parts of the game state (root.slots[12]) that the screens and rules read: the
     * message grid, chips, profile, language, sound settings, statistics and the records that the
     * save set restores (ArrayUtil.restorePart names the parts 2, 10, 11, 21, 22 and 24).
     */
    private void createParts(Entity gs) {
        gs.slots[0] = new Entity(98);
        gs.slots[2] = new Entity(138);
        Entity[] flags = new Entity[14];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = new Entity(185);
        }
        gs.slots[4] = flags;
        gs.slots[5] = new Entity(183);
        gs.slots[8] = new Entity(164);
        gs.slots[10] = new Entity(185);
        gs.slots[11] = new Entity(178);
        gs.slots[12] = new Entity(168);
        gs.slots[13] = new Entity(120);
        Entity settings = new Entity(183);
        settings.slots[1] = ChunkUtil.getSoundBank();
        settings.timer = 1;
        gs.slots[14] = settings;
        Entity selection = new Entity(173);
        selection.slots[1] = new ByteString();
        gs.slots[15] = selection;
        gs.slots[21] = new Entity(178);
        gs.slots[22] = new Entity(195);
        gs.slots[24] = new Entity(76);
    }

    protected void pauseApp() {
        // A pause is only queued as event 5, and a resume as event 6; the game thread acts on
        // both.
        ArrayUtil.addEvent((short) 5, (short) 0, (short) 0, (short) 0, this);
    }

    protected void destroyApp(boolean unconditional) {
        // exitGame is called here only while isExiting is still false.
        if (!isExiting) {
            ArrayUtil.exitGame(this);
        }
    }

    /**
     * The game thread: one tick, then the changed rectangle is repainted outside the lock, because
     * paint takes the lock too.
     */
    public void run() {
        while (!isExiting) {
            GameCore.handleTick(ChunkUtil.ticker);
            Entity rect = ChunkUtil.dirtyRect;
            // A non-zero timer marks the rectangle as changed. It is cleared before the repaint so
            // that the next tick can mark it again.
            if (rect.timer != 0) {
                rect.timer = 0;
                // The dirty rectangle keeps x in limit, y in phase, width in state and height in
                // offset, which is the order repaint takes.
                canvas.repaint(rect.limit, rect.phase, rect.state, rect.offset);
                // serviceRepaints waits until paint has run, so the frame is drawn before the next
                // tick changes the state.
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException ex) {
                // An interrupt ends the game thread.
                return;
            }
        }
    }

    /**
     * The screen: paint draws the root through the dispatcher, whose clip is the Graphics' clip;
     * a key is queued as an event of type 1 carrying its game code.
     */
    private final class GameCanvas extends Canvas {
        GameCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            ArrayUtil.acquireLock();
            try {
                // The dispatcher takes this Graphics and its clip, in the same field order the
                // dirty rectangle uses; index and count restart at 0 for each paint.
                dispatcher.slots[0] = g;
                dispatcher.index = 0;
                dispatcher.count = 0;
                dispatcher.limit = (short) g.getClipX();
                dispatcher.phase = (short) g.getClipY();
                dispatcher.state = (short) g.getClipWidth();
                dispatcher.offset = (short) g.getClipHeight();
                ArrayUtil.drawEntity(dispatcher, BitWriter.getRoot());
            } finally {
                BitWriter.releaseLock();
            }
        }

        protected void keyPressed(int key) {
            // A device key (negative code: -5 select, -6 and -7 the soft keys) becomes the game
            // code of the same number, the codes a screen and its dialog take (5, 6 and 7);
            // negative game codes are commands that open screens, never keys.
            ArrayUtil.addEvent((short) 1, (short) (key < 0 ? -key : key), (short) 0, (short) 0, texasholdem09.this);
        }
    }
}
