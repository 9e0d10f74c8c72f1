package unnamed;

/**
 * Little-endian integers read from a byte array.
 */
public class ByteUtils {

    /**
     * The first width bytes (1..4) as a little-endian integer.
     */
    public static int readInt(byte[] bytes, int width) {
        int value = 0;
        for (int i = width - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * The unsigned 16-bit little-endian integer at offset.
     */
    public static int readUnsignedShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
