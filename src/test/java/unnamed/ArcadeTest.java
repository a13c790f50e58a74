/*
 * These tests drive the game from the MIDlet's start through Harness and read its state by field
 * name. Each test first calls arcade(), picks item 46 and waits for state 9 and then 1 before
 * checking the level. The tests differ in the settings they change, the flags they set to end a
 * level early, and whether they leave and come back through the saved game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;
import static unnamed.LevelsTest.*;

import java.lang.reflect.Array;

import org.junit.Test;

/** The arcade's jobs from the MIDlet's start: settings, script 40 with wave data 41, saves. */
public class ArcadeTest {
    /**
     * Shared setup: from the main menu it picks item 158 and waits for state 28, whose menu has
     * title 159 as the next test checks.
     */
    static void arcade() {
        menu(false);
        choose(158);
        until(28);
    }

    @Test
    public void settingsChangeThenStartLoadsLevel0AndItsStatistics() {
        arcade();
        assertEquals(159, get("activeMenu.titleId"));
        press(RIGHT);
        assertEquals((byte) 1, get("difficulty"));
        press(DOWN);
        press(RIGHT);
        assertEquals((byte) 1, get("displayMode"));
        assertEquals(0x301, Array.get(get("activeMenu.itemValues"), (Integer) get("activeMenu.selected")));
        choose(46);
        until(9);
        reach(1);
        assertEquals(0, flags()[23]);
        assertEquals(3, flags()[19]);
        assertEquals(2500, get("gold"));
        assertEquals(1, get("Notifier.displayMode"));
        // A radar above the headquarters, then its statistics pages (option 29).
        press(UP);
        press(FIRE);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        reach(4);
        press(RIGHT_SOFT);
        frames(30);
        press(FIRE);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(5, mode());
        assertTrue(panel().startsWith("Infantry||Count: 6-9||"));
        press(RIGHT);
        assertTrue(panel().startsWith("Rocket troops||Count: 0-1||"));
    }

    @Test
    public void levelRunsItsRowsAndIsWonOrLostUpToTheTenth() {
        arcade();
        choose(46);
        until(9);
        reach(1);
        // With the default settings the level gives 4000 gold, against 2500 after the test above
        // raised the difficulty to 1.
        assertEquals(4000, get("gold"));
        // Lost on a fresh install and retried: the new base that the empty slot saved comes back.
        flags()[29] = 1;
        reach(4);
        press(RIGHT_SOFT);
        until(9);
        reach(1);
        assertEquals(4000, get("gold"));
        assertEquals(1, Array.get(get("squadCounts"), 0));
        assertEquals((byte) 2, get(Array.get(get("gridCells"), 11), "type"));
        battle();
        // Waits at most 200 frames for the first enemy squad, so a wave that never comes fails the
        // assert below instead of hanging.
        for (int i = 0; i < 200 && (Integer) Array.get(get("squadCounts"), 1) == 0; i++) {
            frame();
        }
        assertEquals(1, Array.get(get("squadCounts"), 1));
        fight();
        until(30);
        assertEquals(3, get("wavesDone"));
        assertEquals(1, get("bonusLevel"));
        // A lower bound: three waves at 50 each plus 1000 and 1500, and further gathering may add
        // to it.
        assertTrue((Integer) get("resourcesGathered") >= 3 * 50 + 1000 + 1500);
        press(FIRE);
        until(9);
        reach(1);
        assertEquals(1, flags()[23]);
        assertEquals(1, flags()[4]);
        set("currentLevel", 9);
        flags()[2] = 1;
        until(30);
        press(FIRE);
        until(31);
    }

    @Test
    public void savedArcadeContinuesOrRestarts() {
        arcade();
        choose(46);
        until(9);
        reach(1);
        // Flag 2 ends level 0 at state 30, as in the test above; the save then lets choice 36
        // resume at level 1.
        flags()[2] = 1;
        until(30);
        press(LEFT_SOFT);
        until(6);
        choose(158);
        until(29);
        choose(36);
        until(9);
        reach(1);
        assertEquals(1, get("currentLevel"));
        assertEquals(3, flags()[19]);
        press(LEFT_SOFT);
        choose(35);
        until(24);
        choose(5);
        until(6);
        choose(158);
        until(29);
        // Choice 37 restarts: the level is back to 0 and save slot 3 is empty.
        choose(37);
        until(28);
        assertEquals(0, get("currentLevel"));
        assertTrue((Boolean) call("saveStore.isEmpty", 3));
    }
}
