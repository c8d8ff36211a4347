/*
 * Runs one puzzle-board screen. `update` advances a background starfield, a rippling grid, missile
 * timers and the level-end countdown. `paint` draws all of it and also reads key and pointer input
 * for placing pieces. The board is a 6 by 9 array of Piece cells, fed from shelf counts kept in
 * the Cursor menu; pieces taken off the board go back through `addCount`. The `state` field picks
 * the input mode on each paint. Board edits set `needsRedraw`, so the next update refreshes the
 * missiles. Most board, starfield and path data is static and shared by every instance.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Puzzle board screen.
 * UI states:
 *   0 – free cursor,  1 – tile actions,  2 – piece menu,
 *   3 – moving a tile
 */
public final class GameScreen implements Constants {

    /**
     * Set when a pointer tap lands on an empty board cell and switches to state 2. While it is
     * set, the shelf code keeps `hoverCol` and `hoverRow` instead of clearing them each paint.
     * State 3 clears it once the tap has been acted on.
     */
    boolean hasPendingSelection = false;
    boolean showHints = false;
    // ── Board data ──────────────────────────────────────────────────────
    public static Grid  grid;
    /**
     * Static, and reset to 6 and 9 by the constructor before `tiles` is allocated. Every loop over
     * `tiles` uses these bounds, so they must match the array.
     */
    public static int   columns = 6, rows = 9;       // board dims
    /**
     * Indexed [column][row]. Every cell always holds a Piece object, and an empty cell has state 0
     * rather than null. `placeTile` swaps in new objects, while `clearTile` only resets the state.
     */
    public Piece[][]  tiles;
    public static  Piece[] tileCache  = new Piece[16];
    public static Piece[] tileBuffer = new Piece[16];
    /**
     * Only index 1 is read here: it is drawn over the board after the software buffer is flushed,
     * and skipped while null.
     */
    public static Image[] images = new Image[2];
    /**
     * Indexed by piece type for the carried-piece preview. Index 17 is the icon in the free-piece
     * slot.
     */
    public static Sprite[] sprites;
    public static Sprite[] menuItems = new Sprite[8];
    public static Sprite[] hoverItems = new Sprite[8];
    public static Sprite directionArrows;     // four-direction cursor arrows
    public static Sprite selectedCursor;        // selected-cell frame
    public static Sprite normalCursor;         // standard cell frame

    /**
     * Its height places the timer band, the striped bar and the free-piece slot, so it must be
     * loaded before the first paint.
     */
    public static Image bottomBar;
    /**
     * While true, newly placed type-1 pieces start inactive and the free-piece slot is drawn. It
     * also lets the cursor open the menu when the shelf is empty.
     */
    public static boolean freeStart = true;
    // ── Subsystems ──────────────────────────────────────────────────────
    public Renderer renderer;

    // ── Input / UI state ────────────────────────────────────────────────
    public int     cursorCol = 2, cursorRow = 2;
    /**
     * Screen pixels, eased each paint toward `cursorCol*42+2` and `cursorRow*42` by halving the
     * remaining gap.
     */
    public int     cursorX, cursorY;          // animated position
    public int selectedType     = 0;          // type of the selected piece
    /**
     * Kept within 0..7, wrapping at both ends. Type 4 steps by 2, so it never changes parity.
     */
    public int selectedRotation = 0;  // current rotation of that piece
    /**
     * Changed only inside `paint`, except that `update` resets it to 0 when the countdown ends.
     */
    public int     state;
    /**
     * Consumed by `update`, which calls `Missile.updateAll` once and clears the flag. Several
     * board edits in one frame therefore cost a single refresh.
     */
    public boolean needsRedraw    = false;
    /**
     * While true, `paint` skips the whole UI-state switch, so no cursor is drawn and no board keys
     * are read.
     */
    public boolean paused         = false;

    /**
     * `countdown` is reduced by each update's `dt`. Once it is at or below zero, the next update
     * ends the level. Clock state 2 is used when `filledCount` equals `targetCount`, and 6
     * otherwise.
     */
    public static boolean countdownActive  = false;
    public static int     countdown = 0;

    public static int      levelIndex;
    /**
     * `paint` zeroes `filledCount` before anything is drawn and compares it with `targetCount`
     * after the shelf. Only counts added between those two points can complete the level.
     */
    public static int      targetCount;
    public static int      filledCount;
    public Cursor   menu;        // piece menu cursor + content

    // ── Background starfield ────────────────────────────────────────────
    private static int[] particleX, particleY, particleVx;
    public static int[] particleVy;
    private static int[] particleSpeed, particleShade;
    /**
     * In drift mode, `update` multiplies speed by `particleEnergy >> 10`, which is 64 at the
     * starting 0x10000. In warp mode it is set to 0x4000 and grows by 10 for every star on every
     * update, which speeds up the inward pull.
     */
    public static int particleEnergy = 0x10000;
    /**
     * Switches `update` from a diagonal drift with edge wrap-around to a radial pull toward the
     * origin with respawn.
     */
    public static boolean warpMode = false;
    private static boolean initialized = false;

    // ── Misc per-frame ──────────────────────────────────────────────────
    private int selectedVariant;   // owner id of the selected piece
    /**
     * False while the cursor sits on an occupied cell in state 3. No copy of the piece is placed
     * there, and nothing under it is overwritten.
     */
    boolean   holdingTile;     // true while carrying a tile in state 3
    /**
     * -1 means no pointer target. The shelf code sets both from a board tap, and state 3 reads
     * them to drop the piece.
     */
    int     hoverCol = -1, hoverRow = -1; // pointer affordance

    // Missile animation arrays
    private static int[] pathX, pathY, pathDirX, pathDirY;
    private static Missile[] pathUnits;
    private static int pathIndex;

    // Camera
    private int scrollY = 50 << 10, scrollX = 50 << 10;
    /**
     * Incremented once per paint. It drives the sideways scroll of the timer-band stripes.
     */
    private int frameCount = 0;

    // ── Starfield ───────────────────────────────────────────────────────

    private static void initStars() {
        // Allocates the six star arrays and seeds each star. Speed comes from `randomRange(900,
        // 1010)`, position from within ±`starRange` on each axis, and velocity from 30..256 per
        // axis. Warp mode also gives each velocity a random sign.
        particleX = new int[192]; particleY = new int[192];
        particleVx = new int[192]; particleVy = new int[192];
        particleSpeed = new int[192]; particleShade = new int[192];
        int idx = 192;
        while (--idx >= 0) {
            particleSpeed[idx] = MathUtil.randomRange(900, 1010);
            particleX[idx] = MathUtil.randomRange(-Config.starRangeX, Config.starRangeX);
            particleY[idx] = MathUtil.randomRange(-Config.starRangeY, Config.starRangeY);
            particleVx[idx] = MathUtil.randomRange(30, 256);
            particleVy[idx] = MathUtil.randomRange(30, 256);
            if (warpMode) {
                particleSpeed[idx] = MathUtil.randomRange(900, 1010);
                if (MathUtil.randomRange(0, 2) == 0) particleVx[idx] = -particleVx[idx];
                if (MathUtil.randomRange(0, 2) == 0) particleVy[idx] = -particleVy[idx];
            }
            // One random level is copied into all three colour bytes, so every star is a shade of
            // grey.
            int c = MathUtil.randomRange(0, 255);
            particleShade[idx] = c | (c << 8) | (c << 16);
        }
    }

