/*
 * Drives the beam tracer directly on an empty board. Each test places fixed pieces and free pieces
 * with Board.placePiece, traces with Particle.emit and Particle.update, and checks which targets
 * Cell.lit reports. A beam only arrives once Particle.update has been given at least
 * Particle.delay, so trace zeros the delay and repeats while Particle.pending stays set. Cells are
 * given as column then row, and the target positions imply that emitter rotation 0 shines east and
 * rotation 2 shines south.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.SoftRenderer;

import org.junit.Before;
import org.junit.Test;

public class BeamsTest {

    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff, YELLOW = 0xffffff00;

    private Board board;

    /**
     * Runs before each test, and again when a test calls it, giving a fresh Board with free play
     * off so each layout starts empty.
     */
    @Before
    public void emptyBoard() {
        GameState.init(176, 220);
        Board.freePlay = false;
        board = new Board(null);
    }

    /** A level's own piece, as the loader leaves it. */
    private Cell fixed(int kind, int rotation, int col, int row, int color) {
        Cell cell = board.placePiece(kind, rotation, col, row);
        cell.color = color;
        cell.fixed = true;
        // Blocker, target and bomb kinds (0, 12, 13) are left at state 0; other kinds keep the
        // state placePiece gave them.
        if (kind == 0 || kind == 12 || kind == 13) {
            cell.state = 0;
        }
        return cell;
    }

    /** Traces the board and lets every beam arrive. */
    private void trace() {
        // Zeroing delay makes update(0) deliver every beam at once; the loop runs again while
        // Particle.pending reports work left, such as after a bomb goes off.
        do {
            Particle.emit(board);
            Particle.delay = 0;
            Particle.update(0);
        } while (Particle.pending);
    }

    @Test
    public void mirrorTurnsTheBeamFromItsFrontOnlyAndABlockerStopsIt() {
        fixed(1, 0, 0, 0, RED);
        Cell target = fixed(12, 0, 3, 5, RED);
        // The red beam runs east from (0,0), and this mirror at (3,0) turns it south down column 3
        // to the target at (3,5).
        board.placePiece(2, 3, 3, 0);
        trace();
        assertTrue(target.lit());
        fixed(0, 0, 3, 3, 0);
        trace();
        assertFalse(target.lit());
        // Clearing the blocker needs fixed reset too, since fixed() set it; the mirror's cell is
        // emptied before the mirror is placed again with rotation 7.
        board.cells[3][3].state = 0;
        board.cells[3][3].fixed = false;
        board.cells[3][0].state = 0;
        board.placePiece(2, 7, 3, 0);
        trace();
        assertFalse(target.lit());
    }

    @Test
    public void aTargetLightsOnlyInItsOwnColorAndOnlyOnceTheBeamArrives() {
        fixed(1, 2, 1, 0, GREEN);
        Cell target = fixed(12, 0, 1, 8, GREEN);
        Cell red = fixed(12, 0, 4, 8, RED);
        Particle.emit(board);
        // update(1) gives the beam one millisecond, less than Particle.delay, so the target is
        // still dark.
        Particle.update(1);
        assertFalse(target.lit());
        Particle.update(Particle.delay);
        assertTrue(target.lit());
        assertFalse(red.lit());
        // Tracing an unchanged board keeps the beams whole.
        Particle.emit(board);
        Particle.update(0);
        assertTrue(target.lit());
        // One entry in SoftRenderer.lines means the repeat trace did not add a second copy of the
        // beam.
        assertEquals(1, SoftRenderer.lines.size());
    }

    @Test
    public void splitterForksPrismAndMixerShareOutTheColors() {
        // White down column 0 into a prism facing east: red north-east, green east, blue south-east.
        fixed(1, 2, 0, 0, WHITE);
        // The targets sit three cells north-east at (3,1), five east at (5,4) and two south-east
        // at (2,6) of the prism at (0,4).
        board.placePiece(11, 0, 0, 4);
        Cell red = fixed(12, 0, 3, 1, RED);
        Cell green = fixed(12, 0, 5, 4, GREEN);
        Cell blue = fixed(12, 0, 2, 6, BLUE);
        trace();
        assertTrue(red.lit() && green.lit() && blue.lit());

        // Calling the setup again starts the next layout on an empty board.
        emptyBoard();
        // Red and green into a mixer facing south give yellow; a splitter passes and reflects.
        fixed(1, 0, 0, 2, RED);
        fixed(1, 2, 3, 0, GREEN);
        // Red enters from the west along row 2 and green from the north down column 3; yellow
        // leaves south to (3,8).
        board.placePiece(4, 2, 3, 2);
        Cell yellow = fixed(12, 0, 3, 8, YELLOW);
        trace();
        assertTrue(yellow.lit());
        // The splitter at (3,5) passes yellow on to (3,8) and reflects it west to (0,5).
        board.placePiece(5, 1, 3, 5);
        Cell side = fixed(12, 0, 0, 5, YELLOW);
        trace();
        assertTrue(yellow.lit() && side.lit());

        emptyBoard();
        // A Y fork facing south sends the beam south-west and south-east.
        fixed(1, 0, 0, 0, BLUE);
        // Blue reaches the fork at (2,0) from the west; the targets at (0,2) and (4,2) are two
        // cells diagonally on either side.
        board.placePiece(7, 2, 2, 0);
        Cell left = fixed(12, 0, 0, 2, BLUE);
        Cell right = fixed(12, 0, 4, 2, BLUE);
        trace();
        assertTrue(left.lit() && right.lit());
    }

    @Test
    public void oneWayPassesItsOwnDirectionAndABombGoesOffWhenReached() {
        fixed(1, 0, 0, 0, RED);
        // With rotation 4 the one-way piece at (2,0) stops the eastbound beam; rotation 0 later
        // lets it through.
        board.placePiece(14, 4, 2, 0);
        Cell target = fixed(12, 0, 5, 0, RED);
        trace();
        assertFalse(target.lit());
        board.cells[2][0].state = 0;
        board.placePiece(14, 0, 2, 0);
        fixed(13, 0, 4, 0, 0);
        // After a single pass the bomb at (4,0) still stands in the way, so the target is dark and
        // pending is set; the full trace then finishes, leaving the bomb's cell at state 0 and the
        // target lit.
        Particle.emit(board);
        Particle.delay = 0;
        Particle.update(0);
        assertFalse(target.lit());
        assertTrue(Particle.pending);
        trace();
        assertEquals(0, board.cells[4][0].state);
        assertTrue(target.lit());
    }
}
