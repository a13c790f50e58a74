/*
 * Drives the game from its start through campaign levels, using the static Harness helpers to
 * press keys, step frames and read or write game fields by name. The shared helpers build the
 * paths that the tests reuse. newCampaign and resume enter a level, and reach pages through modes
 * 3 and 7 until the wanted mode. battle starts the fight, fight zeroes every enemy unit's health
 * each frame, and base builds the saved base bytes that resume writes before Continue. Each test
 * then checks the flags, menu actions, counters and end screens that follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Array;

import org.junit.Test;

/** The campaign's jobs, each from the MIDlet's start: levels, their scripts and their ends. */
public class LevelsTest {
    /** Plays on until the level is in the mode, paging through messages and tutorial pages. */
    static void reach(int mode) {
        // The loop stops once the state is 21, the camera reports ready and the mode matches. The
        // 600-step cap keeps a wrong path from hanging, and the assertion below then fails.
        for (int i = 0; i < 600 && !(state() == 21 && (Boolean) get("Camera.ready") && mode() == mode); i++) {
            // Modes 3 and 7 wait for the right soft key, so they are dismissed when they are not
            // the target; any other mode just advances one frame.
            if (state() == 21 && mode() != mode && (mode() == 3 || mode() == 7)) {
                press(RIGHT_SOFT);
            } else {
                frame();
            }
        }
        // Fails here when the cap ran out, reporting the mode actually reached.
        assertEquals(mode, mode());
    }

    /** From the start, a new campaign through its title and briefing into level 0, up to its first order. */
    static void newCampaign() {
        // The choices 18 and 150 and the states 7, 27 and 25 follow the same path that
        // newCampaignShowsStagesTitleBriefingAndLoading checks step by step.
        menu(false);
        choose(18);
        until(7);
        choose(150);
        until(27);
        press(FIRE);
        until(25);
        press(FIRE);
        // Mode 4 holds the level's first order, which tutorialLevelWonLeadsOnWithTheSavedBase
        // checks as menu action 8.
        reach(4);
    }

    /** The right soft key asks to start the battle and confirms panel action 0. */
    static void battle() {
        // Starts from mode 1, where the right soft key brings the mode 4 question with action 0. A
        // second press confirms it, and mode 2 is expected at once, with no frame in between.
        reach(1);
        press(RIGHT_SOFT);
        reach(4);
        assertEquals(0, get("menuAction"));
        press(RIGHT_SOFT);
        assertEquals(2, mode());
    }

    /** Every enemy on the field dies, frame after frame, until the level has ended. */
    static void fight() {
        // Capped at 4000 steps and left as soon as state 21 ends, so the callers wait for the end
        // state themselves.
        for (int i = 0; i < 4000 && state() == 21; i++) {
            // Index 1 of squads and squadCounts is the enemy side. Both are read again each step
            // because squads can leave while the level runs.
            Object[] enemies = (Object[]) Array.get(get("squads"), 1);
            for (int s = 0; s < (Integer) Array.get(get("squadCounts"), 1); s++) {
                // unitCount is stored as a byte, hence the Byte cast.
                for (int u = 0; u < (Byte) get(enemies[s], "unitCount"); u++) {
                    set(unit(enemies[s], u), "health", 0);
                }
            }
            // Messages in modes 3 and 7 are paged on with the right soft key, as in reach, so the
            // level can move on.
            if (mode() == 3 || mode() == 7) {
                press(RIGHT_SOFT);
            } else {
                frame();
            }
        }
    }

