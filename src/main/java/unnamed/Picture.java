package unnamed;

/**
 * A text to draw with TextRenderer: "|" breaks a line, and "%" marks where insert puts a string.
 * append, appendText and insert return a new Picture and leave this one as it is, because
 * TextRenderer.getText may refill a reused Picture while a text built from it is still in use.
 */
public final class Picture {
    String text;

    Picture(String text) {
        this.text = text;
    }

    /** A Picture of a plain string (numbers, gold, timer); every caller passes mode 1. */
    public static Picture fromString(String s, int mode) {
        return new Picture(s);
    }

    public Picture append(String s) {
        return new Picture(text + s);
    }

    public Picture appendText(Picture p) {
        return new Picture(text + p.text);
    }

    /** Puts s in place of the first "%": "Version %" with "1.0" gives "Version 1.0". */
    public Picture insert(String s) {
        int at = text.indexOf('%');
        return new Picture(text.substring(0, at) + s + text.substring(at + 1));
    }

    /** The text itself, so that a StringBuffer can append a Picture (the level briefing does). */
    public String toString() {
        return text;
    }
}
