package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen decorations: the soft-key labels in the bottom corners and the
 * small arrow icons of the menus.
 */
public final class Border {

    /** Font of the soft-key labels. */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Draws the labels of the left and right soft keys. Codes: -1 none,
     * 2 exit, 3 pause, 4 back, 5 select.
     */
    public static void drawSoftKeys(Graphics g, int left, int right) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        Font oldFont = g.getFont();
        // The labels sit on the screen corners even when the caller clipped to a text box.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameState.screenWidth, GameState.screenHeight);
        g.setFont(font);
        drawLabel(g, labelText(left), false);
        drawLabel(g, labelText(right), true);
        g.setFont(oldFont);
        g.setClip(cx, cy, cw, ch);
    }

    /** Returns the label text of a soft-key code, or null for none. */
    private static String labelText(int code) {
        switch (code) {
            case 2:
                return Strings.get(Strings.EXIT);
            case 3:
                return Strings.get(Strings.PAUSE);
            case 4:
                return Strings.get(Strings.BACK);
            case 5:
                return Strings.get(Strings.SELECT);
            default:
                return null;
        }
    }

    /** Draws one label on a dark box in the bottom-left or bottom-right corner. */
    private static void drawLabel(Graphics g, String s, boolean right) {
        if (s == null || s.length() == 0) {
            return;
        }
        int w = font.stringWidth(s) + 6;
        int h = font.getHeight() + 2;
        int x = right ? GameState.screenWidth - w : 0;
        int y = GameState.screenHeight - h;
        g.setColor(0x00102030);
        g.fillRect(x, y, w, h);
        g.setColor(0x00406080);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x00FFFFFF);
        g.drawString(s, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws icon 6 (up arrow) or 7 (down arrow), 9 pixels wide, at x, y. */
    public static void drawIcon(Graphics g, int icon, int x, int y) {
        if (icon == 6) {
            g.setColor(0x00FFFFFF);
            g.fillTriangle(x, y + 5, x + 8, y + 5, x + 4, y);
        } else if (icon == 7) {
            g.setColor(0x00FFFFFF);
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 5);
        }
    }
}