    /** A saved campaign base: headquarters, power plant and barracks, one squad of 3 riflemen. */
    static byte[] base() {
        // 64 bytes hold the 8-byte header, 25 cell bytes, three 6-byte building records and the
        // squad record. Bytes that are not written stay 0.
        byte[] b = new byte[64];
        // n is the write position, starting after the header, of which only bytes 0 and 2 are set.
        int n = 8;
        b[0] = (byte) 216;
        b[2] = (byte) 224;
        for (int i = 0; i < 25; i++) {
            // Cells 11, 12 and 13 get the types 2, 0 and 1. Every other cell is -1, written as
            // 0xFF with no record after it.
            int type = i == 11 ? 2 : i == 12 ? 0 : i == 13 ? 1 : -1;
            b[n++] = (byte) type;
            if (type >= 0) {
                // The type indexes the health table: 0 gets 1000, 1 gets 300 and 2 gets 400. The
                // value is stored twice, low byte first, so 1000 = 0x03E8 gives E8 03 E8 03. Two
                // zero bytes follow, hence the step of 6.
                int health = new int[]{1000, 300, 400}[type];
                b[n] = b[n + 2] = (byte) health;
                b[n + 1] = b[n + 3] = (byte) (health >> 8);
                n += 6;
            }
        }
        // After the cells, n is 8 + 25 + 3 * 6 = 51. Next come a squad count of 1, a unit count of
        // 3 at n + 3, and three two-byte units of type 10 at n + 4, n + 6 and n + 8.
        b[n] = 1;
        b[n + 3] = 3;
        b[n + 4] = b[n + 6] = b[n + 8] = 10;
        return b;
    }

    /** From the main menu, Continue at a level as if the campaign had been played to it. */
    static void resume(int level) {
        // The base goes to record 2 of saveStore and savedLevel is set, so the Continue path below
        // finds both.
        call("saveStore.write", 2, base());
        set("savedLevel", level);
        choose(18);
        until(7);
        press(LEFT_SOFT);
        until(6);
        choose(36);
        // Levels divisible by 4 show state 27 first and need a second FIRE; the others open
        // straight at state 25. Level 4 thus takes two presses and level 3 takes one.
        until(level % 4 == 0 ? 27 : 25);
        press(FIRE);
        if (level % 4 == 0) {
            press(FIRE);
        }
        // Returns on state 21 without waiting for the camera; callers use reach or battle for
        // that.
        until(21);
    }

    @Test
    public void newCampaignShowsStagesTitleBriefingAndLoading() {
        menu(false);
        choose(18);
        until(7);
        // Choice 151 leaves the state at 7, unlike 150, which goes on to the title.
        choose(151);
        assertEquals(7, state());
        choose(150);
        until(27);
        assertEquals(0, get("currentLevel"));
        press(FIRE);
        until(25);
        assertTrue(panel().startsWith("Level 1:"));
        press(FIRE);
        until(9);
        // One frame in state 9 must raise loadStep and draw at (64, 105), so loading visibly
        // advances frame by frame.
        int step = (Integer) get("loadStep");
        frame();
        assertTrue((Integer) get("loadStep") > step && pixel(64, 105) != 0);
        until(21);
        // The camera is not ready when state 21 first appears; reach waits for it.
        assertFalse((Boolean) get("Camera.ready"));
        reach(7);
        assertEquals(3, get("sequenceLength"));
        // With a campaign save, the stage menu asks before it is overwritten.
        call("saveStore.write", 2, base());
        reach(4);
        // In mode 4 the right soft key returns to mode 1, where the left soft key leads to choice
        // 35 and then 5, back to state 6.
        press(RIGHT_SOFT);
        reach(1);
        press(LEFT_SOFT);
        choose(35);
        until(24);
        choose(5);
        until(6);
        choose(18);
        until(7);
        choose(150);
        // With the save written above, the same campaign choice now passes through state 33, where
        // answer 5 goes on to 27.
        until(33);
        choose(5);
        until(27);
    }

