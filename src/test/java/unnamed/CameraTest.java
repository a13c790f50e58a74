package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The battlefield (issue 3), each job run from the start into campaign level 0. Until the level
 * scripts exist, the tests do what they would: set Camera.ready, the battle flags and the unlocks.
 */
public class CameraTest {
    private static final int NUM0 = 128, NUM9 = 128 << 9, GROUND = 0x5a6b32;

    private static void startLevel() {
        Harness.boot();
        for (int i = 0; i < 200 && Harness.state() != 21; i++) {
            int s = Harness.state();
            if (s == 3 || s == 4 || s == 6 || s == 7 || s == 27 || s == 25) {
                Harness.press(Harness.FIRE);
            } else {
                Harness.frame();
            }
        }
        assertEquals(2, Harness.mode());
        Harness.set("Camera.ready", true);
    }

    private static int cam(String field) {
        return ((Number) Harness.get("Camera." + field)).intValue();
    }

    private static void holdFor(int bit, int frames) {
        Harness.hold(bit);
        Harness.frames(frames);
        Harness.release(bit);
    }

    /** Saves slot 2 with one squad of no units and cell 12 of type 1 at health 0, and loads it. */
    private static void loadSave() throws Exception {
        byte[] data = new byte[8 + 25 + 6 + 7];
        int at = 8;
        for (int i = 0; i < 25; i++) {
            data[at++] = (byte) (i == 12 ? 1 : -3);
            if (i == 12) {
                data[at + 2] = 100;
                at += 6;
            }
        }
        data[at] = 1;
        Object store = Harness.get("saveStore");
        store.getClass().getMethod("write", int.class, byte[].class).invoke(store, 2, data);
        Harness.call("loadGame", 2);
    }

    @Test
    public void heldKeysMoveTheCursorAndTheViewFollowsInsideTheMap() {
        startLevel();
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
        startLevel();
        loadSave();
        Harness.set("battleActive", true);
        holdFor(Harness.RIGHT, 60);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        int[] squad = ((int[][]) Harness.get("Camera.spawnPoints"))[1];
        assertEquals(squad[0], cam("cursorX"));
        int viewX = cam("viewX");
        assertTrue(viewX > squad[0] - 64);
        for (int i = 0; i < 30; i++) {
            Harness.frame();
            assertTrue(viewX - cam("viewX") <= 16);
            viewX = cam("viewX");
        }
        assertEquals(squad[0] - 64, viewX);
        assertEquals(squad[1] - 44, cam("viewY"));
        // Air strike chosen from the strip: while placing, the view trails the cursor at 4 px a
        // frame, which falls behind a diagonal move and catches up after it.
        Harness.set("Cell.airstrikes", 1);
        ((byte[]) Harness.get("Progress.flags"))[11] = 1;
        Harness.set("unlockMask", 0x181);
        Harness.press(NUM0);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(true, Harness.get("placingUnit"));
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

    @Test
    public void explosionsEffectsAndBurstsEndByThemselves() throws Exception {
        startLevel();
        loadSave();
        Harness.frame();
        Vector events = (Vector) Harness.get("Camera.events");
        assertEquals(1, events.size());
        assertEquals(1, ((Number) Harness.get("cellsCleared")).intValue());
        Harness.frames(40);
        assertEquals(0, events.size());
        // An air strike leaves one hit effect after another; all are gone when it has flown home.
        Harness.set("battleActive", true);
        Harness.set("Cell.airstrikes", 1);
        ((byte[]) Harness.get("Progress.flags"))[11] = 1;
        ((byte[]) Harness.get("Progress.flags"))[13] = 1;
        Harness.set("unlockMask", 0x381);
        Harness.press(NUM0);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        int most = 0;
        for (int i = 0; i < 400 && (Boolean) Harness.get("moveActive"); i++) {
            Harness.frame();
            most = Math.max(most, ((Number) Harness.get("effectCount")).intValue());
        }
        assertTrue(most > 0);
        Harness.frames(10);
        assertEquals(0, ((Number) Harness.get("effectCount")).intValue());
        Harness.set("Cell.energyProduced", 20);
        // Option 27 rings the cursor with bursts for 5 s; they fade 660 ms after the last ring.
        Harness.press(NUM0);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.frames(20);
        assertTrue(((byte[]) Harness.get("burstStages"))[5] != 0);
        Harness.frames(110);
        assertEquals(false, Harness.get("moveActive"));
        Harness.frames(14);
        for (byte stage : (byte[]) Harness.get("burstStages")) {
            assertEquals(0, stage);
        }
    }

    @Test
    public void letterboxNarrowsTheViewAndRestoresIt() {
        startLevel();
        int viewY = cam("viewY");
        Harness.set("fadeStep", 1);
        Harness.call("setMode", 6);
        Harness.frames(8);
        assertEquals(28, cam("viewTop"));
        assertEquals(60, cam("viewHeight"));
        assertEquals(viewY + 12, cam("viewY"));
        assertEquals(0, Harness.pixel(64, 30));
        assertEquals(GROUND, Harness.pixel(100, 60));
        Harness.set("fadeStep", -1);
        Harness.frames(8);
        assertEquals(2, Harness.mode());
        assertEquals(16, cam("viewTop"));
        assertEquals(88, cam("viewHeight"));
        assertEquals(viewY, cam("viewY"));
    }
}
