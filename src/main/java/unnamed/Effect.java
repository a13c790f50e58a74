package unnamed;

import javax.microedition.lcdui.Graphics;

/** A one-shot animation of a sprite sheet. */
public final class Effect {
    public boolean finished;
    public Effect(SpriteSheet sheet) { }
    public void play(byte animation, byte frame, byte once) { }
    public void update(int elapsed) { }
    public void draw(Graphics g, int x, int y) { }
}
