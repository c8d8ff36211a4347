package game;

import java.util.Random;

/**
 * The board's background grid: its size in lines and cells, the offset it is
 * drawn at, and the effect that shakes it at the end of a level.
 */
public final class Grid {

    /** Lines across and down: one more than the board's rows and columns. */
    public static int rowCount = Board.rows + 1, columnCount = Board.columns + 1;
    public static int cellWidth = 12, cellHeight = 12;
    /** Offset of the whole grid, in pixels; the board shakes it in phase 1. */
    public static int offset;

    /** -1 idle, 0 armed (the board starts the shake), 1 shaking. */
    public int phase = -1;
    /** Focus point of the effect, in pixels, and its strength (fixed point << 10). */
    public int targetX, targetY, strength;
    public Random random = new Random();

    public Grid() {
        offset = 0;
    }

    /** Arms the effect, focused on a cell. */
    public void start(int col, int row, int amount) {
        pulse(col, row, amount);
        phase = 0;
    }

    /** Focuses the grid on a cell with a strength. */
    public void pulse(int col, int row, int amount) {
        targetX = col * cellWidth + (cellWidth >> 1);
        targetY = row * cellHeight + (cellHeight >> 1);
        strength = amount;
    }
}
