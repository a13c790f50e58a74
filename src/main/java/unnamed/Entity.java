package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on the map, kept in GameScreen's entity list in posY order so that nearer things
 * draw over farther ones. A mover sets needsSort when posY changes; updateFrame re-sorts it.
 */
public abstract class Entity {
    public int posX, posY;
    public boolean needsSort;

    public abstract void draw(Graphics g);
}
