package unnamed;
import org.junit.Test;
public class CameraDbgTest {
    static void shot(String name) throws Exception {
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(128, 116, 1);
        for (int y = 0; y < 116; y++) for (int x = 0; x < 128; x++) b.setRGB(x, y, Harness.pixel(x, y));
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/camera/dbg/" + name + ".png"));
    }
    @Test
    public void dbg() throws Exception {
        Harness.boot();
        for (int i = 0; i < 200 && Harness.state() != 21; i++) {
            int s = Harness.state();
            if (s == 3 || s == 4 || s == 6 || s == 7 || s == 27 || s == 25) Harness.press(Harness.FIRE); else Harness.frame();
            if (s == 25) shot("intro");
        }
        Harness.set("Camera.ready", true);
        java.lang.reflect.Method m = CameraTest.class.getDeclaredMethod("loadSave"); m.setAccessible(true); m.invoke(null);
        Harness.frames(3);
        shot("play");
        Harness.frames(10);
        shot("play2");
        Harness.call("setMode", 1);
        Harness.frames(3);
        shot("grid");
    }
}
