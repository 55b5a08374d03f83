/*
 * Builds signed 16- and 32-bit values from consecutive bytes, low byte first.
 */
package game.core;

/**
 * Little-endian reads from a byte array, as the fields of a WAV header are stored.
 */
public class ByteUtils {

    public static int readShort(byte[] data, int offset) {
        // The short cast sign-extends, so the bytes 0xff, 0xff read as -1.
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
    }
}
