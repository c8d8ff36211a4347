package game;

/**
 * Screen size aliases and lookup tables.
 */
public interface GameConstants {

    /** Aliases of GameState's screen size. */
    static final int screenWidth = GameState.screenWidth, screenHeight = GameState.screenHeight;

    /** Angles in 45 degree steps. */
    static final int[] angles = {0, 45, 90, 135, 180, 225, 270, 315};

    /** ARGB colors. */
    static final int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff,
            0xffffffff, 0xffffff00, 0xff00ffff, 0xffff00ff};

    /** Index remapping table. */
    static final byte[] keyOrder = {6, 7, 0, 1, 2, 3, 4, 5};

    /** Code remapping table. */
    static final byte[] codeMap = {2, 3, 10, 9, 6, 7, 11, 4, 8, 5, 13, 1, 0, 12, 14, 15, 16};
}
