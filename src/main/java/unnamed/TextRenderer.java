package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Texts, bitmap fonts and the drawing helpers they share. */
public final class TextRenderer {
    static MIDlet midlet;
    public static Picture getText(int id, Picture reuse) { return new Picture(); }
    public static Picture getIndexedText(int lang, int id, Picture reuse) { return new Picture(); }
    public static int language() { return 0; }
    public static void setLanguage(int lang) { }
    public static int validateLanguage(int saved) { return saved; }
    public static int countLanguages(byte[] data) { return 1; }
    public static int fontIndex(int lang) { return 0; }
    public static Object createFont(Image image, byte[] data) { return null; }
    public static void setFont(Object font) { }
    public static int lineHeight() { return 10; }
    public static int baseline() { return 0; }
    public static void setMode(int mode) { }
    public static void setGraphics(Graphics g) { }
    public static int textWidth(Picture p) { return 0; }
    public static void drawText(Picture p, int x, int y, int anchor) { }
    public static short[] wrap(Picture p, short[] lines, int width, short separator) { return new short[1]; }
    public static void drawWrapped(Picture p, short[] lines, int first, int count, int x, int y, int anchor) { }
    public static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int rgb) { }
    public static void setClip(Graphics g, int x, int y, int w, int h) { }
    public static void drawRegion(Image image, int sx, int sy, int w, int h, int flip, int x, int y, int anchor) { }
}
