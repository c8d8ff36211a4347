/*
 * Starts the emulator, checks that the splash (state 14) leads to the main menu, and then confirms
 * Exit, which stops the game loop.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashGivesWayToTheMenuAndExitYesEndsTheGame() throws Exception {
        Phone.start();
        assertEquals(14, Scene.state);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Scene.state == 0));
        // Up from the first row wraps to Exit.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(8, Scene.state);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> !GameCanvas.running));
    }
}
