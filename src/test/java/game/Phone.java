package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs the game in MicroEmulator without a window and presses the phone's keys. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet once, with any further emulator arguments, and waits for its first frames. */
    static void start(String... args) throws Exception {
        if (canvas != null) {
            return;
        }
        Thread emulator = new Thread() {
            public void run() {
                java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system"));
                all.addAll(java.util.Arrays.asList(args));
                all.add("game.GameMidlet");
                org.microemu.app.Headless.main(all.toArray(new String[0]));
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        while (GameCanvas.counter < 5) {
            Thread.sleep(20);
        }
        canvas = (GameCanvas) Display.getDisplay((MIDlet) GameCanvas.midlet).getCurrent();
    }

    /** Presses keys through the emulator as a person does, each held about 120 ms and followed by a few frames. */
    static void press(int... keys) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess((MIDlet) GameCanvas.midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            Thread.sleep(120);
            display.keyReleased(key);
            Thread.sleep(80);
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
