/*
 * Drives a level's build phase through the Harness. base writes a save record holding a 5x5 grid,
 * gold and a squad, loads it, and switches the game to mode 1 with the cursor on the headquarters.
 * Tests then move the cursor and open cell lists with pick, which presses FIRE, steps DOWN to an
 * entry and confirms it. Results are read back through reflected fields such as gridCells, gold,
 * the open panel's text and Progress.flags. Each test begins with base, which goes through
 * firstLevel and boot, so each one starts on a new record store and freshly loaded classes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The base grid in a level's build phase (mode 1), from the program's start. */
public class CellTest {
    /**
     * B and E are both negative, so base writes only their type byte and no price. B is also the
     * type base writes for every cell past the end of the grid argument. RSOFT and LSOFT are the
     * raw canvas key bits 64 and 32.
     */
    static final int B = -3, E = -1, RSOFT = Harness.RIGHT_SOFT, LSOFT = Harness.LEFT_SOFT;

    /**
     * Menus and the real loader up to state 21, then, in place of the level's script, what a
     * script sets up: a saved base (grid by row, cells not given are blocked) with one squad of
     * one rifleman (loadGame), the cursor on the headquarters at column 2, row 2, unlocks, mode 1.
     */
    static void base(int gold, int... grid) throws Exception {
        firstLevel();
        // An empty script replaces the level's own script, so only what base sets up below shapes
        // the grid.
        Harness.set("Progress.script", new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header holds two 16-bit values, stored low byte first, then gold in three bytes and
        // a zero. For example, gold 6000 (0x1770) is written as 112, 23, 0. The values 216 and 224
        // reappear as the starting terms of the positions checked in the cursor test.
        out.write(new byte[]{(byte) 216, 0, (byte) 224, 0, (byte) gold, (byte) (gold >> 8), (byte) (gold >> 16), 0});
        for (int k = 0; k < 25; k++) {
            // Cell k is column k % 5, row k / 5, the same order that cell() reads gridCells in.
            int type = k < grid.length ? grid[k] : B;
            out.write(type);
            if (type >= 0) {
                int price = (Integer) Harness.call("getUnitCost", type);
                // A cell with a type gets 7 bytes: its type, its price twice as low/high byte
                // pairs, then two zeros.
                out.write(new byte[]{(byte) price, (byte) (price >> 8), (byte) price, (byte) (price >> 8), 0, 0});
            }
        }
        out.write(new byte[]{1, 0, 0, 1, 10, 0, 0, 0, 0, 0});
        // The record is written to store slot 2 and read back by loadGame(2). This way the real
        // loader builds gridCells, gold and the squad from the bytes above.
        Harness.call("saveStore.write", 2, out.toByteArray());
        Harness.call("loadGame", 2);
        Harness.set("Camera.ready", true);
        Harness.set("Notifier.enabled", true);
        Harness.set("cursorCol", 2);
        Harness.set("cursorRow", 2);
        Harness.set("unlockMask", 0x3ff);
        Harness.set("builtUnits", -1);
        Harness.call("setMode", 1);
        Harness.call("focusCursorCell");
        // A few frames let the focus on the cursor cell and the camera settle before a test reads
        // positions.
        Harness.frames(5);
    }

    static Object cell(int col, int row) {
        // For example, (2, 2) gives index 12, the headquarters entry that every test passes to
        // base.
        return ((Object[]) Harness.get("gridCells"))[row * 5 + col];
    }

    /** The text of id. */
    static String text(int id) {
        // Reads from the first table of TextRenderer.texts, so tests compare panels against the
        // game's own strings.
        return ((String[][]) Harness.get("TextRenderer.texts"))[0][id];
    }

    /**
     * Trains from the building at (1, 2) into a squad that opens its slot list, and stops on entry 4,
     * the squad's first unit.
     */
    static void firstUnitOfSlotList() {
        pick(1, 2, 1);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
    }

    /** The pixels of the top bar where the gold is written. */
    static int[] topBar() {
        int[] pixels = new int[40 * 14];
        for (int k = 0; k < pixels.length; k++) {
            // Index k walks the 40x14 box row by row. For example, k = 41 is pixel (34, 1).
            pixels[k] = Harness.pixel(33 + k % 40, k / 40);
        }
        return pixels;
    }

    /** Cursor to (col, row), open its list (which keeps its place when reopened), confirm entry index. */
    static void pick(int col, int row, int index) {
        // A list that is still open is closed with the left soft key first, so the FIRE below
        // opens the list of the new cell.
        if (i("selectionState") == 1) {
            Harness.press(LSOFT);
        }
        Harness.set("cursorCol", col);
        Harness.set("cursorRow", row);
        Harness.press(Harness.FIRE);
        // Each DOWN moves the list cursor by one entry until it reaches the requested index.
        while (i("optionCursor") != index) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }

    @Test
    public void cursorMovesOverReachableCellsAndMarksBuildableOnes() throws Exception {
        // Only (2, 1) is open and the headquarters sits at (2, 2). LEFT is refused, and moving
        // onto (2, 1) marks its free neighbours as buildable. Moving back down turns (2, 0)
        // blocked again.
        base(0, B, B, B, B, B, B, B, E, B, B, B, B, 0);
        Object buildable = Harness.get("Cell.buildableCell");
        Harness.press(Harness.LEFT);
        assertEquals(2, i("cursorCol"));
        Harness.press(Harness.UP);
        assertEquals(1, i("cursorRow"));
        assertSame(buildable, cell(2, 0));
        assertSame(buildable, cell(1, 1));
        Harness.press(Harness.UP);
        Harness.press(Harness.RIGHT);
        assertEquals(1, i("cursorRow"));
        assertEquals(2, i("cursorCol"));
        Harness.press(Harness.DOWN);
        assertSame(Harness.get("Cell.blockedCell"), cell(2, 0));
        assertSame(buildable, cell(1, 2));
        // Position terms are the header's 216 and 224 plus fixed offsets. The camera's cursor must
        // follow the same point.
        assertEquals(216 + 20 + 16 + 64, i(cell(2, 2), "posX"));
        assertEquals(224 + 64 + 16 - 20, i(cell(2, 2), "posY"));
        assertEquals(i(cell(2, 2), "posX"), i("Camera.cursorX"));
        assertEquals(i(cell(2, 2), "posY"), i("Camera.cursorY"));
    }

    @Test
    public void buildsEachTypeForGoldWithEnergyInTheTopBarAndRefuses() throws Exception {
        // The open cells are (0, 2), (1, 2), (3, 2), (4, 2) and the whole of row 3. Building entry
        // k at cols[k] builds type options[k].
        base(6000, B, B, B, B, B, B, B, B, B, B, E, E, 0, E, E, E, E, E, E, E);
        int[] options = {1, 2, 3, 4, 5, 6, 8, 7, 9};
        int[] cols = {0, 1, 3, 4, 0, 1, 2, 3, 4};
        int gold = 6000;
        for (int k = 0; k < 9; k++) {
            int col = cols[k];
            int row = k < 4 ? 2 : 3;
            // The last build is first tried with 900 gold, which raises text 147. It is then tried
            // with builtUnits 1, which gives menuAction 6. Only after that does it go through.
            if (k == 8) {
                Harness.set("gold", 900);
                pick(col, row, k);
                assertEquals(text(147), panel());
                Harness.press(RSOFT);
                Harness.set("gold", gold);
                Harness.set("builtUnits", 1);
                pick(col, row, k);
                assertEquals(6, i("menuAction"));
                Harness.press(RSOFT);
            } else {
                pick(col, row, k);
            }
            gold -= (Integer) Harness.call("getUnitCost", options[k]);
            assertEquals(gold, i("gold"));
            assertEquals(options[k], i(cell(col, row), "type"));
            assertEquals(3, i(cell(col, row), "state"));
            if (k == 0) {
                Harness.frames(2);
                // After the first build the bar is green at x = 91 but not at x = 93. After all
                // nine builds the same pixel turns red, as energy used (130) exceeds energy
                // produced (60).
                assertEquals(0x00ff00, Harness.pixel(73 + 2 * 9, 5));
                assertTrue(Harness.pixel(73 + 2 * 10, 5) != 0x00ff00);
            }
        }
        assertEquals(60, i("Cell.energyProduced"));
        assertEquals(130, i("Cell.energyUsed"));
        assertEquals(10, flags()[1]);
        for (int f = 4; f <= 13; f++) {
            assertEquals(1, flags()[f]);
        }
        Harness.frames(2);
        assertEquals(0xff0000, Harness.pixel(73 + 2 * 9, 5));
        // Built after twice its price in ms; then, short of power, the barracks refuses to train.
        Harness.frames(45);
        assertEquals(0, i(cell(0, 2), "state"));
        assertEquals(2, i(cell(1, 2), "state"));
        pick(1, 2, 0);
        assertEquals(text(148), panel());
    }

    @Test(timeout = 60000)
    public void sellsRepairsInformsUpgradesArmsAndShowsAttacks() throws Exception {
        // The grid holds type 6 at (0, 2), the barracks (type 2) at (1, 2), 7 at (3, 2), 8 at (4,
        // 2) and 1 at (2, 3).
        base(20000, B, B, B, B, B, B, B, B, B, B, 6, 2, 0, 7, 8, B, B, 1);
        Object barracks = cell(1, 2);
        set(barracks, "health", 200);
        pick(1, 2, 3);
        assertEquals(text(146), panel());
        Harness.press(RSOFT);
        // Selling the barracks at health 200 adds 200 gold and clears its flag and its energy use.
        assertEquals(20200, i("gold"));
        assertSame(Harness.get("Cell.emptyCell"), cell(1, 2));
        assertEquals(0, flags()[6]);
        assertEquals(50, i("Cell.energyUsed"));
        assertArrayEquals(new byte[]{20, 22}, (byte[]) get(cell(2, 2), "options"));
        // At level 4, entry 2 of (3, 2) changes nothing: the mode and the type stay as they were.
        Harness.set("currentLevel", 4);
        pick(3, 2, 2);
        assertEquals(1, Harness.mode());
        assertEquals(7, i(cell(3, 2), "type"));
        Harness.set("currentLevel", 0);
        set(cell(2, 2), "health", 250);
        pick(2, 2, 0);
        // Repair from 250 to 1000 health costs 750, the health restored.
        assertEquals(1000, i(cell(2, 2), "health"));
        assertEquals(20200 - 750, i("gold"));
        pick(2, 2, 1);
        assertEquals(text(72), panel());
        Harness.press(RSOFT);
        for (int k = 0; k < 3; k++) {
            // Three picks of entry 0 at (4, 2) add option 19 to that cell and raise the rifleman's
            // armor and damage.
            pick(4, 2, 0);
        }
        assertArrayEquals(new byte[]{19, 20, 22}, (byte[]) get(cell(4, 2), "options"));
        Object rifleman = unit(player(0), 0);
        assertEquals(2, i(rifleman, "armor"));
        assertEquals(11, i(rifleman, "damage"));
        pick(3, 2, 0);
        pick(3, 2, 1);
        assertEquals(1, i("Cell.airstrikes"));
        assertEquals(1, i("Cell.missiles"));
        assertEquals(20200 - 750 - 7500 - 750 - 1200, i("gold"));
        Harness.set("attackStats", new byte[]{0, 0, 2, 4, 0, 0, 1, 1, 0, 0});
        pick(0, 2, 3);
        assertEquals(5, Harness.mode());
        assertTrue(panel().contains(": 2-4"));
        // statIndex moves between 1 and 3 in both directions. FIRE closes the pages and sets flag
        // 24.
        Harness.press(Harness.RIGHT);
        assertEquals(3, i("statIndex"));
        Harness.press(Harness.RIGHT);
        assertEquals(1, i("statIndex"));
        Harness.press(Harness.LEFT);
        assertEquals(3, i("statIndex"));
        Harness.press(Harness.FIRE);
        assertEquals(1, Harness.mode());
        assertEquals(1, flags()[24]);
        // With no counted attack the pages still open, on a zero count.
        Harness.set("attackStats", new byte[10]);
        pick(0, 2, 3);
        assertEquals(5, Harness.mode());
        assertTrue(panel().contains(": 0"));
    }

    @Test
    public void trainsUnitsIntoTheSelectedSquadAndBuildsCannons() throws Exception {
        // Cannon builds at (3, 2), type 5, are tested here alongside unit training at the
        // barracks.
        base(5000, B, B, B, B, B, B, B, B, B, B, B, 2, 0, 5, B, B, B, 1);
        Object squad = player(0);
        Harness.set("builtUnits", 1);
        pick(1, 2, 1);
        // With builtUnits 1, training first shows menuAction 7. The right soft key then moves to
        // squad selection (selectionState 2).
        assertEquals(7, i("menuAction"));
        Harness.press(RSOFT);
        assertEquals(2, i("selectionState"));
        Harness.press(Harness.FIRE);
        assertArrayEquals(new byte[]{28, 28, 28, 28, 10, 26}, (byte[]) Harness.get("currentOptionList"));
        Harness.press(Harness.FIRE);
        assertEquals(2, i(squad, "unitCount"));
        assertEquals(5000 - 200, i("gold"));
        firstUnitOfSlotList();
        // FIRE on an existing unit raises text 157. Confirming keeps the count at 2 and charges
        // another 200.
        Harness.press(Harness.FIRE);
        assertEquals(text(157), panel());
        Harness.press(RSOFT);
        assertEquals(2, i(squad, "unitCount"));
        assertEquals(5000 - 400, i("gold"));
        firstUnitOfSlotList();
        int[] goldShown = topBar();
        // LEFT on the same unit raises text 156. Confirming removes the unit and ends selection.
        Harness.press(Harness.LEFT);
        assertEquals(text(156), panel());
        Harness.press(RSOFT);
        assertEquals(1, i(squad, "unitCount"));
        assertEquals(0, i("selectionState"));
        // The top bar shows the gold again as soon as the panel is closed.
        assertArrayEquals(goldShown, topBar());
        Harness.set("upgradeAvailable", true);
        Harness.set("builtUnits", -1);
        pick(3, 2, 0);
        Harness.press(Harness.FIRE);
        assertEquals(2, i(squad, "unitCount"));
        assertEquals(5000 - 400 - 250, i("gold"));
        pick(3, 2, 1);
        assertEquals(1, i("builtCannons"));
        assertEquals(5000 - 650 - 500, i("gold"));
    }

    @Test
    public void startsTheBattleOnceUnlocksLevel9AndEnergyAllow() throws Exception {
        base(5000, B, B, B, B, B, B, B, B, B, B, 4, 8, 0, E, E, E, B, 1);
        // The first RSOFT is refused with the message id set in missingCostMessage, because
        // requiredMask asks for a bit that unlockMask lacks. At level 9 the refusal is text 242
        // instead.
        Harness.set("unlockMask", 0x7f);
        Harness.set("requiredMask", 0x400);
        Harness.set("missingCostMessage", 147);
        Harness.press(RSOFT);
        assertEquals(text(147), panel());
        Harness.press(RSOFT);
        Harness.set("requiredMask", 0);
        Harness.set("currentLevel", 9);
        Harness.press(RSOFT);
        assertEquals(text(242), panel());
        Harness.press(RSOFT);
        pick(3, 2, 3);
        Harness.press(RSOFT);
        assertEquals(0, i("menuAction"));
        assertEquals(4, Harness.mode());
        assertEquals(1, flags()[17]);
        Harness.press(LSOFT);
        // Building at (4, 2) and (0, 3) pushes energy used past energy produced, so the first
        // RSOFT after it does not start the battle.
        pick(4, 2, 4);
        pick(0, 3, 7);
        assertTrue(i("Cell.energyUsed") > i("Cell.energyProduced"));
        Harness.press(RSOFT);
        assertEquals(0, i("menuAction"));
        Harness.press(RSOFT);
        assertEquals(2, Harness.mode());
        // Starting the battle adds bits 7 and 8 to the mask, giving 0x1ff.
        assertEquals(0x7f | 0x180, i("unlockMask"));
        assertEquals(1, flags()[3]);
    }

    @Test
    public void enemyFireDestroysABuildingTheTowerFiresBackTheRefineryEarns() throws Exception {
        base(0, B, B, B, B, B, B, B, B, B, B, 4, 2, 0, 3, B, B, B, 1);
        // Two right soft presses start the battle, mode 2, with no build step in between.
        Harness.press(RSOFT);
        Harness.press(RSOFT);
        assertEquals(2, Harness.mode());
        set(cell(1, 2), "health", 15);
        // Each squad is an enemy (side 1) holding one unit of type 20. The second squad is placed
        // close enough that the tower's return fire can be checked.
        squad(1, 284, 334, 20);
        Object raider = unit(squad(1, 348 - 45, 274, 20), 0);
        Harness.frames(30);
        assertSame(Harness.get("Cell.emptyCell"), cell(1, 2));
        assertEquals(0, flags()[6]);
        assertEquals(4, flags()[1]);
        assertEquals(20, i("Cell.energyUsed"));
        assertEquals(1, i("cellsCleared"));
        // 30 frames are 1.5 s of game time. The raider must have lost at least 40 of its 100
        // health.
        assertTrue(i(raider, "health") <= 100 - 2 * 20);
        assertTrue(i("gold") >= 10);
        assertEquals(i("gold"), i("resourcesGathered"));
    }
}
