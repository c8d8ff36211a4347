/*
 * Keeps a shared ARGB int array that line, blob and gradient routines draw into, and loads images
 * from a packed resource file. loadResources must run first: it fills the name and byte tables
 * that loadImage searches, and it is the only place that allocates pixels. Drawing routines write
 * through blendPixel, which takes 10-bit fixed-point coordinates and 0-1023 coverage, or through
 * plotPixel, which takes whole-pixel coordinates and the current colour's alpha. Both read the
 * colour state that setColor splits into channels, and each routine sets dirty and widens the
 * dirty rectangle through updateBounds. Per frame, clearBuffer zeroes the array and sets the
 * drawable size, then drawing runs, then flush sends only the dirty rectangle with one drawRGB
 * call. drawRotated and drawLines bypass the array and draw straight through Graphics.
 */
package game.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import game.GameCanvas;
import game.GameConstants;
import game.GameState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Software rasterizer that draws anti-aliased lines and soft shapes into an
 * ARGB int[] buffer, which is put on screen with a single drawRGB call.
 * Also loads images from the packed /res.dat resource.
 */
public final class SoftRenderer implements GameConstants {
    // Buffer
    public static int[] pixels;

    /**
     * Last valid index into pixels, set by loadResources. blendPixel and plotPixel drop any write
     * whose index falls outside 0..maxPixelIndex.
     */
    private static int maxPixelIndex;
    // Dirty region, in buffer pixels
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;

    // Tracks whether pixels have been written since last clear
    public static boolean dirty = false;
    // State (used by setColor and blending functions)
    public static int color = 0x00FF00FF;  // ARGB
    /**
     * These split channels are what the blend code reads, and setColor keeps them in step with
     * color. The default colour has alpha 0, so plotPixel draws nothing until setColor supplies a
     * nonzero alpha.
     */
    private static int currentAlpha = 0;     // 0-255
    private static int currentRed = 255;
    private static int currentGreen = 0;
    private static int currentBlue = 255;

    // Resource loading
    private static GameCanvas canvas;  // for resource stream access
    /**
     * Stays null if loading fails before the table is built, and loadImage then falls back to
     * separate .png files. Entries run parallel to resourceNames.
     */
    private static byte[][] resourceData;  // res.dat data, one entry per resource
    private static String[] resourceNames;  // resource names from res.dat

    // Line list, each entry int[]{x1, y1, x2, y2, colour}, drawn by drawLines or by the board
    public static Vector lines;

    static {
        lines = new Vector();
        // A huge minimum with a zero maximum is an empty rectangle, so the first updateBounds call
        // replaces both ends.
        dirtyMinX = 999999;
        dirtyMinY = 999999;
        dirtyMaxX = 0;
        dirtyMaxY = 0;
        dirty = false;
        color = 0x00FF00FF;
        currentAlpha = 0;
        currentRed = 255;
        currentGreen = 0;
        currentBlue = 255;
    }

    /**
     * Load all resources from /res.dat and allocates the pixel buffer.
     */
    public static void loadResources(GameCanvas gc) {
        // Kept so loadImage can still open single files through the canvas class when the packed
        // data is absent.
        canvas = gc;
        DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream("/res.dat"));

        try {
            // The entry count is one unsigned byte, so at most 255 entries. At end of stream
            // read() returns -1, the array allocation throws, and the empty catch swallows it.
            int count = dis.read();
            resourceNames = new String[count];
            int[] resourceLengths = new int[count];
            int[] offsets = new int[count];

            // Each header is a 4-byte name, a 4-byte length and a 4-byte offset, and all headers
            // come before any data. Data blocks are read one after another in table order and the
            // offsets are never used to seek, so blocks must be stored back to back in that order.
            byte[] name = new byte[4];
            for (int i = 0; i < count; i++) {
                dis.readFully(name);
                // The name bytes are decoded with the platform default charset.
                resourceNames[i] = new String(name);
                resourceLengths[i] = dis.readInt();
                offsets[i] = dis.readInt();
            }

            resourceData = new byte[count][];
            for (int i = 0; i < count; i++) {
                resourceData[i] = new byte[resourceLengths[i]];
                // A file that ends early throws here. The entries already filled stay usable, and
                // later ones remain null.
                dis.readFully(resourceData[i]);
            }
        } catch (Exception e) {
        }
        try {
            dis.close();
        } catch (Exception e) {
        }

