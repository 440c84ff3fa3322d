import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamReaderTest {
    // A resource split into parts (test resources /split.0 and /split.1: header part size 3,
    // payload size 5, payload 11 22 33 | 44 55) reads on across the part boundary with every
    // reader, and past the payload a byte reads as 0xFF.
    @Test
    public void everyReaderFollowsThePartsOfASplitResource() {
        Entity s = new Entity(Support.text("split"), 0);
        // The int is read big-endian: 11 22 33 come from part 0 and 44 from part 1.
        assertEquals(0x11223344, State.readInt(s));
        assertEquals((byte) 0x55, GameCore.readByte(s));
        assertEquals((byte) 0xFF, GameCore.readByte(s));

        // Offsets count within the payload, so offset 2 is 0x33.
        State.seek(2, s);
        assertEquals((byte) 0x33, GameCore.readByte(s));
        assertEquals((byte) 0x44, GameCore.readByte(s));
        byte[] rest = new byte[2];
        // readFully pads with 0xFF past the payload as well.
        GameCore.readFully(rest, 0, 2, s);
        assertEquals((byte) 0x55, rest[0]);
        assertEquals((byte) 0xFF, rest[1]);
    }
}
