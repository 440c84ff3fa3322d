import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless host, on the system class loader,
 * so the tests see the same classes and statics as the running MIDlet.
 */
final class Host {
    private static texasholdem09 midlet;

    private Host() {
    }

    /**
     * The method is synchronized, so calls from several tests start the host only once.
     */
    static synchronized texasholdem09 midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "texasholdem09.jad", "texasholdem09"});
            midlet = (texasholdem09) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }
}
