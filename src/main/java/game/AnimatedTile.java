package game;

import javax.microedition.lcdui.Graphics;

/**
 * A board cell that draws one of the board's sprites and advances it by
 * elapsed game time.
 */
public final class AnimatedTile extends Cell {

    /** Sprite playback position. */
    private int elapsed;

    /** Creates an animated cell with room for one particle. */
    public AnimatedTile(Board owner, int col, int row, int x, int y) {
        super(owner, col, row, x, y);
        // An animated cell holds at most one particle.
        particles = new Particle[1];
    }

    /** Creates an empty cell. */
    public AnimatedTile() {
    }

    /** Advances animation time. */
    public final void update(int delta) {
        // Time accumulates without wrapping, and frameAt maps it to a frame.
        elapsed += delta;
    }

    /** A beam that reaches a blocker or a bomb ends there. */
    public final void arrive(Particle p) {
        expire(p);
    }

    /** Marks the given particle as expired. */
    public final void expire(Particle p) {
        p.expired = true;
    }

    /** Draws the frame selected by the current elapsed time. */
    public final void render(Graphics g) {
        // The sprite is drawn at the center of the cell, based on 12-pixel cells. The frame comes
        // from the accumulated elapsed time.
        board.sprites[spriteIndex].drawFrame(g, col * 12 + 6, row * 12 + 6,
                spriteIndex, board.sprites[spriteIndex].frameAt(0, elapsed));
    }
}
