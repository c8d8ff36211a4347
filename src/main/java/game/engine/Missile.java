/*
 * Runs a fixed pool of 64 line-shaped missiles, each travelling straight across the tile grid from
 * a source Piece to the first occupied tile. spawn claims a pool slot, walks the grid to find the
 * target and the empty tiles in between, and registers the missile in its source's slots.
 * updateAll reacts to board changes by cutting missiles off, fading them or respawning them.
 * tickAll grows and draws each missile into SoftRenderer and triggers arrival, and redrawAll bakes
 * finished missiles into GameScreen.images[1]. The int state drives all of this: 0 is new, 2 fully
 * grown, 3 baked, 5 fading, 6 path blocked, 7 target emptied, and 4 is free, with loops skipping
 * anything at 4 or above.
 */
package game.engine;

import javax.microedition.lcdui.Image;

public final class Missile implements Constants {
	public static Missile[] pool;

	/**
	 * Must run before spawn or updateAll, which read every entry without null checks.
	 */
	public static final void initPool() {
		pool = new Missile[64];
		int i = pool.length;
		while (--i >= 0)
			pool[i] = new Missile();
	}

	/**
	 * Returns null when no slot is at state 4, or when a live missile already runs the opposite
	 * way between the same two tiles. Returns a missile already at state 4 when the source has no
	 * free slot.
	 */
	public static final Missile spawn(GameScreen grid, Piece tile,
			int color, int direction) {
		Missile missile;
		// i and v first give a 10 by 10 starting extent, then become the walking column and row.
		int i = 10;
		int v = 10;
		int slot = -1;
		for (int n = 64; --n >= 0;)
			if (pool[n].state == 4) {
				slot = n;
				break;
			}
		if (slot == -1)
			missile = null;
		else {
			// The pool entry is replaced with a fresh object, so a reused slot starts from default
			// field values.
			missile = new Missile();
			pool[slot] = missile;
			missile.state = 0;
			missile.length = ((MathUtil.atan2Approx(i, v) * 180) / 3217);
			missile.setBounds(0, 0, i, v);
			missile.thickness = 1;
			missile.speed = 1;
			missile.color = color;
		}
		if (missile == null)
			return null;
		missile.direction = direction;
		missile.color = color;
		int angle = Piece.directionAngle(direction);
		int incX = 0;
		int incY = 0;
		// Converts the angle to steps: 90 gives (0, 1), 45 gives (1, 1) and 180 gives (-1, 0);
		// exact axis angles zero the other step.
		incX = angle > 90 && angle < 270 ? -1 : 1;
		incY = angle > 0 && angle < 180 ? 1 : -1;
		incY = angle == 180 || angle == 0 ? 0 : incY;
		incX = angle == 90 || angle == 270 ? 0 : incX;
		i = tile.column;
		v = tile.row;
		int startX = i;
		int startY = v;
		missile.tile = tile;
		boolean found = false;
		int free = 0;
		int list_x[] = new int[grid.rows + grid.columns];
		int list_y[] = new int[grid.rows + grid.columns];
		// Walk in the firing direction, collecting empty tiles until an occupied one is hit.
		if (i + incX >= 0 && i + incX < GameScreen.columns
				&& v + incY >= 0 && v + incY < GameScreen.rows) {
			// The guard above checks the first step. The loop condition stops while the next step
			// would still be on the board, so every tile indexed here is in range.
			do {
				i += incX;
				v += incY;
				if (grid.tiles[i][v].state != 0) {
					found = true;
					break;
				}
				if (grid.tiles[i][v].state == 0) {
					list_x[free] = i;
					list_y[free] = v;
					free++;
				}
			} while ((incX <= 0 || i <= GameScreen.columns - 2)
					&& (incX >= 0 || i >= 1)
					&& (incY <= 0 || v <= GameScreen.rows - 2)
					&& (incY >= 0 || v >= 1));
		}
		if (found) {
			// The target copies the source's enabled flag, forced off when the source carries a
			// level.
			missile.target = grid.tiles[i][v];
			missile.target.enabled = missile.tile.enabled;
			if (missile.tile.level > 0)
				missile.target.enabled = false;
		} else {
			// With nothing hit, the target is a standalone type 17 Piece, which tickAll never
			// delivers to. The end point is pushed one tile past the last empty tile.
			missile.target = Piece.create(null,
					17, 0, 0, 0);
			if (startX != i)
				i += incX;
			if (startY != v)
				v += incY;
		}
		// If the first step already left the board, the walk never moved, so the end is set one
		// tile out to keep the line from having zero length.
		if (startX == i)
			i += incX;
		if (startY == v)
			v += incY;
		// The new missile is dropped if a live missile runs from its target to its source. Its
		// slot is already in the pool, so setting state 4 frees the slot again.
		for (int n = 64; --n >= 0;) {
			Missile m;
			if ((m = pool[n]) != missile && m.state < 4
					&& m.target == missile.tile && m.tile == missile.target) {
				missile.state = 4;
				return null;
			}
		}

		if (free > 0) {
			missile.pathX = new int[free];
			missile.pathY = new int[free];
			System.arraycopy(list_x, 0, missile.pathX, 0, free);
			System.arraycopy(list_y, 0, missile.pathY, 0, free);
		}
		// End points are tile centres, where column c maps to c * 42 + 21 pixels (column 2 is
		// 105). Directions 7 and 3 are shifted one pixel right.
		if ((missile.direction == 7) || (missile.direction == 3))
			missile.setBounds((startX * 42) + 21 + 1,
					(startY * 42) + 21,
					(i * 42) + 21 + 1,
					(v * 42) + 21);
		else
			missile.setBounds((startX * 42) + 21,
					(startY * 42) + 21,
					(i * 42) + 21,
					(v * 42) + 21);
		// An enabled source gives a full-length homing missile at once. A source level is a head
		// start on the 0..128 progress scale and is consumed here, together with enabled.
		if (tile.enabled) {
			missile.speed = 128;
			missile.thickness = 10;
			missile.homing = true;
		}
		if (tile.level > 0) {
			missile.speed = tile.level;
			missile.thickness = 10;
			tile.level = 0;
			tile.enabled = false;
		}
		// The parent is the missile occupying the source tile, so missiles form chains that
		// updateAll and isBlockedBy follow.
		missile.parent = tile.occupant;

		int t = -1;
		int bestAvailable = -1;
		// Takes the first empty or finished slot. With none, the missile is marked free but still
		// returned.
		while ((t = t + 1) <= tile.slots.length - 1)
			if (tile.slots[t] == null) {
				bestAvailable = t;
				break;
			} else if (tile.slots[t].state >= 4) {
				bestAvailable = t;
				break;
			}
		if (bestAvailable == -1) {
			missile.state = 4;
			return missile;
		}
		tile.slots[bestAvailable] = missile;

		// Only a fresh normal-speed spawn with a drawing buffer emits a burst. It produces nine
		// particles within -80..79 pixels of the source centre, then four of the other kind within
		// -60..59, coloured by the occupant if there is one.
		if ((!tile.enabled) && (missile.speed == 1) && SoftRenderer.pixels != null) {
			if (tile.occupant != null)
				SoftRenderer.setColor(0xff000000
						| tile.occupant.color);
			else
				SoftRenderer.setColor(0xff000000
						| missile.color);
			i = 10;
			while (--i > 0)
				Effects.emit(
						false,
						(tile.column * 42)
								+ 21,
						(tile.row * 42)
								+ 21,
						(tile.column * 42)
								+ 21
								+ MathUtil.randomRange(-80, 80),
						(tile.row * 42)
								+ 21
								+ MathUtil.randomRange(-80, 80));
			if (tile.occupant != null)
				SoftRenderer.setColor(0xff000000
						| tile.occupant.color);
			else
				SoftRenderer.setColor(0xff000000
						| missile.color);
			i = 5;
			while (--i > 0)
				Effects.emit(
						true,
						(tile.column * 42)
								+ 21,
						(tile.row * 42)
								+ 21,
						(tile.column * 42)
								+ 21
								+ MathUtil.randomRange(-60, 60),
						(tile.row * 42)
								+ 21
								+ MathUtil.randomRange(-60, 60));
		}
		return missile;
	}

