package game;

import game.engine.SoftRenderer;

import java.util.Vector;

/**
 * A beam segment: it leaves a cell along a direction, walks over empty cells
 * until it meets a piece (its target) or leaves the board, grows to its
 * full length, and on arrival the target has acted on it. A trace (emit)
 * rebuilds every segment from the emitters that are on; segments that are
 * gone fade out. The beams are drawn as SoftRenderer's line list.
 * States: 1 growing, 3 arrived, 4 free, 5 fading.
 */
public final class Particle {

    /** Steps of the eight directions, 0 east, then clockwise. */
    public static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};
    /** Growth time per pixel and fade time, in milliseconds. */
    private static final int GROW_MS = 3, FADE_MS = 300;

    /** Milliseconds the traced beams still take to reach their ends; 0 shows them whole. */
    public static int delay;
    /** A trace is due at the next cell update. */
    public static boolean pending;

    private static Board board;
    private static Vector beams = new Vector(), fading = new Vector();
    /** Traced directions and colors, per cell. */
    private static boolean[] seen;
    /** Time since the trace and the time when every beam has arrived. */
    private static int clock, total;

    /** Start and end points, in board pixels, and the direction index. */
    public int x, y, targetX, targetY, angle, state, color;
    /** The beam ends at its target. */
    public boolean expired;
    public Cell from, target;
    private Particle parent;
    private int begin, end, fade;

    /** Empties the beams of the last board and asks for a trace. */
    public static void clear() {
        beams.removeAllElements();
        fading.removeAllElements();
        reset();
    }

    /** Asks for a trace, after a source was switched on or off. */
    public static void reset() {
        pending = true;
    }

    /** Traces a newly loaded level. */
    public static void start() {
        reset();
    }

    /** Traces every beam again from the emitters that are on. */
    public static void emit(Board b) {
        board = b;
        pending = false;
        Vector old = beams;
        beams = new Vector();
        for (int i = 0; i < 8 && trace(); i++) {
            beams.removeAllElements();
        }
        // A beam that was already whole takes no time to grow.
        int[] grow = new int[beams.size()];
        for (int i = 0; i < grow.length; i++) {
            Particle p = (Particle) beams.elementAt(i);
            grow[i] = p.matches(old) ? 0 : GROW_MS * (Math.abs(p.targetX - p.x) + Math.abs(p.targetY - p.y));
        }
        total = 0;
        for (int sweep = 0; sweep < 3; sweep++) {
            for (int i = 0; i < grow.length; i++) {
                Particle p = (Particle) beams.elementAt(i);
                p.begin = p.parent != null ? p.parent.end : p.from.kind == 4 ? arrival(p.from) : 0;
                p.end = p.begin + grow[i];
                total = Math.max(total, p.end);
            }
        }
        for (int i = 0; i < old.size(); i++) {
            Particle p = (Particle) old.elementAt(i);
            if (!p.matches(beams)) {
                p.state = 5;
                p.fade = FADE_MS;
                fading.addElement(p);
            }
        }
        delay = total;
    }

    /** One pass from the emitters and the mixers; true when a mixer's colors changed. */
    private static boolean trace() {
        seen = new boolean[Board.columns * Board.rows * 64];
        for (int c = 0; c < Board.columns; c++) {
            for (int r = 0; r < Board.rows; r++) {
                Cell cell = board.cells[c][r];
                // The level's own pieces join the board at the first trace.
                if (cell.fixed && cell.state == 0) {
                    cell.state = 1;
                }
                cell.output = cell.mix;
                cell.mix = 0;
                cell.source = null;
                for (int i = 0; cell.particles != null && i < cell.particles.length; i++) {
                    cell.particles[i] = null;
                }
            }
        }
        for (int c = 0; c < Board.columns; c++) {
            for (int r = 0; r < Board.rows; r++) {
                Cell cell = board.cells[c][r];
                if (cell.state != 0 && (cell.kind == 1 && cell.movable || cell.kind == 4 && cell.output != 0)) {
                    launch(cell, cell.rotation, cell.kind == 1 ? cell.color : cell.output | 0xff000000, null);
                }
            }
        }
        for (int i = 0; i < beams.size(); i++) {
            Particle p = (Particle) beams.elementAt(i);
            if (p.target != null) {
                p.target.arrive(p);
            }
        }
        boolean changed = false;
        for (int c = 0; c < Board.columns; c++) {
            for (int r = 0; r < Board.rows; r++) {
                Cell cell = board.cells[c][r];
                changed |= cell.kind == 4 && cell.mix != cell.output;
            }
        }
        return changed;
    }

    /** Sends a beam of a color from a cell along a direction, once per cell, direction and color. */
    static void launch(Cell from, int dir, int color, Particle parent) {
        int key = (((from.col * Board.rows + from.row) << 3) + dir << 3)
                + ((color >> 21 & 4) | (color >> 14 & 2) | (color >> 7 & 1));
        if (seen[key]) {
            return;
        }
        seen[key] = true;
        Particle p = new Particle();
        p.from = from;
        p.angle = dir;
        p.color = color;
        p.parent = parent;
        p.state = 1;
        int c = from.col;
        int r = from.row;
        do {
            c += DX[dir];
            r += DY[dir];
        } while (c >= 0 && c < Board.columns && r >= 0 && r < Board.rows
                && board.cells[c][r].state == 0 && !board.cells[c][r].fixed);
        if (c >= 0 && c < Board.columns && r >= 0 && r < Board.rows) {
            p.target = board.cells[c][r];
        }
        p.x = from.col * 12 + 6;
        p.y = from.row * 12 + 6;
        p.targetX = c * 12 + 6;
        p.targetY = r * 12 + 6;
        for (int i = 0; i < from.particles.length; i++) {
            if (from.particles[i] == null) {
                from.particles[i] = p;
                break;
            }
        }
        beams.addElement(p);
    }

    /** The time the last beam into a cell ends. */
    private static int arrival(Cell cell) {
        int t = 0;
        for (int i = 0; i < beams.size(); i++) {
            Particle p = (Particle) beams.elementAt(i);
            if (p.target == cell) {
                t = Math.max(t, p.end);
            }
        }
        return t;
    }

    /** True when an arrived beam of a list runs the same way in the same color. */
    private boolean matches(Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Particle p = (Particle) list.elementAt(i);
            if (p != this && p.state != 5 && p.x == x && p.y == y && p.targetX == targetX
                    && p.targetY == targetY && p.color == color && (p.state == 3 || list == beams)) {
                return true;
            }
        }
        return false;
    }

    /** Grows the beams and fades the old ones by dt milliseconds, and rebuilds the line list. */
    public static void update(int dt) {
        delay = Math.max(0, delay - dt);
        clock = total - delay;
        SoftRenderer.lines.removeAllElements();
        for (int i = fading.size() - 1; i >= 0; i--) {
            Particle p = (Particle) fading.elementAt(i);
            p.fade -= dt;
            if (p.fade <= 0) {
                p.state = 4;
                fading.removeElementAt(i);
            } else {
                p.line(1024, p.fade * 255 / FADE_MS);
            }
        }
        for (int i = 0; i < beams.size(); i++) {
            Particle p = (Particle) beams.elementAt(i);
            if (p.state != 1 && p.state != 3) {
                continue;
            }
            if (clock >= p.end && p.state == 1) {
                p.state = 3;
                // A bomb goes off when a beam reaches it, and the board is traced again.
                if (p.expired && p.target != null && p.target.kind == 13) {
                    p.target.state = 0;
                    p.target.fixed = false;
                    reset();
                }
            }
            if (p.state == 3 || clock > p.begin) {
                p.line(p.end > clock ? (clock - p.begin << 10) / (p.end - p.begin) : 1024, 255);
            }
        }
    }

    /** Adds the part of the beam grown so far (of 1024) to the line list, at a brightness of 255. */
    private void line(int part, int level) {
        int c = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            c |= ((color >> shift & 0xff) * level / 255) << shift;
        }
        SoftRenderer.addColorLine(x, y, x + ((targetX - x) * part >> 10), y + ((targetY - y) * part >> 10), 1, c);
    }
}
