package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Runs the game in MicroEmulator without a window and presses the phone's keys. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet once and waits for its first frames. */
    static void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.GameMidlet"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        while (GameCanvas.counter < 5) {
            Thread.sleep(20);
        }
        canvas = (GameCanvas) Display.getDisplay((MIDlet) GameCanvas.midlet).getCurrent();
    }

    /** Presses and releases keys, one after another, each followed by a few frames. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(160);
        }
    }

    /** The board of the game screen. */
    static Board board() throws Exception {
        java.lang.reflect.Field field = GameScreen2.class.getDeclaredField("board");
        field.setAccessible(true);
        return (Board) field.get(null);
    }

    /** From the main menu, starts a new campaign in classic mode and waits for play. */
    static void newGame() throws InterruptedException {
        press(FIRE, FIRE);
        if (Scene.state == 10) {
            press(FIRE);
        }
        press(FIRE);
        waitFor(() -> GameScreen2.state == 7);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen2.state == 0);
    }

    /** Places the pieces of a level's solution from solutions.txt, as the shelf would. */
    static void solve(int level) throws Exception {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(Phone.class.getResourceAsStream("/solutions.txt")));
        for (int i = 0; i < level; i++) {
            in.readLine();
        }
        Board board = board();
        for (String group : in.readLine().split(";")) {
            String[] f = group.trim().split("\\s+");
            int kind = Integer.parseInt(f[0]);
            board.placePiece(kind, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            board.queue.counts[kind]--;
        }
        board.needsRedraw = true;
    }

    /** Pauses the game once its banner is gone, and quits to the main menu. */
    static void quitGame() throws InterruptedException {
        if (GameScreen2.state == 7) {
            press(RIGHT_SOFT);
        }
        waitFor(() -> GameScreen2.state == 0);
        press(RIGHT_SOFT, UP, FIRE, FIRE);
        waitFor(() -> GameScreen2.state == 9);
        Thread.sleep(400);
    }

    /** Waits until a condition holds, at most ten seconds. */
    static boolean waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 500 && !check.ok(); i++) {
            Thread.sleep(20);
        }
        return check.ok();
    }

    interface Check {
        boolean ok();
    }
}
