/*
 * A board piece that catches missiles and sends them on. onArrive matches an incoming missile's
 * length against the eight DIRECTIONS entries, keeps a matching missile as occupant and spawns a
 * missile of its colour in that direction. update keeps spawning from the occupant on each call
 * while no earlier missile in slots[0] is still live. draw shows the animated sprite, plus an
 * overlay when the occupant's colour equals ownerId.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public final class Tower extends Piece
{
    /**
     * Accumulated frame time that drives the sprite animation frame.
     */
    private int animTime;
    private int elapsed;
    
    public Tower() {
        this.animTime = 0;
        this.elapsed = 0;
    }
    
    public Tower(final GameScreen gameScreen, final int type, final int facing, final int column, final int row) {
        super(gameScreen, type, facing, column, row);
        this.animTime = 0;
        this.elapsed = 0;
        // One slot, checked before firing again.
        this.slots = new Missile[1];
    }
    
    /**
     * ticks is the frame time, added to both counters. Nothing fires unless the occupant exists and
     * its state is below 4.
     */
    public final void update(final int ticks) {
        this.animTime += ticks;
        this.elapsed += ticks;
        if (this.occupant == null || this.occupant.state >= 4) {
            return;
        }
        // Only fire again once the previous missile is gone
        if (this.slots[0] != null && this.slots[0].state < 4) {
            return;
        }
        int n2 = -1;
        // A direction matches when length is within 1 of its entry; checks run in the order 5, 3,
        // 7, 1, 2, 0, 6, 4, and the last match wins.
        if (Math.abs(Constants.DIRECTIONS[5] - this.occupant.length) < 2) {
            n2 = 5;
        }
        if (Math.abs(Constants.DIRECTIONS[3] - this.occupant.length) < 2) {
            n2 = 3;
        }
        if (Math.abs(Constants.DIRECTIONS[7] - this.occupant.length) < 2) {
            n2 = 7;
        }
        if (Math.abs(Constants.DIRECTIONS[1] - this.occupant.length) < 2) {
            n2 = 1;
        }
        if (Math.abs(Constants.DIRECTIONS[2] - this.occupant.length) < 2) {
            n2 = 2;
        }
        if (Math.abs(Constants.DIRECTIONS[0] - this.occupant.length) < 2) {
            n2 = 0;
        }
        if (Math.abs(Constants.DIRECTIONS[6] - this.occupant.length) < 2) {
            n2 = 6;
        }
        if (Math.abs(Constants.DIRECTIONS[4] - this.occupant.length) < 2) {
            n2 = 4;
        }
        // With no matching direction, nothing is spawned this call.
        if (n2 != -1) {
            Missile.spawn(this.board, this, this.occupant.color, n2);
        }
    }
    
    public final void onArrive(final Missile missile) {
        int n = -1;
        if (Math.abs(Constants.DIRECTIONS[5] - missile.length) < 2) {
            n = 5;
        }
        if (Math.abs(Constants.DIRECTIONS[3] - missile.length) < 2) {
            n = 3;
        }
        if (Math.abs(Constants.DIRECTIONS[7] - missile.length) < 2) {
            n = 7;
        }
        if (Math.abs(Constants.DIRECTIONS[1] - missile.length) < 2) {
            n = 1;
        }
        if (Math.abs(Constants.DIRECTIONS[2] - missile.length) < 2) {
            n = 2;
        }
        if (Math.abs(Constants.DIRECTIONS[0] - missile.length) < 2) {
            n = 0;
        }
        if (Math.abs(Constants.DIRECTIONS[6] - missile.length) < 2) {
            n = 6;
        }
        if (Math.abs(Constants.DIRECTIONS[4] - missile.length) < 2) {
            n = 4;
        }
        // A missile that matches no direction is not kept, so the previous occupant stays.
        if (n != -1) {
            this.occupant = missile;
            Missile.spawn(this.board, this, missile.color, n);
        }
        // Only the low 24 bits of colour and owner are compared, so differing higher bits do not
        // block the bump.
        if (this.occupant != null && (this.occupant.color & 0xFFFFFF) == (this.ownerId & 0xFFFFFF)) {
            GameScreen.grid.bump(this.column, this.row, 81920);
        }
    }
    
    public final void draw(final Graphics graphics) {
        GameScreen.towerSprites[this.spriteIndex].draw(graphics, this.column * 42 + 21, this.row * 42 + 21, 0, GameScreen.towerSprites[this.spriteIndex].frameFor(0, this.animTime));
        // Unlike onArrive, this compares the full colour value and also needs a nonzero occupant
        // state; each qualifying draw adds one to filledCount.
        if (this.occupant != null && this.occupant.state != 0 && this.occupant.color == this.ownerId) {
            GameScreen.filledCount++;
            GameScreen.towerSprites[this.spriteIndex].draw(graphics, this.column * 42 + 21, this.row * 42 + 21, 6);
        }
    }
}
