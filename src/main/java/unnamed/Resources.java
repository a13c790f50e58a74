package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** One file per resource id in the jar; an instance reads one resource as a stream. */
public final class Resources extends InputStream {
    public Resources(int id) { }
    public int read() throws IOException { return -1; }
    public byte readByte() { return 0; }
    public static short readShort() { return 0; }
    public void skip(int n) { }
    public static byte[] loadData(int id) { return null; }
    public static Image loadImage(int id) { return null; }
    public static Image loadImageWithPalette(int image, int palette) { return null; }
    public static void setPaletteMode(boolean on) { }
    public static void releaseCache() { }
    public static void setLanguage(int lang) { }
}
