package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The battlefield (issue 3), each job run from the start into the battle of campaign level 0.
 * What the level does not offer yet (strike charges, a second building) is set as a level would.
 */
public class CameraTest {
    /** Raw right soft key, 32 after GameScreen's swap: squad key, battle request, confirm. */
    private static final int SQUAD = 64, NUM0 = 128, NUM9 = 128 << 9, GROUND = 0x5a6b32;

    /**
     * Menus with fire; tutorial, panels and the grid with the squad key until the battle runs,
     * then 1 s for the view to settle.
     */
    private static void startBattle() {
        Harness.firstLevel();
        for (int i = 0; i < 100 && !(Harness.mode() == 2 && (Boolean) Harness.get("battleActive")); i++) {
            if (Harness.mode() == 2) {
                Harness.frame();
            } else {
                Harness.press(SQUAD);
            }
        }
        assertEquals(true, Harness.get("battleActive"));
        Harness.frames(20);
    }

    private static int cam(String field) {
        return ((Number) Harness.get("Camera." + field)).intValue();
    }

    private static void holdFor(int bit, int frames) {
        Harness.hold(bit);
        Harness.frames(frames);
        Harness.release(bit);
    }

    /** Opens the strip (18, 17, 27), steps right, and picks that strike. */
    private static void chooseStrike(int steps) {
        Harness.set("Cell.airstrikes", 1);
        Harness.set("Cell.energyProduced", 50);
        Harness.flags()[11] = 1;
        Harness.flags()[13] = 1;
        Harness.set("unlockMask", 0x381);
        Harness.press(NUM0);
        for (int i = 0; i < steps; i++) {
            Harness.press(Harness.RIGHT);
        }
        Harness.press(Harness.FIRE);
        assertEquals(true, Harness.get("placingStrike"));
    }

    @Test
    public void heldKeysMoveTheCursorAndTheViewFollowsInsideTheMap() {
        startBattle();
        int x = cam("cursorX");
        holdFor(Harness.RIGHT, 30);
        assertEquals(x + 4 * 31, cam("cursorX"));
        int inView = cam("cursorX") - cam("viewX");
        assertTrue(inView >= 24 && inView <= 104);
        holdFor(NUM9, 300);
        assertEquals(cam("mapWidth") - 1, cam("cursorX"));
        assertEquals(cam("mapHeight") - 1, cam("cursorY"));
        assertEquals(cam("mapWidth") - 128, cam("viewX"));
        assertEquals(cam("mapHeight") - 88, cam("viewY"));
        Harness.hold(Harness.UP);
        holdFor(Harness.LEFT, 300);
        Harness.release(Harness.UP);
        assertEquals(0, cam("cursorX") + cam("cursorY") + cam("viewX") + cam("viewY"));
        assertEquals(GROUND, Harness.pixel(100, 90));
    }

    @Test
    public void squadDoubleTapAndChosenStrikeScrollTheViewSmoothly() throws Exception {
        startBattle();
        holdFor(Harness.RIGHT, 60);
        Harness.press(SQUAD);
        Harness.press(SQUAD);
        int squadX = Harness.i(Harness.player(0), "centerX");
        assertEquals(squadX, cam("cursorX"));
        int viewX = cam("viewX");
        assertTrue(viewX > squadX - 64);
        for (int i = 0; i < 30; i++) {
            Harness.frame();
            assertTrue(viewX - cam("viewX") <= 16);
            viewX = cam("viewX");
        }
        assertEquals(squadX - 64, viewX);
        assertEquals(cam("cursorY") - 44, cam("viewY"));
        // While a chosen strike is placed, the view trails the cursor at 4 px a frame, which falls
        // behind a diagonal move and catches up after it.
        chooseStrike(1);
        holdFor(NUM9, 10);
        int viewY = cam("viewY");
        assertTrue(cam("cursorY") - viewY > 44);
        for (int i = 0; i < 20; i++) {
            Harness.frame();
            assertTrue(cam("viewY") - viewY <= 4);
            viewY = cam("viewY");
        }
        assertEquals(cam("cursorY") - 44, viewY);
        assertEquals(cam("cursorX") - 64, cam("viewX"));
    }

    /** 130 modules and 130 frames, each frame placing module 129; its one animation shows frame 129. */
    private static byte[] bigSprite() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 0, (byte) 130}, 0, 5);
        for (int i = 0; i < 130; i++) {
            out.write(new byte[]{0, 0, 0, 0, 1, 0, 1, 0}, 0, 8);
        }
        out.write(130);
        for (int i = 0; i < 130; i++) {
            out.write(new byte[]{1, (byte) 129, 0, 0, 0, 0, 0, 0}, 0, 8);
        }
        out.write(new byte[]{1, 0, 1, (byte) 129, 0, 0, 0, 0, 1, 0}, 0, 10);
        return out.toByteArray();
    }

    @Test
    public void explosionsEffectsAndBurstsEndByThemselves() throws Exception {
        startBattle();
        // A second building (beside the level's first, which must stand) is destroyed.
        Object[] cells = (Object[]) Harness.get("gridCells");
        Object cell = cells[0].getClass().getConstructor(byte.class, int.class, byte.class, byte.class, boolean.class)
                .newInstance((byte) 2, 0, (byte) 0, (byte) 0, true);
        cells[0] = cell;
        Harness.set(cell, "health", 0);
        Harness.frame();
        Vector events = (Vector) Harness.get("Camera.events");
        assertEquals(1, events.size());
        assertEquals(1, ((Number) Harness.get("cellsCleared")).intValue());
        Harness.frames(40);
        assertEquals(0, events.size());
        // An air strike leaves one hit effect after another; all are gone when it has flown home.
        // Its plane is drawn from a sprite whose module and frame numbers pass 127.
        chooseStrike(1);
        Harness.press(Harness.FIRE);
        Harness.call("attackSprite.load", bigSprite(), 1, true);
        int most = 0;
        for (int i = 0; i < 400 && (Boolean) Harness.get("strikeActive"); i++) {
            Harness.frame();
            most = Math.max(most, ((Number) Harness.get("effectCount")).intValue());
        }
        assertTrue(most > 0);
        Harness.frames(10);
        assertEquals(0, ((Number) Harness.get("effectCount")).intValue());
        // Option 27 rings the cursor with bursts for 5 s; they fade 660 ms after the last ring.
        chooseStrike(2);
        Harness.press(Harness.FIRE);
        Harness.frames(20);
        assertTrue(((byte[]) Harness.get("burstStages"))[5] != 0);
        Harness.frames(110);
        assertEquals(false, Harness.get("strikeActive"));
        Harness.frames(14);
        for (byte stage : (byte[]) Harness.get("burstStages")) {
            assertEquals(0, stage);
        }
    }

    @Test
    public void aBlockedCellBecomesBuildableOnlyWhenNoEdgeCrossesAnObstacle() {
        startBattle();
        // With the grid at 64, 16, cell (row 1, col 0) reaches into the rocks at tiles 4..7, 4..6.
        Harness.set("mapOffsetX", 64);
        Harness.set("mapOffsetY", 16);
        Object[] cells = (Object[]) Harness.get("gridCells");
        Object blocked = Harness.get("Cell.blockedCell");
        Object buildable = Harness.get("Cell.buildableCell");
        cells[1] = blocked;
        cells[5] = blocked;
        Harness.call("markAdjacent", 0, 0, buildable);
        assertSame(buildable, cells[1]);
        assertSame(blocked, cells[5]);
    }
}
