package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something drawn on the map in posY order. */
public abstract class Entity {
    public int posX, posY;
    public boolean needsSort;
    public abstract void draw(Graphics g);
}
