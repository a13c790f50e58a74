package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map, the view over it, the cursor and the map events.
 *
 * Tile data (resource 64), little-endian like the sprite data:
 * byte tile size in pixels (tiles are square); short columns; short rows; columns * rows bytes,
 * row by row, each with the tile index in bits 0-6 and bit 7 set for a blocked tile; byte spawn
 * point count, then that many (short x, short y) map pixel points. Tile index i is cut from the
 * tile picture (resource 63) at column i % (picture width / size) and row i / (picture width /
 * size). Spawn point 0 is the main enemy entry, 1 and 2 are the start points of player squads 0
 * and 1, and any further points are more enemy entries for the level scripts.
 */
public final class Camera {
    /**
     * World cursor; squad orders and strikes aim here.
     */
    public static int cursorX, cursorY;
    /**
     * View in map pixels; viewTop is the screen y where it starts, 16 in play.
     */
    public static int viewX, viewY, viewWidth = 128, viewHeight = 88, viewTop = 16;
    /**
     * Distance still to scroll. Callers set it from the view centre to the wanted point and call
     * startScroll; updateScroll uses it up.
     */
    public static int scrollDX, scrollDY;
    public static int mapWidth, mapHeight;
    /**
     * Set to -1 by load step 12 with the entity list; nothing reads it.
     */
    public static int trackedIndex;
    /**
     * dirty asks draw for a full repaint; ready is cleared by campaign load step 13 until the level
     * script has put the map in place.
     */
    public static boolean dirty = true, ready = true;
    public static Image tileImage;
    public static int[][] spawnPoints = new int[3][2];

    /**
     * Cursor pixels per frame, and how far inside the view edges the cursor stays.
     */
    private static final int CURSOR_STEP = 4, MARGIN = 24;
    private static int tileSize, columns;
    /**
     * The tile bytes of the data, also handed to Directions.obstacleMap: a negative byte is
     * blocked.
     */
    private static byte[] tiles;
    /**
     * The map as drawn at drawnX, drawnY; draw repaints it when the view moved or dirty is set.
     */
    private static Image buffer;
    private static int drawnX, drawnY;
    private static final Vector events = new Vector();

    /**
     * Reads the tile data; the cursor starts at player squad 0's start point with the view
     * centred on it.
     */
    public static void loadTiles(int id) {
        byte[] data = Resources.loadData(id);
        tileSize = data[0];
        columns = Util.readShort(data, 1);
        int rows = Util.readShort(data, 3);
        mapWidth = columns * tileSize;
        mapHeight = rows * tileSize;
        tiles = new byte[columns * rows];
        System.arraycopy(data, 5, tiles, 0, tiles.length);
        Directions.obstacleMap = tiles;
        int offset = 5 + tiles.length;
        spawnPoints = new int[data[offset++]][2];
        for (int i = 0; i < spawnPoints.length; i++, offset += 4) {
            spawnPoints[i][0] = Util.readShort(data, offset);
            spawnPoints[i][1] = Util.readShort(data, offset + 2);
        }
        cursorX = spawnPoints[1][0];
        cursorY = spawnPoints[1][1];
        viewX = cursorX - (viewWidth >> 1);
        viewY = cursorY - (viewHeight >> 1);
        update();
        dirty = true;
    }

    /**
     * Outside the map counts as blocked.
     */
    public static boolean isBlocked(int x, int y) {
        return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || tiles[y / tileSize * columns + x / tileSize] < 0;
    }