    @Test
    public void tutorialLevelWonLeadsOnWithTheSavedBase() {
        newCampaign();
        // Action 8 is the first order. After the right soft key, flag 4 must be 1.
        assertEquals(8, get("menuAction"));
        press(RIGHT_SOFT);
        reach(1);
        assertEquals(1, flags()[4]);
        // A power plant right of the headquarters: first its description (action 6), then it stands.
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        reach(4);
        assertEquals(6, get("menuAction"));
        press(RIGHT_SOFT);
        reach(1);
        assertEquals(1, flags()[5]);
        // Any other building than the marked barracks only repeats the order.
        press(LEFT);
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        reach(3);
        // A wrong building shows a message that reach pages through, and flag 6 stays 0.
        reach(1);
        assertEquals(0, flags()[6]);
        press(UP);
        press(FIRE);
        reach(4);
        press(RIGHT_SOFT);
        reach(1);
        assertEquals(1, flags()[6]);
        // Twenty frames pass before the next placement is made.
        frames(20);
        press(FIRE);
        press(FIRE);
        reach(4);
        assertEquals(7, get("menuAction"));
        press(RIGHT_SOFT);
        press(FIRE);
        battle();
        assertTrue((Boolean) get("pointerVisible"));
        fight();
        // fight returns once state 21 is left; until then waits for the end screen, state 30.
        until(30);
        assertEquals(2, get("wavesDone"));
        assertTrue((Integer) get("enemyKills") >= 5);
        assertEquals(256, get("ratingTextId"));
        press(FIRE);
        until(25);
        // currentLevel goes from 0 to 1. The next level opens with two player squads and flag 3 in
        // slot 1, carried over from the tutorial's base.
        assertEquals(1, get("currentLevel"));
        press(FIRE);
        reach(1);
        assertEquals(2, Array.get(get("squadCounts"), 0));
        assertEquals(3, flags()[1]);
    }

    /**
     * Each number n becomes the key code 128 << n, so 7 gives 16384 and 1 gives 256.
     */
    static void keys(int... numbers) {
        for (int n : numbers) {
            press(128 << n);
        }
    }

    @Test
    public void lastLevelWonEndsTheCampaignAndOpensEveryStage() {
        menu(false);
        // Level 11 is entered from the save, and setting flag 2 wins it, reaching state 30 with
        // currentLevel 12.
        resume(11);
        battle();
        flags()[2] = 1;
        until(30);
        assertEquals(12, get("currentLevel"));
        press(FIRE);
        // After the last level, FIRE leads to state 31, whose panel starts with Version, instead
        // of another briefing.
        until(31);
        assertTrue(panel().startsWith("Version"));
        press(RIGHT_SOFT);
        until(6);
        choose(18);
        until(7);
        press(LEFT_SOFT);
        // After restart and choice 6, state 6 is reached with bonusUnlocked still true.
        restart();
        until(4);
        choose(6);
        until(6);
        assertTrue((Boolean) get("bonusUnlocked"));
    }

    @Test
    public void lostLevelOffersRetryOrMenu() {
        menu(false);
        resume(1);
        battle();
        set(Array.get(get("gridCells"), 12), "health", 0);
        reach(4);
        assertEquals(4, get("menuAction"));
        press(RIGHT_SOFT);
        until(9);
        reach(1);
        // The retry brings the saved base back: its barracks and its one squad.
        assertEquals(1, flags()[4]);
        assertEquals((byte) 2, get(Array.get(get("gridCells"), 11), "type"));
        assertEquals((byte) 3, get(player(0), "unitCount"));
        // Setting flag 29 leads back to mode 4, where the left soft key leaves for state 6.
        flags()[29] = 1;
        reach(4);
        press(LEFT_SOFT);
        until(6);
    }

    @Test
    public void letterboxedSequenceShowsTheEnemyColumn() {
        menu(false);
        resume(3);
        // Level 3 opens with a mode 3 message. Its right soft key starts mode 6, with viewTop
        // pushed below 16.
        reach(3);
        press(RIGHT_SOFT);
        frames(20);
        assertEquals(6, mode());
        assertTrue((Integer) get("Camera.viewTop") > 16);
        assertEquals(14, get("leftKeyLabel"));
        // The left soft key, labelled with text 14, ends the sequence: flag 25 is set, viewTop
        // returns to 16 and enemy list 2 stays empty.
        press(LEFT_SOFT);
        assertEquals(1, flags()[25]);
        reach(1);
        assertEquals(16, get("Camera.viewTop"));
        assertEquals(0, Array.get(get("squadCounts"), 2));
    }

