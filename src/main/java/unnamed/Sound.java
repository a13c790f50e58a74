package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music tracks 42 (battle), 43 (pause menu) and 44 (menus), WAV resources played in a loop
 * through MIDP media players. A stopped player may not start again, so each play opens a new one
 * from the loaded bytes. Without an audio device the player fails and the game stays silent.
 */
public final class Sound {
    private static final byte[][] tracks = new byte[3][];
    private static Player player;
    private static int current = -1;
    private static boolean enabled = true;

    public static void load(int id) {
        tracks[id - 42] = Resources.loadData(id);
    }

    /** Starts track id in a loop, when sound is on. */
    public static void play(int id) {
        stop();
        if (!enabled || tracks[id - 42] == null) {
            return;
        }
        current = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tracks[id - 42]), "audio/x-wav");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // No audio device (MediaException, IOException or the sound system's own exception).
        }
    }

    public static void stop() {
        current = -1;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /** Releases the last player, so that the next play has the audio device to itself. */
    public static void prepare() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Takes effect at the next play, which every caller runs next (play stops the last track). */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** The playing track, or -1. */
    public static int current() {
        return current;
    }
}
