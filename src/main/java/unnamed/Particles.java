package unnamed;

import javax.microedition.lcdui.Graphics;

/** Smoke and debris left by shots and explosions. */
public final class Particles {
    public static Particles[] pool;
    public int timer;
    public static void update(long now) { }
    public static void draw(Graphics g) { }
}