    @Test
    public void timedLevelWarnsThenIsLostWhenTimeRunsOut() {
        menu(false);
        resume(7);
        battle();
        // timerActive is allowed up to 200 frames to turn on after the battle starts.
        for (int i = 0; i < 200 && !(Boolean) get("timerActive"); i++) {
            frame();
        }
        assertEquals(240000L, get("timerLimit"));
        set("timerElapsed", 125000L);
        reach(3);
        assertEquals("Two minutes left!", panel());
        press(RIGHT_SOFT);
        set("timerElapsed", 239000L);
        reach(3);
        assertEquals("Thirty seconds left!", panel());
        press(RIGHT_SOFT);
        set("timerElapsed", 240000L);
        reach(4);
        assertEquals(4, get("menuAction"));
        assertEquals(1, flags()[30]);
    }

    @Test
    public void pauseMenuResumesRestartsHelpsAndLeaves() {
        menu(false);
        resume(1);
        reach(1);
        // The left soft key in mode 1 opens state 22. Choice 34 there sets soundEnabled to 1, and
        // choice 21 opens help in state 10, whose left soft key returns to 22.
        press(LEFT_SOFT);
        until(22);
        choose(34);
        assertEquals(1, get("soundEnabled"));
        choose(21);
        until(10);
        press(LEFT_SOFT);
        until(22);
        // Choice 20 asks in state 23. Answer 6 goes back to 22, and later answer 5 restarts the
        // level through state 9.
        choose(20);
        until(23);
        choose(6);
        until(22);
        choose(19);
        until(21);
        press(LEFT_SOFT);
        until(22);
        choose(20);
        until(23);
        choose(5);
        until(9);
        reach(1);
        press(LEFT_SOFT);
        until(22);
        // Choice 35 then 5 leaves for state 6, and savedLevel keeps the 1 that resume set.
        choose(35);
        until(24);
        choose(5);
        until(6);
        assertEquals(1, get("savedLevel"));
    }

    @Test
    public void continueResumesAtTheSavedLevel() {
        newCampaign();
        press(RIGHT_SOFT);
        reach(1);
        set("builtCannons", 2);
        flags()[2] = 1;
        until(30);
        restart();
        until(4);
        choose(6);
        until(6);
        choose(36);
        until(25);
        assertEquals(1, get("currentLevel"));
        press(FIRE);
        reach(1);
        assertEquals(1, flags()[4]);
        assertEquals(2, i("builtCannons"));
    }

    @Test
    public void hiddenKeySequences() {
        menu(false);
        resume(1);
        battle();
        // Each four-key sequence is pressed in battle. 7 1 7 9 shows the next level's orders, 1 3
        // 1 7 clears lockedMask, 9 3 9 1 adds 10000 gold, and 3 1 3 9 wins the level.
        keys(7, 1, 7, 9);
        reach(3);
        assertEquals("Orders for level 2", panel());
        press(RIGHT_SOFT);
        keys(1, 3, 1, 7);
        assertEquals(0, get("lockedMask"));
        int gold = (Integer) get("gold");
        keys(9, 3, 9, 1);
        assertEquals(gold + 10000, get("gold"));
        keys(3, 1, 3, 9);
        until(30);
        assertEquals(2, get("currentLevel"));
    }

    @Test
    public void dismissedStageStartLeavesAnEmptyBaseToBuildAgain() {
        menu(false);
        resume(4);
        battle();
        // Level 4 is won at once. The next level opens at action 8 with flag 0 in slot 1, not the
        // 3 that the carried tutorial base gives.
        keys(3, 1, 3, 9);
        until(30);
        press(FIRE);
        until(25);
        press(FIRE);
        reach(4);
        assertEquals(8, get("menuAction"));
        assertEquals(0, flags()[1]);
    }

}
