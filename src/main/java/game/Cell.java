package game;

import game.engine.MathUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A board cell: empty (state 0) or holding a piece of a kind, facing one of
 * eight directions (0 east, then clockwise in 45 degree steps). Beams that
 * arrive at a piece are handed to arrive, which applies the kind's rule:
 * 0 blocker, 1 emitter, 2 mirror, 3 double mirror, 4 mixer, 5 splitter,
 * 6 X fork, 7 Y fork, 8 three-way Y fork, 9 T fork, 10 side fork, 11 prism,
 * 12 target, 13 bomb, 14 one-way.
 */
public class Cell {

    /** Output directions of the forks, relative to their facing. */
    private static final int[][] FORKS = {{1, 3, 5, 7}, {-1, 1}, {-1, 0, 1}, {-2, 2}, {0, 2}};

    public Board board;
    public int col, row, kind, rotation, variant, color, state, occupied, spriteIndex;
    /** An emitter is on while movable; the level's own pieces are fixed. */
    public boolean movable = true, fixed;
    /** Beams leaving this cell. */
    public Particle[] particles;
    /** A target's beam of its own color; the colors a mixer takes in this trace and sends out. */
    public Particle source;
    public int mix, output;
    private int reload;

    /** Creates an empty cell. */
    public Cell() {
    }

    /** Creates a piece of a kind on a cell. */
    public Cell(Board board, int kind, int rotation, int col, int row) {
        this.board = board;
        this.kind = kind;
        this.rotation = rotation;
        this.col = col;
        this.row = row;
        spriteIndex = kind;
        state = 1;
        occupied = 1;
        particles = new Particle[4];
    }

    /** Builds the cell for a kind: blockers and bombs animate. */
    public static Cell create(Board board, int kind, int rotation, int col, int row) {
        if (kind == 0 || kind == 13) {
            return new AnimatedTile(board, kind, rotation, col, row);
        }
        return new Cell(board, kind, rotation, col, row);
    }

    /** Runs a pending trace; an emitter that is on asks for one while it has no beam, and sparkles. */
    public void update(int dt) {
        if (kind == 1 && movable) {
            if (particles[0] == null || particles[0].state >= 4) {
                Particle.reset();
            } else if ((reload -= dt) < 0) {
                reload = MathUtil.randomRange(50, 200);
                Board.addParticle(particles[0]);
            }
        }
        if (Particle.pending) {
            Particle.emit(board);
        }
    }

    /** Applies this kind's rule to a beam p that reached the cell. */
    public void arrive(Particle p) {
        int d = p.angle;
        int reflected = 2 * rotation + 4 - d;
        int side = (d - rotation) & 7;
        p.expired = true;
        switch (kind) {
            case 2:
                // Reflects from its front; a parallel beam passes, the back absorbs.
                if (side >= 2 && side <= 6) {
                    send(reflected, p.color, p);
                }
                break;
            case 3:
                send(reflected, p.color, p);
                break;
            case 4:
                mix |= p.color;
                break;
            case 5:
                send(d, p.color, p);
                send(reflected, p.color, p);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                for (int i = 0; i < FORKS[kind - 6].length; i++) {
                    send(rotation + FORKS[kind - 6][i], p.color, p);
                }
                break;
            case 11:
                // Splits a beam into its red, green and blue parts.
                for (int i = 0; i < 3; i++) {
                    int part = p.color & (0xff0000 >> (i << 3));
                    if (part != 0) {
                        send(rotation - 1 + i, part | 0xff000000, p);
                    }
                }
                break;
            case 12:
                if (p.color == color) {
                    source = p;
                }
                break;
            case 14:
                if (d == rotation) {
                    send(d, p.color, p);
                }
                break;
            default:
                break;
        }
    }

    private void send(int dir, int c, Particle parent) {
        parent.expired = false;
        Particle.launch(this, dir & 7, c, parent);
    }

    /** True while a target is lit by a beam of its color that has arrived. */
    public boolean lit() {
        return source != null && source.state == 3;
    }

    /** Draws the piece centred on its cell, with a tick towards its facing; a lit target counts as filled. */
    public void render(Graphics g) {
        if (state == 3 || state == 4) {
            // A turn ends at once.
            state = 1;
        }
        int x = col * 12 + 6;
        int y = row * 12 + 6;
        Sprite sprite = kind == 1 ? Board.pieceSprites[variant] : kind == 12 ? Board.tileSprites[variant] : Board.sprites[kind];
        boolean on = kind == 1 ? movable : lit();
        if (kind == 12 && on) {
            Board.filledCount++;
        }
        if (sprite != null) {
            sprite.draw(g, x, y, on ? 1 : 0);
        }
        if (kind != 12 && kind != 13 && kind != 0) {
            g.setColor(0xffffff);
            g.drawLine(x, y, x + Particle.DX[rotation] * 4, y + Particle.DY[rotation] * 4);
        }
    }
}