    /**
     * Turns on warp. Each star's velocity is set to its position `>> 8`, so its streak points
     * along the line from the origin and grows with distance. The energy drops to 0x4000.
     */
    public static void enableWarp() {
        warpMode = true;
        int idx = 192;
        while (--idx >= 0) {
            particleSpeed[idx] = MathUtil.randomRange(900, 1010);
            particleVx[idx] = particleX[idx] >> 8;
            particleVy[idx] = particleY[idx] >> 8;
            particleEnergy = 0x4000;
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Constructor

    public GameScreen(GameCanvas canvas) {
        // The board size is reset here, before `tiles` is allocated, so the array and the static
        // bounds agree. The menu is created first because it holds a reference back to this
        // screen.
        columns = 6;
        rows    = 9;
        menu      = new Cursor(this);

        // allocate board
        tiles = new Piece[columns][rows];
        // Filling every cell with an empty Piece lets all later code read `tiles[c][r].state`
        // without null checks.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++) {
                tiles[c][r] = new Piece();
            }

        // These subsystems are static, so building a new screen resets the grid, stars, effects
        // and missile pool for the whole game.
        grid = new Grid();
        initStars();
        Effects.init();
        Missile.initPool();
    }

    // ── Level instantiation ───────────────────────────────────────────

    /**
     * Place (or rotate) a tile on the board.
     * @param type    piece type index
     * @param facing  rotation 0-7
     * @param c       column
     * @param r       row
     */
    public final Piece placeTile(int type, int facing, int c, int r) {
        // A new piece is created only in an empty cell. On an occupied cell the existing piece is
        // returned unchanged, so rotating requires a `clearTile` first, as state 1 does.
        if (tiles[c][r].state == 0) {
            tiles[c][r] = Piece.create(this, type, facing, c, r);
            tiles[c][r].facing = facing;
            // With `freeStart` on, a type-1 piece is placed inactive. State 1 re-activates it when
            // the player confirms.
            if (type == 1 && freeStart) tiles[c][r].active = false;   // source starts inactive
        }
        return tiles[c][r];
    }

    private void clearTile(int c, int r) {
        // Every non-null missile in the piece's slots is set to state 5 before the cell is
        // emptied. Only the state is reset: the Piece object stays in the array and is replaced by
        // the next `placeTile`.
        if (tiles[c][r].state != 0 && tiles[c][r].slots != null) {
            int s = -1;
            while (++s <= tiles[c][r].slots.length - 1)
                if (tiles[c][r].slots[s] != null)
                    tiles[c][r].slots[s].state = 5;
        }
        tiles[c][r].state = 0;
    }



    // ═════════════════════════════════════════════════════════════════════
    //  Update  (physics + animation)

    public final void update(int dt) {
        System.currentTimeMillis();

        // ── Star field ──────────────────────────────────────────────────
        int si = 192;
        // The old position `sx`, `sy` is read before moving. The wrap test below uses these old
        // values, so a star is respawned one update after it leaves the bounds.
        while (--si >= 0) {
            int sx = particleX[si], sy = particleY[si], spd = particleVx[si];
            MathUtil.distanceApprox(sx, sy, Config.starRangeX, Config.starRangeY);

            boolean wrap = false;
            // Drift speed is taken from `particleVx` and scaled by energy. A star with `vx` 30 at
            // energy 0x10000 gets spd 30 × 64 = 1920.
            if (!warpMode) spd = (spd * (particleEnergy >> 10));

            if (warpMode) {
                // Each warp step scales the position by (speed − energy>>11)/1024. With speed 1000
                // and energy 0x4000, that is 992/1024, pulling the star about 3% closer to the
                // origin per update.
                particleX[si] = (particleX[si] * (particleSpeed[si] - (particleEnergy >> 11))) >> 10;
                particleY[si] = (particleY[si] * (particleSpeed[si] - (particleEnergy >> 11))) >> 10;

                // The distance moved this step, times 4, becomes the streak length drawn by
                // `paint`.
                particleVx[si] = (sx - particleX[si]) << 2;
                particleVy[si] = (sy - particleY[si]) << 2;

                particleEnergy += 10;
            } else {
                // Y advances at twice the X rate from the same speed because of the smaller shift.
                // For spd 1920 and dt 16, X moves 240 units and Y moves 480 units per update.
                particleX[si] += (spd * dt) >> 7;
                particleY[si] += (spd * dt) >> 6;
            }

            if (!warpMode) {
                // A drift star wraps once its old position passes half the field size on either
                // side of either axis.
                if (sx > (Config.fieldWidth >> 1) || sy > (Config.fieldHeight >> 1)
                        || sx < (-Config.fieldWidth >> 1) || sy < (-Config.fieldHeight >> 1))
                    wrap = true;
            } else if (MathUtil.distanceApprox(sx, sy, 0, 0) < 0x800) {
                wrap = true;
            }

            if (wrap) {
                if (warpMode) {
                    particleX[si] = 0; particleY[si] = 0;
                    particleVx[si] = MathUtil.randomRange(30, 256);
                    particleVy[si] = MathUtil.randomRange(30, 256);
                    particleSpeed[si] = MathUtil.randomRange(900, 1010);
                    if (MathUtil.randomRange(0, 2) == 0) particleVx[si] = -particleVx[si];
                    if (MathUtil.randomRange(0, 2) == 0) particleVy[si] = -particleVy[si];
                    // The respawn is pushed out from the origin by velocity `<< 9`. A velocity of
                    // 256 places the star 131072 units, or 128 pixels, away.
                    particleX[si] += particleVx[si] << 9;
                    particleY[si] += particleVy[si] << 9;
                } else {
                    // A drift star re-enters at the left or the top edge with equal odds. `vy` is
                    // cleared because drift movement reads only `particleVx`.
                    if (MathUtil.randomRange(0, 2) == 0) {
                        particleX[si] = -Config.starRangeX; particleY[si] = MathUtil.randomRange(-Config.starRangeY, Config.starRangeY);
                    } else {
                        particleX[si] = MathUtil.randomRange(-Config.starRangeX, Config.starRangeX); particleY[si] = -Config.starRangeY;
                    }
                    particleSpeed[si] = MathUtil.randomRange(900, 1010);
                    particleVx[si] = MathUtil.randomRange(30, 256);
                    particleVy[si] = 0;
                }
            }
        }

        System.currentTimeMillis();

        // ── Render buffer reset ─────────────────────────────────────────
        SoftRenderer.clearBuffer();
        Missile.tickAll(dt);
        GameClock.tick(dt);

        // Once the clock has been in state 2 for more than 4000 elapsed units, the grid changes
        // from settling to collapsing toward the view offset point.
        if (grid.phase == 0 && GameClock.state == 2 && GameClock.elapsed > 4000)
        {
            grid.phase = 1;
            grid.focusX = Config.offsetX;
            grid.focusY = Config.offsetY;
        }
        // ── Grid dance ──────────────────────────────────────────────────
        switch (grid.phase) {
            // Damped spring per cell. `cellX`/`cellY` act as velocity and `offsetX`/`offsetY` as
            // displacement. Velocity gains displacement `>> shift` and is scaled by 987/1024,
            // about 3.6% loss, so 1024 becomes 987. Displacement then drops by that velocity.
            case 0: {
                Grid g = grid;
                for (int r = 0; r < Grid.rows; r++) {
                    int[] cellX = g.cellX[r];
                    int[] cellY = g.cellY[r];
                    int[] offsetX = g.offsetX[r];
                    int[] offsetY = g.offsetY[r];
                    boolean[] settled = g.settled[r];

                    for (int c1 = 0; c1 < Grid.cols; ++c1) {
                        if (settled[c1]) continue;

                        int m = offsetX[c1];
                        int m2 = offsetY[c1];
                        int l = cellX[c1];
                        int l2 = cellY[c1];
                        int l3 = l + (m >> Grid.shift);
                        int l4 = l2 + (m2 >> Grid.shift);
                        int l6 = l3 * 987 >> 10;
                        int l7 = l4 * 987 >> 10;
                        int l9 = m - l6;
                        int l10 = m2 - l7;

                        // When a displacement exceeds `maxDx`, it is clamped. Half the velocity is
                        // passed to the neighbour on that side and the cell keeps a quarter,
                        // spreading the ripple across the grid.
                        if (Math.abs(l9) > Grid.maxDx) {
                            if (l9 < 0) {
                                l9 = -Grid.maxDx;
                                g.spread(c1 - 1, r, l6 >> 1, l7 >> 1);
                            } else {
                                l9 = Grid.maxDx;
                                g.spread(c1 + 1, r, l6 >> 1, l7 >> 1);
                            }
                            l6 >>= 2;
                        }

                        if (Math.abs(l10) > Grid.maxDy) {
                            if (l10 < 0) {
                                l10 = -Grid.maxDy;
                                g.spread(c1, r - 1, l6 >> 1, l7 >> 1);
                            } else {
                                l10 = Grid.maxDy;
                                g.spread(c1, r + 1, l6 >> 1, l7 >> 1);
                            }
                            l7 >>= 2;
                        }

                        // A cell whose four magnitudes sum below `threshold` is zeroed and marked
                        // settled. Later updates skip it until something clears `settled`.
                        if (Math.abs(l9) + Math.abs(l10) + Math.abs(l6) + Math.abs(l7) < Grid.threshold) {
                            l6 = l7 = l9 = l10 = 0;
                            settled[c1] = true;
                        }

                        offsetX[c1] = l9;
                        offsetY[c1] = l10;
                        cellX[c1] = l6;
                        cellY[c1] = l7;
                    }
                }
                break;
            }
            // Pulls every grid point toward the focus. Rest positions are built up as the loops
            // run: x gains `driftStep<<10` before each use, so the first column sits at one step,
            // not zero. Y gains `rowStep<<10` per row.
            case 1: {
                int fx = grid.focusX;
                int fy = grid.focusY;
                Grid g = grid;
                int idisplacementX = 0;
                int idisplacementY = 0;
                g.time += GameClock.step;


                for (int r = 0; r < Grid.rows; r++) {
                    for (int c = 0; c < Grid.cols; c++) {
                        idisplacementX += Grid.driftStep << 10;

                        int l6 = idisplacementY;
                        int m = MathUtil.distanceApprox (fx << 10, fy << 10, idisplacementX + g.offsetX[r][c], l6 + g.offsetY[r][c]);

                        // The distance is floored at 1024 so that `m >> 10` used as a divisor is
                        // at least 1.
                        if (m < 1024) {
                            m = 1024;
                        }

                        // Offset from the focus to the point, divided by the distance in pixels,
                        // which gives a direction scaled by about 1024.
                        int m2 = -((fx << 10) - (idisplacementX + g.offsetX[r][c])) / (m >> 10);
                        int l8 = -((fy << 10) - (l6 + g.offsetY[r][c])) / (m >> 10);
                        int l10;
                        // Pull strength falls linearly with distance, from a base of 12288 within
                        // 100 pixels (102400) or 6144 beyond. At 50 px (51200) it is 12288 − 1755
                        // = 10533.
                        if (m > 102400) {
                            l10 = 6144 - m * 6144 / 358400;
                        } else {
                            l10 = 12288 - m * 12288 / 358400;
                        }

                        // The strength is multiplied by `1024*time/3000` and then shifted by 10,
                        // so it grows linearly from zero and reaches the base value when `g.time`
                        // is 3000.
                        l10 *= 1024 * g.time / 3000;
                        int l11 = l10 >> 10;

                        // Points within 15 pixels (15360) snap exactly onto the focus. Others move
                        // toward it by direction × strength.
                        if (Math.abs(m = MathUtil.distanceApprox (fx << 10, fy << 10, idisplacementX + g.offsetX[r][c], l6 + g.offsetY[r][c])) < 15360) {
                            g.offsetX[r][c] = (fx << 10) - idisplacementX;
                            g.offsetY[r][c] = ((fy << 10) - l6);
                        } else {
                            g.offsetX[r][c] -= (m2 * l11) >> 10;
                            g.offsetY[r][c] -= (l8 * l11) >> 10;
                        }

                        // Cleared on every collapse step, so the phase-0 spring would act on every
                        // cell again if the phase returned to 0.
                        g.settled[r][c] = false;
                    }

                    idisplacementX = 0;
                    idisplacementY += (Grid.rowStep << 10);
                }
                break;
            }
            default:
                break;
        }

        // ── Board tiles tick (animation / lifecycle) ────────────────────
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                if (tiles[c][r].state == 1)
                    tiles[c][r].update(dt);

        // ── Countdown to level end ──────────────────────────────────────
        if (countdownActive) {
            // The decrement and the end test fall in separate updates. A countdown that reaches
            // zero ends the level on the following update.
            if (countdown > 0) {
                countdown -= dt;
            } else {
                countdownActive = false;
                countdown = 0;
                // Both outcomes refresh missiles, zero the missile timer and return to the free
                // cursor. They differ only in the clock state: 2 for success, 6 otherwise.
                if (filledCount == targetCount) {
                    Missile.updateAll(this);
                    Missile.timer = 0;
                    GameClock.setState(2);
                    state = 0;
                } else {
                    Missile.updateAll(this);
                    Missile.timer = 0;
                    GameClock.setState(6);
                    state = 0;
                }
            }
        }

        // Deferred missile refresh for board edits made during `paint`.
        if (needsRedraw) {
            Missile.updateAll(this);
            needsRedraw = false;
        }
    }

    public static final void clearPathCache() {
        // Only the unit references are cleared. The coordinate arrays keep stale values, but
        // `paint` ignores them for null slots.
        if (pathUnits != null)
            for (int i = 0; i < 256; i++) pathUnits[i] = null;
    }

    public static final void spawnUnit(Missile missile) {
        // Speed is `randomRange(4, 8)` pixels per paint, in 10-bit fixed point.
        int baseSpeed = MathUtil.randomRange(4, 8) << 10;
        Missile u = missile;
        // Lazy allocation. `paint` performs the same check, so the ring exists whichever runs
        // first.
        if (pathX == null) {
            pathX = new int[256];
            pathY = new int[256];
            pathDirX = new int[256];
            pathDirY = new int[256];
            pathUnits = new Missile[256];
        }
        int p = pathIndex;
        pathX[p] = u.startX; pathY[p] = u.startY;
        int perturb = MathUtil.randomRange(-2, 2) << 10;
        int speedX = 0, speedY = 0;
        if (baseSpeed < 0) baseSpeed = -baseSpeed;
        // Each axis moves toward the end point by sign only, and is zero when start and end match.
        // Start (0,0) and end (10,0) with speed 5120 gives `speedX` 5120 and `speedY` 0.
        if (u.startX < u.endX) speedX = baseSpeed;
        else if (u.startX > u.endX) speedX = -baseSpeed;
        if (u.startY < u.endY) speedY = baseSpeed;
        else if (u.startY > u.endY) speedY = -baseSpeed;
        // A small random sideways offset of up to 2 px keeps parallel streaks apart. Diagonals
        // shift perpendicular to the direction angle; straight moves shift on the other axis.
        if (speedX != 0 && speedY != 0) {
            pathX[p] += (MathUtil.cos(DIRECTION_ANGLES[u.direction] + 90) * perturb) >> 10;
            pathY[p] += (MathUtil.sin(DIRECTION_ANGLES[u.direction] + 90) * perturb) >> 10;
        } else if (speedX != 0) pathY[p] += perturb;
        else if (speedY != 0) pathX[p] += perturb;
        // The head starts four steps ahead of the start point, which is 20 px at speed 5120.
        pathX[p] += speedX << 2; pathY[p] += speedY << 2;
        pathDirX[p] = speedX; pathDirY[p] = speedY;
        pathUnits[p] = u;
        // Once 256 units are in flight, the oldest slot is overwritten.
        pathIndex++;
        if (pathIndex >= 256) pathIndex = 0;
    }

    // ── Border animation ────────────────────────────────────────────────

    private static void drawRainbowBorder(int x0, int y0, int hue, int sat, int spd) {
        // Plots 168 single pixels, 42 per edge, around a square with its top-left at (`x0`, `y0`),
        // going right, down, left, then up. The brightness ramp steps by 39 per pixel and wraps
        // every 1024. It is seeded from the current time, so the gradient crawls around the border
        // between frames.
        Graphics g = GameCanvas.graphics;
        int edge = 0, cnt = 0;
        int ms = (int) System.currentTimeMillis() << 1;
        int px = x0, py = y0;
        int steps = 168; // total pixels in border
        int stepsPerEdge = 42;
        for (int i = 0; i < steps; i++) {
            ms += 39;
            int ramp = ms & 0x3ff;
            g.setColor(SoftRenderer.hsvToRgb(hue, sat, 1024 - ramp));
            g.fillRect(px, py, 1, 1);
            cnt++;
            if (cnt == stepsPerEdge) { cnt = 0; edge++; }
            switch (edge) {
                case 0: px++; break;
                case 1: py++; break;
                case 2: px--; break;
                case 3: py--; break;
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Paint

    public final void paint(Graphics gfx) {
        // Counts paints to drive the bar-stripe scroll.
        frameCount++;


        // ── Scroll camera ───────────────────────────────────────────────
        if (GameClock.state == 2) {
            // scrollX/scrollY are 10-bit fixed point, starting at 50 px (50 << 10). In clock state
            // 2 they grow by a quarter plus 1 px per frame, sliding the shelf and timer away until
            // they are a screen off.
            scrollX = Math.min(scrollX + (scrollX >> 2) + 1024, Config.viewWidth << 10);
            scrollY = Math.min(scrollY + (scrollY >> 2) + 1024, Config.viewHeight << 10);
        } else {
            // Outside clock state 2, each frame removes a quarter of the scroll, easing the shelf
            // and timer back in: 51200 → 38400 → 28800.
            scrollX -= (scrollX >> 2);
            scrollY -= (scrollY >> 2);
        }

        // ── Frame clear ─────────────────────────────────────────────────
        gfx.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The whole screen is cleared to black each frame before anything else is drawn.
        gfx.setColor(0);
        gfx.fillRect(0, 0,
                SCREEN_WIDTH,
                SCREEN_HEIGHT);

        // ── Star field ──────────────────────────────────────────────────

        filledCount = 0;

        GameClock.render(gfx);

        Graphics g = gfx;
        Config.layout();
        System.currentTimeMillis();
        // Star coordinates are centred on `Config.offsetX/Y`. Warp draws a streak from each star
        // to star plus velocity; drift draws a single pixel. The translation is undone right
        // after.
        g.translate(Config.offsetX, Config.offsetY);
        if (warpMode) {
            int si = 192;
            while (--si >= 0) {
                int sc = particleShade[si];
                int bx = particleX[si], by = particleY[si];
                int vx = particleVx[si], vy = particleVy[si];
                g.setColor((sc << 16) | (sc << 8) | sc);
                g.drawLine(bx >> 10, by >> 10, bx + vx >> 10, by + vy >> 10);
            }
        } else {
            int si = 192;
            while (--si >= 0) {
                int sc = particleShade[si];
                int bx = particleX[si], by = particleY[si];
                g.setColor((sc << 16) | (sc << 8) | sc);
                g.fillRect(bx >> 10, by >> 10, 1, 1);
            }
        }
        g.translate(-Config.offsetX, -Config.offsetY);
        System.currentTimeMillis();



        // ── Grid ────────────────────────────────────────────────────────
        gfx.translate(8, 8);
        // The grid is drawn in two passes, with the flag false and then true.
        grid.draw(gfx, false);
        grid.draw(gfx, true);

        // Clips missiles and tiles to the 42-pixel-cell board. The 8-pixel margin set just above
        // still applies.
        gfx.setClip(0, 0, columns * 42, rows * 42);
        Graphics gMissile = gfx;
        {
            if (pathX == null) {
                pathX = new int[256];
                pathY = new int[256];
                pathDirX = new int[256];
                pathDirY = new int[256];
                pathUnits = new Missile[256];
            }

            // Each streak moves by its per-axis step every paint. It arrives when any moving axis
            // passes the unit's `posX`/`posY`. Units in state 4 are dropped without drawing.
            for (int i = 256 - 1; i >= 0; --i) {
                Missile u = pathUnits[i];
                if (u == null) continue;

                if (u.state == 4) {
                    pathUnits[i] = null;
                    continue;
                }

                int ux = pathDirX[i];
                int uy = pathDirY[i];
                boolean arrived = false;

                if (ux < 0) {
                    pathX[i] += ux;
                    if (pathX[i] < u.posX) arrived = true;
                } else if (ux > 0) {
                    pathX[i] += ux;
                    if (pathX[i] > u.posX) arrived = true;
                }

                if (uy < 0) {
                    pathY[i] += uy;
                    if (pathY[i] < u.posY) arrived = true;
                } else if (uy > 0) {
                    pathY[i] += uy;
                    if (pathY[i] > u.posY) arrived = true;
                }

                // On arrival the slot is freed and every pending missile (state below 4) of the
                // target piece is launched, so streaks chain from piece to piece.
                if (arrived) {
                    pathUnits[i] = null;
                    // continue with the target's pending missiles
                    if (u.target.slots != null) {
                        Missile[] missiles = u.target.slots;
                        for (int j = missiles.length; --j >= 0; ) {
                            if (missiles[j] != null && missiles[j].state < 4) {
                                if ((missiles[j].direction & 1) != 0)
                                    spawnUnit(missiles[j]);
                                else
                                    spawnUnit(missiles[j]);
                            }
                        }
                    }
                } else {
                    // draw unit
                    gMissile.setColor(0xFFFFFFFF);
                    // A diagonal is drawn as a line four steps long behind the head. A straight
                    // streak is a rectangle two steps long: at step 5120 that is 10 pixels.
                    int px = pathX[i] >> 10;
                    int py = pathY[i] >> 10;
                    if (ux != 0 && uy != 0) {
                        gMissile.drawLine(
                                px - (ux >> 10 << 2), py - (uy >> 10 << 2), px, py);
                    } else if (ux != 0) {
                        gMissile.fillRect(px, py, ux >> 10 << 1, 1);
                    } else {
                        gMissile.fillRect(px, py, 1, uy >> 10 << 1);
                    }
                }
            }
        }
        // Pushes the software buffer to the screen above the grid and streaks and below the tiles.
        SoftRenderer.flush(gfx);

        if (images[1] != null)
            gfx.drawImage(images[1], 0, 0, 0);

        // ── Piece tiles ────────────────────────────────────────────────
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                if (tiles[c][r].state != 0)
                    tiles[c][r].draw(gfx);

        // ── Piece shelf ─────────────────────────────────────────────────────
        gfx.translate(scrollX >> 10, 0);
        // The shelf is drawn after the `scrollX` translation, so it slides sideways with the
        // scroll.
        Graphics cm = gfx;
        {
            Cursor mn = menu;
            // The first entry sits at y = 20 minus 42 for each menu offset step, and each listed
            // entry is 60 pixels below the previous one.
            int ypos = 20 - mn.offset * 42;
            // `size` and `types` are rebuilt every paint from types 0..16 with a positive count.
            // `types` maps a shelf position to a piece type, and the menu depends on that mapping.
            mn.size = 0;
            mn.types = new int[18];

            for (int i = 0; i < 17; i++) {
                if (mn.counts[i] <= 0) continue;

                // The icon sits at `originX` + 21. The count label is 10 pixels right of it and 16
                // below the entry top.
                int m = mn.originX + 2 * 10 + 1;
                int m2 = ypos;
                int l5 = m + 10;
                int l6 = m2 + 21 - 5;

                // The entry being dragged by the pointer is drawn at the pointer instead of its
                // shelf slot.
                if (GameCanvas.pointerIndex == i) {
                    m = GameCanvas.pointerX;
                    m2 = GameCanvas.pointerY;
                } else if (GameCanvas.pointerIndex == -1
                        && GameCanvas.pointerX != -200 && GameCanvas.pointerY != -200) {
                    // pointer on the board: remember an empty target cell
                    Cursor mn2 = mn;
                    // Board cells are 42 pixels, so a pointer at (100, 50) maps to column 2, row
                    // 1.
                    mn2.board.hoverCol = GameCanvas.pointerX / 42;
                    mn2.board.hoverRow = GameCanvas.pointerY / 42;
                    if (mn2.board.hoverCol >= columns || mn2.board.hoverCol < 0)
                        mn2.board.hoverCol = -1;
                    if (mn2.board.hoverRow >= rows) mn2.board.hoverRow = -1;
                    // A tap on an empty cell marks a pending selection and enters state 2. A piece
                    // carried in state 3 without a copy on the board is first returned to the
                    // shelf.
                    if (mn2.board.hoverCol != -1 && mn2.board.hoverRow != -1
                            && mn2.board.tiles[mn2.board.hoverCol][mn2.board.hoverRow].state == 0) {
                        // A piece held over an occupied cell goes back to the shelf.
                        if (mn2.board.state == 3 && !mn2.board.holdingTile)
                            mn2.addCount(mn2.board.selectedType);
                        mn2.board.hasPendingSelection = true;
                        mn2.board.state = 2;
                    } else {
                        // A tap on an occupied cell, or outside the columns, cancels any pending
                        // selection.
                        mn2.board.hasPendingSelection = false;
                    }
                    // The -200 sentinel marks the tap as consumed. This branch sits inside the
                    // shelf loop, so a tap is handled only while at least one shelf count is
                    // positive.
                    GameCanvas.pointerX = -200;
                    GameCanvas.pointerY = -200;
                } else if (GameCanvas.pointerIndex == -1 && !mn.board.hasPendingSelection) {
                    // With no pointer activity and nothing pending, the hover cell is cleared
                    // every paint.
                    mn.board.hoverCol = -1;
                    mn.board.hoverRow = -1;
                }

                // draw selection highlight
                if (mn.board.state == 2 && !mn.overview) {
                    // `mn.size` equals the position of the entry being drawn, so this highlights
                    // the entry at `menu.index`.
                    if (mn.index == mn.size) {
                        selectedCursor.drawFrame(cm, m, m2, i);
                    } else if (GameCanvas.pointerIndex == i) {
                        selectedCursor.drawFrame(cm, m, m2, i);
                    } else {
                        normalCursor.drawFrame(cm, m, m2, i);
                    }
                } else {
                    if (GameCanvas.pointerIndex == i) {
                        selectedCursor.drawFrame(cm, m, m2, i);
                    } else {
                        normalCursor.drawFrame(cm, m, m2, i);
                    }
                }

                // Draws the remaining count of this piece type under its icon.
                Font.setSize(5);
                Font.drawString("" + mn.counts[i], l5, l6, 16);
                ypos += 60;
                mn.types[mn.size] = i;
                mn.size++;
            }
        }

        // ── Free-piece slot ─────────────────────────────────────────────
        if (freeStart) {
            // The slot is centred in the space right of the board and sits 15 px above the bottom
            // bar. Subtracting the vertical translation ties it to the screen bottom. Frame 1 of
            // the icon is used while the menu is in overview.
            Config.layout();
            cm.setColor(0x6600BB);
            cm.drawRect(
                    42 * columns - 21 + (Config.viewWidth - 42 * columns) / 2,
                    Config.viewHeight - bottomBar.getHeight() - 15 - 42 - cm.getTranslateY(),
                    42, 42
            );
            sprites[17].draw(cm,
                    42 * columns - 21 + (Config.viewWidth - 42 * columns) / 2 + ((42 - sprites[17].frameWidth[0]) >> 1),
                    Config.viewHeight - bottomBar.getHeight() - 15 - 42 - cm.getTranslateY()
                            + ((42 - sprites[17].frameHeight[0]) >> 1),
                    menu.overview ? 1 : 0);
        }

        // Undoes the shelf scroll before the level check and the timer band.
        gfx.translate(-(scrollX >> 10), 0);
        Config.layout();


        // ── Level complete check ────────────────────────────────────────
        if (!(filledCount != targetCount || GameClock.state != 0)) {
            // Level complete: missiles are refreshed, a carried tile is set down as state 1, and
            // clock state 2 is entered. That starts the scroll-out, and after 4000 elapsed the
            // grid collapse.
            Missile.updateAll(this);
            Missile.timer = 0;
            if (state == 3) {
                tiles[cursorCol][cursorRow].state = 1;
            }
            GameClock.setState(2);
        }

        // Clears all accumulated translation so the timer band uses plain screen coordinates.
        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());

        // The timer band slides down off the screen as `scrollY` grows.
        gfx.translate(0, (scrollY >> 10));

        Config.layout();

        // ── Timer display ───────────────────────────────────────────────
        long now = System.currentTimeMillis();
        // The hue cycles through 0..1023 about every two seconds of wall time.
        int hue = (((int) now) >> 1) & 0x3ff;
        int totalMs = GameClock.totalTime;
        // Whole minutes and seconds, each padded to two digits: 75000 ms gives "01" and "15".
        String sMin = "" + totalMs / 60000;
        String sSec = "" + totalMs % 60000 / 1000;
        if (sMin.length() == 1) sMin = "0" + sMin;
        if (sSec.length() == 1) sSec = "0" + sSec;
        int bandWidth = 150;
        // The band is hidden in clock state 7.
        if (GameClock.state != 7) {
            gfx.drawImage(bottomBar, 0, Config.viewHeight - bottomBar.getHeight(), 0);
            // Coloured diagonal stripes every 4 px, clipped to a 102-pixel strip at each end of
            // the bar. The two sides are mirrored and shifted by `(frameCount>>1)%4` in opposite
            // directions, so the stripes scroll. Every translate is undone right after its line.
            for (int sx = 0; sx < bandWidth; sx += 4) {
                gfx.setColor(SoftRenderer.hsvToRgb((((sx << 1) + hue) & 0x3ff), 1024, 512));
                gfx.setClip(0, Config.viewHeight - bottomBar.getHeight() + 1, 102, bottomBar.getHeight());
                gfx.translate(-(frameCount >> 1) % 4, 0);
                gfx.drawLine(sx, Config.viewHeight,
                        sx - (bottomBar.getHeight() - 1),
                        Config.viewHeight - bottomBar.getHeight() + 1);
                gfx.translate((frameCount >> 1) % 4, 0);
                gfx.setClip(Config.viewWidth - 102, Config.viewHeight - bottomBar.getHeight() + 1, 102, bottomBar.getHeight());
                gfx.translate((frameCount >> 1) % 4, 0);
                gfx.drawLine(Config.viewWidth - sx, Config.viewHeight,
                        Config.viewWidth - sx + (bottomBar.getHeight() - 1),
                        Config.viewHeight - bottomBar.getHeight() + 1);
                gfx.translate(-(frameCount >> 1) % 4, 0);
            }
            // The timer text is drawn 2 px lower and shifted left by the width of the minutes and
            // colon.
            gfx.translate(0, 2);
            Font.setSize(2);
            Font.drawString(sMin + ":" + sSec,
                    Config.offsetX - Font.stringWidth(sMin + ":"),
                    Config.viewHeight - (Font.height >> 1) - 5,
                    4);
            gfx.translate(0, -2);

        }
        // Restores the default font size for other drawing.
        Font.setSize(0);

        gfx.translate(0, -(scrollY >> 10));

        Config.layout();

        // Cursor and UI drawing use the same 8-pixel board margin as the grid.
        gfx.translate(8, 8);

        // ── UI state rendering ──────────────────────────────────────────

        if (!paused) {
            switch (state) {
                // ── 0: free cursor ──────────────────────────────────
                case 0: {
                    // Free cursor. Key 16 or 32 on an occupied, non-visible tile copies its
                    // rotation, type and owner and enters state 1. A type-1 piece is deactivated
                    // first and all missiles are redrawn.
                    GameScreen q6 = this;
                    gfx.setColor(0xff00);
                    GameScreen.drawRainbowBorder(q6.cursorX, q6.cursorY, 768, 512, 1);
                    if (GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
                        if (q6.tiles[q6.cursorCol][q6.cursorRow].state != 0 && !q6.tiles[q6.cursorCol][q6.cursorRow].visible) {
                            q6.selectedRotation = q6.tiles[q6.cursorCol][q6.cursorRow].facing;
                            q6.selectedType = q6.tiles[q6.cursorCol][q6.cursorRow].type;
                            q6.selectedVariant = q6.tiles[q6.cursorCol][q6.cursorRow].ownerId;
                            if (q6.tiles[q6.cursorCol][q6.cursorRow].type == 1) {
                                q6.tiles[q6.cursorCol][q6.cursorRow].active = false;
                                q6.tiles[q6.cursorCol][q6.cursorRow].update(0);
                                Missile.redrawAll();
                            }
                            q6.state = 1;
                            break;
                        }
                        // Otherwise key 32 opens the menu when the shelf has entries or
                        // `freeStart` is on. An empty shelf opens it in overview mode.
                        if (GameCanvas.isPressed(32) && (q6.menu.size > 0 || freeStart)) {
                            q6.state = 2;
                            if (q6.menu.size == 0 && freeStart) q6.menu.overview = true;
                            q6.menu.index = 0;
                            break;
                        }
                    }
                    // Moving right past the last column enters the menu at the entry level with
                    // the cursor row, clamped to the last entry. For example, row 3, offset 0 and
                    // size 2 gives index 1. The column wraps to 0 either way.
                    if (GameCanvas.isPressed(4)) {
                        ++q6.cursorCol;
                        if (q6.cursorCol >= columns && (q6.menu.size > 0 || freeStart)) {
                            q6.state = 2;
                            if (q6.cursorRow + q6.menu.offset < q6.menu.size)
                                q6.menu.index = q6.cursorRow + q6.menu.offset;
                            else q6.menu.index = Math.max(0, q6.menu.size - 1);
                            if (q6.menu.size == 0) q6.menu.overview = true;
                            q6.cursorCol = 0;
                            break;
                        }
                        if (q6.cursorCol >= columns) q6.cursorCol = 0;
                    }
                    // Mirror of the right-move: past column 0 the menu opens and the column wraps
                    // to the last one.
                    if (GameCanvas.isPressed(8)) {
                        --q6.cursorCol;
                        if (q6.cursorCol < 0 && (q6.menu.size > 0 || freeStart)) {
                            q6.state = 2;
                            if (q6.cursorRow + q6.menu.offset < q6.menu.size)
                                q6.menu.index = q6.cursorRow + q6.menu.offset;
                            else q6.menu.index = Math.max(0, q6.menu.size - 1);
                            if (q6.menu.size == 0) q6.menu.overview = true;
                            q6.cursorCol = columns - 1;
                            break;
                        }
                        if (q6.cursorCol < 0) q6.cursorCol = columns - 1;
                    }
                    // Up and down wrap around the rows and never open the menu.
                    if (GameCanvas.isPressed(1)) {
                        --q6.cursorRow;
                        if (q6.cursorRow < 0) q6.cursorRow = rows - 1;
                    }
                    if (GameCanvas.isPressed(2)) {
                        ++q6.cursorRow;
                        if (q6.cursorRow >= rows) q6.cursorRow = 0;
                    }
                    // Halving the gap each paint eases the cursor. Going from x 2 toward 44 gives
                    // 2 → 23 → 33 → 38 …, and it snaps once within 1 px.
                    if (Math.abs(q6.cursorX - (q6.cursorCol * 42 + 2)) > 1)
                        q6.cursorX += (((q6.cursorCol * 42 + 2) - q6.cursorX) >> 1);
                    else q6.cursorX = q6.cursorCol * 42 + 2;

                    if (Math.abs(q6.cursorY - q6.cursorRow * 42) > 1)
                        q6.cursorY += (q6.cursorRow * 42 - q6.cursorY) >> 1;
                    else q6.cursorY = q6.cursorRow * 42;

                    break;
                }

                // ── 1: rotating tile ────────────────────────────────
                case 1: {
                    // Left and right rotate the selected piece. From rotation 0, type 4 going left
                    // reaches −2 and wraps to 6. The cell is cleared before `placeTile`, because
                    // it only fills empty cells. The owner is restored and the new piece gets
                    // state 4 for left or 3 for right.
                    Graphics m = gfx;
                    GameScreen _m = this;
                    if (GameCanvas.isPressed(8)) {
                        if (_m.selectedType == 4) _m.selectedRotation -= 2;
                        else --_m.selectedRotation;
                        if (_m.selectedRotation <= -1) _m.selectedRotation += 8;
                        _m.clearTile(_m.cursorCol, _m.cursorRow);
                        Piece l5 = _m.placeTile(_m.selectedType, _m.selectedRotation, _m.cursorCol, _m.cursorRow);
                        l5.ownerId = _m.selectedVariant;
                        l5.state = 4;
                        _m.needsRedraw = true;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(4)) {
                        if (_m.selectedType == 4) _m.selectedRotation += 2;
                        else ++_m.selectedRotation;
                        if (_m.selectedRotation >= 8) _m.selectedRotation -= 8;
                        _m.clearTile(_m.cursorCol, _m.cursorRow);
                        Piece l5 = _m.placeTile(_m.selectedType, _m.selectedRotation, _m.cursorCol, _m.cursorRow);
                        l5.ownerId = _m.selectedVariant;
                        l5.state = 3;
                        _m.needsRedraw = true;
                        GameCanvas.actionTrigger = 0;
                    }
                    // Key 32 adds the piece's type back to the shelf count and empties the cell.
                    // Key 1 does the same and returns to the free cursor.
                    if (GameCanvas.isPressed(32)) {
                        _m.menu.addCount(_m.tiles[_m.cursorCol][_m.cursorRow].type);
                        _m.clearTile(_m.cursorCol, _m.cursorRow);
                        _m.needsRedraw = true;
                        _m.state = 2;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(1)) {
                        _m.menu.addCount(_m.tiles[_m.cursorCol][_m.cursorRow].type);
                        _m.clearTile(_m.cursorCol, _m.cursorRow);
                        _m.needsRedraw = true;
                        _m.state = 0;
                        GameCanvas.actionTrigger = 0;
                    }
                    // Key 2 lifts the tile into state 3. `holdingTile` is set because the tile
                    // still sits in its cell, and the first move clears it from there.
                    if (GameCanvas.isPressed(2)) {
                        _m.holdingTile = true;
                        _m.state = 3;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
                        _m.state = 0;
                        _m.tiles[_m.cursorCol][_m.cursorRow].active = true;
                        GameCanvas.actionTrigger = 0;
                    }
                    // Arrows are drawn above, left, right and below the 42-pixel cell at the
                    // animated cursor position, using frames 0 to 3.
                    int cx = _m.cursorX, cy = _m.cursorY;
                    directionArrows.drawFrame(m, cx + 21 - 3, cy - 10, 0);
                    directionArrows.drawFrame(m, cx - 10, cy + 21, 1);
                    directionArrows.drawFrame(m, cx + 42, cy + 21, 2);
                    directionArrows.drawFrame(m, cx + 21 - 3, cy + 42 + 10, 3);
                    break;
                }

                // ── 2: piece menu ──────────────────────────────────
                case 2:
                    // The menu draws itself and handles its own input while in state 2.
                    menu.render(gfx);
                    break;

                // ── 3: moving a tile ───────────────────────────────
                case 3: {
                    // Carrying a piece. Key 32, or pushing past the left or right board edge,
                    // returns it to the shelf and removes any placed copy. Key 32 leads to state
                    // 2; the edge leads to state 0.
                    Graphics m = gfx;
                    GameScreen s = this;
                    if (GameCanvas.isPressed(32)) {
                        s.menu.addCount(s.selectedType);
                        if (s.holdingTile) s.clearTile(s.cursorCol, s.cursorRow);
                        s.needsRedraw = true;
                        s.state = 2;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(4) && s.cursorCol >= columns - 1
                            || GameCanvas.isPressed(8) && s.cursorCol <= 0) {
                        s.menu.addCount(s.selectedType);
                        if (s.holdingTile) s.clearTile(s.cursorCol, s.cursorRow);
                        s.needsRedraw = true;
                        s.state = 0;
                        GameCanvas.actionTrigger = 0;
                    }
                    // Each move clears the copy left at the old cell, steps the cursor, and places
                    // a fresh copy only if the new cell is empty. An occupied cell is left
                    // untouched and `holdingTile` turns false.
                    if (GameCanvas.isPressed(4) && s.cursorCol < columns - 1) {
                        if (s.holdingTile) s.clearTile(s.cursorCol, s.cursorRow);
                        ++s.cursorCol;
                        s.needsRedraw = true;
                        if (s.tiles[s.cursorCol][s.cursorRow].state == 0) {
                            s.placeTile(s.selectedType, s.selectedRotation, s.cursorCol, s.cursorRow).ownerId = s.selectedVariant;
                            s.holdingTile = true;
                        } else s.holdingTile = false;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(8) && s.cursorCol > 0) {
                        if (s.holdingTile) s.clearTile(s.cursorCol, s.cursorRow);
                        --s.cursorCol;
                        s.needsRedraw = true;
                        if (s.tiles[s.cursorCol][s.cursorRow].state == 0) {
                            s.placeTile(s.selectedType, s.selectedRotation, s.cursorCol, s.cursorRow).ownerId = s.selectedVariant;
                            s.holdingTile = true;
                        } else s.holdingTile = false;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(1) && s.cursorRow > 0) {
                        if (s.holdingTile) s.clearTile(s.cursorCol, s.cursorRow);
                        --s.cursorRow;
                        s.needsRedraw = true;
                        if (s.tiles[s.cursorCol][s.cursorRow].state == 0) {
                            s.placeTile(s.selectedType, s.selectedRotation, s.cursorCol, s.cursorRow).ownerId = s.selectedVariant;
                            s.holdingTile = true;
                        } else s.holdingTile = false;
                        GameCanvas.actionTrigger = 0;
                    }
                    if (GameCanvas.isPressed(2) && s.cursorRow < rows - 1) {
                        if (s.holdingTile) s.clearTile(s.cursorCol, s.cursorRow);
                        ++s.cursorRow;
                        s.needsRedraw = true;
                        if (s.tiles[s.cursorCol][s.cursorRow].state == 0) {
                            s.placeTile(s.selectedType, s.selectedRotation, s.cursorCol, s.cursorRow).ownerId = s.selectedVariant;
                            s.holdingTile = true;
                        } else s.holdingTile = false;
                        GameCanvas.actionTrigger = 0;
                    }

                    // This ease snaps within 2 px. The piece counts as settled only when both axes
                    // are within that distance.
                    boolean stillAnimating = true;
                    if (Math.abs(s.cursorX - (s.cursorCol * 42 + 2)) > 2)
                        s.cursorX += ((s.cursorCol * 42 + 2) - s.cursorX) >> 1;
                    else s.cursorX = s.cursorCol * 42 + 2;
                    if (Math.abs(s.cursorY - s.cursorRow * 42) > 2)
                        s.cursorY += (s.cursorRow * 42 - s.cursorY) >> 1;
                    else s.cursorY = s.cursorRow * 42;

                    if (Math.abs(s.cursorX - (s.cursorCol * 42 + 2)) < 2
                            && Math.abs(s.cursorY - s.cursorRow * 42) < 2)
                        stillAnimating = false;

                    // While the cursor is moving, the carried sprite follows it and a copy in the
                    // target cell is switched from state 1 to 2. Once the cursor settles, the copy
                    // is set back to 1 and drawn.
                    if (stillAnimating) {
                        sprites[s.selectedType].draw(m,
                                s.cursorX + (42 >> 1), s.cursorY + (42 >> 1),
                                s.selectedRotation + 8, 0);
                        if (s.tiles[s.cursorCol][s.cursorRow].state == 1 && s.holdingTile)
                            s.tiles[s.cursorCol][s.cursorRow].state = 2;
                    } else {
                        if (s.tiles[s.cursorCol][s.cursorRow].state == 2 && s.holdingTile) {
                            s.tiles[s.cursorCol][s.cursorRow].state = 1;
                            s.tiles[s.cursorCol][s.cursorRow].draw(m);
                        }
                    }

                    // place on click
                    if (s.hoverCol != -1 && s.hoverRow != -1) {
                        // A pointer tap on the board (hoverCol/hoverRow set by the shelf code)
                        // drops the piece at the current cursor cell at once, or returns it to the
                        // shelf when that cell is occupied. Unlike the key path, it does not wait
                        // for the cursor animation.
                        s.hasPendingSelection = false;
                        if (s.holdingTile) {
                            // The cell already holds the carried copy, so `placeTile` returns it
                            // unchanged and only its owner and state are set here. The pulse
                            // disturbs the background grid at the drop cell.
                            grid.pulse(s.cursorCol, s.cursorRow, 10240);
                            s.placeTile(s.selectedType, s.selectedRotation, s.cursorCol, s.cursorRow).ownerId = s.selectedVariant;
                            s.tiles[s.cursorCol][s.cursorRow].state = 1;
                        } else s.menu.addCount(s.selectedType);
                        s.state = 0;
                        GameCanvas.actionTrigger = 0;
                        s.needsRedraw = true;
                    }

                    // A key drop waits for the cursor to settle. It ends in state 1, so the
                    // dropped piece can still be rotated or removed.
                    if ((GameCanvas.isPressed(16) || GameCanvas.isPressed(32))
                            && s.holdingTile && !stillAnimating) {
                        grid.pulse(s.cursorCol, s.cursorRow, 10240);
                        s.placeTile(s.selectedType, s.selectedRotation, s.cursorCol, s.cursorRow).ownerId = s.selectedVariant;
                        s.tiles[s.cursorCol][s.cursorRow].state = 1;
                        s.state = 1;
                        GameCanvas.actionTrigger = 0;
                    }

                    // Over an occupied cell, once the cursor has settled, the carried sprite is
                    // drawn in the cell as a floating preview.
                    if (!s.holdingTile && !stillAnimating)
                        sprites[s.selectedType].draw(m,
                                s.cursorCol * 42 + (42 >> 1),
                                s.cursorRow * 42 + (42 >> 1),
                                s.selectedRotation + 8, 0);

                    GameScreen.drawRainbowBorder(s.cursorX, s.cursorY, 650, 768, 1);
                    break;
                }
                default:
                    break;
            }
        }
        // Resets translation so the next frame starts at the screen origin.
        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
    }

    // ── Sprite pixel blit ───────────────────────────────────────────────

    public static void blitSprite(int resIndex, int destLen, int angle, int x, int y) {
        // Takes the first frame index from `frameMap[0][0][0]` and copies that region's pixels
        // from the sprite's backing image into a fresh array. It then passes them to
        // `SoftRenderer.drawRotated`. The sprite at `resIndex` must be an `AnimatedSprite`, or the
        // cast throws `ClassCastException`.
        int layer = sprites[resIndex].frameMap[0][0][0];
        int sx = sprites[resIndex].frameX[layer];
        int sy = sprites[resIndex].frameY[layer];
        int fw = sprites[resIndex].frameWidth[layer];
        int fh = sprites[resIndex].frameHeight[layer];
        int[] pixels = new int[fw * fh];
        Image src = ((AnimatedSprite) sprites[resIndex]).image;
        src.getRGB(pixels, 0, fw, sx, sy, fw, fh);
        SoftRenderer.drawRotated(pixels, fw, fh, angle, x, y);
    }
}
