/*
 * Exercises packSamples and seekStream. packSamples writes values and samples into a table from
 * GameCore.createTable, rescaling the values when one outgrows a short. seekStream sets a window
 * on a stream entity and on its list channels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class SampleTableTest {
    @Test
    public void packSamplesRaisesTheShiftRescalesAndPacksTwoBytes() {
        // Two values of two samples, two bytes wide, keeping the top 16 bits of each sample.
        short[] t = GameCore.createTable((short) 2, (byte) 2, (byte) 2, (byte) 16);
        t[6] = 400;
        ArrayUtil.packSamples(0, 40000, new int[] {0x12345678, -0x10000}, t);
        // 40000 exceeds a short, so the shift rises to 1: 400 is halved to 200 and 40000 is stored
        // as 20000. The samples keep their top 16 bits, 0x1234 and -1.
        assertArrayEquals(new short[] {1, 200, 20000, 0x1234, -1}, new short[] {t[4], t[6], t[8], t[10], t[11]});
        ArrayUtil.packSamples(1, 100000, new int[] {0x7FFF0000, 0x10000}, t);
        ArrayUtil.packSamples(0, 8, new int[] {0, 0}, t);
        // 100000 >> 1 is still 50000, so the shift becomes 2: t[6] drops to 100, value 1 is 25000,
        // and the later 8 is stored as 2.
        assertArrayEquals(new short[] {2, 100, 2, 25000, 0x7FFF, 1}, new short[] {t[4], t[6], t[8], t[9], t[12], t[13]});
    }

    @Test
    public void oneByteSamplesShareAShortFourBytesTakeTwo() {
        short[] t = GameCore.createTable((short) 2, (byte) 3, (byte) 1, (byte) 8);
        ArrayUtil.packSamples(0, 1, new int[] {0xAA000000, 0x22000000, 0x33000000}, t);
        ArrayUtil.packSamples(1, 2, new int[] {0x44000000, 0x55000000, 0x66000000}, t);
        short[] w = GameCore.createTable((short) 1, (byte) 1, (byte) 4, (byte) 32);
        ArrayUtil.packSamples(0, 3, new int[] {0x12345678}, w);
        // The top bytes AA, 22, 33 and so on run on across entries two to a short, while the one
        // 32-bit sample fills w[9] and w[10].
        assertArrayEquals(new short[] {(short) 0xAA22, 0x3344, 0x5566, 0x1234, 0x5678}, new short[] {t[10], t[11], t[12], w[9], w[10]});
    }

    @Test
    public void seekStreamSetsTheWindowOnTheStreamAndItsListChannels() {
        Entity stream = new Entity(168);
        Entity[] e = {stream, new Entity(168), new Entity(21), new Entity(4)};
        // e[1] and e[2] go into the stream's Vector and e[3] into e[1]'s, with int 0 values 7, 14
        // and 21.
        for (int i = 1; i < 4; i++) {
            ((Vector) e[i == 3 ? 1 : 0].slots[1]).addElement(e[i]);
            State.setInt(0, i * 7, e[i]);
        }
        ArrayUtil.seekStream(stream, 500, 1000, (byte) 1, null);
        for (int i = 0; i < 3; i++) {
            // Only the stream takes 1000 as int 0, while all three get 1 << 16 and 500.
            assertArrayEquals(new int[] {i == 0 ? 1000 : i * 7, 1 << 16, 500},
                new int[] {GameCore.getIntAt(0, e[i]), GameCore.getIntAt(1, e[i]), GameCore.getIntAt(2, e[i])});
        }
        // A child that is no list is passed over.
        assertEquals(21, GameCore.getIntAt(0, e[3]));
        // Stereo 0 leaves int 1 alone.
        ArrayUtil.seekStream(stream, 20, 30, (byte) 0, null);
        assertEquals(1 << 16, GameCore.getIntAt(1, e[2]));
        assertEquals(20, GameCore.getIntAt(2, e[2]));
    }
}
