package game;

import game.engine.MathUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas runs: it is updated, then painted, once a frame. The
 * screens share a drifting star background.
 */
public abstract class BaseScreen {

    /** Star positions, fixed point (<< 10), and speeds. */
    private static int[] starX, starY, starSpeed;

    /** Advances the screen; returns the screen to show next: 2 the menu, 3 the game, 4 exit. */
    public abstract int update(int dt);

    /** Draws the screen. */
    public abstract void paint(Graphics g);

    /** Moves the stars down, wrapping them to the top. */
    public static void updateBackground(int dt) {
        if (starX == null) {
            starX = new int[40];
            starY = new int[40];
            starSpeed = new int[40];
            for (int i = 0; i < starX.length; i++) {
                starX[i] = MathUtil.randomRange(0, GameState.screenWidth) << 10;
                starY[i] = MathUtil.randomRange(0, GameState.screenHeight) << 10;
                starSpeed[i] = MathUtil.randomRange(10, 60);
            }
        }
        for (int i = 0; i < starX.length; i++) {
            starY[i] += starSpeed[i] * dt;
            if (starY[i] >> 10 >= GameState.screenHeight) {
                starY[i] = 0;
            }
        }
    }

    /** Clears the screen to black and draws the stars. */
    public static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (starX != null) {
            for (int i = 0; i < starX.length; i++) {
                g.setColor(starSpeed[i] * 0x040404);
                g.fillRect(starX[i] >> 10, starY[i] >> 10, 1, 1);
            }
        }
    }
}
