/*
 * A Piece with one missile slot that keeps a missile alive from itself while active. At random
 * intervals of 50 to 199 ticks it launches a unit from that missile through GameScreen.spawnUnit.
 * When inactive it frees the missile, and draw picks a sprite frame from the facing and the
 * accumulated ticks.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public final class Tower2 extends Piece {

	/**
	 * totalTicks selects the animation frame, and reloadTimer counts down to the next unit.
	 */
	private int reloadTimer, totalTicks;

	public Tower2(final GameScreen board, final int type, final int facing,
			final int column, final int row) {
		super(board, type, facing, column, row);
		// A single slot, so update tracks one missile in slots[0].
		this.slots = new Missile[1];
	}

	public Tower2() {
		super();
	}

	/** Keeps a missile in flight while active and periodically launches a unit from it. */
	public final void update(final int ticks) {
		this.totalTicks += ticks;
		if (this.active) {
			if (this.slots[0] == null || this.slots[0].state >= 4) {
				// The colour is the owner id with full alpha.
				Missile.spawn(this.board, this, 0xff000000 | this.ownerId, this.facing);
			}
			this.reloadTimer -= ticks;
			// reloadTimer starts at 0, so the first active update with ticks > 0 already launches
			// a unit if the missile is live.
			if (this.reloadTimer < 0) {
				this.reloadTimer = MathUtil.randomRange(50, 200);
				if (this.slots[0] != null && this.slots[0].state < 4) {
					GameScreen
							.spawnUnit(this.slots[0]);
				}
			}
		} else {
			if (this.slots[0] != null
					&& this.slots[0].state < 4)
				this.slots[0].state = 4;
		}
	}

	public final void draw(final Graphics g) {
		GameScreen.hoverItems[this.spriteIndex].draw(g,
				(this.column * 42) + 21,
				(this.row * 42) + 21, this.facing,
				GameScreen.hoverItems[this.spriteIndex].frameAt(this.facing, this.totalTicks));
	}

}
