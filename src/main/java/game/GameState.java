package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Layout figures taken from the canvas size, the settings, progress and high
 * scores kept in a record store, and the settings read from the app properties.
 */
public final class GameState {

    /** Canvas size, under both names the screens use, and its center. */
    public static int screenWidth, screenHeight, width, height, centerX, centerY;
    /** Margins of text boxes, panels and the loading bar. */
    public static int leftMargin, sideMargin, topMargin, leftX, padding, panelInset;
    /** Board cell size. */
    public static int unitW = 12, unitH = 12;
    /** Size of SoftRenderer's pixel buffer and of its drawable area. */
    public static int bufferWidth, bufferHeight, viewWidth, viewHeight;

    /** Settings. */
    public static boolean musicOn = true, soundOn = true, vibrate = true;
    public static int language;
    /** 0 classic, 1 free play, 2 and 3 their timed forms. */
    public static int gameMode;
    /** Progress: a campaign runs, the level it reached, levels unlocked, all levels won. */
    public static boolean campaignMode, gameCompleted;
    public static int savedLevel, unlockedLevels;

    /** Six entries of name and score, best first. */
    public static String[][] highScores = {{"ADA", "1500"}, {"BEN", "1200"}, {"CAT", "900"},
            {"DAN", "600"}, {"EVE", "300"}, {"FOX", "100"}};

    /** App properties: version and the optional promo screen. */
    public static String appVersion, promoUrl, promoImageName;
    public static int promoMenu, promoType, linkAction;
    public static Image promoImage;

    private static final String STORE = "settings";

    /** Derives the layout figures from the canvas size. */
    public static void init(int w, int h) {
        screenWidth = width = bufferWidth = viewWidth = w;
        screenHeight = height = bufferHeight = viewHeight = h;
        centerX = w >> 1;
        centerY = h >> 1;
        leftMargin = 8;
        sideMargin = leftMargin << 1;
        topMargin = 10;
        leftX = (w - centerX) >> 2;
        padding = leftX << 1;
        panelInset = h / 5;
    }

    /** Reads the app properties and the stored settings, progress and scores. */
    public static void load(MIDlet midlet) {
        appVersion = midlet.getAppProperty("MIDlet-Version");
        promoUrl = midlet.getAppProperty("Promo-URL");
        promoImageName = midlet.getAppProperty("Promo-Image");
        promoMenu = number(midlet.getAppProperty("Promo-Menu"));
        promoType = number(midlet.getAppProperty("Promo-Type"));
        linkAction = number(midlet.getAppProperty("Promo-Link-Action"));
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                musicOn = in.readBoolean();
                soundOn = in.readBoolean();
                vibrate = in.readBoolean();
                language = in.readInt();
                savedLevel = in.readInt();
                unlockedLevels = in.readInt();
                gameCompleted = in.readBoolean();
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i][0] = in.readUTF();
                    highScores[i][1] = in.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A missing or damaged store leaves the defaults.
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes the settings, progress and scores to the record store. */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrate);
            out.writeInt(language);
            out.writeInt(savedLevel);
            out.writeInt(unlockedLevels);
            out.writeBoolean(gameCompleted);
            for (int i = 0; i < highScores.length; i++) {
                out.writeUTF(highScores[i][0]);
                out.writeUTF(highScores[i][1]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Settings stay in memory when the store cannot be written.
        }
    }

    /** The rank a score takes in the table, or -1 when it does not enter it. */
    public static int rankOf(int score) {
        for (int i = 0; i < highScores.length; i++) {
            if (score > Integer.parseInt(highScores[i][1])) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a name and score[0] in place, moving the lower entries down, and saves. */
    public static void addHighScore(String name, int[] score, boolean submit) {
        int rank = rankOf(score[0]);
        if (rank < 0) {
            return;
        }
        for (int i = highScores.length - 1; i > rank; i--) {
            highScores[i] = highScores[i - 1];
        }
        highScores[rank] = new String[]{name, String.valueOf(score[0])};
        save();
    }

    /** Resets the clip to the whole screen, whatever the current translation. */
    public static void prepareFrame() {
        GameCanvas.buffer.setClip(-GameCanvas.buffer.getTranslateX(), -GameCanvas.buffer.getTranslateY(), screenWidth, screenHeight);
    }

    /** Fills a rectangle with a gradient from c1 to c2, top to bottom when vertical, else left to right. */
    public static void fillGradient(boolean vertical, int x, int y, int w, int h, int c1, int c2) {
        Graphics g = GameCanvas.buffer;
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (c1 >> shift) & 0xff;
                int b = (c2 >> shift) & 0xff;
                c |= (a + (b - a) * i / steps) << shift;
            }
            g.setColor(c);
            if (vertical) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    /** Reads a big-endian int from data at offset. */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }

    /** Writes a big-endian int to data at offset. */
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
