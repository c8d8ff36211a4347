package game;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text on the MIDP system fonts, drawn on GameCanvas.buffer: single
 * strings with the game's anchors, word-wrapped blocks and scrolling text.
 */
public final class TextRenderer {

    /** Width of 'W' in the current font. */
    public static int charWidth;
    /** Height of the current font. */
    public static int fontHeight;
    /** Scroll position of the scrolling text in pixels << 10; negative starts below the box. */
    public static int scrollOffset;
    /** The text being scrolled. */
    public static String text = "";
    /** Set by callers when the scrolling text is finished. */
    public static boolean textDone;
    /** Whether the scrolling text may be moved by keys; kept for callers. */
    public static boolean scrollable;
    /** Left soft-key code shown while text scrolls; -1 is none. */
    public static int softKeyLabel = -1;

    /** Fonts by number: 0 large bold, 1 medium, 2 medium bold, 5 small. */
    private static final Font[] fonts = new Font[6];
    /** Number of the current font. */
    private static int fontIndex = -1;
    /** Current text colour. */
    private static int color = 0x00FFFFFF;
    /** Line alignment of wrapped text: 0 left, 1 centred. */
    private static int alignment;

    /** Last wrapped text, its width and font, and its lines. */
    private static String wrapText;
    private static int wrapWidth, wrapFont;
    private static Vector wrapLines = new Vector();

    /** Prepares and selects font n. */
    public static void init(int font) {
        setFont(font);
    }

    /** Returns font n, creating it on first use. */
    private static Font font(int n) {
        if (n < 0 || n >= fonts.length) {
            n = 1;
        }
        if (fonts[n] == null) {
            int style = Font.STYLE_PLAIN;
            int size = Font.SIZE_MEDIUM;
            if (n == 0) {
                style = Font.STYLE_BOLD;
                size = Font.SIZE_LARGE;
            } else if (n == 2) {
                style = Font.STYLE_BOLD;
            } else if (n == 5) {
                size = Font.SIZE_SMALL;
            }
            fonts[n] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        }
        return fonts[n];
    }

    /** Selects font n and updates charWidth and fontHeight. */
    public static void setFont(int n) {
        if (n < 0 || n >= fonts.length) {
            n = 1;
        }
        fontIndex = n;
        Font f = font(n);
        charWidth = f.charWidth('W');
        fontHeight = f.getHeight();
    }

    /** Returns the current font. */
    private static Font current() {
        if (fontIndex < 0) {
            setFont(1);
        }
        return font(fontIndex);
    }

    /** Sets the text colour: -1 white, 0 title colour, 1 menu colour. */
    public static void setStyle(int s) {
        if (s == 0) {
            color = 0x00FFD040;
        } else if (s == 1) {
            color = 0x00C8E8FF;
        } else {
            color = 0x00FFFFFF;
        }
    }

    /** Sets the line alignment of wrapped text: 0 left, 1 centred. */
    public static void setAlignment(int a) {
        alignment = a;
    }

    /** Draws the text with the given id; see drawString(String, ...). */
    public static void drawString(int id, int x, int y, int anchor) {
        drawString(Strings.get(id), x, y, anchor);
    }

    /**
     * Draws s at x, y. Anchor bits: 1 centred on x, 2 right-aligned to x,
     * 4 vertically centred on y; otherwise left/top.
     */
    public static void drawString(String s, int x, int y, int anchor) {
        if (GameCanvas.buffer == null || s == null) {
            return;
        }
        // Text is drawn whatever the clip, and leaves the clip reset.
        GameState.prepareFrame();
        draw(s, x, y, anchor);
    }

    private static void draw(String s, int x, int y, int anchor) {
        Graphics g = GameCanvas.buffer;
        Font f = current();
        if ((anchor & 1) != 0) {
            x -= f.stringWidth(s) >> 1;
        } else if ((anchor & 2) != 0) {
            x -= f.stringWidth(s);
        }
        if ((anchor & 4) != 0) {
            y -= f.getHeight() >> 1;
        }
        g.setFont(f);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Returns the width of s in the current font. */
    public static int textWidth(String s) {
        return s == null ? 0 : current().stringWidth(s);
    }

    /** Returns the height of one line in font n, with a small gap. */
    public static int lineHeight(int n) {
        return font(n).getHeight() + 2;
    }

    /** Returns the lines of s wrapped to width w in the current font. */
    private static Vector wrap(String s, int w) {
        if (s.equals(wrapText) && w == wrapWidth && fontIndex == wrapFont) {
            return wrapLines;
        }
        Font f = current();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int len = s.length();
        int i = 0;
        while (i <= len) {
            // Read the next word, up to a space, a newline or the end.
            int start = i;
            while (i < len && s.charAt(i) != ' ' && s.charAt(i) != '\n') {
                i++;
            }
            String word = s.substring(start, i);
            if (word.length() > 0) {
                if (line.length() > 0 && f.stringWidth(line.toString() + " " + word) > w) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            if (i >= len || s.charAt(i) == '\n') {
                if (line.length() > 0 || i < len) {
                    lines.addElement(line.toString());
                }
                line.setLength(0);
            }
            i++;
        }
        wrapText = s;
        wrapWidth = w;
        wrapFont = fontIndex;
        wrapLines = lines;
        return lines;
    }

    /**
     * Draws s word-wrapped to width w, starting offset pixels above y, and
     * only the lines inside y..y+h. Lines are centred when the alignment is 1
     * or the anchor has bit 1. Returns true when the whole text has scrolled
     * above the box.
     */
    public static boolean drawWrapped(String s, int x, int y, int w, int h, int offset, int anchor) {
        if (s == null) {
            s = "";
        }
        Vector lines = wrap(s, w);
        int lh = lineHeight(fontIndex);
        boolean centred = alignment == 1 || (anchor & 1) != 0;
        int ly = y - offset;
        for (int i = 0; i < lines.size(); i++, ly += lh) {
            if (ly + lh <= y || ly >= y + h) {
                continue;
            }
            String line = (String) lines.elementAt(i);
            draw(line, centred ? x + (w >> 1) : x, ly, centred ? 1 : 0);
        }
        GameState.prepareFrame();
        return offset > lines.size() * lh;
    }

    /** Draws s word-wrapped in the box, without scrolling. */
    public static void drawBlock(String s, int x, int y, int w, int h, int anchor) {
        drawWrapped(s, x, y, w, h, 0, anchor);
    }

    /**
     * Moves the scrolling text up by time * speed / 400 pixels (about 25
     * pixels a second at speed 10). When keys is true, up and down move it
     * back or forward by a line and are then cleared.
     */
    public static void scroll(int time, int speed, boolean keys) {
        if (time < 0) {
            time = 0;
        }
        if (time > 100) {
            time = 100;
        }
        scrollOffset += (time * speed << 10) / 400;
        if (keys) {
            int step = lineHeight(1) << 10;
            if (GameCanvas.isPressed(1)) {
                scrollOffset -= step;
            }
            if (GameCanvas.isPressed(2)) {
                scrollOffset += step;
            }
            GameCanvas.pressedKeys &= ~3;
        }
        if (scrollOffset < -(GameState.screenHeight << 10)) {
            scrollOffset = -(GameState.screenHeight << 10);
        }
    }
}
