/*
 * Plays whole games through the headless emulator, pressing keys through Phone and waiting on the
 * static state fields of Scene, GameScreen2 and GameState. The emulator starts once per JVM, so
 * tests share its in-memory record store and static state. That is why the setup first steers back
 * to the main menu. The tests cover a won campaign level and its high score, the free-play timeout
 * and win, and the end screen after level 29.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

public class GameFlowTest {

    @Before
    public void mainMenu() throws Exception {
        Phone.start();
        // Leave the splash, and the name entry or the table a won level opens the menu on.
        for (int i = 0; i < 3 && Scene.state != 0; i++) {
            Phone.press(Scene.state == 11 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        }
        // Resets the highlighted row so each test's DOWN counts start from the first menu row.
        Scene.selection = 0;
    }

    @Test
    public void aWonCampaignLevelIsSavedAndItsScoreEntersTheTableUnderTheTypedName() throws Exception {
        Phone.newGame();
        // Places level 0's pieces straight onto the board from solutions.txt, without steering
        // through the shelf.
        Phone.solve(0);
        // waitFor gives up after about ten seconds and returns false, so the assertion turns a
        // stuck game into a failure.
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 2));
        // The shelf moves off while the results show, and stays off.
        java.lang.reflect.Field sway = Board.class.getDeclaredField("swayX");
        // swayX is read by reflection, so it needs its access check switched off.
        sway.setAccessible(true);
        // Sixty samples 50 ms apart watch the shelf for about three seconds of the results screen.
        for (int i = 0; i < 60; i++, Thread.sleep(50)) {
            assertTrue(sway.getInt(Phone.board()) >= 0);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen2.level == 1 && GameScreen2.state == 0));
        // Winning level 0 records level 1 as both the saved and the highest unlocked level.
        assertEquals(1, GameState.savedLevel);
        assertEquals(1, GameState.unlockedLevels);
        int total = GameScreen2.totalScore;
        Phone.quitGame();
        // The menu opens on the name entry.
        assertEquals(11, Scene.state);
        // Two taps of '2' give B and '3' then commits it and starts D, as HighScoresTest shows, so
        // the name is "BD". The left soft key then confirms it and opens the table.
        Phone.press('2', '2', '3', Phone.LEFT_SOFT);
        assertEquals(5, Scene.state);
        int rank = 0;
        // Searches the ranks for the typed name; if it is absent, the index runs past the array
        // and the test fails.
        while (!GameState.highScores[rank][0].equals("BD")) {
            rank++;
        }
        assertEquals(String.valueOf(total), GameState.highScores[rank][1]);
        // Blanking the name in memory and reloading it shows that the table was written to the
        // record store.
        GameState.highScores[rank][0] = "";
        GameState.load((MIDlet) GameCanvas.midlet);
        assertEquals("BD", GameState.highScores[rank][0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Scene.state);
    }

    @Test
    public void freePlayTimesOutUnsolvedRetriesAndIsWonOnceSolved() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE);
        // State 10 is the question asked when a campaign is already saved, so one more FIRE
        // answers it.
        if (Scene.state == 10) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 7));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 0));
        assertTrue(Board.freePlay);
        // Up from the first shelf entry reaches the switch slot.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        assertTrue(Board.transitioning);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 6));
        // Waits out the rest of the unsolved run before FIRE starts the retry, as the test's name
        // expects.
        Thread.sleep(3200);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 0));
        Phone.solve(GameScreen2.level);
        // Stepping off the board with the shelf empty chooses the switch slot.
        Board board = Phone.board();
        // Each RIGHT moves across the board until the cursor leaves it and mode changes from 0.
        while (board.mode == 0) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, board.queue.selectedIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 2));
        // The bonus is added once, however the countdown ends.
        Thread.sleep(300);
        int total = GameScreen2.totalScore;
        Thread.sleep(2500);
        assertEquals(total, GameScreen2.totalScore);
        Phone.press(Phone.FIRE);
        Phone.quitGame();
    }

    @Test
    public void winningTheLastLevelShowsTheEndScreenThenTheMenu() throws Exception {
        Phone.newGame();
        GameScreen2.level = 29;
        Phone.solve(0);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 2));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 10));
        assertTrue(GameState.gameCompleted);
        Phone.press(Phone.FIRE);
        // The menu opens on the name entry only if the score earns a rank, so either screen may
        // follow.
        assertTrue(Phone.waitFor(() -> Scene.state == 5 || Scene.state == 11));
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    }
}
