/*
 * Checks the high-score table's ranking and insertion, and the multi-tap name input. For the
 * input, each call passes a time in milliseconds, which decides whether a key press cycles the
 * current letter or commits it.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void aScoreTakesItsRankAndPushesTheLowerEntriesDown() {
        assertEquals(0, GameState.rankOf(2000));
        assertEquals(2, GameState.rankOf(1000));
        assertEquals(-1, GameState.rankOf(100));
        // Inserting 1000 at rank 2 moves each lower entry down one place, as the next two
        // assertions show.
        GameState.addHighScore("ZED", new int[]{1000}, false);
        assertEquals("ZED", GameState.highScores[2][0]);
        assertEquals("900", GameState.highScores[3][1]);
        assertEquals("300", GameState.highScores[5][1]);
    }

    @Test
    public void multiTapCyclesAKeysLettersUntilAnotherKeyOrTheTimeoutCommits() {
        TextInput input = new TextInput();
        input.setText("");
        input.keyPressed('2', 0);
        // Repeating the same key 100 ms later moves from A to B.
        input.keyPressed('2', 100);
        assertEquals("B", input.getText());
        assertEquals(0, input.getMode());
        input.keyPressed('3', 200);
        assertEquals("BD", input.getText());
        // Updating at 2000 ms, long after the last press, changes the mode from 0 to 1. The next
        // '3' then adds a fresh letter.
        input.update(2000);
        assertEquals(1, input.getMode());
        input.keyPressed('3', 2100);
        assertEquals("BDD", input.getText());
        input.deleteLast();
        assertEquals("BD", input.getText());
    }
}
