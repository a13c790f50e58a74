package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The tile map, the view over it, the cursor and the map events. */
public final class Camera {
    public static int cursorX, cursorY, viewX, viewY, viewWidth = 128, viewHeight = 88, viewTop = 16;
    public static int scrollDX, scrollDY, mapWidth, mapHeight, trackedIndex;
    public static boolean dirty, ready;
    public static Image tileImage;
    public static int[][] spawnPoints = new int[3][2];
    public static void startScroll() { }
    public static void updateScroll(int speed) { }
    public static void update() { }
    public static void updateEvents() { }
    public static void moveCursor(int keys) { }
    public static void setViewport(int top, int height, int mapW, int mapH) { }
    public static void loadTiles(int id) { }
    public static void draw(Graphics g) { }
    public static void reset() { }
    public static void addEvent(Event e) { }
    public static boolean isBlocked(int x, int y) { return false; }
    public static boolean lineBlocked(int x1, int y1, int x2, int y2, byte step, byte[] map, boolean flag) { return false; }
    public static void focusCell(int row, int col) { }
}
