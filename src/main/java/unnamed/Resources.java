package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One file per resource id in the jar, "/res/" + id, for data, pictures and sounds alike. Data
 * stays cached until releaseCache(). An instance reads one resource as a little-endian stream;
 * the static readShort reads the stream opened last.
 */
public final class Resources extends InputStream {
    private static final Hashtable cache = new Hashtable();
    private static boolean paletteMode;
    private static Resources open;
    private final byte[] data;
    private int position;

    public Resources(int id) {
        data = loadData(id);
        open = this;
    }

    public int read() {
        return position < data.length ? data[position++] & 0xff : -1;
    }

    public byte readByte() {
        return (byte) read();
    }

    /** A little-endian short of the stream opened last. */
    public static short readShort() {
        return (short) (open.read() | open.read() << 8);
    }

    public void skip(int n) {
        position += n;
    }

    /** The bytes of resource id, or null when it is missing. */
    public static byte[] loadData(int id) {
        byte[] data = (byte[]) cache.get(new Integer(id));
        if (data == null && (data = readFile(id)) != null) {
            cache.put(new Integer(id), data);
        }
        return data;
    }

    private static byte[] readFile(int id) {
        try {
            InputStream in = Resources.class.getResourceAsStream("/res/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The picture of resource id, or null when it cannot be made (the caller retries). In palette
     * mode its bytes stay cached for loadImageWithPalette.
     */
    public static Image loadImage(int id) {
        try {
            byte[] png = paletteMode ? loadData(id) : readFile(id);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The indexed PNG of resource image with its PLTE chunk body replaced by resource palette, a
     * plain list of RGB triples; the chunk's CRC is computed anew.
     */
    public static Image loadImageWithPalette(int image, int palette) {
        try {
            byte[] png = loadData(image);
            byte[] colours = loadData(palette);
            int at = 8;
            while (png[at + 4] != 'P' || png[at + 5] != 'L' || png[at + 6] != 'T' || png[at + 7] != 'E') {
                at += 12 + readInt(png, at);
            }
            int end = at + 12 + readInt(png, at);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(png, 0, at);
            byte[] chunk = new byte[colours.length + 4];
            chunk[0] = 'P';
            chunk[1] = 'L';
            chunk[2] = 'T';
            chunk[3] = 'E';
            System.arraycopy(colours, 0, chunk, 4, colours.length);
            writeInt(out, colours.length);
            out.write(chunk, 0, chunk.length);
            writeInt(out, crc(chunk));
            out.write(png, end, png.length - end);
            byte[] result = out.toByteArray();
            return Image.createImage(result, 0, result.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** The PNG chunk CRC-32 of type and body. */
    private static int crc(byte[] bytes) {
        int crc = -1;
        for (int i = 0; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    public static void setPaletteMode(boolean on) {
        paletteMode = on;
    }

    public static void releaseCache() {
        cache.clear();
    }

    /** Every resource serves all languages; the texts choose theirs in TextRenderer. */
    public static void setLanguage(int lang) {
    }
}
