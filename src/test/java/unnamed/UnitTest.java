/*
 * Sets campaign level 0 up by hand, then checks squad movement, fighting, enemy targeting, strikes
 * and the minimap. level writes a save holding the headquarters at cell 12, an optional building
 * at cell 2 and the given player squads, then loads it. battle adds the confirming panel and
 * starts the fight. Enemy squads come from the Harness squad helper, while start, pick and strike
 * place squads, open the strike strip and launch strikes through keys and camera calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The armies (issue 5), each job from the start into campaign level 0's battle. The level script is
 * cleared as it would start, and the tests do its part: player squads from a save (loadGame), enemy
 * squads put in GameScreen.squads, and the battle started through the mode 4 action 0 panel.
 */
public class UnitTest {
    /**
     * NUM0 is key code 128, the same as keys(0) in LevelsTest. HQ_X and HQ_Y are the map point the
     * strike and minimap tests aim at for the headquarters.
     */
    static final int NUM0 = 128, SQUAD_KEY = RIGHT_SOFT, HQ_X = 316, HQ_Y = 284;

    /** Into the battle: headquarters at column 2, row 2 (and type second at column 2, row 0, if >= 0). */
    static void battle(int second, int[]... squads) throws Exception {
        // After the save is loaded, a panel with text 163 gives the right soft key that starts the
        // battle, so battleActive must be true at once.
        level(second, squads);
        call("showMessagePanel", 163, 0);
        press(RIGHT_SOFT);
        assertEquals(2, mode());
        assertTrue((Boolean) get("battleActive"));
    }

