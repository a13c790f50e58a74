package unnamed;

import javax.microedition.lcdui.Graphics;

/** A soldier or vehicle of a squad. */
public final class Unit extends Entity {
    public static boolean soundPlayedThisFrame;
    public byte type;
    public int health, maxHealth, armor, damage, range, speed, cooldown, hasSpecial, specialLevel;
    public int experience, rank, moveStep;
    public SpriteSheet sheet, turretSheet;
    public Cell targetCell;
    public Unit(Squad squad, byte type) { this.type = type; }
    public void promote() { rank++; }
    public void damage(int amount) { }
    public void moveTo(short x, short y) { }
    public void placeInFormation(int slot) { }
    public void draw(Graphics g) { }
}