	/**
	 * Walks up trace's parent chain and reports whether this missile's target is the source of any
	 * missile in it. At type 4 tiles it also follows every live missile aimed at that tile. The
	 * last missile, whose parent is null or no longer live, is not tested.
	 */
	public final boolean isBlockedBy(Missile trace) {
		Missile missile = trace;
		Missile parent = trace.parent;
		while (parent != null && parent.state < 4) {
			if (this.target == missile.tile)
				return true;
			if (missile.tile.type == 4) {
				int i = Missile.pool.length;
				while (--i >= 0) {
					Missile m;
					if ((m = Missile.pool[i]) == null)
						continue;
					if (m.state >= 4)
						continue;
					if (m.target != missile.tile)
						continue;
					if (isBlockedBy(m))
						return true;
				}
			}
			missile = parent;
			parent = parent.parent;
		}
		return false;
	}

	public final static void updateAll(final GameScreen grid) {
		int i;
		boolean reset = false;
		// Of two live missiles running opposite ways between the same tiles, only the one at the
		// higher pool index is retired. Its partner then sees it at state 4 and survives.
		for (i = Missile.pool.length; --i >= 0;) {
			final Missile m;
			if (((m = Missile.pool[i])).state >= 4)
				continue;
			for (int t = Missile.pool.length; --t >= 0;) {
				final Missile test;
				if ((test = Missile.pool[t]) == m)
					continue;
				if (test.state >= 4)
					continue;
				if (test.target != m.tile || test.tile != m.target)
					continue;
				m.state = 4;
				reset = true;
			}

			if (m.state >= 4)
				continue;
			// If a path tile becomes occupied, the missile is marked 6 for respawn. If its target
			// empties, it is marked 7, which wins when both apply. Changing a baked missile forces
			// redrawAll so the cached image drops it.
			if (m.pathX != null)
				for (int n = 0; n < m.pathX.length; n++) {
					if (grid.tiles[m.pathX[n]][m.pathY[n]].state != 0) {
						if (m.state == 3)
							reset = true;
						m.state = 6;
						break;
					}
				}
			if (m.target.state == 0) {
				if (m.state == 3)
					reset = true;
				m.state = 7;
			}
		}

		// Two passes, so a missile cut off in the first pass also cuts off its children in the
		// second through the parent check.
		i = 2;
		while (--i >= 0)
			for (int n = Missile.pool.length; --n >= 0;) {
				final Missile test;
				if ((test = Missile.pool[n]).state >= 4)
					continue;
				boolean off = false;
				// On a type 4 source, any armed live missile aimed at that tile cuts this one off.
				// An emptied source also cuts it off and re-enables the tile.
				if (test.tile.type == 4) {
					int k = Missile.pool.length;
					while (--k >= 0) {
						final Missile missile;
						if ((missile = Missile.pool[k]) == null)
							continue;
						if (missile.state == 4)
							continue;
						if (missile.target != test.tile)
							continue;
						if (missile.armed)
							off = true;
					}
				}
				if (test.tile == null || test.tile.state == 0) {
					test.tile.enabled = true;
					off = true;
				}
				if (test.tile.type == 1) {
					; /* Type 1 source tiles do not depend on the parent or occupant missile. */
				} else {
					if (test.parent == null || test.parent.state >= 4)
						off = true;
					if (test.tile.occupant == null || test.tile.occupant.state >= 4)
						off = true;
				}
				if (off) {
					test.state = 5;
					reset = true;
				}
			}

		if (reset)
			redrawAll();

		// A blocked missile fades and is replaced by a full-length respawn from the same tile.
		// enabled is set only for the spawn call, and occupant is restored so the new missile
		// keeps the same parent. OR-ing 0xff000000 restores the alpha lost while fading.
		for (i = Missile.pool.length; --i >= 0;) {
			final Missile missile;
			if (((missile = Missile.pool[i])).state == 6) {
				missile.state = 5;
				missile.tile.enabled = true;
				missile.tile.occupant = missile.parent;
				Missile respawned = spawn(grid, missile.tile, missile.color | 0xff000000, missile.direction);
				missile.tile.enabled = false;
				if (respawned != null)
					respawned.target.enabled = false;
			}
			if (missile.state != 7)
				continue;
			missile.state = 5;

			Piece position = missile.tile;

			int directionX = 0;
			int directionY = 0;

			// For an emptied target, the walk is repeated to find the next occupied tile, or a
			// type 17 placeholder.
			int direction = Piece.directionAngle(missile.direction);

			int travel;

			directionX = direction > 90 && direction < 270 ? -1 : 1;

			directionY = direction > 0 && direction < 180 ? 1 : -1;

			directionY = direction == 180 || direction == 0 ? 0
					: directionY;

			directionX = direction == 90 || direction == 270 ? 0
					: directionX;

				int startx = position.column;
				int starty = position.row;
				int x = startx;
				int y = starty;

				// travel is the pixel length of the old path.
				travel = MathUtil.manhattanDistance(missile.startX >> 10,
							missile.startY >> 10, missile.endX >> 10,
							missile.endY >> 10);

				boolean found = true;

				while (grid.tiles[(x += directionX)][(y += directionY)].state == 0)

					if (!
						(directionX > 0 && x > GameScreen.columns - 2
								|| directionX < 0
								&& x < 1
								|| directionY > 0
								&& y > GameScreen.rows - 2
								|| directionY < 0
								&& y < 1)) 
						continue;
					else {
						found = false;
						break;
					}
					
				if (found)
					missile.target = grid.tiles[x][y];
				else
					missile.target = Piece.create(null,
							17, 0, 0, 0);

				// The old length becomes the respawn's head start: an 84-pixel path extended to
				// 168 pixels gives level 84 * 128 / 168 = 64, so spawn starts it half grown.
				position.level = (travel << 7)
							/ MathUtil.manhattanDistance(startx * 42
									+ 21, starty * 42
									+ 21, x * 42
									+ 21, y * 42
									+ 21);
			
			missile.tile.enabled =  false;
			missile.tile.occupant = missile.parent;
			spawn(grid, missile.tile, missile.color | 0xff000000, missile.direction);

		}
	}

