package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian numbers in streams and buffers, like SpriteSheet's data, and plane geometry. The
 * stream methods throw nothing checked: saveGame and loadGame have no try. Being little-endian,
 * loadGame's final readByte takes the low byte of the builtCannons short that saveGame writes.
 */
public final class Util {
    public static void writeByte(OutputStream out, byte v) {
        try {
            out.write(v);
        } catch (Exception e) {
        }
    }

    public static void writeShort(OutputStream out, short v) {
        writeByte(out, (byte) v);
        writeByte(out, (byte) (v >> 8));
    }

    public static void writeInt(OutputStream out, int v) {
        writeShort(out, (short) v);
        writeShort(out, (short) (v >> 16));
    }

    public static byte readByte(InputStream in) {
        try {
            return (byte) in.read();
        } catch (Exception e) {
            return -1;
        }
    }

    public static short readShort(InputStream in) {
        return (short) (readByte(in) & 0xff | readByte(in) << 8);
    }

    public static int readInt(InputStream in) {
        return readShort(in) & 0xffff | readShort(in) << 16;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (data[offset] & 0xff | data[offset + 1] << 8);
    }

    /** Integer Euclidean length of (dx, dy): (30, 40) gives 50. */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * base plus the nearest of 8 headings from (0, 0) towards (dx, dy): 0 up (towards -y), then
     * clockwise, 2 right, 4 down, 6 left. (0, 0) gives base.
     */
    public static int direction(int dx, int dy, byte base) {
        if (dx == 0 && dy == 0) {
            return base;
        }
        // Sectors are 45 degrees wide and centred on the headings; tan 22.5 is about 5/12.
        int ax = Math.abs(dx), ay = Math.abs(dy), heading;
        if (12 * ax < 5 * ay) {
            heading = dy < 0 ? 0 : 4;
        } else if (12 * ay < 5 * ax) {
            heading = dx > 0 ? 2 : 6;
        } else if (dx > 0) {
            heading = dy < 0 ? 1 : 3;
        } else {
            heading = dy > 0 ? 5 : 7;
        }
        return base + heading;
    }
}
