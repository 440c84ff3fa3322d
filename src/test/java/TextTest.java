/*
 * JUnit tests of the byte-string helpers, which work on zero-terminated bytes: they check number
 * formatting and parsing, copying up to a terminator, appending that grows the buffer, Latin-1
 * lowercasing, bit helpers, and a CRC checked against java.util.zip.CRC32.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import org.junit.Test;

public class TextTest {
    static String str(ByteString s) {
        // Decodes the bytes up to the first zero as ISO-8859-1.
        return new String(s.bytes, 0, ArrayUtil.indexOfZero(s.bytes), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aNumberIsWrittenAppendedLowerCasedAndReadBack() {
        byte[] digits = new byte[16];
        // The digits are written right-aligned and the start index is returned: "-1234" is 5
        // bytes, so it starts at 16 - 5 - 1 = 10, and 0 starts at 14.
        assertEquals(10, ArrayUtil.formatInt(digits, -1234));
        byte[] number = new byte[6];
        ArrayUtil.copyCString(number, digits, 0, 10, 6);
        ByteString text = ArrayUtil.charText((byte) 'N');
        ArrayUtil.appendBytes(Support.text("O=").bytes, text);
        ArrayUtil.appendBytes(number, text);
        ArrayUtil.toLowerCase(text);
        assertTrue(ArrayUtil.bytesEqual(Support.text("no=-1234"), text));
        assertEquals(-1234, ArrayUtil.parseInt(GameCore.substring(3, -1, text)));
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926L, ArrayUtil.computeCrc("123456789".getBytes(), 0, 9));
    }

    @Test
    public void terminatorsLatinCapitalsZeroUnsignedBitsAndCrcSlices() {
        ByteString ab = Support.text("ab");
        // Appending returns the same ByteString even when it appends to itself.
        assertSame(ab, ArrayUtil.appendBytes(ab.bytes, ab));
        ArrayUtil.appendBytes(Support.text("cdefghijklmnopq").bytes, ab);
        assertEquals("abcdefghijklmnopq", str(ab));
        byte[] dst = {9, 9, 9, 9};
        ArrayUtil.copyCString(dst, new byte[] {'x', 0, 'y', 'z'}, 1, 0, 3);
        // Copying stops after the zero: only 'x' and 0 land at offset 1, and the rest of dst keeps
        // its 9s.
        assertArrayEquals(new byte[] {9, 'x', 0, 9}, dst);
        assertTrue(ArrayUtil.bytesEqual(Support.text("abc"), new ByteString(new byte[] {'a', 'b', 'c', 0, 'x'})));
        assertFalse(ArrayUtil.bytesEqual(Support.text("abc"), Support.text("abd")));
        assertFalse(ArrayUtil.bytesEqual(Support.text("abc"), Support.text("ab")));
        ByteString latin = new ByteString(new byte[] {'Z', (byte) 0xC0, (byte) 0xD6, (byte) 0xD7, (byte) 0xDE, (byte) 0xDF, '[', 0});
        ArrayUtil.toLowerCase(latin);
        // Capitals A-Z and 0xC0-0xDE are lowered by 0x20, except 0xD7; 0xDF and '[' are left as
        // they are.
        assertArrayEquals(new byte[] {'z', (byte) 0xE0, (byte) 0xF6, (byte) 0xD7, (byte) 0xFE, (byte) 0xDF, '[', 0}, latin.bytes);
        assertEquals(14, ArrayUtil.formatInt(new byte[16], 0));
        assertEquals(0, ArrayUtil.parseInt(new ByteString()));
        assertEquals(0xF, ArrayUtil.extractBits(0xF0000000, 0xF0000000, 28));
        assertEquals(0x080001, ArrayUtil.applyFlags(0x100001, true, false));
        byte[] data = {5, -1, -128, 77, 0, -3, 12};
        CRC32 crc = new CRC32();
        crc.update(data, 2, 4);
        assertEquals(crc.getValue(), ArrayUtil.computeCrc(data, 2, 4));
    }
}