	/**
	 * Draws every missile at state 2 or 3 into GameScreen.images[1] and marks it 3, which tickAll
	 * then stops drawing each frame. If nothing was drawn, the image is set to null. The buffer is
	 * cleared before and after.
	 */
	public final static void redrawAll() {
		int i;
		SoftRenderer.clearBuffer();
		for (i = Missile.pool.length; --i >= 0;) {
			final Missile m;
			if (((m = Missile.pool[i])).state != 3
					&& m.state != 2)
				continue;
			m.state = 3;
			// The tip is start plus ((delta >> 7) * speed) >> 10. An 84-pixel path is 86016 in
			// fixed point, or 672 per step, so speed 64 draws 42 pixels and 128 draws all 84.
			SoftRenderer.drawGradientLine(
					m.gridX1,
					m.gridY1,
					m.gridX1 + (((((m.endX - m.startX) >> 7) * m.speed) >> 10)),
					m.gridY1 + (((((m.endY - m.startY) >> 7) * m.speed) >> 10)),
					m.thickness, m.color, m.color
							& 0x00ffffff);

		}

		if (SoftRenderer.dirty) {
			GameScreen.images[1] = Image
					.createRGBImage(
							SoftRenderer.pixels,
							Config.screenWidth,
							Config.screenHeight, true);
		} else
			GameScreen.images[1] = null;

		SoftRenderer.clearBuffer();
		System.gc();
	}