    /**
     * Tests points every step pixels from x1, y1 to x2, y2, both ends included, against map, where
     * a negative byte is blocked. Points off the map count as blocked only when edges is set.
     */
    public static boolean lineBlocked(int x1, int y1, int x2, int y2, byte step, byte[] map, boolean edges) {
        int count = Math.max(1, Util.distance(x2 - x1, y2 - y1) / step);
        for (int i = 0; i <= count; i++) {
            int x = x1 + (x2 - x1) * i / count;
            int y = y1 + (y2 - y1) * i / count;
            if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
                if (edges) {
                    return true;
                }
            } else if (map[y / tileSize * columns + x / tileSize] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the cursor by the held bits: 1 or key 2 up, 2 or key 8 down, 4 or key 4 left, 8 or
     * key 6 right, keys 1, 3, 7 and 9 diagonally. The cursor stays on the map, a running scroll
     * stops, and the view follows the cursor so that it stays MARGIN pixels inside.
     */
    public static void moveCursor(int keys) {
        int dx = 0;
        int dy = 0;
        if ((keys & (1 | 512 | 256 | 1024)) != 0) {
            dy--;
        }
        if ((keys & (2 | 32768 | 16384 | 65536)) != 0) {
            dy++;
        }
        if ((keys & (4 | 2048 | 256 | 16384)) != 0) {
            dx--;
        }
        if ((keys & (8 | 8192 | 1024 | 65536)) != 0) {
            dx++;
        }
        if (dx == 0 && dy == 0) {
            return;
        }
        cursorX = Math.max(0, Math.min(cursorX + dx * CURSOR_STEP, mapWidth - 1));
        cursorY = Math.max(0, Math.min(cursorY + dy * CURSOR_STEP, mapHeight - 1));
        scrollDX = 0;
        scrollDY = 0;
        viewX = Math.max(cursorX + MARGIN - viewWidth, Math.min(viewX, cursorX - MARGIN));
        viewY = Math.max(cursorY + MARGIN - viewHeight, Math.min(viewY, cursorY - MARGIN));
        update();
    }

    /**
     * Shortens the requested scroll so that the view stops at the map's edges.
     */
    public static void startScroll() {
        scrollDX = Math.max(0, Math.min(viewX + scrollDX, mapWidth - viewWidth)) - viewX;
        scrollDY = Math.max(0, Math.min(viewY + scrollDY, mapHeight - viewHeight)) - viewY;
    }

    /**
     * Moves the view up to speed pixels along the straight line to the scroll's end.
     */
    public static void updateScroll(int speed) {
        int distance = Util.distance(scrollDX, scrollDY);
        int dx = scrollDX;
        int dy = scrollDY;
        if (distance > speed) {
            dx = dx * speed / distance;
            dy = dy * speed / distance;
        }
        viewX += dx;
        viewY += dy;
        scrollDX -= dx;
        scrollDY -= dy;
    }

    /**
     * Keeps the view and the cursor on the map.
     */
    public static void update() {
        viewX = Math.max(0, Math.min(viewX, mapWidth - viewWidth));
        viewY = Math.max(0, Math.min(viewY, mapHeight - viewHeight));
        cursorX = Math.max(0, Math.min(cursorX, mapWidth - 1));
        cursorY = Math.max(0, Math.min(cursorY, mapHeight - 1));
    }

    /**
     * Moves the view to screen rows top to top + height. The map keeps its place on the screen,
     * so the letterbox covers its edges, and the view stays inside mapW by mapH.
     */
    public static void setViewport(int top, int height, int mapW, int mapH) {
        viewY = Math.max(0, Math.min(viewY + top - viewTop, mapH - height));
        viewX = Math.max(0, Math.min(viewX, mapW - viewWidth));
        viewTop = top;
        viewHeight = height;
    }

    /**
     * Centres the view and the cursor on grid cell row, col, placed as in GameScreen.moveCursor.
     */
    public static void focusCell(int row, int col) {
        GameScreen.centerCamera(GameScreen.mapOffsetX + row * 10 + 16 + (col << 5),
                GameScreen.mapOffsetY + (row << 5) + 16 - col * 10, true);
    }

    /**
     * Paints the map in the view, clipped to it, then the events. The clip stays on the view for
     * the rest of the map layers.
     */
    public static void draw(Graphics g) {
        g.setClip(0, viewTop, viewWidth, viewHeight);
        if (buffer == null || buffer.getHeight() < viewHeight) {
            buffer = Image.createImage(viewWidth, viewHeight);
            dirty = true;
        }
        if (dirty || drawnX != viewX || drawnY != viewY) {
            Graphics b = buffer.getGraphics();
            int perRow = tileImage.getWidth() / tileSize;
            for (int y = viewY / tileSize * tileSize; y < viewY + buffer.getHeight() && y < mapHeight; y += tileSize) {
                for (int x = viewX / tileSize * tileSize; x < viewX + viewWidth && x < mapWidth; x += tileSize) {
                    int tile = tiles[y / tileSize * columns + x / tileSize] & 0x7f;
                    b.drawRegion(tileImage, tile % perRow * tileSize, tile / perRow * tileSize, tileSize, tileSize, 0,
                            x - viewX, y - viewY, Graphics.TOP | Graphics.LEFT);
                }
            }
            drawnX = viewX;
            drawnY = viewY;
            dirty = false;
        }
        g.drawImage(buffer, 0, viewTop, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < events.size(); i++) {
            ((Event) events.elementAt(i)).draw(g);
        }
    }

    public static void addEvent(Event event) {
        events.addElement(event);
    }

    /**
     * Runs every event one frame and drops the ones that have ended.
     */
    public static void updateEvents() {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (((Event) events.elementAt(i)).update()) {
                events.removeElementAt(i);
            }
        }
    }

    /**
     * Drops the map, its picture and the events before a new level, with the normal 16..104 view.
     */
    public static void reset() {
        events.removeAllElements();
        tileImage = null;
        tiles = null;
        Directions.obstacleMap = null;
        buffer = null;
        viewX = viewY = cursorX = cursorY = scrollDX = scrollDY = 0;
        viewTop = 16;
        viewHeight = 88;
        dirty = true;
        ready = true;
    }
}
