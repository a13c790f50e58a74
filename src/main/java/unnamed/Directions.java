package unnamed;

/**
 * Step offsets as (x or column, y or row): the first four are the grid neighbours up, right, down
 * and left, and the last four the diagonals.
 */
public final class Directions {
    public static final int[][] offsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
    /**
     * The map's tile bytes, set by Camera.loadTiles; a negative byte is a blocked tile.
     */
    public static byte[] obstacleMap;
}
