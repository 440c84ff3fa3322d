/*
 * Checks how getLocaleCode turns the Force-Locale property into a language code. codeFor sets the
 * property and zeroes the cached code in ChunkUtil.localeCode, so each lookup reads the property
 * again. The test also checks that building a kind-145 entity puts either a kind-166 screen or
 * null in root slot 11, depending on the cached code. The cache, root slot 11 and the properties
 * are saved first and put back in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theForcedLocaleEnPicksEnglishAndTheLibraryScreen() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            assertEquals(11, ArrayUtil.getLocaleCode());
            assertEquals(166, ((Entity) BitWriter.getRoot().slots[11]).kind);
        } finally {
            BitWriter.releaseLock();
        }
    }

    // The code for a Force-Locale value, read afresh (the cache emptied first).
    private static short codeFor(String value, AppProperties props) {
        props.put("Force-Locale", value);
        ChunkUtil.localeCode = 0;
        return ArrayUtil.getLocaleCode();
    }

    @Test
    public void localesLanguagesMenuFallbackAutoPrefixAndCache() {
        Host.midlet();
        AppProperties props = AppProperties.install();
        ArrayUtil.acquireLock();
        short saved = ChunkUtil.localeCode;
        Object savedScreen = BitWriter.getRoot().slots[11];
        try {
            // Case and the separator are ignored. A language name such as "Italiano" works too,
            // and "MENU", an unknown "nl" and a null value all give 2.
            assertEquals(11, codeFor("EN_gb", props));
            assertEquals(9, codeFor("de AT", props));
            assertEquals(19, codeFor("Italiano", props));
            assertEquals(2, codeFor("MENU", props));
            assertEquals(2, codeFor("nl", props));
            assertEquals(2, codeFor(null, props));
            // The auto- prefix is dropped before the match, and an unknown rest still falls back
            // to 2.
            assertEquals(9, codeFor("auto-de-at", props));
            assertEquals(2, codeFor("auto-xx", props));
            assertEquals(14, codeFor("fr", props));
            props.put("Force-Locale", "de");
            // The cache is not cleared here, so the code stays 14 even though the property now
            // says "de".
            assertEquals(14, ArrayUtil.getLocaleCode());
            new Entity(145);
            assertEquals(166, ((Entity) BitWriter.getRoot().slots[11]).kind);
            // Once the code is 2 (menu), a new kind-145 entity leaves root slot 11 null.
            codeFor("menu", props);
            new Entity(145);
            assertNull(BitWriter.getRoot().slots[11]);
        } finally {
            ChunkUtil.localeCode = saved;
            BitWriter.getRoot().slots[11] = savedScreen;
            BitWriter.releaseLock();
            props.restore();
        }
    }
}
