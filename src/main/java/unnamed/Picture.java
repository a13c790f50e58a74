package unnamed;

/** A text to draw with TextRenderer. */
public final class Picture {
    public static Picture fromString(String s, int mode) { return new Picture(); }
    public Picture append(String s) { return this; }
    public Picture appendText(Picture p) { return this; }
    public Picture insert(String s) { return this; }
}
