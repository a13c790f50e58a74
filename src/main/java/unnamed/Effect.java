package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A one-shot animation of a sprite sheet. It keeps its own frame state, because its sheets are
 * loaded without the per-animation state arrays.
 */
public final class Effect {
    /**
     * Milliseconds of one duration unit of an animation entry, one 50 ms frame of the MIDlet. An
     * entry shows for duration + 1 units, as in SpriteSheet.advanceAnimation.
     */
    static final int TICK = 50;
    public boolean finished;
    private final SpriteSheet sheet;
    private int animation, frame, time;
    /**
     * Plays left, counting the current one.
     */
    int plays;

    public Effect(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Starts animation at entry frame; it plays count times and then finishes.
     */
    public void play(byte animation, byte frame, byte count) {
        this.animation = animation;
        this.frame = frame;
        plays = count;
        time = 0;
        finished = false;
    }

    public void update(int elapsed) {
        time += elapsed;
        int length;
        while (!finished && time >= (length = (sheet.frames[animation][frame * 5 + 3] + 1) * TICK)) {
            time -= length;
            if (++frame == sheet.frameCounts[animation]) {
                frame = 0;
                finished = --plays <= 0;
            }
        }
    }

    /**
     * Draws the current entry at screen point x, y plus the entry's offset.
     */
    public void draw(Graphics g, int x, int y) {
        if (!finished) {
            short[] entries = sheet.frames[animation];
            sheet.drawFrame(entries[frame * 5], g, x + entries[frame * 5 + 1], y + entries[frame * 5 + 2]);
        }
    }
}
