/*
 * Holds the 6 by 9 board of Cell objects and drives one level. Each frame calls update() to
 * advance particles, the grid shake, the active cells and the end-of-level countdown. Each frame
 * also calls render(), which draws the grid, beam segments, cells, piece shelf, floor and timer,
 * and then handles the cursor input for the current mode (0 moves the cursor, 1 rotates, 2 picks
 * from the shelf, 3 carries). columns, rows, targetCount, filledCount and the particle ring
 * buffers are static, so they are shared across instances. render() sets filledCount to 0 before
 * drawing the cells and compares it with targetCount afterwards, so only counts made during that
 * drawing pass take part in the win check.
 */
package game;

import game.engine.MathUtil;
import game.engine.SoftRenderer;
import game.engine.SoundManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board implements GameConstants
{
	/**
	 * Set when a touch picks an empty board cell and cleared otherwise; while it is set, the hover
	 * cell is not reset on frames without a touch.
	 */
	boolean selecting = false;
	boolean locked = false;
	public static Grid grid;
	
	public static int columns = 6;
	public static int rows = 9;
	
	public Cell[][] cells;
	public static Cell[] targets = new Cell[16];
	public static Cell[] emitters = new Cell[16];
	public static Image[] images = new Image[2];
	public static Sprite[] sprites;
	public static Sprite[] tileSprites = new Sprite[8];
	public static Sprite[] pieceSprites = new Sprite[8];
	public static Sprite arrowSprite;
	public static Sprite cursorSprite;
	public static Sprite slotSprite;
	public static Image floorImage;
	/**
	 * When true, a placed kind 1 piece is made immovable, moving past the board edge opens the
	 * shelf even when it is empty, and the switch slot beside the board is drawn.
	 */
	public static boolean freePlay = true;
	/**
	 * Logical cursor cell. cursorX and cursorY are the pixel position that eases toward
	 * (cursorCol*12+2, cursorRow*12).
	 */
	public int cursorCol = 2;
	public int cursorRow = 2;
	public int cursorX;
	public int cursorY;
	public int pieceKind = 0;
	public int pieceRotation = 0;
	public int mode;
	public boolean needsRedraw = false;
	public boolean paused = false;
	public static boolean transitioning = false;
	public static int transitionTimer = 0;
	public static int emitterCount;
	public static int targetCount;
	public static int filledCount;
	public Queue queue;
	public static boolean helpShown = false;
	/**
	 * The variant of the picked-up piece. Every clearCell and placePiece pair during rotating or
	 * carrying builds a new Cell, so this value is written back each time to keep the variant.
	 */
	private int savedVariant;
	/**
	 * True while the carried piece sits in the cursor cell on the board. It is false when the
	 * cursor is over an occupied cell, so leaving that cell must not clear it.
	 */
	boolean carrying;
	/**
	 * -1 means no touch-selected cell.
	 */
	int hoverCol = -1;
	int hoverRow = -1;
	/**
	 * Ring buffers of 256 entries, allocated on the first addParticle call and written at
	 * particleIndex.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleDx;
	private static int[] particleDy;
	private static Particle[] particles;
	
	private static int particleIndex;
	/**
	 * Offsets in 22.10 fixed point: 51200 >> 10 is 50 pixels. The shelf slides by swayX and the
	 * floor by swayY.
	 */
	private int swayY = 51200;
	private int swayX = 51200;
	private int frameTick = 0;
	
	/**
	 * columns and rows are static, so they are reset to 6 and 9 here before they size the cells
	 * array. The cells array is filled so that no entry is null.
	 */
	public Board(GameCanvas canvas)
	{
		columns = 6;
		rows = 9;
		queue = new Queue(this);
		// The array is indexed [column][row].
		cells = new Cell[columns][rows];
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				cells[j][i] = new Cell();
			}
		}

		grid = new Grid();
		Particle.clear();
	}
	
	/**
	 * Builds a new Cell only when the target is empty (state 0). Otherwise it returns the existing
	 * cell unchanged. For this reason the rotation paths call clearCell first.
	 */
	public final Cell placePiece(int kind, int rotation, int col, int row)
	{
		if(cells[col][row].state == 0)
		{
			cells[col][row] = Cell.create(this, kind, rotation, col, row);
			cells[col][row].rotation = rotation;
			if(kind == 1 && freePlay)
				cells[col][row].movable = false;
		}
		return cells[col][row];
	}
	
	/**
	 * The Cell object stays in the array with state 0, and the next placePiece on that cell
	 * replaces it. The cell's non-null particles are set to state 5 first.
	 */
	private void clearCell(int col, int row)
	{
		if(cells[col][row].state != 0 && cells[col][row].particles != null)
		{
			for(int i = 0; i < cells[col][row].particles.length; i++)
			{
				if(cells[col][row].particles[i] != null)
					cells[col][row].particles[i].state = 5;
			}

		}
		cells[col][row].state = 0;
	}
	
	/**
	 * Runs in this order: particles, screen shake, grid phase, cells in state 1, the transition
	 * countdown, and then a pending particle emit.
	 */
	public final void update(int dt)
	{
		Particle.update(dt);
		GameScreen2.shake(dt);
		// Once the screen has been in state 2 for more than 4000 stateTicks, the grid leaves phase
		// 0 and is aimed at the screen centre.
		if(grid.phase == 0 && GameScreen2.state == 2 && GameScreen2.stateTicks > 4000) {
			grid.phase = 1;
			grid.targetX = GameState.centerX;
			grid.targetY = GameState.centerY;
		}
		switch(grid.phase) {
			case 1:
				// shake the grid by a random offset of alternating sign
				int j = GameState.height / 8;
				// The j == 0 guard avoids a modulo by zero. For example, height 320 gives j = 40
				// and an offset in 0..39; 17 stays 17 and 22 becomes -22.
				Grid.offset = j == 0 ? 0 : Math.abs(grid.random.nextInt()) % Math.abs(j);
				if(Grid.offset % 2 == 0) {
					Grid.offset = -Grid.offset;
				}
				break;
		}
		for(int row = 0; row < rows; row++)
		{
			for(int col = 0; col < columns; col++)
			{
				if(cells[col][row].state == 1)
					cells[col][row].update(dt);
			}

		}
		// When the countdown reaches zero, the next screen state is 2 if every target is filled
		// and 6 otherwise. Both branches emit particles and return to mode 0.
		if(transitioning)
		{
			if(transitionTimer > 0)
			{
				transitionTimer -= dt;
			} else
			{
				transitioning = false;
				transitionTimer = 0;
				if(filledCount == targetCount)
				{
					Particle.emit(this);
					Particle.delay = 0;
					GameScreen2.setState(2);
					mode = 0;
				} else
				{
					Particle.emit(this);
					Particle.delay = 0;
					GameScreen2.setState(6);
					mode = 0;
				}
			}
		}
		// Set by the rotate and carry paths, so the particle emit runs once on the next update.
		if(needsRedraw)
		{
			Particle.emit(this);
			needsRedraw = false;
		}
	}
	
	/**
	 * Drops the 256 references but keeps the arrays. Before the first addParticle call it does
	 * nothing.
	 */
	public static final void clearParticles()
	{
		if(particles != null)
		{
			for(int i = 0; i < 256; i++)
				particles[i] = null;

		}
	}
	
	/**
	 * Stores a particle's start position and step in slot particleIndex, wrapping at 256 so the
	 * oldest entry is overwritten. The step is ±drift on each axis toward the target and 0 on an
	 * axis where the two already match.
	 */
	public static final void addParticle(Particle p)
	{
		int drift = MathUtil.randomRange(4, 8) << 10;
		if(particleX == null)
		{
			particleX = new int[256];
			particleY = new int[256];
			particleDx = new int[256];
			particleDy = new int[256];
			particles = new Particle[256];
		}
		int i = particleIndex;
		particleX[i] = p.x;
		particleY[i] = p.y;
		// A lateral jitter of randomRange(-1, 1) scaled by 1024. It is applied across the
		// direction of travel.
		int swirl = MathUtil.randomRange(-1, 1) << 10;
		int dx = 0;
		int dy = 0;
		if(drift < 0)
			drift = -drift;
		if(p.x < p.targetX)
			dx = drift;
		else if(p.x > p.targetX)
			dx = -drift;
		if(p.y < p.targetY)
			dy = drift;
		else if(p.y > p.targetY)
			dy = -drift;
		// For a diagonal move, the jitter follows the particle's angle plus 90. For a move along
		// one axis, the jitter goes on the other axis.
		if(dx != 0 && dy != 0)
		{
			particleX[i] += MathUtil.cos(GameConstants.angles[p.angle] + 90) * swirl >> 10;
			particleY[i] += MathUtil.sin(GameConstants.angles[p.angle] + 90) * swirl >> 10;
		} else
		if(dx != 0)
			particleY[i] += swirl;
		else
		if(dy != 0)
			particleX[i] += swirl;
		// Advances the start by four steps. For example, p.x < targetX, p.y == targetY and drift
		// 5120 give dx = 5120, dy = 0 and particleX += 20480.
		particleX[i] += dx << 2;
		particleY[i] += dy << 2;
		particleDx[i] = dx;
		particleDy[i] = dy;
		particles[i] = p;
		particleIndex++;
		if(particleIndex >= 256)
			particleIndex = 0;
	}
	
	// Draws an animated 12x12 outline pixel by pixel, starting at (x, y)
	private static void drawSparkle(int x, int y, int hue, int sat, int extra)
	{
		Graphics g = GameCanvas.buffer;
		int side = 0;
		int segLen = 0;
		// Each pixel adds 9 to this time-based value. Its low 10 bits set the value 1024 - (b &
		// 0x3ff), so a brightness ramp runs around the outline and moves with the clock.
		int brightness = (int) System.currentTimeMillis() << 1;
		for(int i = 0; i < 48; i++)
		{
			brightness += 9;
			g.setColor(SoftRenderer.hsvToRgb(hue, sat, 1024 - (brightness & 0x3ff)));
			g.fillRect(x, y, 1, 1);
			segLen++;
			// 48 pixels in sides of 12: right, down, left, up. side becomes 4 only after the last
			// pixel.
			if(segLen == 12)
			{
				segLen = 0;
				side++;
			}
			switch(side)
			{
			case 0:
				x++;
				break;
			case 1:
				y++;
				break;
			case 2:
				x--;
				break;
			case 3:
				y--;
				break;
			}
		}

	}
	
	/**
	 * Draws the frame and also applies the input for the current mode, so mode changes take effect
	 * during drawing.
	 */
	public final void render(Graphics g)
	{
		// frameTick scrolls the floor stripes by (frameTick >> 1) % 4 pixels.
		frameTick++;
		if(GameScreen2.state == 2)
		{
			// In state 2 the offset grows by a quarter plus one pixel every frame, pushing the
			// panels away until they are a screen off. Otherwise it decays by a quarter toward 0.
			swayX = Math.min(swayX + (swayX >> 2) + 1024, GameState.width << 10);
			swayY = Math.min(swayY + (swayY >> 2) + 1024, GameState.height << 10);
		} else
		{
			swayX -= swayX >> 2;
			swayY -= swayY >> 2;
		}
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		filledCount = 0;
		GameScreen2.clearScreen(g);
		// Board origin. The grid lines are shifted by Grid.offset, so the phase 1 shake moves
		// them.
		g.translate(5, 3);
		g.setColor(0x6600bb);
		for(int i = 0; i < Grid.rowCount; i++)
			g.drawLine(Grid.offset, i * Grid.cellHeight + Grid.offset, Grid.cellWidth * Grid.columnCount - Grid.cellWidth + Grid.offset, i * Grid.cellHeight + Grid.offset);

		for(int i = 0; i < Grid.columnCount; i++)
			g.drawLine(i * Grid.cellWidth + Grid.offset, Grid.offset, i * Grid.cellWidth + Grid.offset, Grid.cellHeight * Grid.rowCount - Grid.cellHeight + Grid.offset);

		g.translate(1, 1);
		// The clip covers the board area, 72 by 108 pixels for 6 by 9 cells.
		g.setClip(0, 0, columns * 12, rows * 12);
		for(int i = 0; i < SoftRenderer.lines.size(); i++)
		{
			// Each entry is {x1, y1, x2, y2, colour}. It is drawn three pixels wide, with extra
			// copies shifted sideways for non-horizontal segments and shifted vertically for
			// horizontal ones.
			int seg[] = (int[])SoftRenderer.lines.elementAt(i);
			g.setColor(seg[4]);
			g.drawLine(seg[0], seg[1], seg[2], seg[3]);
			if(seg[1] != seg[3])
			{
				g.drawLine(seg[0] - 1, seg[1], seg[2] - 1, seg[3]);
				g.drawLine(seg[0] + 1, seg[1], seg[2] + 1, seg[3]);
			} else
			{
				g.drawLine(seg[0], seg[1] - 1, seg[2], seg[3] - 1);
				g.drawLine(seg[0], seg[1] + 1, seg[2], seg[3] + 1);
			}
		}

		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(cells[j][i].state != 0)
					cells[j][i].render(g);
			}

		}

		g.translate(swayX >> 10, 0);
		// Only kinds with a positive count get a slot. visibleSlots is rebuilt each frame to map a
		// slot's shown position to its kind index.
		int slotY = 20 - queue.firstShown * 12;
		queue.visibleCount = 0;
		queue.visibleSlots = new int[18];
		for(int i = 0; i < 17; i++)
		{
			if(queue.counts[i] <= 0)
				continue;
			int x = queue.baseX + 6;
			int y = slotY;
			int pieceX = x + 10;
			int pieceY = y + 1;
			// The slot being dragged follows the touch point.
			if(GameCanvas.selectedSlot == i)
			{
				x = GameCanvas.touchX;
				y = GameCanvas.touchY;
			} else
			if(GameCanvas.selectedSlot == -1 && GameCanvas.touchX != -200 && GameCanvas.touchY != -200)
			{
				// a touch on the board picks the target cell
				queue.board.hoverCol = GameCanvas.touchX / 12;
				queue.board.hoverRow = GameCanvas.touchY / 12;
				if(queue.board.hoverCol >= columns || queue.board.hoverCol < 0)
					queue.board.hoverCol = -1;
				if(queue.board.hoverRow >= rows)
					queue.board.hoverRow = -1;
				if(queue.board.hoverCol != -1 && queue.board.hoverRow != -1 && queue.board.cells[queue.board.hoverCol][queue.board.hoverRow].state == 0)
				{
					// A piece held over an occupied cell goes back to the shelf.
					if(queue.board.mode == 3 && !queue.board.carrying)
						queue.push(queue.board.pieceKind);
					queue.board.selecting = true;
					queue.board.mode = 2;
				} else
				{
					queue.board.selecting = false;
				}
				GameCanvas.touchX = -200;
				GameCanvas.touchY = -200;
			} else
			if(GameCanvas.selectedSlot == -1 && !queue.board.selecting)
			{
				queue.board.hoverCol = -1;
				queue.board.hoverRow = -1;
			}
			// Shelf mode highlights the slot whose shown position matches selectedIndex. When the
			// switch slot is pending, only a dragged slot gets the cursor frame.
			if(queue.board.mode == 2 && !queue.pending)
			{
				if(queue.selectedIndex == queue.visibleCount)
				{
					cursorSprite.drawFrame(g, x, y, i);
				} else
				if(GameCanvas.selectedSlot == i)
				{
					cursorSprite.drawFrame(g, x, y, i);
				} else
				{
					slotSprite.drawFrame(g, x, y, i);
				}
			} else
			if(GameCanvas.selectedSlot == i)
			{
				cursorSprite.drawFrame(g, x, y, i);
			} else
			{
				slotSprite.drawFrame(g, x, y, i);
			}
			TextRenderer.setFont(5);
			TextRenderer.drawString(String.valueOf(queue.counts[i]), pieceX, pieceY, 16);
			slotY += 20;
			queue.visibleSlots[queue.visibleCount] = i;
			queue.visibleCount++;
		}

		if(freePlay)
		{
			GameState.prepareFrame();
			g.setColor(0x6600bb);
			// The switch box is 12 by 12 and placed to the right of the board, above the floor.
			// Sprite 17 is centred in it and shows frame 1 while the switch slot is pending.
			g.drawRect(12 * columns - 6 + (GameState.width - 12 * columns) / 2, (GameState.height - floorImage.getHeight()) - 15 - 12 - g.getTranslateY(), 12, 12);
			sprites[17].draw(g, 12 * columns - 6 + (GameState.width - 12 * columns) / 2 + (12 - sprites[17].frameWidths[0] >> 1), ((GameState.height - floorImage.getHeight()) - 15 - 12 - g.getTranslateY()) + (12 - sprites[17].frameHeights[0] >> 1), queue.pending ? 1 : 0);
		}
		g.translate(-(swayX >> 10), 0);
		GameState.prepareFrame();
		// Win check. If a piece is being carried, its cell is committed to state 1 before the
		// screen goes to state 2.
		if(filledCount == targetCount && GameScreen2.state == 0 && !transitioning)
		{
			Particle.emit(this);
			Particle.delay = 0;
			if(mode == 3)
				cells[cursorCol][cursorRow].state = 1;
			GameScreen2.setState(2);
		}
		// Resets to the origin and then applies swayY, so in state 2 the floor and timer slide
		// down off the screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(0, swayY >> 10);
		GameState.prepareFrame();
		int hue = ((int) System.currentTimeMillis() >> 1) & 0x3ff;
		// score is in milliseconds. For example, 125000 gives "02" and "05".
		String minutes = String.valueOf(GameScreen2.score / 60000);
		String seconds = String.valueOf(GameScreen2.score % 60000 / 1000);
		if(minutes.length() == 1)
			minutes = "0" + minutes;
		if(seconds.length() == 1)
			seconds = "0" + seconds;
		if(GameScreen2.state != 7)
		{
			g.drawImage(floorImage, 0, GameState.height - floorImage.getHeight(), 0);
			// 23 stripes on each side (i = 0..88 in steps of 4), each shifted 2*i in hue. They are
			// clipped to 33-pixel strips at both ends of the floor and scrolled in opposite
			// directions. Each translate is undone right away.
			for(int i = 0; i < 90; i += 4)
			{
				g.setColor(SoftRenderer.hsvToRgb((i << 1) + hue & 0x3ff, 1024, 512));
				g.setClip(0, (GameState.height - floorImage.getHeight()) + 1, 33, floorImage.getHeight());
				g.translate(-(frameTick >> 1) % 4, 0);
				g.drawLine(i, GameState.height, i - (floorImage.getHeight() - 1), (GameState.height - floorImage.getHeight()) + 1);
				g.translate((frameTick >> 1) % 4, 0);
				g.setClip(GameState.width - 33, (GameState.height - floorImage.getHeight()) + 1, 33, floorImage.getHeight());
				g.translate((frameTick >> 1) % 4, 0);
				g.drawLine(GameState.width - i, GameState.height, GameState.width - i + (floorImage.getHeight() - 1), (GameState.height - floorImage.getHeight()) + 1);
				g.translate(-(frameTick >> 1) % 4, 0);
			}

			g.translate(0, 6);
			TextRenderer.setFont(2);
			// Moving left by the width of "mm:" starts the seconds at the centre.
			TextRenderer.drawString(minutes + ":" + seconds, GameState.centerX - TextRenderer.textWidth(minutes + ":"), (GameState.height - (TextRenderer.fontHeight >> 1)) - 5, 4);
			g.translate(0, -6);
		}
		TextRenderer.setFont(0);
		g.translate(0, -(swayY >> 10));
		GameState.prepareFrame();
		g.translate(5, 4);
		if(!paused)
		{
			// 0: move cursor, 1: rotate piece, 2: pick from queue, 3: carry piece
			switch(mode)
			{
			case 0:
				g.setColor(0x00ff00);
				drawSparkle(cursorX, cursorY, 768, 512, 1);
				// A confirm on a movable occupied cell picks it up for rotation and saves its
				// kind, rotation and variant; a kind 1 piece is frozen and updated once. Otherwise
				// key 32 opens the shelf, or the switch slot if the shelf is empty in free play.
				if(GameCanvas.isPressed(16) || GameCanvas.isPressed(32))
				{
					if(cells[cursorCol][cursorRow].state != 0 && !cells[cursorCol][cursorRow].fixed)
					{
						pieceRotation = cells[cursorCol][cursorRow].rotation;
						pieceKind = cells[cursorCol][cursorRow].kind;
						savedVariant = cells[cursorCol][cursorRow].variant;
						if(cells[cursorCol][cursorRow].kind == 1)
						{
							cells[cursorCol][cursorRow].movable = false;
							cells[cursorCol][cursorRow].update(0);
							Particle.reset();
						}
						mode = 1;
						break;
					}
					if(GameCanvas.isPressed(32) && (queue.visibleCount > 0 || Board.freePlay))
					{
						mode = 2;
						if(queue.visibleCount == 0 && Board.freePlay)
							queue.pending = true;
						queue.selectedIndex = 0;
						break;
					}
				}
				if(GameCanvas.isPressed(4))
				{
					cursorCol++;
					// Moving past either edge of the board enters queue selection when there is
					// something to pick. The same row as the cursor is preselected, clamped to the
					// last visible slot; with no slot the switch slot is chosen.
					if(cursorCol >= columns && (queue.visibleCount > 0 || Board.freePlay))
					{
						mode = 2;
						// For example, visibleCount 3, firstShown 0 and cursorRow 5 give
						// selectedIndex 2.
						if(cursorRow + queue.firstShown < queue.visibleCount)
							queue.selectedIndex = cursorRow + queue.firstShown;
						else
							queue.selectedIndex = Math.max(0, queue.visibleCount - 1);
						// The condition above means an empty shelf here implies free play, so the
						// switch slot is chosen.
						if(queue.visibleCount == 0)
							queue.pending = true;
						cursorCol = 0;
						break;
					}
					if(cursorCol >= columns)
						cursorCol = 0;
				}
				if(GameCanvas.isPressed(8))
				{
					cursorCol--;
					if(cursorCol < 0 && (queue.visibleCount > 0 || Board.freePlay))
					{
						mode = 2;
						if(cursorRow + queue.firstShown < queue.visibleCount)
							queue.selectedIndex = cursorRow + queue.firstShown;
						else
							queue.selectedIndex = Math.max(0, queue.visibleCount - 1);
						if(queue.visibleCount == 0)
							queue.pending = true;
						cursorCol = columns - 1;
						break;
					}
					if(cursorCol < 0)
						cursorCol = columns - 1;
				}
				// Vertical movement only wraps and never opens the shelf.
				if(GameCanvas.isPressed(1))
				{
					cursorRow--;
					if(cursorRow < 0)
						cursorRow = rows - 1;
				}
				if(GameCanvas.isPressed(2))
				{
					cursorRow++;
					if(cursorRow >= rows)
						cursorRow = 0;
				}
				// Halves the remaining distance each frame and snaps once within 1 px. For
				// example, from 2 toward 50: 26, 38, 44, 47, 48, 49, 50.
				if(Math.abs(cursorX - (cursorCol * 12 + 2)) > 1)
				{
					cursorX += (cursorCol * 12 + 2) - cursorX >> 1;
				} else
				{
					cursorX = cursorCol * 12 + 2;
				}
				if(Math.abs(cursorY - cursorRow * 12) > 1)
				{
					cursorY += (cursorRow * 12) - cursorY >> 1;
				} else
				{
					cursorY = cursorRow * 12;
				}
				break;

			case 1:
				// Kind 4 turns in steps of 2 and other kinds in steps of 1, kept in 0..7. For
				// example, kind 4 at 0 turning left goes to -2 and then 6. The cell is rebuilt
				// with its saved variant.
				if(GameCanvas.isPressed(8))
				{
					if(pieceKind == 4)
						pieceRotation -= 2;
					else
						pieceRotation--;
					if(pieceRotation <= -1)
						pieceRotation += 8;
					clearCell(cursorCol, cursorRow);
					Cell turned = placePiece(pieceKind, pieceRotation, cursorCol, cursorRow);
					turned.variant = savedVariant;
					turned.state = 4;
					needsRedraw = true;
					// Zeroing pressedKeys consumes the key press.
					GameCanvas.pressedKeys = 0;
				}
				if(GameCanvas.isPressed(4))
				{
					if(pieceKind == 4)
						pieceRotation += 2;
					else
						pieceRotation++;
					if(pieceRotation >= 8)
						pieceRotation -= 8;
					clearCell(cursorCol, cursorRow);
					Cell turned = placePiece(pieceKind, pieceRotation, cursorCol, cursorRow);
					turned.variant = savedVariant;
					turned.state = 3;
					needsRedraw = true;
					GameCanvas.pressedKeys = 0;
				}
				// Key 32 returns the piece to the shelf and opens it, key 1 returns it and goes
				// back to moving, and key 2 lifts it for carrying.
				if(GameCanvas.isPressed(32))
				{
					queue.push(cells[cursorCol][cursorRow].kind);
					clearCell(cursorCol, cursorRow);
					needsRedraw = true;
					mode = 2;
					GameCanvas.pressedKeys = 0;
				}
				if(GameCanvas.isPressed(1))
				{
					queue.push(cells[cursorCol][cursorRow].kind);
					clearCell(cursorCol, cursorRow);
					needsRedraw = true;
					mode = 0;
					GameCanvas.pressedKeys = 0;
				}
				if(GameCanvas.isPressed(2))
				{
					carrying = true;
					mode = 3;
					GameCanvas.pressedKeys = 0;
				}
				// Confirm ends rotation and makes the cell movable again.
				if(GameCanvas.isPressed(16) || GameCanvas.isPressed(32))
				{
					mode = 0;
					cells[cursorCol][cursorRow].movable = true;
					GameCanvas.pressedKeys = 0;
				}
				// Arrows above, left, right and below the cursor cell.
				arrowSprite.drawFrame(g, cursorX + 6, cursorY - 3, 0);
				arrowSprite.drawFrame(g, cursorX - 3, cursorY + 6, 1);
				arrowSprite.drawFrame(g, cursorX + 12, cursorY + 6, 2);
				arrowSprite.drawFrame(g, cursorX + 6, cursorY + 12 + 3, 3);
				break;

			case 2:
				queue.paint(g);
				break;

			case 3:
				if(GameCanvas.isPressed(32))
				{
					queue.push(pieceKind);
					if(carrying)
						clearCell(cursorCol, cursorRow);
					needsRedraw = true;
					mode = 2;
					GameCanvas.pressedKeys = 0;
				}
				// Pushing past the side edge while carrying returns the piece to the shelf and
				// goes back to moving.
				if(GameCanvas.isPressed(4) && cursorCol >= columns - 1 || GameCanvas.isPressed(8) && cursorCol <= 0)
				{
					queue.push(pieceKind);
					if(carrying)
						clearCell(cursorCol, cursorRow);
					needsRedraw = true;
					mode = 0;
					GameCanvas.pressedKeys = 0;
				}
				// Each step clears the old spot only if the piece was placed there. It then places
				// a copy in the new cell if that cell is empty, or marks the piece as not carried
				// if the cell is occupied.
				if(GameCanvas.isPressed(4) && cursorCol < columns - 1)
				{
					if(carrying)
						clearCell(cursorCol, cursorRow);
					cursorCol++;
					needsRedraw = true;
					if(cells[cursorCol][cursorRow].state == 0)
					{
						placePiece(pieceKind, pieceRotation, cursorCol, cursorRow).variant = savedVariant;
						carrying = true;
					} else
					{
						carrying = false;
					}
					GameCanvas.pressedKeys = 0;
				}
				if(GameCanvas.isPressed(8) && cursorCol > 0)
				{
					if(carrying)
						clearCell(cursorCol, cursorRow);
					cursorCol--;
					needsRedraw = true;
					if(cells[cursorCol][cursorRow].state == 0)
					{
						placePiece(pieceKind, pieceRotation, cursorCol, cursorRow).variant = savedVariant;
						carrying = true;
					} else
					{
						carrying = false;
					}
					GameCanvas.pressedKeys = 0;
				}
				if(GameCanvas.isPressed(1) && cursorRow > 0)
				{
					if(carrying)
						clearCell(cursorCol, cursorRow);
					cursorRow--;
					needsRedraw = true;
					if(cells[cursorCol][cursorRow].state == 0)
					{
						placePiece(pieceKind, pieceRotation, cursorCol, cursorRow).variant = savedVariant;
						carrying = true;
					} else
					{
						carrying = false;
					}
					GameCanvas.pressedKeys = 0;
				}
				if(GameCanvas.isPressed(2) && cursorRow < rows - 1)
				{
					if(carrying)
						clearCell(cursorCol, cursorRow);
					cursorRow++;
					needsRedraw = true;
					if(cells[cursorCol][cursorRow].state == 0)
					{
						placePiece(pieceKind, pieceRotation, cursorCol, cursorRow).variant = savedVariant;
						carrying = true;
					} else
					{
						carrying = false;
					}
					GameCanvas.pressedKeys = 0;
				}
				// still sliding towards the target cell
				boolean moving = true;
				// The snap threshold here is 2 px. moving turns false once both axes are within 2
				// px.
				if(Math.abs(cursorX - (cursorCol * 12 + 2)) > 2)
				{
					cursorX += (cursorCol * 12 + 2) - cursorX >> 1;
				} else
				{
					cursorX = cursorCol * 12 + 2;
				}
				if(Math.abs(cursorY - cursorRow * 12) > 2)
				{
					cursorY += (cursorRow * 12) - cursorY >> 1;
				} else
				{
					cursorY = cursorRow * 12;
				}
				if(Math.abs(cursorX - (cursorCol * 12 + 2)) < 2 && Math.abs(cursorY - cursorRow * 12) < 2)
					moving = false;
				// While the cursor slides, the piece is drawn at the cursor and the placed cell is
				// switched from state 1 to 2. On arrival it is set back to 1 and drawn once.
				if(moving)
				{
					sprites[pieceKind].draw(g, cursorX + 6, cursorY + 6, pieceRotation + 8, 0);
					if(cells[cursorCol][cursorRow].state == 1 && carrying)
						cells[cursorCol][cursorRow].state = 2;
				} else
				if(cells[cursorCol][cursorRow].state == 2 && carrying)
				{
					cells[cursorCol][cursorRow].state = 1;
					cells[cursorCol][cursorRow].render(g);
				}
				// A touch-selected target drops the piece immediately at the cursor cell, or returns
				// it to the shelf when that cell is occupied.
				if(hoverCol != -1 && hoverRow != -1)
				{
					selecting = false;
					if(carrying)
					{
						grid.pulse(cursorCol, cursorRow, 10240);
						placePiece(pieceKind, pieceRotation, cursorCol, cursorRow).variant = savedVariant;
						cells[cursorCol][cursorRow].state = 1;
					} else
						queue.push(pieceKind);
					mode = 0;
					GameCanvas.pressedKeys = 0;
					needsRedraw = true;
				}
				// Dropping needs the cursor to have arrived. The placed piece then goes back to
				// rotation mode.
				if((GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) && carrying && !moving)
				{
					grid.pulse(cursorCol, cursorRow, 10240);
					placePiece(pieceKind, pieceRotation, cursorCol, cursorRow).variant = savedVariant;
					cells[cursorCol][cursorRow].state = 1;
					mode = 1;
					GameCanvas.pressedKeys = 0;
				}
				// Over an occupied cell, the carried piece is drawn on top as a preview.
				if(!carrying && !moving)
					sprites[pieceKind].draw(g, cursorCol * 12 + 6, cursorRow * 12 + 6, pieceRotation + 8, 0);
				drawSparkle(cursorX, cursorY, 650, 768, 1);
				break;
			}
		}

		// Returns to the origin so the next frame's translations start from zero.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

}
