/*
 * Loads each of the 30 levels through GameScreen2 and traces the light from its emitters. It first
 * checks that no target is lit, then places the pieces from that level's line in solutions.txt and
 * checks that every target is lit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.engine.SoundManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import org.junit.Test;

/** Every level of /LVLZ, loaded by the game's own loader, is won by placing its queued pieces as in solutions.txt. */
public class LevelsTest {

    /**
     * Emits and updates particles until none are pending, capped at 20 rounds. Delay is zeroed so
     * each update advances at once.
     */
    private static void trace(Board board) {
        int n = 0;
        do {
            Particle.emit(board);
            Particle.delay = 0;
            Particle.update(0);
        } while (Particle.pending && ++n < 20);
    }

    @Test
    public void everyLevelIsWonByItsSolution() throws Exception {
        // Each line holds one level's pieces, separated by ';'. Each group gives a kind followed
        // by three integers for placePiece.
        BufferedReader in = new BufferedReader(new InputStreamReader(LevelsTest.class.getResourceAsStream("/solutions.txt"), "UTF-8"));
        Field boardField = GameScreen2.class.getDeclaredField("board");
        boardField.setAccessible(true);
        SoundManager.initSounds();
        // The sounds and game state are set up, with a 176 by 220 screen, before any screen is
        // created.
        GameState.init(176, 220);
        for (int i = 0; i < 30; i++) {
            String line = in.readLine();
            assertNotNull("no solution for level " + i, line);
            GameScreen2 s = new GameScreen2();
            GameScreen2.level = i;
            // Two updates at time zero load the chosen level into the static board field.
            s.update(0);
            s.update(0);
            Board board = (Board) boardField.get(null);
            assertTrue("level " + i + " has no targets", Board.targetCount > 0);
            // Free-play levels load with the emitters off; the shelf's switch turns them on.
            for (int e = 0; e < Board.emitterCount; e++) {
                Board.emitters[e].movable = true;
            }
            trace(board);
            for (int t = 0; t < Board.targetCount; t++) {
                // Checking before any piece is placed rules out a level that is won with nothing
                // placed.
                assertFalse("level " + i + ": target " + t + " lit before any piece is placed", Board.targets[t].lit());
            }
            for (String group : line.split(";")) {
                String[] f = group.trim().split("\\s+");
                int kind = Integer.parseInt(f[0]);
                Cell c = board.placePiece(kind, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                // A kind other than the one placed means the cell was already taken.
                assertEquals("level " + i + ": cell taken at " + group, kind, c.kind);
                // Each placement uses up one piece of its kind; a negative count means the
                // solution needs more pieces than the shelf holds.
                assertTrue("level " + i + ": no " + kind + " left on the shelf", --board.queue.counts[kind] >= 0);
            }
            trace(board);
            for (int t = 0; t < Board.targetCount; t++) {
                assertTrue("level " + i + ": target " + t + " not lit", Board.targets[t].lit());
            }
        }
    }
}
