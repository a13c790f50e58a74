package unnamed;

import java.util.Random;

/** Runs a level's script. */
public final class Progress {
    public static byte[] flags = new byte[40];
    public static byte[] script = new byte[0];
    public static Random random = new Random();
    public static void loadLevel(int id) { }
    public static void init() { }
    public static void clear() { }
    public static boolean update() { return false; }
}
