/*
 * Plays the first level through the Phone helper's key presses and taps, checking cursor movement,
 * placing, carrying, turning and returning a mirror, and the pause menu. The board is static and
 * shared by all tests of the class, set up once by starting, pressing fire and starting a new
 * game. Each test that takes the mirror therefore puts it back, leaving counts[2] at 1 for the
 * next.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first level: an emitter at the top left, a target, and one mirror on the shelf. */
public class BoardTest {

    private static Board board;

    @BeforeClass
    public static void firstLevel() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.newGame();
        board = Phone.board();
    }

    @Test
    public void cursorMovesAndWrapsDownTheBoard() throws Exception {
        // From row r, one UP reaches r-1 and r-1 more reach 0, so the last of the r presses in the
        // loop wraps to Board.rows - 1; two DOWN presses then go to 0 and 1.
        int row = board.cursorRow;
        Phone.press(Phone.UP);
        assertEquals(row - 1, board.cursorRow);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(Board.rows - 1, board.cursorRow);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, board.cursorRow);
    }

    @Test
    public void aPieceFromTheShelfIsCarriedTurnedPickedUpAndReturned() throws Exception {
        // Mode 2 is the shelf; fire puts the mirror under the cursor and carries it in mode 3,
        // leaving none on the shelf.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, board.mode);
        Phone.press(Phone.FIRE);
        int col = board.cursorCol, row = board.cursorRow;
        assertEquals(3, board.mode);
        assertEquals(2, board.cells[col][row].kind);
        assertEquals(0, board.queue.counts[2]);
        // While carried, RIGHT moves the mirror one column on and empties the cell it left; fire
        // then gives mode 1, where RIGHT turns it instead, and a second fire ends in mode 0.
        Phone.press(Phone.RIGHT);
        assertEquals(0, board.cells[col][row].state);
        assertEquals(2, board.cells[col + 1][row].kind);
        Phone.press(Phone.FIRE);
        assertEquals(1, board.mode);
        Phone.press(Phone.RIGHT);
        assertEquals(1, board.cells[col + 1][row].rotation);
        Phone.press(Phone.FIRE);
        assertEquals(0, board.mode);
        // Fire picks the placed piece up again; up returns it to the shelf.
        Phone.press(Phone.FIRE, Phone.UP);
        assertEquals(0, board.mode);
        assertEquals(0, board.cells[col + 1][row].state);
        assertEquals(1, board.queue.counts[2]);
    }

    @Test
    public void aTapOnAnEmptyCellOpensTheShelfForIt() throws Exception {
        // Centre of cell (3,4), taking 12-pixel cells from an origin of (6,4); waitFor polls until
        // the tap has been acted on.
        Phone.canvas.pointerPressed(6 + 3 * 12 + 6, 4 + 4 * 12 + 6);
        assertTrue(Phone.waitFor(() -> board.mode == 2));
        // After a tap the shelf places the mirror and goes straight to mode 0 with the cell at
        // state 1, rather than starting a carry.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> board.mode == 0));
        assertEquals(2, board.cells[3][4].kind);
        assertEquals(1, board.cells[3][4].state);
        // The cursor is walked back onto (3,4) so fire and UP can return the mirror.
        Phone.press(Phone.UP, Phone.UP);
        while (board.cursorCol != 3) {
            Phone.press(board.cursorCol < 3 ? Phone.RIGHT : Phone.LEFT);
        }
        while (board.cursorRow != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, Phone.UP);
        assertEquals(1, board.queue.counts[2]);
    }

    @Test
    public void aTapWhileAPieceIsHeldOverAnOccupiedCellReturnsItToTheShelf() throws Exception {
        // A second mirror keeps a shelf slot listed while one is held.
        board.queue.add(2);
        // Kept to check that the tap on the emitter below leaves its variant unchanged.
        int variant = board.cells[0][0].variant;
        while (board.cursorCol != 1) {
            Phone.press(Phone.LEFT);
        }
        while (board.cursorRow != 0) {
            Phone.press(Phone.UP);
        }
        // Carried from the cell beside the emitter onto it, then a tap on the emitter.
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.LEFT);
        // The emitter's cell is occupied, so moving the carried mirror onto it ends the carry.
        assertFalse(board.carrying);
        // A tap on the emitter's cell centre returns the held mirror to the shelf, giving two.
        Phone.canvas.pointerPressed(6 + 6, 4 + 6);
        assertTrue(Phone.waitFor(() -> board.mode == 0));
        assertEquals(2, board.queue.counts[2]);
        assertEquals(variant, board.cells[0][0].variant);
        // Held over the emitter, a tap on an empty cell opens the shelf with both mirrors on it.
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(3, board.mode);
        Phone.canvas.pointerPressed(6 + 3 * 12 + 6, 4 + 4 * 12 + 6);
        assertTrue(Phone.waitFor(() -> board.mode == 2));
        assertEquals(2, board.queue.counts[2]);
        // RIGHT closes the shelf, and the mirror added at the start is taken away so one remains.
        Phone.press(Phone.RIGHT);
        board.queue.counts[2]--;
    }

    @Test
    public void pauseMenuShowsHelpTogglesMusicAndBackResumes() throws Exception {
        // RIGHT_SOFT opens the pause menu as state 3; fire on its first row shows help as state 4,
        // and RIGHT_SOFT goes back.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen2.state);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameScreen2.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen2.state);
        boolean music = GameState.musicOn;
        // DOWN then fire toggles music; the selection stays on that row, so one more fire restores
        // it.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(!music, GameState.musicOn);
        Phone.press(Phone.FIRE);
        assertEquals(music, GameState.musicOn);
        // RIGHT_SOFT from the pause menu resumes play: state 0, and the board is no longer paused.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen2.state);
        assertFalse(board.paused);
    }
}