	/**
	 * Advances every live missile by t ticks inside one Effects batch, then draws fading and
	 * growing missiles and runs the redraw timer.
	 */
	public final static void tickAll(int t) {
		Effects.begin();
		int i = Missile.pool.length;
		while (--i >= 0) {
			final Missile m;
			if (((m = Missile.pool[i])).state >= 4)
				continue;

			// Missiles from type 4, 5 and 11 tiles let the tile update itself. Others take on a
			// changed parent colour and restart the redraw timer.
			if (m.tile.type == 4
					|| m.tile.type == 5
					|| m.tile.type == 11)
				m.tile.update(t);
			else if (m.parent != null && m.parent.color != m.color
					&& m.parent.state < 4) {
				m.color = m.parent.color;
				timer = 600;
			}

			m.thickness += 2;

			// Scales growth by path length so the pixel rate stays the same on any path. t = 16
			// gives 320 >> 5 << 7 = 1280, and on an 84-pixel path 1280 / 84 = 15 steps of 128.
			int growth = t * 20;
			growth = (growth >> 5 << 7)
					/ MathUtil.manhattanDistance(m.gridX1, m.gridY1,
							m.gridX2, m.gridY2);
			m.speed += growth;

			m.posX = m.startX + ((((m.endX - m.startX) >> 7) * m.speed));
			m.posY = m.startY + ((((m.endY - m.startY) >> 7) * m.speed));
			final int y = m.posY >> 10;

			final int x = m.posX >> 10;
			// Pulls the stored position back 48 pixels along the direction, since 1024 * 48 is 48
			// << 10. The spark origin x, y was taken before this.
			m.posX -= ((MathUtil.cos(Constants.DIRECTION_ANGLES[m.direction]) << 5) + (MathUtil
					.cos(Constants.DIRECTION_ANGLES[m.direction]) << 4));
			m.posY -= ((MathUtil.sin(Constants.DIRECTION_ANGLES[m.direction]) << 5) + (MathUtil
					.sin(Constants.DIRECTION_ANGLES[m.direction]) << 4));
			m.travelled += t;

			// While growing, flashes the path tile under the tip at index speed * pathLength >> 7.
			// Homing missiles without a level skip this.
			if (m.homing && m.tile.level <= 0 || m.speed >= 128
					|| m.pathX == null || m.pathX.length <= 0) {
				;
			} else {
				int n = (m.speed * m.pathX.length) >> 7;
				if (n < m.pathX.length)
					GameScreen.grid.flashTile(m.pathX[n],
							m.pathY[n], 1280);
			}
			// Emits 13 sparks near the tip.
			if (m.speed < 128) {
				int sparks = 14;
				SoftRenderer.setColor(0x7f7f7f7f
						+ m.color);
				while (--sparks > 0) {
					int colorType;
					if ((colorType = MathUtil.randomRange(0, 3)) == 0)
						SoftRenderer.setColor(m.color);
					if (colorType == 1)
						SoftRenderer.setColor(0x222222 + m.color);
					if (colorType == 2)
						SoftRenderer.setColor(0x555555 + m.color);
					if (colorType == 3)
						SoftRenderer.setColor(0x7f7f7f + m.color);

					Effects.emit(
							true,
							(x + MathUtil.randomRange(-5, 5)),
							(y + MathUtil.randomRange(-5, 5)),
							(x + MathUtil.randomRange(-40, 40)),
							(y + MathUtil.randomRange(-40, 40)));
				}
			} else if (m.target == null || m.target.type == 17
					|| m.armed)
				;
			else {
				if (m.target.slots == null)
					continue;
				// Arrival waits on the target's slots. A selected target is blocked only by live
				// slot missiles whose parent is m, and an unselected one by any live slot missile.
				boolean canArrive = true;
				int n = -1;
				while ((n = n + 1) <= m.target.slots.length - 1)
					if (m.target.selected) {
						if (m.target.slots[n] != null
								&& m.target.slots[n].state < 4
								&& m.target.slots[n].parent == m)
							canArrive = false;
					} else if (m.target.slots[n] != null
							&& m.target.slots[n].state < 4)
						canArrive = false;
				if (canArrive)
					m.target.onArrive(m);
			}

			// The clamp comes after use, so this tick's position may use a speed above 128.
			if (m.speed > 128)
				m.speed = 128;
			if (m.thickness > 10)
				m.thickness = 10;

		}
		Effects.end();

		// Fading missiles lose 25 alpha and 2 thickness per tick and are freed at thickness 1 or
		// below, or at alpha 0. From thickness 10 this takes five ticks.
		for (i = Missile.pool.length; --i >= 0;) {
			final Missile m;
			if (((m = Missile.pool[i])).state == 5) {
				int alpha = (m.color >>> 24) - 25;
				if (alpha < 0)
					alpha = 0;
				m.color = (alpha << 24) | (m.color & 0x00FFFFFF);
				SoftRenderer.drawColorGradientLine(
						m.gridX1,
						m.gridY1,
						m.gridX1 + (((((m.endX - m.startX) >> 7) * m.speed) >> 10)),
						m.gridY1 + (((((m.endY - m.startY) >> 7) * m.speed) >> 10)),
						m.thickness, m.color, m.color
								& 0x00ffffff);

				m.thickness -= 2;
				if (m.thickness <= 1 || alpha == 0)
					m.state = 4;
			} else if (m.state < 4 && m.tile.active
					&& m.state != 3) {
				// The first tick at full length marks the missile 2 and starts the 600 timer. When
				// the timer runs out, redrawAll bakes these missiles and the timer parks at -1.
				if (m.speed == 128 && m.state != 2)
				{
					m.state = 2;
					timer = 600;
				}
				SoftRenderer.drawGradientLine(
						m.gridX1,
						m.gridY1,
						m.gridX1 + (((((m.endX - m.startX) >> 7) * m.speed) >> 10)),
						m.gridY1 + (((((m.endY - m.startY) >> 7) * m.speed) >> 10)),
						m.thickness, m.color, m.color
								& 0x00ffffff);

			}
		}

		if (timer > 0)
			timer = Math.max(0, timer - t);
		if (timer <= 0 && timer != -1) {
			timer = -1;
			redrawAll();
		}
	}