    static void level(int second, int[]... squads) throws Exception {
        // Progress.clear and setting Camera.ready skip the script's start and the camera wait that
        // reach uses in LevelsTest.
        firstLevel();
        call("Progress.clear");
        set("Camera.ready", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same 8-byte header as LevelsTest.base. The 25 cell types that follow form a 5 by 5
        // grid, where index 12 is column 2, row 2.
        out.write(new byte[]{(byte) 216, 0, (byte) 224, 0, 0, 0, 0, 0});
        for (int i = 0; i < 25; i++) {
            // Every cell other than 12 and 2 gets -3, a negative type with no record after it.
            // When second is below 0, cell 2 is empty too.
            int type = i == 12 ? 0 : i == 2 ? second : -3;
            out.write(type);
            if (type >= 0) {
                // Each building record holds 0x7530 = 30000 twice, low byte first, then two zero
                // bytes; 30000 is the full health that the attack test compares against.
                out.write(new byte[]{0x30, 0x75, 0x30, 0x75, 0, 0});
            }
        }
        out.write(squads.length);
        for (int[] squad : squads) {
            // Each squad is two zero bytes and its unit count, then a type and the byte 5 for each
            // unit. The squad count above is written as a single byte.
            out.write(new byte[]{0, 0, (byte) squad.length});
            for (int type : squad) {
                out.write(new byte[]{(byte) type, 5});
            }
        }
        // Four zero bytes close the save before it is loaded from record 2.
        out.write(new byte[]{0, 0, 0, 0});
        call("saveStore.write", 2, out.toByteArray());
        call("loadGame", 2);
    }

    static boolean blocked(int x, int y) {
        return (Boolean) call("Camera.isBlocked", x, y);
    }

    /** Squad 0 of the player starts at x, y. */
    static void start(int x, int y) {
        ((int[][]) get("Camera.spawnPoints"))[1] = new int[]{x, y};
        // Spawn point index 1 is replaced before resetSquadPositions, which then puts player squad
        // 0 there.
        call("resetSquadPositions");
    }

    @Test
    public void fireSendsTheSelectedSquadToTheCursorInFormationRoundARock() throws Exception {
        // Three units start at (96, 150) with blocked ground at (96, 80), between them and a
        // cursor near (96, 30), so their path must go round it.
        battle(-1, new int[]{10, 11, 12});
        start(96, 150);
        assertTrue(blocked(96, 80));
        call("centerCamera", 96, 30, true);
        frames(10);
        int x = i("Camera.cursorX"), y = i("Camera.cursorY");
        press(FIRE);
        Object squad = player(0);
        assertEquals(x, i(squad, "targetX"));
        // At least 5 frames pass before state 0 counts as arrived, and after every frame each unit
        // must stand off blocked ground.
        for (int n = 0; n < 300 && (n < 5 || i(squad, "state") != 0); n++) {
            frame();
            for (int k = 0; k < 3; k++) {
                assertFalse(blocked(i(unit(squad, k), "posX"), i(unit(squad, k), "posY")));
            }
        }
        // Formation slots: the leader stands on the cursor, and the others 12 px to each side and
        // 10 px above it.
        int[][] slots = {{0, 0}, {-12, -10}, {12, -10}};
        for (int k = 0; k < 3; k++) {
            assertEquals(x + slots[k][0], i(unit(squad, k), "posX"));
            assertEquals(y + slots[k][1], i(unit(squad, k), "posY"));
        }
        assertEquals(x, i(squad, "centerX"));
    }

    @Test
    public void squadKeySwitchesSquads() throws Exception {
        battle(-1, new int[]{10}, new int[]{13});
        // The right soft key moves to squad 1, and after 25 frames it moves back to squad 0.
        press(SQUAD_KEY);
        assertEquals(1, i("selectedSquad"));
        frames(25);
        press(SQUAD_KEY);
        assertEquals(0, i("selectedSquad"));
    }

    @Test
    public void sidesFightCountingKillsLossesAndPromotionsAndEmptiedSquadsLeave() throws Exception {
        // Two type-16 units face three type-20 units and one type-21 unit. Player squad 1, a lone
        // type 10 at health 1, is lost.
        battle(-1, new int[]{16, 16}, new int[]{10});
        set(unit(player(1), 0), "health", 1);
        Object wiped = squad(1, 176, 260, 20, 20, 20);
        Object stays = squad(1, 456, 250, 21);
        frames(400);
        assertEquals(3, i("enemyKills"));
        assertEquals(1, i("unitLosses"));
        assertEquals(0, i("bossKills"));
        assertFalse((Boolean) get(player(1), "active"));
        assertEquals(1, ((int[]) get("squadCounts"))[1]);
        assertSame(stays, ((Object[][]) get("squads"))[1][0]);
        assertEquals(0, i(wiped, "unitCount"));
        // The two tanks share 5 + 5 + 3 = 13 experience. A tank above 5 has rank 1 and damage 24,
        // the other rank 0 and 20.
        int experience = 0;
        for (int k = 0; k < 2; k++) {
            Object tank = unit(player(0), k);
            int rank = i(tank, "experience") > 5 ? 1 : 0;
            experience += i(tank, "experience");
            assertEquals(rank, i(tank, "rank"));
            assertEquals(rank == 1 ? 24 : 20, i(tank, "damage"));
        }
        assertEquals(5 + 5 + 3, experience);
    }

    @Test
    public void enemiesAttackTheBaseAndType22GoesForTheHeadquarters() throws Exception {
        battle(1, new int[]{10});
        Object[] cells = (Object[]) get("gridCells");
        // Types 22 and 20 come in at the top. The loop ends once both cell 12 and cell 2 are below
        // 30000, or after 600 frames, and only the type-22 unit must target cell 12.
        Object wave = squad(1, 320, 24, 22, 20);
        for (int n = 0; n < 600 && (i(cells[12], "health") == 30000 || i(cells[2], "health") == 30000); n++) {
            frame();
        }
        assertSame(cells[12], get(unit(wave, 0), "targetCell"));
        assertTrue(i(cells[12], "health") < 30000);
        assertTrue(i(cells[2], "health") < 30000);
    }

    /** Opens the strip, steps to the icon and picks it; true when placement began. */
    static boolean pick(int icon) {
        // NUM0 opens the strip only when it is closed, and RIGHT steps optionCursor to the icon. A
        // mode 3 message after FIRE is dismissed before placingStrike is read.
        if (!(Boolean) get("strikeMenuOpen")) {
            press(NUM0);
        }
        while (i("optionCursor") != icon) {
            press(RIGHT);
        }
        press(FIRE);
        if (mode() == 3) {
            press(RIGHT_SOFT);
        }
        return (Boolean) get("placingStrike");
    }

    /** Picks the icon and launches its strike at x, y, then waits for the strike to end. */
    static void strike(int icon, int x, int y) {
        // After centring, 60 frames let the cursor reach x. FIRE launches, and up to 400 frames
        // wait for strikeActive to clear.
        assertTrue(pick(icon));
        call("centerCamera", x, y, true);
        frames(60);
        assertEquals(x, i("Camera.cursorX"));
        press(FIRE);
        for (int n = 0; n < 400 && (Boolean) get("strikeActive"); n++) {
            frame();
        }
    }

    @Test
    public void stripStrikesRefuseWithoutChargeOrEnergyAndHitEnemies() throws Exception {
        battle(-1, new int[]{10});
        start(400, 500);
        set("unlockMask", 0x3ff);
        byte[] flags = flags();
        flags[11] = 1;
        // three groups within range of the headquarters, so they stand and shoot at it
        squad(1, HQ_X, HQ_Y - 54, 21, 21);
        Object boss = unit(squad(1, HQ_X - 70, HQ_Y, 24), 0);
        squad(1, HQ_X, HQ_Y + 50, 23);
        // Icon 1 refuses with no airstrike charge, and again with a charge while supplyUsed is
        // 1000. With supply back at 0 it kills the two type-21 units.
        assertFalse(pick(1));
        set("Cell.airstrikes", 1);
        set("supplyUsed", 1000);
        assertFalse(pick(1));
        set("supplyUsed", 0);
        strike(1, HQ_X, HQ_Y - 54);
        assertEquals(0, i("Cell.airstrikes"));
        assertEquals(2, i("enemyKills"));
        // Icon 0 needs a missile charge; its strike kills the type-23 unit and leaves the boss at
        // 200 health.
        assertFalse(pick(0));
        set("Cell.missiles", 1);
        strike(0, HQ_X, HQ_Y + 50);
        assertEquals(3, i("enemyKills"));
        assertEquals(200, i(boss, "health"));
        assertFalse(pick(2));
        flags[13] = 1;
        set("supplyUsed", i("Cell.energyProduced") - i("Cell.energyUsed") - 9);
        assertFalse(pick(2));
        set("supplyUsed", 0);
        strike(2, HQ_X - 70, HQ_Y);
        assertEquals(10, i("supplyUsed"));
        assertEquals(1, i("bossKills"));
        assertEquals(0, ((int[]) get("squadCounts"))[1]);
    }

    @Test
    public void minimapShowsBothSidesAndBuildingsWhileEnergyCoversUse() throws Exception {
        battle(-1, new int[]{10});
        Object enemy = unit(squad(1, 456, 120, 20), 0);
        frames(2);
        // Map x from 0 to 640 and y from 0 to 576 scale to 38 pixels from offset 1. For example,
        // HQ_X 316 gives 1 + 12008 / 640 = 1 + 18 = 19.
        assertEquals(0x00ff00, pixel(1 + 176 * 38 / 640, 1 + 300 * 38 / 576));
        assertEquals(0x00ff00, pixel(1 + HQ_X * 38 / 640, 1 + HQ_Y * 38 / 576));
        assertEquals(0xff0000, pixel(1 + i(enemy, "posX") * 38 / 640, 1 + i(enemy, "posY") * 38 / 576));
        set("supplyUsed", 1000);
        frames(2);
        assertNotEquals(0x00ff00, pixel(1 + 176 * 38 / 640, 1 + 300 * 38 / 576));
    }
}
