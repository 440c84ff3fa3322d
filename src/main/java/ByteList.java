/**
 * A growable list of bytes: data holds the bytes and size tells how many of them are in use.
 */
public final class ByteList {
    public byte[] data;
    public int size;

    /**
     * Builds an empty list.
     */
    public ByteList() {
        // An empty list starts with a zero-length array and size 0.
        data = new byte[0];
    }
}