	/**
	 * Stores the pixel end points, their copies with 10 fractional bits, and length as an
	 * approximate angle in degrees: a 10 by 10 extent gives 804 * 180 / 3217 = 44.
	 */
	private void setBounds(int x1, int y1, int x2, int y2) {
		gridX1 = x1;
		gridY1 = y1;
		gridX2 = x2;
		gridY2 = y2;

		startX = x1 << 10;
		startY = y1 << 10;
		endX = x2 << 10;
		endY = y2 << 10;

		length = ((MathUtil.atan2Approx(endX - startX, endY - startY) * 180) / 3217);
	}

	private boolean hidden = false;

	public boolean armed = false;

	private boolean homing = false;

	/**
	 * Starts at 4 so a new object counts as a free pool entry.
	 */
	public int state = 4;

	private Piece tile;

	/**
	 * Progress along the path on a 0..128 scale, which tickAll increases each tick.
	 */
	private int speed;

	private int thickness;

	public int color;

	public int direction;

	private int travelled;

	/**
	 * -1 when idle, otherwise the ticks left before redrawAll.
	 */
	public static int timer = -1;

	/**
	 * Fixed point with 10 fractional bits; gridX1 to gridY2 hold the same points in pixels.
	 */
	public int startX;

	public int startY;

	public int endX;

	public int endY;

	private int gridX1;

	private int gridY1;

	private int gridX2;

	private int gridY2;

	public int posX;

	public int posY;

	public int length;

	/**
	 * Columns and rows of the empty tiles between source and target, or null when there are none.
	 */
	private int[] pathX;

	private int[] pathY;

	Missile parent;

	Piece target;

}
