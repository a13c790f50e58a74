/*
 * Walks the screens outside a level, each test starting from boot or from the menu helper. It
 * covers the splashes and the first language and sound questions, help, info, options, quitting,
 * the store, restarting, palette recolouring and hiding during play. The checks read fields, the
 * current sound track, pixels, the record store and the store's outgoing request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs outside a level, each from the MIDlet's start: menus, help, info, options, quit, store, restart. */
public class MenuFlowTest {
    @Test
    public void startShowsSplashesThenLanguageAndSoundQuestions() {
        // The two splash screens are told apart by fixed colours at (64, 58) after 20 and 25
        // frames.
        boot();
        frames(20);
        assertEquals(0x203080, pixel(64, 58));
        frames(5);
        assertEquals(0x802030, pixel(64, 58));
        // Choice 1 in state 3 picks the language, and state 4 then asks about sound. No track
        // plays before answer 5, which starts track 44.
        until(3);
        choose(1);
        until(4);
        assertEquals(-1, call("Sound.current"));
        choose(5);
        until(6);
        assertEquals(44, call("Sound.current"));
    }

    @Test
    public void helpPagesScrollAndGoBack() {
        menu(true);
        choose(21);
        until(10);
        Set<Object> pages = new HashSet<Object>();
        // Choices 22 to 27 open six help pages; the set only reaches six if every page's text
        // differs.
        for (int page = 0; page < 6; page++) {
            choose(22 + page);
            until(11);
            pages.add(panel());
            assertTrue((Boolean) call("activePanel.hasMore"));
            // DOWN scrolls by a whole page, so topLine becomes visibleLines, and UP returns it to
            // 0.
            press(DOWN);
            assertEquals(get("activePanel.visibleLines"), get("activePanel.topLine"));
            press(UP);
            assertEquals(0, get("activePanel.topLine"));
            press(LEFT_SOFT);
            until(10);
        }
        assertEquals(6, pages.size());
        press(LEFT_SOFT);
        until(6);
    }

    @Test
    public void infoPanelShowsVersionAndScrollsByItself() {
        menu(false);
        choose(38);
        until(17);
        assertTrue(panel().startsWith("Version 1.0.4"));
        // With no key pressed for 100 frames, the panel must have scrolled on its own.
        frames(100);
        assertTrue((Integer) get("activePanel.topLine") > 0);
        press(LEFT_SOFT);
        until(6);
    }

    @Test
    public void optionsChangeLanguageSoundAndResetProgress() {
        menu(true);
        choose(40);
        until(19);
        // Choice 4 reopens the language menu in state 3, and its left soft key returns to options.
        choose(4);
        until(3);
        press(LEFT_SOFT);
        until(19);
        choose(34);
        // After choice 34, the low byte of item 2's value and soundEnabled are both 0 and no track
        // plays. FIRE on the same item turns sound on with track 44.
        assertEquals(0, ((int[]) get("activeMenu.itemValues"))[2] & 0xff);
        assertEquals(0, get("soundEnabled"));
        assertEquals(-1, call("Sound.current"));
        press(FIRE);
        assertEquals(1, get("soundEnabled"));
        assertEquals(44, call("Sound.current"));
        set("savedLevel", 4);
        // Choice 39 asks in state 32, and answer 5 clears savedLevel from 4 to 0.
        choose(39);
        until(32);
        choose(5);
        until(19);
        assertEquals(0, get("savedLevel"));
    }

    @Test
    public void quitSavesSettingsAndEnds() throws Exception {
        menu(true);
        set("savedLevel", 3);
        // Choice 50 then 5 ends the MIDlet. Byte 1 of record 1 in the store "save" must hold the
        // savedLevel 3 set just before.
        choose(50);
        until(20);
        choose(5);
        assertTrue(destroyed());
        assertEquals(3, RecordStore.openRecordStore("save", false).getRecord(1)[1]);
    }

