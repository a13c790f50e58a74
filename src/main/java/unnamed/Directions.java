package unnamed;

/** Step offsets: the first four are the grid neighbours. */
public final class Directions {
    public static final int[][] offsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
    public static byte[] obstacleMap;
}
