package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A soldier or vehicle of a squad, drawn from GameScreen's entity list. Every frame it fires at the
 * nearest living unit of the other side (0 player, 1 enemy) within range, an enemy unit also at
 * standing player buildings, one projectile (Shot) at a time, and it walks a pixel at a time to its
 * spot round blocked tiles. A unit with a target in range stands and fights, unless it follows an
 * order from moveTo. Enemy units with nothing to do head for the base through GameScreen.findTarget;
 * type 22 shoots no building but the one findTarget gave it. Its squad removes it once its health is
 * gone.
 */
public final class Unit extends Entity {
    /**
     * Sound plays only whole tracks, so this marks the first unit lost in a frame instead: only that
     * one gets an explosion. updateFrame clears it every frame.
     */
    public static boolean soundPlayedThisFrame;
    /**
     * Pixel steps of the 8 headings of Util.direction: 0 up, then clockwise.
     */
    private static final int[] STEP_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] STEP_Y = {-1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * Formation: where the unit of each squad slot stands round the squad's point.
     */
    static final int[] SLOT_X = {0, -12, 12, -12, 12};
    static final int[] SLOT_Y = {0, -10, -10, 10, 10};
    public byte type;
    public int health, maxHealth, armor, damage, range, speed, cooldown, hasSpecial, specialLevel;
    public int experience, rank;
    /**
     * Walking progress: speed times elapsed milliseconds, one pixel per 2500, so speed 100 walks
     * 40 pixels a second.
     */
    public int moveStep;
    public SpriteSheet sheet, turretSheet;
    /**
     * The building a type 22 unit goes for; findTarget sets it.
     */
    public Cell targetCell;
    final Squad squad;
    /**
     * The spot the unit walks to; ordered is set by moveTo until the spot is reached.
     */
    int destX, destY;
    private boolean ordered;
    /**
     * Headings of the body (the frame drawn) and of the turret or aim.
     */
    private int heading = 4, aim = 4;
    /**
     * Milliseconds until the next shot, and the side to turn first when the way is blocked.
     */
    private int reload, detour = 1;
    private final Shot shot = new Shot();

    /**
     * Types that applyUnitStats gives no rate of fire reload in a second (cooldown is in 10 ms).
     * The unit starts at its squad's point; the caller puts it in the squad.
     */
    public Unit(Squad squad, byte type) {
        this.squad = squad;
        this.type = type;
        cooldown = 100;
        GameScreen.applyUnitStats(this);
        posX = destX = squad.centerX;
        posY = destY = squad.centerY;
        GameScreen.addEntity(this);
    }

    /**
     * One rank up. statDeltas holds per rank the percentages added to damage, armor, health and
     * cooldown of the first rank, so a rank 1 unit has 120 percent of its damage and a rank 2 unit
     * 150 percent.
     */
    public void promote() {
        int from = rank << 2;
        int to = ++rank << 2;
        damage = scale(damage, from, to);
        armor = scale(armor, from + 1, to + 1);
        health = scale(health, from + 2, to + 2);
        maxHealth = scale(maxHealth, from + 2, to + 2);
        cooldown = scale(cooldown, from + 3, to + 3);
    }

    private static int scale(int value, int from, int to) {
        return value * (100 + GameScreen.statDeltas[to]) / (100 + GameScreen.statDeltas[from]);
    }

    /**
     * Armor takes its value off every hit, but a hit always costs at least 1.
     */
    public void damage(int amount) {
        health -= amount > armor ? amount - armor : 1;
    }

    /**
     * Order to walk to its formation spot round x, y; on the way it shoots without stopping.
     */
    public void moveTo(short x, short y) {
        int slot = slot();
        destX = x + SLOT_X[slot];
        destY = y + SLOT_Y[slot];
        ordered = true;
    }

    /**
     * Puts the unit at once on the formation spot of slot round its squad's point.
     */
    public void placeInFormation(int slot) {
        posX = destX = squad.centerX + SLOT_X[slot];
        posY = destY = squad.centerY + SLOT_Y[slot];
        ordered = false;
        needsSort = true;
    }

    private int slot() {
        int slot = 4;
        while (slot > 0 && squad.units[slot] != this) {
            slot--;
        }
        return slot;
    }

    /**
     * The nearest living unit of side within range pixels of x, y, or null.
     */
    static Unit nearest(int side, int x, int y, int range) {
        Unit nearest = null;
        int best = range + 1;
        for (int i = 0; i < GameScreen.squadCounts[side]; i++) {
            Squad squad = GameScreen.squads[side][i];
            for (int j = 0; j < squad.unitCount; j++) {
                Unit unit = squad.units[j];
                int distance = Util.distance(unit.posX - x, unit.posY - y);
                if (unit.health > 0 && distance < best) {
                    best = distance;
                    nearest = unit;
                }
            }
        }
        return nearest;
    }

    /**
     * One frame of a living unit, run by its squad. The shot that kills a unit earns one
     * experience point, and experience past upgradeThresholds promotes.
     */
    void update(int elapsed) {
        reload -= elapsed;
        if (shot.fly(elapsed, damage)) {
            experience++;
            while (rank < 2 && experience > GameScreen.upgradeThresholds[rank + 1]) {
                promote();
            }
        }
        // Sides 0 and 1 fight each other; side 2 (the scripted squads of mode 6) fights no one.
        Unit unit = squad.side < 2 ? nearest(1 - squad.side, posX, posY, range) : null;
        Cell cell = null;
        int best = range + 1;
        for (int i = 0; unit == null && squad.side == 1 && i < 25; i++) {
            Cell c = GameScreen.gridCells[i];
            int distance;
            if (c.type >= 0 && c.health > 0 && (type != 22 || c == targetCell)
                    && (distance = Util.distance(c.posX - posX, c.posY - posY)) < best) {
                best = distance;
                cell = c;
            }
        }
        aim = heading;
        if (unit != null || cell != null) {
            aim = unit != null ? Util.direction(unit.posX - posX, unit.posY - posY, (byte) 0)
                    : Util.direction(cell.posX - posX, cell.posY - posY, (byte) 0);
            if (reload <= 0 && !shot.flying()) {
                reload = cooldown * 10;
                shot.fire(posX, posY, unit, cell);
            }
            if (!ordered) {
                if (turretSheet == null) {
                    heading = aim;
                }
                return;
            }
        } else if (squad.side == 1 && !ordered && posX == destX && posY == destY) {
            // Type 22 goes for the headquarters (building type 0), the others for the nearest
            // building; the spot beside it comes packed as x << 16 | y.
            int spot = GameScreen.findTarget(posX, posY, type == 22 ? 0 : -1, true, this);
            if (spot != -1) {
                int slot = slot();
                destX = (spot >> 16) + SLOT_X[slot];
                destY = (spot & 0xffff) + SLOT_Y[slot];
            }
        }
        walk(elapsed);
    }

    /**
     * Steps towards the spot. A blocked step turns 45 degrees further and further, trying first
     * the side that helped last, so the unit follows the edge of an obstacle. A blocked step within
     * 16 pixels of the spot, or no free step at all, ends the walk where the unit stands.
     */
    private void walk(int elapsed) {
        for (moveStep += speed * elapsed; moveStep >= 2500; moveStep -= 2500) {
            int dx = destX - posX;
            int dy = destY - posY;
            if (dx == 0 && dy == 0) {
                ordered = false;
                moveStep = 0;
                return;
            }
            int want = Util.direction(dx, dy, (byte) 0);
            int h = want;
            int tries = 0;
            while (Camera.isBlocked(posX + STEP_X[h], posY + STEP_Y[h])) {
                if (tries == 0 && Util.distance(dx, dy) < 16 || ++tries == 7) {
                    destX = posX;
                    destY = posY;
                    return;
                }
                h = want + ((tries + 1) >> 1) * ((tries & 1) == 1 ? detour : -detour) & 7;
            }
            if ((tries & 1) == 0 && tries > 0) {
                detour = -detour;
            }
            heading = h;
            posX += STEP_X[h];
            posY += STEP_Y[h];
            needsSort |= STEP_Y[h] != 0;
        }
    }

    /**
     * The body frame is the heading, the turret frame the aim. Type 23 wears the second picture of
     * the player's tank sheets, in the enemy colours.
     */
    public void draw(Graphics g) {
        int x = posX - Camera.viewX;
        int y = posY - Camera.viewY + Camera.viewTop;
        sheet.variant = type == 23 ? 1 : 0;
        sheet.drawFrame(heading, g, x, y);
        if (turretSheet != null) {
            turretSheet.variant = sheet.variant;
            turretSheet.drawFrame(aim, g, x, y);
        }
        shot.draw(g);
    }

    /**
     * A projectile of a unit or a defence tower. It flies 10 pixels a frame (at 50 ms) after its
     * unit or building and hits on arrival: a unit takes the damage less its armor, a building all
     * of it. It is drawn as frame 0 of Cell.projectileSheet.
     */
    static final class Shot {
        private int x, y;
        private Unit unit;
        private Cell cell;

        boolean flying() {
            return unit != null || cell != null;
        }

        void fire(int fromX, int fromY, Unit unit, Cell cell) {
            x = fromX;
            y = fromY;
            this.unit = unit;
            this.cell = cell;
        }

        /**
         * Moves the shot, if one is flying; true when it hits and kills a unit.
         */
        boolean fly(int elapsed, int damage) {
            if (!flying()) {
                return false;
            }
            int dx = (unit != null ? unit.posX : cell.posX) - x;
            int dy = (unit != null ? unit.posY : cell.posY) - y;
            int distance = Util.distance(dx, dy);
            int step = elapsed / 5;
            if (distance > step) {
                x += dx * step / distance;
                y += dy * step / distance;
                return false;
            }
            boolean kill = false;
            if (cell != null) {
                cell.health -= damage;
            } else if (unit.health > 0) {
                unit.damage(damage);
                kill = unit.health <= 0;
            }
            unit = null;
            cell = null;
            return kill;
        }

        void draw(Graphics g) {
            if (flying()) {
                Cell.projectileSheet.drawFrame(0, g, x - Camera.viewX, y - Camera.viewY + Camera.viewTop);
            }
        }
    }
}
