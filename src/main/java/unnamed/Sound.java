package unnamed;

/** The music tracks, played through MIDP media players. */
public final class Sound {
    public static void load(int id) { }
    public static void play(int id) { }
    public static void stop() { }
    public static void prepare() { }
    public static void setEnabled(boolean on) { }
    public static int current() { return -1; }
}