    @Test
    public void storeListsBrowsesAndLaunches() {
        menu(true);
        choose(41);
        until(18);
        // The store lists three products, and RIGHT and LEFT move selectedIndex between them.
        assertEquals(3, Array.getLength(get("shopScreen.productIndexes")));
        press(RIGHT);
        assertEquals(1, get("shopScreen.selectedIndex"));
        press(LEFT);
        assertEquals(0, get("shopScreen.selectedIndex"));
        // A product with no category URI keeps the focus on its buy button.
        ((String[]) get("shopScreen.catUris"))[1] = null;
        press(RIGHT);
        // With product 1's URI gone, DOWN leaves mode at 0. Product 0 still moves to mode 1, and
        // UP brings it back.
        press(DOWN);
        assertEquals(0, get("shopScreen.mode"));
        press(LEFT);
        press(DOWN);
        assertEquals(1, get("shopScreen.mode"));
        press(UP);
        assertEquals(0, get("shopScreen.mode"));
        press(LEFT_SOFT);
        until(6);
        choose(41);
        // FIRE asks to buy in state 1, the left soft key cancels to 0, and the right soft key asks
        // again.
        press(FIRE);
        assertEquals(1, get("shopScreen.state"));
        press(LEFT_SOFT);
        assertEquals(0, get("shopScreen.state"));
        press(RIGHT_SOFT);
        assertEquals(1, get("shopScreen.state"));
        // No request goes out until the second right soft key. It opens the buy address, destroys
        // the MIDlet and stops the canvas from running.
        assertNull(request());
        press(RIGHT_SOFT);
        assertEquals("http://localhost:8080/buy/game1", request());
        assertTrue(destroyed());
        assertEquals(false, get("TextRenderer.midlet.canvas.running"));
    }

    @Test
    public void restartKeepsLanguageAndProgressAndAsksSoundAgain() {
        menu(false);
        assertEquals(-1, call("Sound.current"));
        set("savedLevel", 4);
        set("bonusUnlocked", true);
        choose(40);
        until(19);
        press(LEFT_SOFT);
        until(6);
        // restart keeps language 0, savedLevel 4 and bonusUnlocked, but state 4 asks about sound
        // again.
        restart();
        until(4);
        assertEquals(0, call("TextRenderer.language"));
        choose(5);
        until(6);
        assertEquals(4, get("savedLevel"));
        assertEquals(true, get("bonusUnlocked"));
    }

    @Test
    public void paletteRecoloursTheEnemyPicture() {
        boot();
        // With palette mode on, image 77 loaded with palette 78 gives a different top-left pixel,
        // 0xc04040, at the same width.
        call("Resources.setPaletteMode", true);
        Image plain = (Image) call("Resources.loadImage", 77);
        Image enemy = (Image) call("Resources.loadImageWithPalette", 77, 78);
        int[] rgb = new int[2];
        plain.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        enemy.getRGB(rgb, 1, 1, 0, 0, 1, 1);
        assertEquals(0xc04040, rgb[1] & 0xffffff);
        assertTrue(rgb[0] != rgb[1]);
        assertEquals(plain.getWidth(), enemy.getWidth());
    }

    @Test
    public void hidingDuringPlayPausesAndShowingBringsTheTrackBack() {
        menu(true);
        choose(158);
        until(28);
        choose(46);
        // Choices 158 and 46 enter a level. Mode 3 messages are dismissed until mode 1, and two
        // right soft key presses start the battle with track 42.
        for (int i = 0; i < 300 && !(state() == 21 && mode() == 1); i++) {
            if (state() == 21 && mode() == 3) {
                press(RIGHT_SOFT);
            } else {
                frame();
            }
        }
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(2, mode());
        assertEquals(42, call("Sound.current"));
        // hide moves to state 22 and stops the track; hideNotify and show bring track 42 back.
        hide();
        assertEquals(22, state());
        assertEquals(-1, call("Sound.current"));
        hideNotify();
        show();
        assertEquals(42, call("Sound.current"));
    }
}
