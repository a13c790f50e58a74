package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A timed map animation from Event.sheet at a map point, for example type 14 when a building is
 * destroyed. It plays animation type count times, each play throwing debris and smoke, and then
 * ends; Camera runs and draws it with the map.
 */
public final class Event {
    public static SpriteSheet sheet;
    private final int x, y;
    private final Effect effect = new Effect(sheet);

    public Event(byte type, short x, short y, byte count) {
        this.x = x;
        this.y = y;
        effect.play(type, (byte) 0, count);
        Particles.spawn(x, y);
    }

    /**
     * One frame (Camera.updateEvents runs once a frame); true once the event has ended.
     */
    boolean update() {
        int plays = effect.plays;
        effect.update(Effect.TICK);
        if (!effect.finished && effect.plays < plays) {
            Particles.spawn(x, y);
        }
        return effect.finished;
    }

    void draw(Graphics g) {
        effect.draw(g, x - Camera.viewX, y - Camera.viewY + Camera.viewTop);
    }
}
