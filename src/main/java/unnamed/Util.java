package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/** Little-endian numbers in streams and buffers, and plane geometry. */
public final class Util {
    public static void writeShort(OutputStream out, short v) { }
    public static void writeInt(OutputStream out, int v) { }
    public static void writeByte(OutputStream out, byte v) { }
    public static short readShort(InputStream in) { return 0; }
    public static int readInt(InputStream in) { return 0; }
    public static byte readByte(InputStream in) { return 0; }
    public static short readShort(byte[] data, int offset) { return 0; }
    public static int distance(int dx, int dy) { return 0; }
    public static int direction(int dx, int dy, byte base) { return 0; }
}
