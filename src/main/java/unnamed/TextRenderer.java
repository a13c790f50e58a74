package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts, bitmap fonts and the drawing helpers they share.
 *
 * The text table (resource 6) is UTF-8 with one text per line, "id TAB text"; a line
 * "@language TAB Name" starts the next language's block.
 *
 * Font data (resources 9 to 12), little-endian: byte 0 line height, byte 1 baseline (the pixels
 * below the glyphs in a line, so lineHeight - baseline is the glyph height), byte 2 spacing after
 * each glyph, byte 3 first char, byte 4 char count n, short 5 y of the glyph row in the font
 * picture, then n times (short x, byte width). A glyph is the region (x, y, width, glyph height) of
 * the picture; chars outside the range have no width, and spaces advance without drawing.
 */
public final class TextRenderer {
    /** The running MIDlet, set by GameMIDlet; the store reads its application properties. */
    static MIDlet midlet;
    /** texts[language][id]; null where the table has no line for the id. */
    static String[][] texts;
    private static int language = -1;
    private static Graphics graphics;
    private static Image fontImage;
    private static byte[] fontData;

    /** Text id in the current language; a non-null reuse is refilled and returned. */
    public static Picture getText(int id, Picture reuse) {
        return getIndexedText(language, id, reuse);
    }

    /** Text id in language lang (the language menu shows each item in its own language). */
    public static Picture getIndexedText(int lang, int id, Picture reuse) {
        if (reuse == null) {
            return new Picture(texts[lang][id]);
        }
        reuse.text = texts[lang][id];
        return reuse;
    }

    /** The current language; -1 until setLanguage is first called. */
    public static int language() {
        return language;
    }

    public static void setLanguage(int lang) {
        language = lang;
    }

    /** The saved language, or -1 when it is unset or not in the table, so the language menu opens. */
    public static int validateLanguage(int saved) {
        return saved < 0 || saved >= texts.length ? -1 : saved;
    }

    /** Reads the text table and returns its number of languages. */
    public static int countLanguages(byte[] data) {
        String table;
        try {
            table = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            table = new String(data);
        }
        // The first pass counts languages and finds the highest id; the second fills the table.
        int lang = -1, maxId = 0;
        for (int pass = 0; pass < 2; pass++, lang = -1) {
            for (int start = 0, end; start < table.length(); start = end + 1) {
                if ((end = table.indexOf('\n', start)) < 0) {
                    end = table.length();
                }
                int tab = table.indexOf('\t', start);
                if (tab < 0 || tab > end) {
                    continue;
                }
                if (table.charAt(start) == '@') {
                    lang++;
                } else if (pass == 0) {
                    maxId = Math.max(maxId, Integer.parseInt(table.substring(start, tab)));
                } else {
                    texts[lang][Integer.parseInt(table.substring(start, tab))] = table.substring(tab + 1, end);
                }
            }
            if (pass == 0) {
                texts = new String[lang + 1][maxId + 1];
            }
        }
        return texts.length;
    }

    /** Font data id offset from 9: the one font of resource 9 covers every language of the table. */
    public static int fontIndex(int lang) {
        return 0;
    }

    public static Object createFont(Image image, byte[] data) {
        return new Object[]{image, data};
    }

    public static void setFont(Object font) {
        fontImage = (Image) ((Object[]) font)[0];
        fontData = (byte[]) ((Object[]) font)[1];
    }

    public static int lineHeight() {
        return fontData[0];
    }

    public static int baseline() {
        return fontData[1];
    }

    /**
     * Game texts (1) and store texts (2) are all in the one table of resource 6, so the mode picks
     * nothing; the store reads its text ids from that table too.
     */
    public static void setMode(int mode) {
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int textWidth(Picture p) {
        return width(p.text, 0, p.text.length());
    }

    /** Draws one line at x, y; anchors as Graphics: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32. */
    public static void drawText(Picture p, int x, int y, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight() / 2;
        }
        drawLine(p.text, 0, p.text.length(), x, y, anchor);
    }

    /**
     * Breaks p into lines no wider than width, at spaces and at separator. Returns the line table:
     * [0] = line count, [i] = end offset of line i. Line i + 1 starts there, one char later when
     * the line ended at a space or separator, so "a||b" gives the lines "a", "" and "b". lines is
     * reused when it has room.
     */
    public static short[] wrap(Picture p, short[] lines, int width, short separator) {
        String s = p.text;
        int len = s.length(), count = 0;
        short[] ends = new short[len + 2];
        for (int start = 0; start < len; ) {
            int end = start, space = -1, w = 0;
            for (char c; end < len && (c = s.charAt(end)) != separator; end++) {
                if (c == ' ') {
                    space = end;
                }
                if ((w += advance(c)) > width && end > start) {
                    // Too wide: break at the last space, or inside the word when it has none.
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
            }
            ends[++count] = (short) end;
            start = end < len && (s.charAt(end) == ' ' || s.charAt(end) == separator) ? end + 1 : end;
        }
        if (lines == null || lines.length <= count) {
            lines = new short[count + 1];
        }
        System.arraycopy(ends, 1, lines, 1, count);
        lines[0] = (short) count;
        return lines;
    }

    /** Draws count lines of a wrap table from line first (1-based), one lineHeight apart. */
    public static void drawWrapped(Picture p, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = lineHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * h / 2;
        }
        for (int i = first; i < first + count; i++, y += h) {
            int start = 0;
            if (i > 1 && (start = lines[i - 1]) < p.text.length()
                    && (p.text.charAt(start) == ' ' || p.text.charAt(start) == '|')) {
                start++;
            }
            drawLine(p.text, start, lines[i], x, y, anchor);
        }
    }

    public static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int rgb) {
        graphics.setColor(rgb);
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Graphics.drawRegion on the graphics last set; flip is a Sprite transform (0 = none). */
    public static void drawRegion(Image image, int sx, int sy, int w, int h, int flip, int x, int y, int anchor) {
        graphics.drawRegion(image, sx, sy, w, h, flip, x, y, anchor);
    }

    /** Pixels that char c takes in the current font, spacing included. */
    private static int advance(char c) {
        int i = c - (fontData[3] & 0xff);
        return i < 0 || i >= (fontData[4] & 0xff) ? 0 : fontData[9 + 3 * i] + fontData[2];
    }

    private static int width(String s, int start, int end) {
        int w = 0;
        while (start < end) {
            w += advance(s.charAt(start++));
        }
        return w;
    }

    /** Draws s[start, end) with its top at y, placed by the horizontal bits of anchor. */
    private static void drawLine(String s, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, start, end);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, start, end) / 2;
        }
        int glyphTop = Util.readShort(fontData, 5), glyphHeight = lineHeight() - baseline();
        for (; start < end; start++) {
            char c = s.charAt(start);
            int w = advance(c);
            if (w > 0 && c != ' ') {
                int i = 7 + 3 * (c - (fontData[3] & 0xff));
                drawRegion(fontImage, Util.readShort(fontData, i), glyphTop, fontData[i + 2], glyphHeight, 0, x, y, 0);
            }
            x += w;
        }
    }
}
