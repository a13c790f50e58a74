package unnamed;

/**
 * Up to five units of one side that move together. units[0] to units[unitCount - 1] are filled,
 * and slot i stands at its formation spot round the squad's point centerX, centerY. The slot list
 * of getOptions shows slot 4 first, so list entry i (optionCursor) is slot 4 - i, as drawOptionList
 * reads it. A squad whose last unit dies leaves through GameScreen.removeSquad.
 */
public final class Squad {
    /**
     * side: 0 player, 1 enemy, 2 scripted squads (mode 6) that neither fight nor are fought. kind
     * is kept for the save; state is 1 while a unit is still walking to its spot, else 0.
     */
    public short side, kind, state;
    public boolean active;
    public int centerX, centerY, targetX, targetY;
    public byte unitCount;
    public Unit[] units = new Unit[5];

    /**
     * A squad on the field at x, y, aimed at its own point. The caller registers it in
     * GameScreen.squads.
     */
    public Squad(short side, short kind, short x, short y) {
        this.side = side;
        this.kind = kind;
        centerX = targetX = x;
        centerY = targetY = y;
        active = true;
    }

    /**
     * The unit takes the next free slot and stands on its spot.
     */
    public void addUnit(Unit unit) {
        units[unitCount] = unit;
        unit.placeInFormation(unitCount++);
    }

    /**
     * Replaces the unit shown as list entry index.
     */
    public void setUnit(Unit unit, int index) {
        GameScreen.removeEntity(units[4 - index]);
        units[4 - index] = unit;
        unit.placeInFormation(4 - index);
    }

    /**
     * Dismisses the unit shown as list entry index; the units after it move up a slot.
     */
    public void removeUnit(int index) {
        drop(4 - index);
    }

    private void drop(int slot) {
        GameScreen.removeEntity(units[slot]);
        System.arraycopy(units, slot + 1, units, slot, --unitCount - slot);
        units[unitCount] = null;
    }

    /**
     * The slot list: entries 0 to 4 show slots 4 to 0, the unit's type (its option id) or 28 for
     * an empty slot, and entry 5 is 26, back.
     */
    public byte[] getOptions(int which) {
        byte[] options = {28, 28, 28, 28, 28, 26};
        for (int i = 0; i < unitCount; i++) {
            options[4 - i] = units[i].type;
        }
        return options;
    }

    /**
     * Runs the living units, then takes out the dead: a player loss counts in unitLosses, an enemy
     * in enemyKills and, for the boss's heavy tanks (type 24), in bossKills too. The
     * point follows the units. visible is true from every caller.
     */
    public void update(long now, int elapsed, boolean visible) {
        if (!active) {
            return;
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i].health > 0) {
                units[i].update(elapsed);
            }
        }
        for (int i = unitCount - 1; i >= 0; i--) {
            Unit unit = units[i];
            if (unit.health <= 0) {
                if (side == 0) {
                    GameScreen.unitLosses++;
                } else if (side == 1) {
                    GameScreen.enemyKills++;
                    if (unit.type == 24) {
                        GameScreen.bossKills++;
                    }
                }
                if (!Unit.soundPlayedThisFrame) {
                    Unit.soundPlayedThisFrame = true;
                    GameScreen.spawnEffect(unit.posX, unit.posY, GameScreen.backgroundSprite, (byte) 0);
                }
                drop(i);
            }
        }
        if (unitCount == 0) {
            GameScreen.removeSquad(this);
            return;
        }
        int x = 0;
        int y = 0;
        state = 0;
        for (int i = 0; i < unitCount; i++) {
            x += units[i].posX - Unit.SLOT_X[i];
            y += units[i].posY - Unit.SLOT_Y[i];
            if (units[i].posX != units[i].destX || units[i].posY != units[i].destY) {
                state = 1;
            }
        }
        centerX = x / unitCount;
        centerY = y / unitCount;
    }

    /**
     * Marks each unit of the selected squad with a small green triangle above it.
     */
    public void drawSelection() {
        for (int i = 0; i < unitCount; i++) {
            int x = units[i].posX - Camera.viewX;
            int y = units[i].posY - Camera.viewY + Camera.viewTop - 12;
            TextRenderer.fillTriangle(x - 3, y, x + 3, y, x, y + 3, 0x00ff00);
        }
    }

    /**
     * Mode 6: the squad walks to its target, which the level script sets.
     */
    public void followPath() {
        for (int i = 0; i < unitCount; i++) {
            units[i].moveTo((short) targetX, (short) targetY);
        }
    }
}
