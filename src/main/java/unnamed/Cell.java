/*
 * A cell of the 5x5 base grid. The shared placeholders blockedCell, buildableCell and emptyCell
 * fill the slots without a building; a building is a Cell of type 0 to 9 at its own grid place:
 * 0 headquarters, 1 power plant, 2 barracks, 3 defence tower, 4 refinery, 5 factory, 6 radar,
 * 7 airfield, 8 research centre, 9 special weapon. A building counts in Progress.flags from the
 * moment it is made until destroy, and its energy counts in the statics at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cell {
    public static final Cell blockedCell = new Cell((byte) -3, 0, (byte) 0, (byte) 0, false);
    public static final Cell buildableCell = new Cell((byte) -2, 0, (byte) 0, (byte) 0, false);
    public static final Cell emptyCell = new Cell((byte) -1, 0, (byte) 0, (byte) 0, false);
    /**
     * Energy of all buildings: what types 0 and 1 produce and what the others use. The top bar
     * shows both, and energy checks subtract GameScreen.supplyUsed from the produced side.
     */
    public static int energyProduced, energyUsed;
    /**
     * Air strike and missile charges bought at the airfield (options 17 and 18).
     */
    public static int airstrikes, missiles;
    /**
     * 1 while the research centre still offers the attack (25), armor (24) or health (23)
     * upgrade; confirmOption sets them to 0.
     */
    public static int attackUpgrade, armorUpgrade, healthUpgrade;
    /**
     * Frame = building type (the build dialog draws frame = option id 1 to 9); the projectile
     * sheet's frame 0 is a shot of a tower or a unit (Unit.Shot).
     */
    public static SpriteSheet buildingSheet, projectileSheet;
    /**
     * Energy per type: positive values are produced, negative ones used. Headquarters and power
     * plant together give 60, enough for a barracks, a tower, a refinery and a factory.
     */
    private static final byte[] energy = {20, 40, -10, -10, -10, -20, -10, -20, -20, -30};
    /**
     * Tower: range in pixels (the circle drawOptionList shows for option 3), damage per shot and ms
     * between shots.
     */
    private static final int RANGE = 50, SHOT_DAMAGE = 20, RELOAD = 1000;
    public byte type;
    public int posX, posY, health, maxHealth, level, owner;
    /**
     * 0 working; 2 without power (a user of energy while energyProduced - supplyUsed is below
     * energyUsed): it neither shoots nor earns, and its menu allows only 19 to 22; 3 under
     * construction: no menu at all.
     */
    public int state;
    public byte[] options;
    /**
     * Milliseconds: construction left in state 3; then, for the tower, until the next shot and,
     * for the refinery, until the next income.
     */
    private int timer;
    private final Unit.Shot shot = new Unit.Shot();

    /**
     * A building of type 0 to 9 (placeholders pass -3 to -1 and are nothing more), centred on the
     * cursor spot of its grid place. Its price is its health; built is true for a building just
     * placed, which is under construction for twice its price in ms, and false for one restored
     * from a save.
     */
    public Cell(byte type, int owner, byte col, byte row, boolean built) {
        this.type = type;
        this.owner = owner;
        if (type >= 0) {
            posX = GameScreen.mapOffsetX + row * 10 + 16 + (col << 5);
            posY = GameScreen.mapOffsetY + (row << 5) + 16 - col * 10;
            health = maxHealth = GameScreen.getUnitCost(type);
            if (built) {
                state = 3;
                timer = maxHealth * 2;
            }
            GameScreen.fillCellOptions(this);
            GameScreen.addStat(this, 1);
            addEnergy(type);
        }
    }

    private static void addEnergy(int type) {
        if (energy[type] > 0) {
            energyProduced += energy[type];
        } else {
            energyUsed -= energy[type];
        }
    }

    /**
     * Sums the energy of the buildings now in GameScreen.gridCells.
     */
    public static void recalcEnergy() {
        energyProduced = 0;
        energyUsed = 0;
        for (int i = 0; i < GameScreen.gridCells.length; i++) {
            if (GameScreen.gridCells[i].type >= 0) {
                addEnergy(GameScreen.gridCells[i].type);
            }
        }
    }

    /**
     * One frame of a building: construction, then the power state, a tower shot in flight, and
     * what a powered building does: the tower fires at the nearest enemy unit within RANGE every
     * RELOAD ms, and the refinery earns 10 gold a second during the battle (mode 2).
     */
    public void update(long now, int elapsed) {
        if (state == 3 && (timer -= elapsed) > 0) {
            return;
        }
        state = energy[type] < 0 && energyProduced - GameScreen.supplyUsed < energyUsed ? 2 : 0;
        shot.fly(elapsed, SHOT_DAMAGE);
        if (state == 2) {
            return;
        }
        if (type == 3 && (timer -= elapsed) <= 0 && !shot.flying()) {
            Unit target = Unit.nearest(1, posX, posY, RANGE);
            if (target != null) {
                shot.fire(posX, posY - 8, target, null);
                timer = RELOAD;
            }
        } else if (type == 4 && (timer -= elapsed) <= 0) {
            timer = 1000;
            if (GameScreen.mode == 2) {
                GameScreen.gold += 10;
                GameScreen.resourcesGathered += 10;
            }
        }
    }

    /**
     * Sold or destroyed: the slot becomes the empty cell and the building leaves the counters.
     * Callers add the explosion and recalcEnergy.
     */
    public void destroy(int index) {
        GameScreen.gridCells[index] = emptyCell;
        GameScreen.addStat(this, -1);
    }

    public void repair() {
        health = maxHealth;
    }

    /** The building frame at its screen spot and a tower shot on its way. */
    public void draw(Graphics g) {
        buildingSheet.drawFrame(type, g, posX - Camera.viewX, posY - Camera.viewY + Camera.viewTop);
        shot.draw(g);
    }
}
