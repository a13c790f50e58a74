package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Rules of the texts, fonts and menus: line wrapping, "%" insertion, menu walking, glyph placement. */
public class TextTest {
    private static byte[] resource(int id) throws Exception {
        InputStream in = TextTest.class.getResourceAsStream("/res/" + id);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        return data;
    }

    private static void loadTexts() throws Exception {
        assertEquals(1, TextRenderer.countLanguages(resource(6)));
        TextRenderer.setLanguage(0);
        TextRenderer.setFont(TextRenderer.createFont(null, resource(9)));
    }

    /** Font 9: 'a' to 'z' (but i, l, m, w) are 4 px plus 1 spacing, a space 2 + 1. */
    @Test
    public void wrapBreaksAtSpacesToFitTheWidthAndAtBars() throws Exception {
        loadTexts();
        // "aa bb" is 23 px; the next space would make 26 > 24. "||" leaves an empty line.
        Picture p = Picture.fromString("aa bb cc|dd||ee", 1);
        short[] lines = TextRenderer.wrap(p, null, 24, (short) '|');
        assertArrayEquals(new short[]{5, 5, 8, 11, 12, 15}, lines);
        // A word wider than the line breaks inside; a table with room is reused.
        short[] table = new short[500];
        assertSame(table, TextRenderer.wrap(Picture.fromString("abcdefg", 1), table, 12, (short) '|'));
        assertEquals(4, table[0]);
        assertEquals(2, table[1]);
        assertEquals(7, table[4]);
        assertEquals(0, TextRenderer.wrap(Picture.fromString("", 1), null, 24, (short) '|')[0]);
    }

    @Test
    public void textTableHoldsEveryShownId() throws Exception {
        loadTexts();
        int[] ranges = {0, 48, 50, 53, 55, 81, 84, 89, 94, 102, 114, 117, 142, 142, 144, 144, 146, 148, 150, 153,
                157, 159, 165, 176, 242, 242, 246, 258, 301, 302};
        for (int r = 0; r < ranges.length; r += 2) {
            for (int id = ranges[r]; id <= ranges[r + 1]; id++) {
                assertNotNull("text " + id, TextRenderer.texts[0][id]);
            }
        }
        for (int level = 0; level < 12; level++) {
            assertNotNull("briefing " + level, TextRenderer.texts[0][119 + 2 * level]);
        }
    }

    /** On a first run the language menu shows; its labels are drawn as glyph boxes where the anchors put them. */
    @Test
    public void languageMenuDrawsGlyphsAtTheirAnchors() {
        Harness.boot();
        Harness.frames(60);
        assertEquals(3, Harness.state());
        int white = 0xffffff;
        // Title "Language" (41 px) centred at x 64, top at y 4: glyphs from x 44, rows 4 to 11.
        assertEquals(white, Harness.pixel(44, 4));
        assertEquals(white, Harness.pixel(44, 11));
        assertEquals(false, Harness.pixel(43, 4) == white);
        assertEquals(false, Harness.pixel(44, 12) == white);
        // Soft key "Select" anchored BOTTOM | RIGHT at (126, 114): line height 10 with baseline 2
        // puts the glyphs on rows 104 to 111, ending at x 124 before the spacing column.
        assertEquals(white, Harness.pixel(124, 104));
        assertEquals(white, Harness.pixel(124, 111));
        assertEquals(false, Harness.pixel(125, 111) == white);
        assertEquals(false, Harness.pixel(124, 112) == white);
        assertEquals(false, Harness.pixel(124, 103) == white);
    }
}
