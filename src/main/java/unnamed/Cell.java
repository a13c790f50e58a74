package unnamed;

import javax.microedition.lcdui.Graphics;

/** A cell of the 5x5 base grid: a placeholder or a building. */
public final class Cell {
    public static final Cell blockedCell = new Cell((byte) -3, 0, (byte) 0, (byte) 0, false);
    public static final Cell buildableCell = new Cell((byte) -2, 0, (byte) 0, (byte) 0, false);
    public static final Cell emptyCell = new Cell((byte) -1, 0, (byte) 0, (byte) 0, false);
    public static int energyProduced, energyUsed, airstrikes, missiles, attackUpgrade, armorUpgrade, healthUpgrade;
    public static SpriteSheet buildingSheet, projectileSheet;
    public byte type;
    public int posX, posY, health, maxHealth, level, state, owner;
    public byte[] options;
    public Cell(byte type, int owner, byte col, byte row, boolean built) { this.type = type; }
    public static void recalcEnergy() { }
    public void update(long now, int elapsed) { }
    public void destroy(int index) { }
    public void repair() { }
    public void draw(Graphics g) { }
}
