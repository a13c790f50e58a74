package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import java.lang.reflect.Array;
import org.junit.Test;

public class LevelsScratchTest {
    static void until(int s) { for (int i = 0; i < 400 && state() != s; i++) frame(); assertEquals(s, state()); }
    static int item() { while (get("activeMenu") == null) frame(); return Array.getInt(get("activeMenu.itemIds"), (Integer) get("activeMenu.selected")); }
    static void choose(int id) { for (int i = 0; i < 10 && item() != id; i++) press(DOWN); assertEquals(id, item()); press(FIRE); }
    static void dump(String w) { System.out.println(w + " state=" + state() + " mode=" + mode() + " pc=" + get("Progress.pc") + " ready=" + get("Camera.ready") + " req=" + get("Notifier.request") + " sel=" + get("selectionState")); }

    @Test
    public void explore() {
        boot(); until(3); choose(1); until(4); choose(6); until(6);
        choose(18); until(7); choose(150);
        until(27); dump("title"); press(FIRE); until(25); dump("brief"); press(FIRE); until(9);
        until(21); dump("play");
        for (int i = 0; i < 40; i++) { frame(); if (i % 5 == 0) dump("f" + i); }
        for (int k = 0; k < 12; k++) { press(RIGHT_SOFT); dump("rs" + k); frames(3); }
    }
}
