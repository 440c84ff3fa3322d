/**
 * A small record of a one-byte code (a kind or action) and an int value (an amount or level).
 */
public final class ByteRange {
    /**
     * A new record holds code 0 and value 0 until a caller fills it.
     */
    public byte code;
    public int value;
}
