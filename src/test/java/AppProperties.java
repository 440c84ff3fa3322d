/*
 * Lets a test give the running MIDlet its own application properties. install builds an instance,
 * which captures the emulator the bridge holds at that moment, and swaps itself in; restore puts
 * the captured emulator back, so each install needs a matching restore. Lookups answer from the
 * map when it has the key, and every other call is forwarded to the captured emulator unchanged.
 */
import java.util.HashMap;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/**
 * Other application properties for the running MIDlet: this takes MicroEmulator's place behind
 * MIDletBridge (where MIDlet.getAppProperty asks) and hands all else on. null reads as absent.
 */
final class AppProperties extends HashMap<String, String> implements MicroEmulator {
    /**
     * Read while the object is constructed, so it is the emulator the bridge held just before
     * install swapped this one in.
     */
    private final MicroEmulator host = MIDletBridge.getMicroEmulator();

    static AppProperties install() {
        AppProperties p = new AppProperties();
        MIDletBridge.setMicroEmulator(p);
        return p;
    }

    void restore() {
        MIDletBridge.setMicroEmulator(host);
    }

    public String getAppProperty(String key) {
        return containsKey(key) ? get(key) : host.getAppProperty(key);
    }

    public org.microemu.RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
    public org.microemu.app.launcher.Launcher getLauncher() { return host.getLauncher(); }
    public java.io.InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext c) { host.notifyDestroyed(c); }
    public void destroyMIDletContext(MIDletContext c) { host.destroyMIDletContext(c); }
    public int checkPermission(String permission) { return host.checkPermission(permission); }
    public boolean platformRequest(String url) { return host.platformRequest(url); }
}