        // The buffer is allocated outside the try, so it exists even when resource reading failed.
        // Its size comes from GameState's buffer size, not from the view size that clearBuffer
        // uses.
        pixels = new int[GameState.bufferWidth * GameState.bufferHeight];
        maxPixelIndex = pixels.length - 1;
    }

    /**
     * Loads a PNG image resource. A colorType above 0 swaps in the matching
     * extra palette stored in the file; 0 keeps the default palette.
     */
    public static final Image loadImage(String name, int colorType) {
        Image image = null;

        try {
            byte[] data = null;

            // With no packed data, the whole "/name.png" stream is copied into memory instead.
            if (resourceData == null) {
                InputStream in = canvas.getClass()
                        .getResourceAsStream("/" + name + ".png");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buf = new byte[1024];
                    // Copies 1024-byte chunks until read returns -1.
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                data = out.toByteArray();
            } else {
                // Linear search by name. The data == null test stops at the first match, so with
                // duplicate names the earliest entry wins.
                for (int i = 0; i < resourceData.length && data == null; i++) {
                    if (resourceNames[i].equals(name)) {
                        data = resourceData[i];
                    }
                }
            }

            image = null;
            if (data != null) {
                // Shifting by one lets 0 become -1, which keeps the stored palette; 1 becomes
                // index 0, the first extra palette. A missing name, a failed read or a createImage
                // error all end with null.
                data = filterPngChunks(data, colorType - 1);
                image = Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Rebuilds a PNG keeping only the IHDR, IDAT, tRNS and IEND chunks plus one palette:
     * the stored PLTE when colorType is negative, otherwise the extra palette chunk
     * for that index, written out as PLTE.
     */
    private static byte[] filterPngChunks(byte[] data, int colorType) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Write PNG signature (8 bytes)
            dos.write(data, 0, 8);
            // After the 8-byte signature, each loop pass begins with offset on a chunk's length
            // field.
            int offset = 8;

            int chunkTypeWithColor;
            do {
                // Chunk header: 4-byte length + 4-byte type
                int chunkLen = GameState.readInt(data, offset);
                offset += 4;
                chunkTypeWithColor = GameState.readInt(data, offset);

                // Extra palettes are told apart by a base type value plus the palette index. Index
                // 2, for example, matches base + 2. They are checked only when a palette was asked
                // for.
                if (chunkTypeWithColor == colorType + 1782666863 && colorType >= 0) {
                    // Write the extra palette as PLTE, then restore its type
                    GameState.writeInt(data, offset, 1347179589);
                    dos.write(data, offset - 4, chunkLen + 12); // length + type + data + CRC
                    GameState.writeInt(data, offset, colorType + 1782666863);
                } else if ((chunkTypeWithColor == 1347179589 && colorType < 0) ||
                        chunkTypeWithColor == 1229472850 ||
                        chunkTypeWithColor == 1229209940 ||
                        chunkTypeWithColor == 1951551059 ||
                        chunkTypeWithColor == 1229278788) {
                    dos.write(data, offset - 4, chunkLen + 12);
                }

                offset += chunkLen + 4; // type + data
                offset += 4; // CRC
            } while (chunkTypeWithColor != 1229278788);
        } catch (Exception e) {
        }

        return baos.toByteArray();
    }

    // -----------------------------------------------------------------------
    // Rotated drawing (direct Graphics calls)
    // -----------------------------------------------------------------------

    /**
     * Rotates an ARGB pixel buffer and draws it centred at (x, y)
     * directly with the canvas graphics.
     */
    public static void drawRotated(int[] buffer, int width, int height, int angle, int x, int y) {
        // The four corners of the unrotated image, in order top-left, top-right, bottom-left,
        // bottom-right.
        int[] px = new int[4];
        int[] py = new int[4];
        px[0] = 0;
        py[0] = 0;
        px[1] = width;
        py[1] = 0;
        px[2] = 0;
        py[2] = height;
        px[3] = width;
        py[3] = height;

        // The results are used with shifts by 10, so 1024 stands for 1.0.
        int cosA = MathUtil.cos(angle);
        int sinA = MathUtil.sin(angle);

        for (int i = 0; i <= 3; i++) {
            // Rotates each corner about the image's top-left corner.
            int rx = (px[i] * cosA >> 10) - (py[i] * sinA >> 10);
            int ry = (px[i] * sinA >> 10) + (py[i] * cosA >> 10);
            px[i] = rx;
            py[i] = ry;
        }

        // Every negative coordinate shifts all four corners by the same amount, and shifts only
        // ever add. After the loop no corner is negative and, if any shift happened, the smallest
        // coordinate is 0.
        for (int i = 0; i <= 3; i++) {
            if (px[i] < 0) {
                int shift = -px[i];
                px[0] += shift;
                px[1] += shift;
                px[2] += shift;
                px[3] += shift;
            }
            if (py[i] < 0) {
                int shift = -py[i];
                py[0] += shift;
                py[1] += shift;
                py[2] += shift;
                py[3] += shift;
            }
        }

        // The rectangle that holds the rotated image is the sum of the extents of the top edge and
        // the right edge. At angle 0 the corners are (0,0), (w,0), (0,h), (w,h), which gives w + 0
        // by 0 + h.
        int rotWidth = Math.abs(px[1] - px[0]) + Math.abs(px[3] - px[1]);
        int rotHeight = Math.abs(py[1] - py[0]) + Math.abs(py[3] - py[1]);
        int[] rotBuffer = new int[rotWidth * rotHeight];

        // The scan starts at the rotated bottom-left corner in fixed point. Each column steps by
        // (cos, sin), and each row moves by (sin, -cos) from there.
        int srcXFixed = px[2] << 10;
        int srcYFixed = py[2] << 10;

        for (int rowY = 0; rowY < height; rowY++) {
            int sx = srcXFixed;
            int sy = srcYFixed;
            for (int colX = 0; colX < width; colX++) {
                sx += cosA;
                sy += sinA;
                int srcIdx = colX + rowY * width;
                // Indices at either end of both arrays are skipped. The target check also keeps
                // dstIdx + 1 inside rotBuffer.
                if (srcIdx >= buffer.length - 1 || srcIdx <= 0) continue;
                int dstIdx = (sx >> 10) + (sy >> 10) * rotWidth;
                if (dstIdx >= rotBuffer.length - 1 || dstIdx <= 0) continue;
                rotBuffer[dstIdx] = buffer[srcIdx];
                // Each source pixel is also copied one to the right, covering single-pixel gaps
                // that rounding can leave between steps.
                rotBuffer[dstIdx + 1] = buffer[srcIdx];
            }
            srcXFixed += sinA;
            srcYFixed -= cosA;
        }

        // The graphics translation is removed for the call and restored afterwards, so later
        // drawing through GameCanvas.buffer is unaffected. Entries never written stay 0 and, with
        // processAlpha on, show as transparent.
        int tx = GameCanvas.buffer.getTranslateX();
        int ty = GameCanvas.buffer.getTranslateY();
        GameCanvas.buffer.translate(-tx, -ty);
        GameCanvas.buffer.drawRGB(rotBuffer, 0, rotWidth,
                x - (rotWidth >> 1) + tx, y - (rotHeight >> 1) + ty,
                rotWidth, rotHeight, true);
        GameCanvas.buffer.translate(tx, ty);
    }

    // -----------------------------------------------------------------------
    // Color + buffer management
    // -----------------------------------------------------------------------

    /** Queues a line in the current color. */
    public static final void addLine(int x1, int y1, int x2, int y2) {
        // The thickness of 1 passed here is not stored by addColorLine.
        addColorLine(x1, y1, x2, y2, 1, color);
    }

    /** Queues a line in the given color; the list holds one-pixel lines, so thickness is not kept. */
    public static final void addColorLine(int x1, int y1, int x2, int y2, int thickness, int c) {
        // Entries are appended in call order, and nothing in this class removes them.
        lines.addElement(new int[]{x1, y1, x2, y2, c});
    }

    /** Draws every queued line with the canvas graphics. */
    public static final void drawLines(Graphics g) {
        // Segments are drawn in insertion order. Each one sets its own colour, so g is left
        // holding the last segment's colour.
        for (int i = 0; i < lines.size(); i++) {
            int[] seg = (int[]) lines.elementAt(i);
            g.setColor(seg[4]);
            g.drawLine(seg[0], seg[1], seg[2], seg[3]);
        }
    }

    public static final void setColor(int c) {
        color = c;
        // The unsigned shift gives alpha in 0..255 even when the top bit is set. For example,
        // 0xB0FFFFFF gives alpha 176 and all channels 255.
        currentAlpha = c >>> 24;
        currentRed = (color >> 16) & 0xFF;
        currentGreen = (color >> 8) & 0xFF;
        currentBlue = color & 0xFF;
    }

    /**
     * Clears the pixel buffer if anything was drawn since the last clear,
     * resets the dirty region and refreshes the drawable area size.
     */
    public static final void clearBuffer() {
        // The drawable size used by plotSafe, drawLine and flush comes from the view size. The
        // array was sized from GameState's buffer size.
        bufferWidth = GameState.viewWidth;
        bufferHeight = GameState.viewHeight;
        // When nothing was drawn since the last clear, both the zero fill and the dirty-rectangle
        // reset are skipped.
        if (dirty) {
            int w = GameState.bufferWidth;
            int h = GameState.bufferHeight;
            dirtyMinX = 999999;
            dirtyMinY = 999999;
            dirtyMaxX = 0;
            dirtyMaxY = 0;
            int len = w * h;
            // Rounds down to a multiple of 32. For 1000 entries the unrolled loop clears 0..991
            // and the remainder loop clears 992..999.
            int unrolledLen = (len >> 5) << 5;
            // Unrolled fill
            for (int i = 0; i < unrolledLen; i += 32) {
                pixels[i] = 0;
                pixels[i + 1] = 0;
                pixels[i + 2] = 0;
                pixels[i + 3] = 0;
                pixels[i + 4] = 0;
                pixels[i + 5] = 0;
                pixels[i + 6] = 0;
                pixels[i + 7] = 0;
                pixels[i + 8] = 0;
                pixels[i + 9] = 0;
                pixels[i + 10] = 0;
                pixels[i + 11] = 0;
                pixels[i + 12] = 0;
                pixels[i + 13] = 0;
                pixels[i + 14] = 0;
                pixels[i + 15] = 0;
                pixels[i + 16] = 0;
                pixels[i + 17] = 0;
                pixels[i + 18] = 0;
                pixels[i + 19] = 0;
                pixels[i + 20] = 0;
                pixels[i + 21] = 0;
                pixels[i + 22] = 0;
                pixels[i + 23] = 0;
                pixels[i + 24] = 0;
                pixels[i + 25] = 0;
                pixels[i + 26] = 0;
                pixels[i + 27] = 0;
                pixels[i + 28] = 0;
                pixels[i + 29] = 0;
                pixels[i + 30] = 0;
                pixels[i + 31] = 0;
            }
            // Remainder
            for (int i = unrolledLen; i < len; i++) {
                pixels[i] = 0;
            }
            dirty = false;
        }
    }

    /**
     * Draws the dirty region of the buffer to screen as a single drawRGB call.
     */
    public static final void flush(Graphics g) {
        // Nothing is sent when nothing was drawn or when the buffer was never allocated.
        if (!dirty || pixels == null) return;

        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);

        // updateBounds receives unclamped endpoints, so the rectangle can reach past the drawable
        // area and is trimmed here.
        if (dirtyMinX < 0) dirtyMinX = 0;
        if (dirtyMinY < 0) dirtyMinY = 0;
        if (dirtyMaxX > bufferWidth - 1) dirtyMaxX = bufferWidth - 1;
        if (dirtyMaxY > bufferHeight - 1) dirtyMaxY = bufferHeight - 1;

        // The maxima are inclusive and become exclusive here. For minX 10 and maxX 19 the width is
        // 10. The clamp and increments write back to the fields themselves.
        dirtyMaxX++;
        dirtyMaxY++;
        // The start offset and scanline length both use bufferWidth. With processAlpha on, zero
        // pixels leave the screen underneath visible.
        g.drawRGB(pixels, dirtyMinY * bufferWidth + dirtyMinX, bufferWidth, dirtyMinX + tx, dirtyMinY + ty,
                dirtyMaxX - dirtyMinX, dirtyMaxY - dirtyMinY, true);

        g.translate(tx, ty);
    }

    // -----------------------------------------------------------------------
    // Pixel functions
    // -----------------------------------------------------------------------

    // Drawable area, refreshed on each clear
    private static int bufferWidth, bufferHeight;

    /**
     * Takes 10-bit fixed-point coordinates. Column 0 and row 0 are rejected along with anything at
     * or past the drawable size. bufferWidth and bufferHeight stay 0 until the first clearBuffer,
     * so before that every point is rejected.
     */
    private static void plotSafe(int x, int y, int alpha) {
        if (x >> 10 <= 0 || bufferWidth <= x >> 10) return;
        if (y >> 10 <= 0 || bufferHeight <= y >> 10) return;
        blendPixel(x, y, alpha);
    }

    /**
     * Coordinates are 10-bit fixed point, and alpha is coverage in 0..1023.
     */
    private static void blendPixel(int x, int y, int alpha) {
        // Coverage is clamped, then scaled to 0..255. For example, 1023 gives 255 and 600 gives
        // 150. Any value below 4, or negative, becomes 0 and nothing is drawn.
        if (alpha > 1023) alpha = 1023;
        alpha = alpha >> 2; // 0-1023 -> 0-255
        if (alpha <= 0) return;

        // Row stride of 352 pixels, coordinates in 10-bit fixed point
        int index = ((y << 8) + (y << 5) + (y << 6)) + x;
        // Shifting the whole sum turns fixed point into an index. With a row aligned to whole
        // pixels, x = 5*1024+300 and y = 2*1024 give (704*1024+5420)>>10 = 709.
        index = index >> 10;
        if (index < 0 || index > maxPixelIndex) return;

        int src = pixels[index];
        // A pixel that is exactly 0 takes the current RGB with the new coverage as its alpha,
        // ignoring currentAlpha.
        if (src == 0) {
            pixels[index] = (alpha << 24) | (color & 0x00FFFFFF);
        } else {
            int srcAlpha = src >>> 24;
            int srcRed = (src >> 16) & 0xFF;
            int srcGreen = (src >> 8) & 0xFF;
            int srcBlue = src & 0xFF;

            int ar, nRed, nGreen, nBlue;
            // Otherwise the colours are added: the weaker layer's channels are scaled by the ratio
            // of its alpha to the stronger one's. With a source of alpha 200 and red 100, a new
            // alpha of 100 and currentRed 255, ar = 200 + (55*100>>8) = 221 and red = 100 +
            // 25500/200 = 227. Neither divisor can be 0, because alpha is at least 1 here.
            if (srcAlpha > alpha) {
                ar = srcAlpha + (((255 - srcAlpha) * alpha) >> 8);
                nRed = srcRed + currentRed * alpha / srcAlpha;
                nGreen = srcGreen + currentGreen * alpha / srcAlpha;
                nBlue = srcBlue + currentBlue * alpha / srcAlpha;
            } else {
                ar = alpha + (((255 - alpha) * srcAlpha) >> 8);
                nRed = currentRed + srcRed * srcAlpha / alpha;
                nGreen = currentGreen + srcGreen * srcAlpha / alpha;
                nBlue = currentBlue + srcBlue * srcAlpha / alpha;
            }

            // Additive sums can pass 255, so each channel is capped.
            if (ar > 255) ar = 255;
            if (nRed > 255) nRed = 255;
            if (nGreen > 255) nGreen = 255;
            if (nBlue > 255) nBlue = 255;
            pixels[index] = (ar << 24) | (nRed << 16) | (nGreen << 8) | nBlue;
        }
    }

    /**
     * Takes whole-pixel coordinates and the alpha of the current colour. Only the final index is
     * checked against the array.
     */
    private static void plotPixel(int x, int y) {
        if (currentAlpha == 0) return;
        // Row stride of 352 pixels
        int index = ((y << 8) + (y << 5) + (y << 6)) + x;
        if (index < 0 || index > maxPixelIndex) return;

        int src = pixels[index];
        // An empty pixel takes the current colour exactly, and any other pixel is mixed by the
        // same rule as blendPixel. currentAlpha is nonzero here, so the divisions are defined.
        if (src == 0) {
            pixels[index] = color;
        } else {
            int srcAlpha = src >>> 24;
            int srcRed = (src >> 16) & 0xFF;
            int srcGreen = (src >> 8) & 0xFF;
            int srcBlue = src & 0xFF;

            int ar, nRed, nGreen, nBlue;
            if (srcAlpha > currentAlpha) {
                ar = srcAlpha + (((255 - srcAlpha) * currentAlpha) >> 8);
                nRed = srcRed + currentRed * currentAlpha / srcAlpha;
                nGreen = srcGreen + currentGreen * currentAlpha / srcAlpha;
                nBlue = srcBlue + currentBlue * currentAlpha / srcAlpha;
            } else {
                ar = currentAlpha + (((255 - currentAlpha) * srcAlpha) >> 8);
                nRed = currentRed + srcRed * srcAlpha / currentAlpha;
                nGreen = currentGreen + srcGreen * srcAlpha / currentAlpha;
                nBlue = currentBlue + srcBlue * srcAlpha / currentAlpha;
            }

            if (ar > 255) ar = 255;
            if (nRed > 255) nRed = 255;
            if (nGreen > 255) nGreen = 255;
            if (nBlue > 255) nBlue = 255;
            pixels[index] = (ar << 24) | (nRed << 16) | (nGreen << 8) | nBlue;
        }
    }

    // -----------------------------------------------------------------------
    // Line drawing
    // -----------------------------------------------------------------------

    /**
     * Anti-aliased line between two pixel positions, clamped to the buffer.
     * The line fades out towards (x2, y2); very short lines are skipped.
     */
    public static final void drawLine(int x1, int y1, int x2, int y2) {
        // The dirty rectangle grows with the unclamped endpoints, before the clamp below.
        updateBounds(x1, y1);
        updateBounds(x2, y2);

        // Clamp to buffer bounds
        if (x1 < 0) x1 = 0;
        if (x2 < 0) x2 = 0;
        if (x1 > bufferWidth) x1 = bufferWidth;
        if (x2 > bufferWidth) x2 = bufferWidth;
        if (y1 < 0) y1 = 0;
        if (y2 < 0) y2 = 0;
        if (y1 > bufferHeight) y1 = bufferHeight;
        if (y2 > bufferHeight) y2 = bufferHeight;

        // Scale to fixed-point
        int fx = x1 << 10;
        int fy = y1 << 10;
        int fx2 = x2 << 10;
        int fy2 = y2 << 10;
        int dx = fx2 - fx;
        int dy = fy2 - fy;

        // Don't draw tiny segments
        if (Math.abs(dx) < 1025 && Math.abs(dy) < 1025)
            return;

        dirty = true;

        if (Math.abs(dx) > Math.abs(dy)) {
            // Horizontal-ish line: scan along X
            boolean swapped = false;
            // For a right-to-left line the scan runs from the end point, and swapped reverses the
            // fade below.
            if (fx2 < fx) {
                int tmp = fx;
                fx = fx2;
                fx2 = tmp;
                fy = fy2;
                swapped = true;
            }

            if (dx != 0) {
                int slope = (dy << 10) / dx;
                // Half a pixel (512) is added before alignDown so the scan start is taken from the
                // pixel centre.
                int cellStart = MathUtil.alignDown(fx + 512);
                // The scan begins one column after cellStart, so y starts one slope step past the
                // line's height at cellStart.
                int y = fy + (slope * (cellStart - fx) >> 10) + slope;
                int endX = MathUtil.alignDown(fx2 + 512);

                // t is subtracted from both coverages and grows by inc each column, so the line
                // fades towards (x2, y2). For a span of 8 pixels, inc is 128. On swapped lines inc
                // comes out negative and t falls from 1024 instead.
                int t;
                int inc;
                if (swapped) {
                    t = 1024;
                    inc = 1024 / (cellStart - endX >> 10);
                } else {
                    t = 0;
                    inc = 1024 / (endX - cellStart >> 10);
                }
                // The first and last pixel cells are not plotted. From x 10 to 20 the loop covers
                // columns 11 to 18.
                int lastX = endX - 1024;
                for (int x = cellStart + 1024; x < lastX; x += 1024) {
                    // The two rows around y share the coverage by its fraction: a fraction of 256
                    // gives 767 to the upper row and 256 to the lower, each minus t.
                    int row = y - (y & 0x3FF);
                    int frac = y & 0x3FF;
                    blendPixel(x, row, 1023 - frac - t);
                    blendPixel(x, row + 1024, frac - t);
                    t += inc;
                    y += slope;
                }
                return;
            }
            return;
        }

        // Vertical-ish line: scan along Y
        boolean swapped = false;
        // The same scheme as the horizontal case, with the axes exchanged.
        if (fy2 < fy) {
            fx = fx2;
            int tmp = fy;
            fy = fy2;
            fy2 = tmp;
            swapped = true;
        }

        if (dy != 0) {
            int slope = (dx << 10) / dy;
            int cellStart = MathUtil.alignDown(fy + 512);
            int x = fx + (slope * (cellStart - fy) >> 10) + slope;
            int endY = MathUtil.alignDown(fy2 + 512);

            int t;
            int inc;
            if (swapped) {
                t = 1024;
                inc = 1024 / (cellStart - endY >> 10);
            } else {
                t = 0;
                inc = 1024 / (endY - cellStart >> 10);
            }
            int lastY = endY - 1024;
            for (int y = cellStart + 1024; y < lastY; y += 1024) {
                int col = x - (x & 0x3FF);
                int frac = x & 0x3FF;
                blendPixel(col + 1024, y, frac - t);
                blendPixel(col, y, 1023 - frac - t);
                t += inc;
                x += slope;
            }
            return;
        }
    }

    /**
     * Anti-aliased line between two pixel positions; points are bounds-checked
     * per pixel when an endpoint lies near or outside the screen edge.
     */
    public static final void drawSmoothLine(int x1, int y1, int x2, int y2) {
        updateBounds(x1, y1);
        updateBounds(x2, y2);

        boolean clipped = false;
        // Endpoints within one pixel of the screen edge, or beyond it, make every plot go through
        // plotSafe's range checks. Other lines rely only on blendPixel's index check.
        if (x1 < 1 || x2 < 1 || x1 > GameConstants.screenWidth - 1 || x2 > GameConstants.screenWidth - 1) clipped = true;
        if (y1 < 1 || y2 < 1 || y1 > GameConstants.screenHeight - 1 || y2 > GameConstants.screenHeight - 1) clipped = true;

        int fx1 = x1 << 10;
        int fy1 = y1 << 10;
        int fx2 = x2 << 10;
        int fy2 = y2 << 10;
        int dx = fx2 - fx1;
        int dy = fy2 - fy1;

        // Because the deltas are whole pixels times 1024, this test matches the one in drawLine.
        // There is no fade here, so direction does not matter beyond the swap.
        if (Math.abs(dx) <= 1024 && Math.abs(dy) <= 1024)
            return;

        dirty = true;

        if (Math.abs(dx) > Math.abs(dy)) {
            if (fx2 < fx1) {
                int tmp = fx1;
                fx1 = fx2;
                fx2 = tmp;
                fy1 = fy2;
            }
            int slope = 0;
            if (dx != 0) {
                slope = (dy << 10) / dx;
            }
            int cellStart = MathUtil.alignDown(fx1 + 512);
            int y = fy1 + (slope * (cellStart - fx1) >> 10) + slope;
            int endX = MathUtil.alignDown(fx2 + 512);
            // As in drawLine, the first and last cells are not plotted. The rows on either side of
            // y receive the inverse and direct fraction as coverage.
            for (int x = cellStart + 1024; x < endX - 1024; x += 1024) {
                if (clipped) {
                    plotSafe(x, MathUtil.alignDown(y), MathUtil.inverseFraction(y));
                    plotSafe(x, MathUtil.alignDown(y) + 1024, MathUtil.fraction(y));
                } else {
                    blendPixel(x, MathUtil.alignDown(y), MathUtil.inverseFraction(y));
                    blendPixel(x, MathUtil.alignDown(y) + 1024, MathUtil.fraction(y));
                }
                y = y + slope;
            }
            return;
        }

        // The vertical-ish case steps along y and splits coverage between the two columns around
        // x.
        if (fy2 < fy1) {
            fx1 = fx2;
            int tmp = fy1;
            fy1 = fy2;
            fy2 = tmp;
        }
        int slope = 0;
        if (dy != 0) {
            slope = (dx << 10) / dy;
        }
        int cellStart = MathUtil.alignDown(fy1 + 512);
        int x = fx1 + (slope * (cellStart - fy1) >> 10) + slope;
        int endY = MathUtil.alignDown(fy2 + 512);
        for (int y = cellStart + 1024; y < endY - 1024; y += 1024) {
            if (clipped) {
                plotSafe(MathUtil.alignDown(x) + 1024, y, MathUtil.fraction(x));
                plotSafe(MathUtil.alignDown(x), y, MathUtil.inverseFraction(x));
            } else {
                blendPixel(MathUtil.alignDown(x) + 1024, y, MathUtil.fraction(x));
                blendPixel(MathUtil.alignDown(x), y, MathUtil.inverseFraction(x));
            }
            x = x + slope;
        }
    }

    // -----------------------------------------------------------------------
    // Bounds tracking
    // -----------------------------------------------------------------------

    private static void updateBounds(int x, int y) {
        // The rectangle only ever grows here. It is reset to empty only by clearBuffer.
        if (x < dirtyMinX) dirtyMinX = x;
        if (y < dirtyMinY) dirtyMinY = y;
        if (x > dirtyMaxX) dirtyMaxX = x;
        if (y > dirtyMaxY) dirtyMaxY = y;
    }

    // -----------------------------------------------------------------------
    // Stepped line (used to build thick lines)
    // -----------------------------------------------------------------------

    /**
     * Aliased line in the current color; with stitch set, an extra pixel is
     * plotted at each step so neighbouring lines leave no gaps.
     */
    private static void drawLineSteps(int ox, int oy, int dx, int dy, boolean stitch) {
        // dx and dy are the end point, not a difference. The line is stepped one pixel per column
        // in integer coordinates through plotPixel.
        updateBounds(ox, oy);
        updateBounds(dx, dy);
        dirty = true;
        int x1 = ox;
        int y1 = oy;
        int x2 = dx;
        int y2 = dy;
        // Steep lines are handled with x and y exchanged, then exchanged back at each plot.
        boolean steep = Math.abs(dy - oy) > Math.abs(dx - ox);
        if (steep) {
            int tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }
        // After this swap x1 <= x2, so the loop always runs left to right.
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        int dpx = x2 - x1;
        int dpy = Math.abs(y2 - y1);
        int accum = 0;
        // inc is the minor-axis slope in 1/1024 pixel. Start and end must differ on the major
        // axis, otherwise this division throws ArithmeticException.
        int inc = (dpy << 10) / dpx;
        int py = y1;

        int ystep = y1 < y2 ? 1 : -1;

        // x2 is excluded, so the end pixel itself is not plotted.
        for (int px = x1; px < x2; px++) {
            accum = accum + inc;
            if (steep) {
                plotPixel(py, px);
            } else {
                plotPixel(px, py);
            }
            // The minor coordinate steps once the error passes half a pixel. With a slope of one
            // half (inc 512) it steps on the first column, then every second column.
            if (accum >= 512) {
                int sx = px;
                int sy = py;
                // The stitch pixel fills the corner of a diagonal step. When y falls it is the
                // next row in the same column; otherwise it is the next column in the same row.
                if (stitch) {
                    if (x1 > x2) {
                        if (y1 <= y2) {
                            sy = sy - ystep;
                        } else {
                            sx = sx + 1;
                        }
                    } else {
                        if (y1 > y2) {
                            sy = sy + ystep;
                        } else {
                            sx = sx + 1;
                        }
                    }
                    if (steep) {
                        plotPixel(sy, sx);
                    } else {
                        plotPixel(sx, sy);
                    }
                }
                py = py + ystep;
                accum = accum - 1024;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Soft blob
    // -----------------------------------------------------------------------

    /**
     * Soft blob whose alpha falls off linearly towards its edges.
     * Nothing is drawn if it would touch the buffer border.
     */
    public static final void fillSoftCircle(int cx, int cy, int radius) {
        // The whole square must lie strictly inside the drawable area, or nothing is drawn at all.
        int diameter = radius << 1;
        if (cx - radius <= 0) return;
        if (cy - radius <= 0) return;
        if (cx - radius + diameter >= bufferWidth - 1) return;
        if (cy - radius + diameter >= bufferHeight - 1) return;
        updateBounds(cx - radius, cy - radius);
        updateBounds(cx - radius + diameter, cy - radius + diameter);
        dirty = true;

        int fx, fy, fa;
        for (int ix = diameter; --ix >= 0; ) {
            // The weight rises linearly from 0 at the edge to 1024 at the centre, then falls. With
            // radius 4, columns 0, 2, 4 and 6 weigh 0, 512, 1024 and 512.
            if (ix < radius) {
                fx = (ix << 10) / radius;
            } else {
                fx = 1024 - ((ix - radius << 10) / radius);
            }
            // + binds tighter than <<, so this is the absolute column shifted into fixed point.
            int pxx = cx - radius + ix << 10;
            for (int iy = diameter; --iy >= 0; ) {
                if (iy < radius) {
                    fy = (iy << 10) / radius;
                } else {
                    fy = 1024 - ((iy - radius << 10) / radius);
                }
                // Multiplying the two tent weights fades the corners most. At column 2 and row 2
                // with radius 4 the coverage is 256, which blendPixel turns into alpha 64.
                fa = fx * fy >> 10;
                blendPixel(pxx, cy - radius + iy << 10, fa);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Thick line with alpha gradient across its width
    // -----------------------------------------------------------------------

    public static final void drawGradientLine(int x1, int y1, int x2, int y2, int thickness, int argb2, int argb1) {
        // Draws a thick band as parallel one-pixel lines, one from each pixel of a cross segment
        // through (x1, y1). The edges of the band take argb1's alpha and the middle takes argb2's,
        // and the colour comes from argb1. Thickness is at least 4.
        if (thickness < 4) thickness = 4;
        int dpx = x2 - x1;
        int dpy = y2 - y1;
        if (dpx == 0 && dpy == 0) return;

        // Direction perpendicular to the line, in degrees
        int angle = MathUtil.atan2Approx(dpx, dpy);
        // The existing comment explains the purpose. The result is then wrapped into 0..359.
        angle = (angle + 1608) * 180 / 3217;
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        // The offsets are half the thickness in the same 10-bit scale as the shifted start point.
        // With thickness 10 and cos 1024, offsetX is 5120, which is 5 pixels.
        int offsetX = MathUtil.cos(angle) * (thickness >> 1);
        int offsetY = MathUtil.sin(angle) * (thickness >> 1);
        // Segment across the start point; one line of the full length is drawn from each of its pixels
        int startX = x1 << 10;
        int startY = y1 << 10;
        x1 = startX - offsetX >> 10;
        y1 = startY - offsetY >> 10;
        x2 = startX + offsetX >> 10;
        y2 = startY + offsetY >> 10;

        // The cross segment is put into x-major, left-to-right form, so px below walks across the
        // band.
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        if (steep) {
            int tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        int dpx2 = x2 - x1;
        int dpy2 = Math.abs(y2 - y1);
        int accum = 0;
        int inc = (dpy2 << 10) / dpx2;
        int py = y1;
        int ystep = y1 < y2 ? 1 : -1;

        int total = x2 - x1;
        // total is made odd. For example, 10 becomes 11, which gives t = 5 at the start.
        if ((total & 1) == 0) total++;

        int alphaStart = argb2 >>> 24 << 10;
        int alphaEnd = argb1 >>> 24 << 10;
        // Green channel dimmed to 220/256
        int rgbStart = argb1 & ~0xFF00 | (argb1 >> 8 & 0xFF) * 220 >> 8 << 8;
        int t = total >> 1;
        // t counts distance from the band's middle. When t = total/2 the alpha equals alphaEnd,
        // and when t = 0 it equals alphaStart.
        int alphaInc = (alphaEnd - alphaStart) / t;
        dirty = true;
        boolean stitch = false;

        for (int px = x1; px < x2; px++) {
            // The two outermost lines use argb1's own alpha through rgbStart.
            if (px == x1 || px == x2 - 1) {
                setColor(rgbStart);
            } else {
                currentAlpha = alphaStart + alphaInc * t >> 10;
                if (currentAlpha > 255) currentAlpha = 255;
                if (currentAlpha < 0) currentAlpha = 0;
                setColor((currentAlpha << 24) | (rgbStart & 0x00FFFFFF));
            }

            // t falls until px is within half the span of x2, and after that it rises again. The
            // clamp keeps it from going below 0.
            if (Math.abs(x2 - px) > total >> 1) {
                t--;
                if (t == -1) t = 0;
            } else {
                t++;
            }

            // dpx and dpy still hold the drawn line's own deltas from the top of the method, so
            // each parallel line spans the full length. For steep bands the coordinates are
            // exchanged back.
            if (steep) {
                drawLineSteps(py, px, py + dpx, px + dpy, stitch);
            } else {
                drawLineSteps(px, py, px + dpx, py + dpy, stitch);
            }

            // Highlight along the middle of the line
            if (Math.abs(x2 - px) == total >> 1) {
                setColor(0xB0FFFFFF); // translucent white
                int off = 0;
                if (stitch) off = 1;
                if (steep) {
                    drawLineSteps(py, px - off, py + dpx, px + dpy - off, true);
                } else {
                    drawLineSteps(px - off, py, px + dpx - off, py + dpy, true);
                }
            }

            // The stitch flag lags one pass: the line drawn right after the band steps diagonally
            // gets stitch pixels, so no gaps open between neighbouring lines.
            stitch = false;
            accum = accum + inc;
            if (accum >= 512) {
                py += ystep;
                accum -= 1024;
                stitch = true;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Thick line with color gradient across its width
    // -----------------------------------------------------------------------

    public static final void drawColorGradientLine(int x1, int y1, int x2, int y2, int thickness, int argb1, int argb2) {
        // Same band geometry as drawGradientLine, but all four channels move from argb1 in the
        // middle of the band to argb2 at its edges. The outermost lines use argb2 exactly.
        if (thickness < 4) thickness = 4;
        int dpx = x2 - x1;
        int dpy = y2 - y1;
        if (dpx == 0 && dpy == 0) return;

        // Direction perpendicular to the line, in degrees
        int angle = MathUtil.atan2Approx(dpx, dpy);
        angle = (angle + 1608) * 180 / 3217;
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        int offsetX = MathUtil.cos(angle) * (thickness >> 1);
        int offsetY = MathUtil.sin(angle) * (thickness >> 1);
        // Segment across the start point; one line of the full length is drawn from each of its pixels
        int startX = x1 << 10;
        int startY = y1 << 10;
        x1 = startX - offsetX >> 10;
        y1 = startY - offsetY >> 10;
        x2 = startX + offsetX >> 10;
        y2 = startY + offsetY >> 10;

        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        if (steep) {
            int tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        int dpx2 = x2 - x1;
        int dpy2 = Math.abs(y2 - y1);
        int accum = 0;
        int inc = (dpy2 << 10) / dpx2;
        int py = y1;
        int ystep = y1 < y2 ? 1 : -1;

        int total = x2 - x1;
        // Unlike drawGradientLine, total is made even here.
        if ((total & 1) != 0) total++;

        // Channels are scaled by 1024 so each step keeps its fraction. With red going from 0 to
        // 255 and t = 5, rInc is 52224, which is 51 per step.
        int a1 = argb1 >>> 24 << 10;
        int r1 = (argb1 >> 16 & 0xFF) << 10;
        int g1 = (argb1 >> 8 & 0xFF) << 10;
        int b1 = (argb1 & 0xFF) << 10;
        int a2 = argb2 >>> 24 << 10;
        int r2 = (argb2 >> 16 & 0xFF) << 10;
        int g2 = (argb2 >> 8 & 0xFF) << 10;
        int b2 = (argb2 & 0xFF) << 10;
        int t = total >> 1;
        int aInc = (a2 - a1) / t;
        int rInc = (r2 - r1) / t;
        int gInc = (g2 - g1) / t;
        int bInc = (b2 - b1) / t;

        dirty = true;
        boolean stitch = false;

        for (int px = x1; px < x2; px++) {
            if (px == x1 || px == x2 - 1) {
                setColor(argb2);
            } else {
                int ar = a1 + aInc * t;
                int cr = r1 + rInc * t;
                int cg = g1 + gInc * t;
                int cb = b1 + bInc * t;
                // Only an upper cap is applied. It keeps each channel at most 255 after the shift
                // by 10.
                if (ar > 261120) ar = 261120;
                if (cr > 261120) cr = 261120;
                if (cg > 261120) cg = 261120;
                if (cb > 261120) cb = 261120;
                currentAlpha = ar >> 10;
                currentRed = cr >> 10;
                currentGreen = cg >> 10;
                currentBlue = cb >> 10;
                // color is assembled directly because the channel fields plotPixel reads were
                // already set just above.
                color = (currentAlpha << 24) | (currentRed << 16) | (currentGreen << 8) | currentBlue;
            }

            if (Math.abs(x2 - px) > total >> 1) {
                t--;
                if (t == -1) t = 0;
            } else {
                t++;
            }

            if (steep) {
                drawLineSteps(py, px, py + dpx, px + dpy, stitch);
            } else {
                drawLineSteps(px, py, px + dpx, py + dpy, stitch);
            }

            stitch = false;
            accum = accum + inc;
            if (accum >= 512) {
                py += ystep;
                accum -= 1024;
                stitch = true;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Hue / saturation / lightness (10-bit fixed point) to opaque RGB
    // -----------------------------------------------------------------------

    public static int hsvToRgb(int h, int s, int v) {
        // Inputs use 1024 as 1.0. When C is not positive the result is grey at level v.
        int r = v, g = v, b = v;
        // C is the largest channel. With v = 512 and s = 1024, C = 512*2048>>10 = 1024.
        int C = v <= 512 ? v * (s + 1024) >> 10 : (v + s) - (v * s >> 10);

        if (C > 0) {
            // m is the smallest channel, 2v - C. For the example above it is 0.
            int m = v + v - C;
            // x is (C - m)/C in fixed point, so f comes to (C - m) times the hue's fraction within
            // its sector. N rises from m and p falls from C by that amount.
            int x = (C - m << 10) / C;

            // Multiplying by 6 places the hue in one of six sectors, chosen by the whole part
            // below. A hue of 1024 or more falls outside cases 0 to 5 and keeps the grey values.
            h = h * 6;
            int h1 = MathUtil.alignDown(h);
            int f = (C * x >> 10) * (h - h1) >> 10;
            int N = m + f;
            int p = C - f;
            switch (h1 >> 10) {
                case 0:
                    r = C;
                    g = N;
                    b = m;
                    break;
                case 1:
                    r = p;
                    g = C;
                    b = m;
                    break;
                case 2:
                    r = m;
                    g = C;
                    b = N;
                    break;
                case 3:
                    r = m;
                    g = p;
                    b = C;
                    break;
                case 4:
                    r = N;
                    g = m;
                    b = C;
                    break;
                case 5:
                    r = C;
                    g = m;
                    b = p;
                    break;
            }
        }
        // Converts from 0..1024 to 0..255. For example, 1024 gives 255 and 512 gives 127, and the
        // caps catch anything above.
        r = r * 255 >> 10;
        g = g * 255 >> 10;
        b = b * 255 >> 10;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        // The result always has full alpha.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

}
