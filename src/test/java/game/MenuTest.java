/*
 * Walks the main menu's rows with a campaign already saved and a promo descriptor loaded. The
 * emulator is started once for the class, and each test begins from the main menu with the first
 * row highlighted. It covers music, help, promo, exit, new game and continue.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startWithASavedCampaign() throws Exception {
        // Set before start, so the menu offers to continue level 3 and asks before starting a new
        // game.
        GameState.savedLevel = 3;
        // The descriptor shows the promo row, with a text promo.
        Phone.start("--propertiesjad", "src/test/resources/promo.jad");
        // FIRE leaves the splash screen.
        Phone.press(Phone.FIRE);
    }

    @Before
    public void toMainMenu() throws Exception {
        for (int i = 0; i < 5 && Scene.state != 0; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Scene.selection = 0;
    }

    @Test
    public void musicToggleFollowsTheLabelAndIsStored() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, Scene.state);
        // Toggling music off, forcing the flag back on in memory, and then reloading shows that
        // the off setting was stored.
        Phone.press(Phone.FIRE);
        assertFalse(GameState.musicOn);
        GameState.musicOn = true;
        GameState.load((MIDlet) GameCanvas.midlet);
        assertFalse(GameState.musicOn);
        Phone.press(Phone.FIRE);
        assertTrue(GameState.musicOn);
    }

    @Test
    public void helpReturnsToTheMainMenuWhenItsTextHasScrolledAway() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(7, Scene.state);
        // A huge offset pushes the help text past its end.
        TextRenderer.scrollOffset = 100000 << 10;
        assertTrue(Phone.waitFor(() -> Scene.state == 0));
    }

    @Test
    public void thePromoTextScrollsAgainWhenItHasRunOutAndBackReturnsToTheMainMenu() throws Exception {
        // The fourth row opens the promo (state 12), showing string 69 from the descriptor.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(12, Scene.state);
        assertEquals(Strings.get(69), TextRenderer.text);
        TextRenderer.scrollOffset = 100000 << 10;
        // Past its end, the promo offset goes back below zero and the text scrolls again.
        assertTrue(Phone.waitFor(() -> TextRenderer.scrollOffset < 0));
        assertEquals(12, Scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Scene.state);
    }

    @Test
    public void exitNoReturnsToTheMainMenu() throws Exception {
        // UP wraps to Exit, then DOWN moves the confirmation to No.
        Phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, Scene.state);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void newGameAsksFirstWhenACampaignIsSavedThenStartsLevelOne() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(10, Scene.state);
        Phone.press(Phone.FIRE, Phone.FIRE);
        // A campaign's first level opens on its help text.
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 7));
        assertTrue(GameState.campaignMode);
        assertEquals(0, GameScreen2.level);
        Phone.quitGame();
    }

    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        // The second entry under the first row is continue, which resumes the saved level 3.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen2.state == 7));
        assertEquals(3, GameScreen2.level);
        Phone.quitGame();
    }
}
