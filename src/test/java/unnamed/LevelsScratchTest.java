package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;
import static unnamed.LevelsTest.*;

import org.junit.Test;

public class LevelsScratchTest {
    @Test
    public void everyLevel() {
        for (int level = 1; level < 12; level++) {
            menu();
            resume(level);
            reach(1);
            System.out.println("level " + level + " build gold=" + get("gold") + " buildings=" + flags()[1]);
            if (level == 9) { flags()[12] = 1; flags()[8] = 2; frame(); }
            battle();
            long t = now;
            fight();
            System.out.println("level " + level + " state=" + state() + " waves=" + get("wavesDone") + " kills=" + get("enemyKills") + " secs=" + (now - t) / 1000);
            until(30);
        }
    }
}
