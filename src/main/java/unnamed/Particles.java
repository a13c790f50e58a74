package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Smoke and debris thrown by explosions (Event), from a pool of 30 that GameScreen fills.
 */
public final class Particles {
    public static Particles[] pool;
    /**
     * Milliseconds left to live; 0 is an idle slot.
     */
    public int timer;
    /**
     * Map position in thousandths of a pixel, and speed in pixels per second, which is the same as
     * thousandths of a pixel per millisecond.
     */
    private int x, y, dx, dy;
    private boolean smoke;
    private static long lastTime;
    private static final Random random = new Random();

    /**
     * Starts one smoke puff rising slowly and three pieces of debris flying up and falling from
     * map point x, y, in idle slots while there are any.
     */
    static void spawn(int x, int y) {
        int started = 0;
        for (int i = 0; i < pool.length && started < 4; i++) {
            Particles p = pool[i];
            if (p.timer == 0) {
                p.smoke = started++ == 0;
                p.x = x * 1000;
                p.y = y * 1000;
                p.dx = p.smoke ? 0 : random.nextInt() % 60;
                p.dy = p.smoke ? -15 : -40 - (random.nextInt() & 31);
                p.timer = p.smoke ? 1000 : 600;
            }
        }
    }

    /**
     * Moves every live particle by the time since the previous call; debris falls at 200 px/s².
     */
    public static void update(long now) {
        int elapsed = (int) (now - lastTime);
        lastTime = now;
        for (int i = 0; i < pool.length; i++) {
            Particles p = pool[i];
            if (p.timer > 0) {
                if ((p.timer -= elapsed) < 0) {
                    p.timer = 0;
                }
                p.x += p.dx * elapsed;
                p.y += p.dy * elapsed;
                if (!p.smoke) {
                    p.dy += elapsed / 5;
                }
            }
        }
    }

    /**
     * Smoke is a grey disc growing from radius 2 to 8 over its second; debris a 2 pixel speck.
     */
    public static void draw(Graphics g) {
        for (int i = 0; i < pool.length; i++) {
            Particles p = pool[i];
            if (p.timer > 0) {
                int sx = p.x / 1000 - Camera.viewX;
                int sy = p.y / 1000 - Camera.viewY + Camera.viewTop;
                if (p.smoke) {
                    int r = 2 + (1000 - p.timer) / 150;
                    g.setColor(0x909090);
                    g.fillArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
                } else {
                    g.setColor(0x3a2a1a);
                    g.fillRect(sx, sy, 2, 2);
                }
            }
        }
    }
}
