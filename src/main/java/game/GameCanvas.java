package game;

import game.engine.MathUtil;
import game.engine.SoftRenderer;
import game.engine.SoundManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: runs the frames, turns keys into bit codes and
 * switches between the menu screen and the game screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** The graphics of the frame being painted. */
    public static Graphics buffer;
    /** The MIDlet that started the game. */
    public static Object midlet;
    /** Milliseconds since the last frame, and a frame counter the text screens wrap. */
    public static int frameTime, counter;
    /** Key bits pressed and not yet consumed; one queued press is added each frame. */
    public static int pressedKeys;
    /** Queued key presses, as Integer bit codes. */
    public static Vector events = new Vector();
    /** Last key pressed: its code, its code when it has no bit, and its time. */
    public static int keyChar, rawKey;
    public static long keyTime;
    /** Pointer on the board, -200 when none, and the shelf slot being dragged, -1 when none. */
    public static int touchX = -200, touchY = -200, selectedSlot = -1;
    /** False once the game exits. */
    public static boolean running = true;

    private BaseScreen screen;
    /** Code of the current screen: 2 menu, 3 game. */
    private int screenCode;

    public GameCanvas() {
        setFullScreenMode(true);
        GameState.init(getWidth(), getHeight());
        GameState.load((MIDlet) midlet);
        MathUtil.seedRandom();
        SoundManager.initSounds();
        SoftRenderer.loadResources(this);
        show(2);
    }

    /** Starts the screen a code names: 2 the menu, 3 the game, 4 exits. */
    private void show(int code) {
        Scene.nextScene = 0;
        screenCode = code;
        if (code == 2) {
            GameScreen menu = new GameScreen();
            menu.initScene();
            screen = menu;
        } else if (code == 3) {
            GameScreen2 game = new GameScreen2();
            game.setInput(this);
            screen = game;
        } else {
            running = false;
            SoundManager.stopAll();
            ((MIDlet) midlet).notifyDestroyed();
        }
    }

    /** Runs one frame about every 40 ms until the game exits. */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int) (now - last);
            last = now;
            counter++;
            if (!events.isEmpty()) {
                pressedKeys |= ((Integer) events.elementAt(0)).intValue();
                events.removeElementAt(0);
            }
            int code = screen.update(frameTime);
            repaint();
            serviceRepaints();
            SoundManager.playPending();
            if (code != screenCode) {
                show(code);
            }
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        buffer = g;
        screen.paint(g);
    }

    /** True when a key of the mask was pressed and not yet consumed. */
    public static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * True when a key of the mask was pressed and not yet consumed; a key
     * still down from a press already used does not count again.
     */
    public static boolean held(int mask) {
        return isPressed(mask);
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keyChar = keyCode;
        rawKey = bits == 0 ? keyCode : 0;
        keyTime = System.currentTimeMillis();
        events.addElement(new Integer(bits));
    }

    /**
     * 1 up, 2 down, 4 right, 8 left, 16 fire, 32 left soft key, 128 right soft
     * key, 256 to 131072 the digits 0 to 9, 262144 star, 524288 pound.
     */
    private int keyBits(int keyCode) {
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 128;
        }
        int bits = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            bits = 256 << (keyCode - '0');
        } else if (keyCode == '*') {
            bits = 262144;
        } else if (keyCode == '#') {
            bits = 524288;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return bits | 1;
                case DOWN:
                    return bits | 2;
                case RIGHT:
                    return bits | 4;
                case LEFT:
                    return bits | 8;
                case FIRE:
                    return bits | 16;
                default:
                    return bits;
            }
        } catch (IllegalArgumentException e) {
            return bits;
        }
    }

    /** A tap gives the board cell under it, in the board's pixels. */
    protected void pointerPressed(int x, int y) {
        touchX = x - 6;
        touchY = y - 4;
    }
}
