/**
 * A zero-terminated string of one-byte characters. The array may be longer than the text; the
 * text ends at the first zero byte.
 */
public final class ByteString {
    public byte[] bytes;

    /**
     * Builds an empty string: a single zero byte.
     */
    public ByteString() {
        bytes = new byte[1];
    }

    /**
     * Builds the decimal text of a number, with a leading '-' when it is negative.
     */
    public ByteString(int number) {
        // Sixteen bytes hold any int: at most ten digits and a '-' sign.
        byte[] digits = new byte[16];
        int start = ArrayUtil.formatInt(digits, number);
        bytes = new byte[16 - start];
        ArrayUtil.copyCString(bytes, digits, 0, start, 16 - start);
    }

    /**
     * Builds a copy of another string, up to and including its terminator.
     */
    public ByteString(ByteString source) {
        int length = ArrayUtil.indexOfZero(source.bytes);
        // Adding one keeps the zero terminator, so an empty source still gives a one-byte array.
        bytes = new byte[length + 1];
        ArrayUtil.copyCString(bytes, source.bytes, 0, 0, length + 1);
    }

    /**
     * Wraps an array that already holds a zero terminator; the array is not copied.
     */
    public ByteString(byte[] data) {
        // Changes made through data show in this string, and the other way round.
        bytes = data;
    }
}
