package unnamed;
import org.junit.Test;
public class CameraDbgTest {
    static void shot(String name) throws Exception {
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(128, 116, 1);
        for (int y = 0; y < 116; y++) for (int x = 0; x < 128; x++) b.setRGB(x, y, Harness.pixel(x, y));
        java.awt.image.BufferedImage c = new java.awt.image.BufferedImage(384, 348, 1);
        c.getGraphics().drawImage(b, 0, 0, 384, 348, null);
        javax.imageio.ImageIO.write(c, "png", new java.io.File("/tmp/camera/dbg/" + name + ".png"));
    }
    @Test
    public void dbg() throws Exception {
        java.lang.reflect.Method m = CameraTest.class.getDeclaredMethod("startBattle"); m.setAccessible(true); m.invoke(null);
        Object[] cells = (Object[]) Harness.get("gridCells");
        Harness.call("centerCamera", 316, 284, true);
        Harness.frames(20);
        Object cell = cells[0].getClass().getConstructor(byte.class, int.class, byte.class, byte.class, boolean.class)
                .newInstance((byte) 2, 0, (byte) 1, (byte) 1, true);
        cells[6] = cell;
        Harness.frames(3);
        shot("b0");
        cell.getClass().getField("health").setInt(cell, 0);
        Harness.frames(3); shot("b1");
        Harness.frames(6); shot("b2");
        Harness.frames(10); shot("b3");
    }
}
