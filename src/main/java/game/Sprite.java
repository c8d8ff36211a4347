package game;

import game.engine.SoftRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames laid side by side, each as wide as the image is
 * high (or one frame when the width is no multiple of the height). Frame set
 * s starts at frame s; its animation runs through the frames in turn. Frames
 * are drawn centred on the given point, and leave the clip reset.
 */
public final class Sprite {

    /** Milliseconds a frame shows in an animation. */
    private static final int FRAME_MS = 200;

    private Image image;
    public int[] frameWidths, frameHeights;

    /** Loads the image of that name; a missing image gives a sprite that draws nothing. */
    public static Sprite load(String name) {
        Sprite sprite = new Sprite();
        sprite.image = SoftRenderer.loadImage(name, 0);
        int w = sprite.image == null ? 1 : sprite.image.getWidth();
        int h = sprite.image == null ? 1 : sprite.image.getHeight();
        int count = w % h == 0 ? w / h : 1;
        sprite.frameWidths = new int[count];
        sprite.frameHeights = new int[count];
        for (int i = 0; i < count; i++) {
            sprite.frameWidths[i] = w / count;
            sprite.frameHeights[i] = h;
        }
        return sprite;
    }

    /** The frame of a set's animation shown at a time, in milliseconds. */
    public int frameAt(int set, int time) {
        return time / FRAME_MS % frameWidths.length;
    }

    /** Draws the first frame of a set. */
    public void draw(Graphics g, int x, int y, int set) {
        drawFrame(g, x, y, set, 0);
    }

    /** Draws a frame of a set. */
    public void draw(Graphics g, int x, int y, int set, int frame) {
        drawFrame(g, x, y, set, frame);
    }

    /** Draws a frame of a set. */
    public void drawFrame(Graphics g, int x, int y, int set, int frame) {
        drawFrame(g, x, y, set + frame);
    }

    /** Draws a frame by its index. */
    public void drawFrame(Graphics g, int x, int y, int frame) {
        if (image == null) {
            return;
        }
        frame %= frameWidths.length;
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        g.setClip(x - (w >> 1), y - (h >> 1), w, h);
        g.drawImage(image, x - (w >> 1) - frame * w, y - (h >> 1), Graphics.TOP | Graphics.LEFT);
        GameState.prepareFrame();
    }
}
