/*
 * Drives one level of the puzzle game as a state machine whose state number is shared through the
 * static field state, with update advancing logic and paint drawing whatever that state shows.
 * State 5 loads a level over eight update calls: it builds the Board, parses the level from the
 * packed /LVLZ resource, and loads sprites. It then moves to an intro text (7) or straight to the
 * level banner (1), then to play (0). Play leads to the pause menu (3), help (4), quit
 * confirmation (11), time-up (6) or level-complete (2), and these end in a reload (5) or in state
 * 9. Several transitions happen inside paint, not update, so both must run every frame.
 */
package game;

import game.engine.MathUtil;
import game.engine.SoftRenderer;
import game.engine.SoundManager;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends BaseScreen implements GameConstants {
    /**
     * Stored by setInput and passed to every new Board built in loading step 0.
     */
    private static GameCanvas canvas;
    /**
     * Rebuilt on each pass through loading step 0; null between reset or setInput and the next
     * load, which is why update and paint check it before use.
     */
    private static Board board;
    /**
     * Current screen state; setState also clears stateTicks and loadStep, while direct assignments
     * to state (to 9) leave both as they are.
     */
    public static int state = 0;
    /**
     * Milliseconds since the last setState, summed from the dt values passed to update.
     */
    public static int stateTicks = 0;
    public static int level;
    /**
     * In timed modes 2 and 3 this is the remaining time in milliseconds counting down; in other
     * modes it is elapsed time counting up; the level-complete screen divides it by 1000 for
     * display.
     */
    public static int score;
    /**
     * Starting countdown of the current timed level, kept so the bonus can charge for time used.
     */
    private static int timeBudget;
    private static boolean paused = false;
    /**
     * Gates board.update and board.render; paint sets it back to true on every frame that draws
     * the board.
     */
    private static boolean running = true;
    /**
     * Shared cursor of the pause menu (0, 1, 3), the quit confirmation (0, 1) and the time-up menu
     * (0, 1).
     */
    private static int menuIndex = 0;
    /**
     * Which campaign intro text was chosen in loading step 7; -1 means none.
     */
    private int intro = -1;
    /**
     * Sprite resource names indexed by piece kind; the length of 18 matches Board.sprites, and
     * kinds 15 and 16 have empty names because cells of those kinds are skipped when a level is
     * read.
     */
    private String[] spriteNames;
    private String guiImageName;
    private String cmdImageName;
    private String selectImageName;
    private String selectAltImageName;
    /**
     * Step counter of the loading state, raised once per update and used by paint to size the
     * progress bar; state 9 reuses it as a frame counter.
     */
    private static int loadStep;
    private static int maxX = GameState.unitW * 3;
    private static int maxY = GameState.unitH << 1;
    /**
     * Accumulated by shake and not read elsewhere in this class.
     */
    private static int shakeX = 0;
    private static int shakeY = 0;
    public static int totalScore;

    public GameScreen2() {
        this.spriteNames = new String[]{"BLKR", "EMT", "MIRR", "DMRR", "MIXR", "SPLT", "XFRK", "YFRK", "Y3FK", "TFKB", "TFKS", "PRSM", "TRG", "BOMB", "1WAY", "", "", "SWTC"};
        this.guiImageName = "GUI0";
        this.cmdImageName = "CMD2";
        this.selectImageName = "SLCT";
        this.selectAltImageName = "SLC1";
        // Starts in the loading state; setState already zeroes loadStep, so the next line only
        // repeats it.
        this.setState(5);
        loadStep = 0;
        GameScreen.startState = 0;
        board = null;
    }

    /**
     * Drops the old board so the next load builds one bound to the new canvas.
     */
    public final void setInput(GameCanvas c) {
        canvas = c;
        Particle.reset();
        board = null;
    }

    /**
     * Clears Board.images and the board and returns to play state 0 with score 0, so a load
     * through state 5 is needed before the board is drawn again.
     */
    public final void reset() {
        Board.images[0] = null;
        Board.images[1] = null;
        board = null;
        state = 0;
        stateTicks = 0;
        score = 0;
    }

    /**
     * Every named transition goes through here so that stateTicks-based timers and the loading
     * sequence restart from zero.
     */
    public static void setState(int s) {
        state = s;
        stateTicks = 0;
        loadStep = 0;
    }

    /**
     * Advances the current state by dt milliseconds and returns 3, except in state 9, where it
     * returns 2 on the single call that finds loadStep at 2. Each way into state 9 shown here
     * comes from a state entered through setState, so loadStep starts at 0 and the third update in
     * state 9 returns 2.
     */
    public final int update(int dt) {
        stateTicks = stateTicks + dt;
        if (state == 9) {
            if (loadStep++ == 2) {
                return 2;
            }
        } else if (state == 10) {
            // The end screen waits for key 32 or 16, or 5000 ms; pressedKeys is cleared so the
            // same press is not seen again by the next state.
            if (GameCanvas.isPressed(32) || GameCanvas.isPressed(16) || stateTicks > 5000) {
                GameCanvas.pressedKeys = 0;
                state = 9;
            }
        } else if (state == 5) {
            // One loading step runs per update and loadStep is raised at the end of the branch, so
            // paint can show progress between steps.
            if (loadStep == 0) {
                Board.sprites = null;
                // Per-variant sprite caches for kinds 1 and 12, filled in step 5.
                Board.tileSprites = new Sprite[8];
                Board.pieceSprites = new Sprite[8];
                Board.images[0] = null;
                Board.images[1] = null;
                board = null;
                board = new Board(canvas);
                Board.transitioning = false;
                Board.transitionTimer = 0;
                // The board stays paused through loading and the intro; the level banner in paint
                // unpauses it.
                board.paused = true;
                Board.clearParticles();
                if (Board.sprites == null) {
                    Board.sprites = new Sprite[18];
                }
                Board.helpShown = false;
                SoundManager.loadSound(3, 0, 0);
            } else if (loadStep == 1) {
                int levelIndex = level;
                DataInputStream stream = null;
                try {
                    // Free play holds in modes 1 and 3, and in mode 0 on every fifth level, where
                    // (levelIndex + 1) % 5 == 0, as for indexes 4 and 9.
                    if (GameState.gameMode == 1 || GameState.gameMode == 3) {
                        Board.freePlay = true;
                    } else {
                        Board.freePlay = false;
                    }
                    if (GameState.gameMode == 0 && (levelIndex + 1) % 5 == 0) {
                        Board.freePlay = true;
                    }
                    // the level file starts with the level count and a table of level offsets
                    stream = new DataInputStream(this.getClass().getResourceAsStream("/LVLZ"));
                    int levelCount = stream.readInt();
                    // Skips the offset entries before this level, each four bytes; the next
                    // readInt reads this level's own entry.
                    stream.skipBytes(levelIndex << 2);
                    // Skips the rest of the offset table and then the stored offset, so offsets
                    // count from the end of the table. Example: 30 levels, index 2: skip 8, read
                    // entry 2, then skip (30-1-2)*4 = 108 bytes plus the offset.
                    stream.skipBytes((levelCount - 1 - levelIndex << 2) + stream.readInt());
                    // Both counts are single unsigned bytes, so a level holds at most 255 queued
                    // pieces and 255 placed cells.
                    int pieceCount = stream.readUnsignedByte();
                    int cellCount = stream.readUnsignedByte();
                    // The counters are cleared before the records are read so that a reload does
                    // not add to the previous level's counts.
                    Board.targetCount = 0;
                    Board.emitterCount = 0;
                    Board.filledCount = 0;
                    // Each queued piece is one byte, mapped through codeMap to a piece kind and
                    // added to the board's queue.
                    for (int n = 0; n < pieceCount; n++) {
                        byte code = (byte) stream.readUnsignedByte();
                        board.queue.add(codeMap[code]);
                    }
                    // Each placed cell is five bytes: code, x, y, a rotation index mapped through
                    // keyOrder, and a variant.
                    for (int n = 0; n < cellCount; n++) {
                        byte code = (byte) stream.readUnsignedByte();
                        byte x = (byte) stream.readUnsignedByte();
                        byte y = (byte) stream.readUnsignedByte();
                        byte rotation = keyOrder[stream.readUnsignedByte()];
                        byte variant = (byte) stream.readUnsignedByte();
                        // Kinds 15 and 16 are skipped only after all five bytes of the record have
                        // been read, so the stream stays aligned with the next record.
                        if (codeMap[code] == 15 || codeMap[code] == 16) {
                            continue;
                        }
                        Cell cell = board.placePiece(codeMap[code], rotation, x, y);
                        // The stored variant is the file value plus one, with 4 and 7 swapped:
                        // file 3 becomes 7 and file 6 becomes 4. The colour below still uses the
                        // raw file value.
                        cell.variant = variant + 1;
                        if (cell.variant == 4) {
                            cell.variant = 7;
                        } else if (cell.variant == 7) {
                            cell.variant = 4;
                        }
                        cell.color = colors[variant];
                        // Cells placed by the level file are marked fixed.
                        cell.fixed = true;
                        if (cell.kind == 0 || cell.kind == 13) {
                            cell.state = 0;
                        }
                        if (cell.kind == 12) {
                            // Kind-12 cells are collected in targets and counted in
                            // targetCount. Kind-1 cells are collected in emitters and counted in
                            // emitterCount. Both counters are reset above,
                            // so a reload starts these arrays from slot 0.
                            Board.targets[Board.targetCount] = cell;
                            cell.state = 0;
                            ++Board.targetCount;
                        }
                        if (cell.kind == 1) {
                            Board.emitters[Board.emitterCount] = cell;
                            ++Board.emitterCount;
                        }
                    }
                    if (GameState.gameMode == 2 || GameState.gameMode == 3) {
                        // In timed modes, score is a countdown budget in milliseconds, and
                        // timeBudget keeps the starting budget for the bonus calculation. Example:
                        // level 2 with 3 targets, 6 pieces and 10 cells gives (10+30+30+35)*1000 =
                        // 105000.
                        timeBudget = score = (levelIndex * 5 + Board.targetCount * 10 + pieceCount * 5 + (cellCount - Board.targetCount) * 5) * 1000;
                    } else {
                        score = 0;
                    }
                    if (Board.freePlay) {
                        Particle.start();
                    }
                } catch (Exception exception) {
                    // A failed read is printed and loading continues with whatever was parsed, so
                    // the later steps still run.
                    exception.printStackTrace();
                } finally {
                    try {
                        // The inner catch swallows any failure of close so that it cannot escape
                        // the finally block.
                        stream.close();
                    } catch (Exception exception) {
                    }
                }
            } else if (loadStep == 2) {
                // The sprite at index 17 is loaded only for free-play levels; it lies outside the
                // 0 to 16 range scanned in step 6.
                if (Board.freePlay && Board.sprites[17] == null) {
                    Board.sprites[17] = Sprite.load(this.spriteNames[17]);
                }
                // These images are kept across levels by the null checks and are loaded only once.
                if (Board.arrowSprite == null) {
                    Board.arrowSprite = Sprite.load(this.cmdImageName);
                }
                if (Board.floorImage == null) {
                    Board.floorImage = SoftRenderer.loadImage(this.guiImageName, 0);
                }
            } else if (loadStep == 3) {
                if (Board.cursorSprite == null) {
                    Board.cursorSprite = Sprite.load(this.selectImageName);
                }
            } else if (loadStep == 4) {
                if (Board.slotSprite == null) {
                    Board.slotSprite = Sprite.load(this.selectAltImageName);
                }
                TextRenderer.init(5);
            } else if (loadStep == 5) {
                // Scans every occupied cell. Kinds 1 and 12 use a sprite per variant, named kind
                // name plus variant number and cached in pieceSprites or tileSprites.
                // Board.sprites for those kinds ends up pointing at the variant of the last such
                // cell in row-major order. Other kinds load one shared sprite by name.
                int row = 0;
                while (row < Board.rows) {
                    int col = 0;
                    while (col < Board.columns) {
                        if (board.cells[col][row].occupied == 1) {
                            int kind;
                            if ((kind = board.cells[col][row].kind) == 1) {
                                if (Board.pieceSprites[board.cells[col][row].variant] == null) {
                                    Board.pieceSprites[board.cells[col][row].variant] = Sprite.load(this.spriteNames[kind] + board.cells[col][row].variant);
                                }
                                Board.sprites[kind] = Board.pieceSprites[board.cells[col][row].variant];
                            } else if (kind == 12) {
                                if (Board.tileSprites[board.cells[col][row].variant] == null) {
                                    Board.tileSprites[board.cells[col][row].variant] = Sprite.load(this.spriteNames[kind] + board.cells[col][row].variant);
                                }
                                Board.sprites[kind] = Board.tileSprites[board.cells[col][row].variant];
                            } else if (Board.sprites[kind] == null) {
                                Board.sprites[kind] = Sprite.load(this.spriteNames[kind]);
                            }
                        }
                        ++col;
                    }
                    ++row;
                }
            } else if (loadStep == 6) {
                // Loads sprites for every kind from 0 to 16 that has pieces waiting in the queue
                // and was not placed on the grid.
                int index = 0;
                while (index < 17) {
                    if (board.queue.counts[index] > 0 && Board.sprites[index] == null) {
                        Board.sprites[index] = Sprite.load(this.spriteNames[index]);
                    }
                    ++index;
                }
            } else if (loadStep == 7) {
                // Starts looping music and frees memory left over from loading before play begins.
                SoundManager.requestSound(3, true);
                System.gc();
                stateTicks = 0;
                this.intro = -1;
                // Only campaign mode shows intro texts, and only on saved levels 0, 3, 4 (not in
                // mode 1), 5 and 6.
                if (GameState.campaignMode) {
                    if (GameState.savedLevel == 0) {
                        this.intro = 0;
                        TextRenderer.text = Strings.get(GameState.gameMode == 1 ? 62 : 59);
                    } else if (GameState.savedLevel == 3) {
                        this.intro = 3;
                        TextRenderer.text = Strings.get(51);
                    } else if (GameState.savedLevel == 4 && GameState.gameMode != 1) {
                        this.intro = 1;
                        TextRenderer.text = Strings.get(49);
                    } else if (GameState.savedLevel == 6) {
                        this.intro = 2;
                        TextRenderer.text = Strings.get(50);
                    } else if (GameState.savedLevel == 5) {
                        this.intro = 4;
                        TextRenderer.text = Strings.get(52);
                    }
                    TextRenderer.scrollable = false;
                }
                // A negative intro means no intro text applies, so play goes straight to
                // the level banner. Otherwise the intro text starts scrolling from below, at
                // centerY in 10-bit fixed point.
                if (this.intro < 0) {
                    // setState zeroes loadStep before the ++loadStep below runs, so the next state
                    // starts with loadStep at 1; paint reads loadStep only in state 5.
                    GameScreen2.setState(1);
                } else {
                    TextRenderer.scrollOffset = -GameState.centerY << 10;
                    GameScreen2.setState(7);
                }
            }
            ++loadStep;
        } else if (state == 4) {
            // Scrolls the help text; paint also returns to the pause menu once drawWrapped reports
            // the end.
            TextRenderer.scroll(dt, 10, true);
            if (GameCanvas.isPressed(128)) {
                GameScreen2.setState(3);
            }
        } else if (state == 11) {
            // Two-item confirmation that wraps in both directions; item 0 leaves through state 9
            // and item 1 or key 128 returns to the pause menu.
            if (GameCanvas.isPressed(1)) {
                --menuIndex;
            }
            if (GameCanvas.isPressed(2)) {
                ++menuIndex;
            }
            if (menuIndex < 0) {
                menuIndex = 1;
            }
            if (menuIndex > 1) {
                menuIndex = 0;
            }
            if (GameCanvas.isPressed(128)) {
                // Pending canvas events are dropped so they do not reach the pause menu.
                GameCanvas.events.removeAllElements();
                GameScreen2.setState(3);
            }
            if (GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
                if (menuIndex == 0) {
                    state = 9;
                } else if (menuIndex == 1) {
                    GameCanvas.events.removeAllElements();
                    GameScreen2.setState(3);
                }
            }
        } else if (state == 3) {
            // The pause menu cycles through indexes 0, 1 and 3, stepping over 2 both ways: up from
            // 3 gives 2, which becomes 1; down from 1 gives 2, which becomes 3. Paint draws rows
            // only for 0, 1 and 3.
            if (GameCanvas.isPressed(1)) {
                --menuIndex;
                if (menuIndex == 2) {
                    menuIndex = 1;
                }
            }
            if (GameCanvas.isPressed(2)) {
                ++menuIndex;
                if (menuIndex == 2) {
                    menuIndex = 3;
                }
            }
            if (menuIndex < 0) {
                menuIndex = 3;
            }
            if (menuIndex > 3) {
                menuIndex = 0;
            }
            // Key 128 resumes play and unpauses the board.
            if (GameCanvas.isPressed(128)) {
                GameCanvas.events.removeAllElements();
                GameScreen2.setState(0);
                board.paused = false;
            }
            if (GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
                if (menuIndex == 0) {
                    // The help text starts below the visible panel in 10-bit fixed point and
                    // scrolls up in state 4.
                    TextRenderer.scrollOffset = -(GameState.centerY + GameState.padding + 40 << 10);
                    TextRenderer.text = Strings.get(GameState.gameMode == 1 ? 62 : 59);
                    TextRenderer.scrollable = false;
                    GameScreen2.setState(4);
                } else if (menuIndex == 1) {
                    // The setting is saved at once; turning music on reloads and restarts the
                    // loop, because the sound may have been released by stopAll.
                    GameState.musicOn = !GameState.musicOn;
                    GameState.save();
                    if (GameState.musicOn) {
                        SoundManager.loadSound(3, 0, 0);
                        SoundManager.requestSound(3, true);
                    } else {
                        SoundManager.stopAll();
                    }
                } else if (menuIndex == 2) {
                    GameState.vibrate = !GameState.vibrate;
                    GameState.save();
                    if (GameState.vibrate) {
                    }
                } else {
                    GameScreen2.setState(11);
                }
            }
        } else if (state == 6) {
            // For the first 3000 ms of time-up the board keeps updating while paused, so its
            // animations finish, and the menu cursor is held at 0; only after that do keys act.
            if (stateTicks > 3000) {
                if (GameCanvas.isPressed(1) || GameCanvas.isPressed(2)) {
                    menuIndex = 1 - menuIndex;
                }
                if (GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
                    if (menuIndex == 0) {
                        TextRenderer.scrollOffset = -(GameState.height - GameState.padding - 40 << 10);
                        TextRenderer.text = Strings.get(GameState.gameMode == 1 ? 62 : 59);
                        // Retrying reloads the same level, since level is not changed here;
                        // loading step 7 may replace this text with a campaign intro.
                        GameScreen2.setState(5);
                    } else {
                        state = 9;
                    }
                }
            } else {
                menuIndex = 0;
                board.paused = true;
                if (running && board != null) {
                    board.update(dt);
                }
            }
        } else if (state == 7) {
            // Key 128 skips the intro; paint also moves on to the banner when the text has
            // scrolled through.
            if (GameCanvas.isPressed(128)) {
                GameScreen2.setState(1);
            }
        } else if (state != 6) {
            if (state == 8) {
                if (GameCanvas.isPressed(32) || GameCanvas.isPressed(16)) {
                    GameCanvas.pressedKeys = 0;
                    state = 9;
                }
            } else {
                // Play states 0, 1 and 2 reach this branch, but the timer runs only in 0. Timed
                // modes count down and go to time-up at zero or below; others count up and cap at
                // 5999000, so the shown seconds never pass 5999.
                if (state == 0) {
                    if (GameState.gameMode == 2 || GameState.gameMode == 3) {
                        if ((score = score - dt) <= 0) {
                            GameScreen2.setState(6);
                        }
                    } else {
                        if ((score = score + dt) > 5999000) {
                            score = 5999000;
                        }
                    }
                }
                GameCanvas.isPressed(262144);
                GameCanvas.isPressed(524288);
                // Holding key 128 during play pauses the board and opens the pause menu.
                if (GameCanvas.held(128) && state == 0) {
                    board.paused = true;
                    GameScreen2.setState(3);
                }
                if (running && board != null) {
                    board.update(dt);
                }
            }
        }
        return 3;
    }

    /**
     * Adds to both shake offsets, twice as much vertically: amount 1 adds 8 to shakeX and 16 to
     * shakeY.
     */
    public static final void shake(int amount) {
        shakeX += amount << 3;
        shakeY += amount << 4;
    }

    /**
     * Fills the whole screen with black; each drawing helper in this class calls
     * GameState.prepareFrame first.
     */
    public static final void clearScreen(Graphics g) {
        GameState.prepareFrame();
        g.setColor(0);
        g.fillRect(0, 0, GameState.width, GameState.height);
    }

    /**
     * Draws the current state. States 9, 5, 8 and 10 own the whole screen and return early; all
     * others draw the board first and then an overlay. Some overlays also move the state machine
     * forward.
     */
    public final void paint(Graphics g) {
        if (state == 9 || state == 5) {
            GameState.prepareFrame();
            GameScreen2.clearScreen(g);
            TextRenderer.setAlignment(0);
            TextRenderer.drawString(19, GameState.centerX, GameState.centerY, 5);
            if (state == 5) {
                GameState.prepareFrame();
                g.setColor(1122918);
                g.fillRect(GameState.leftX, GameState.centerY + TextRenderer.fontHeight, GameState.centerX + GameState.padding, 3);
                // The clip grows with loadStep out of 7 steps, so the gradient fills the bar in
                // stages. Example: bar width 100 and loadStep 3 give a clip 300 / 7 = 42 pixels
                // wide.
                g.setClip(GameState.leftX, GameState.centerY + TextRenderer.fontHeight, (GameState.centerX + GameState.padding) * loadStep / 7, 3);
                GameState.fillGradient(false, GameState.leftX, GameState.centerY + TextRenderer.fontHeight, GameState.centerX + GameState.padding, 3, 2245802, 5609983);
                GameState.prepareFrame();
                g.setColor(3364317);
                g.drawRect(GameState.leftX, GameState.centerY + TextRenderer.fontHeight, GameState.centerX + GameState.padding, 3);
            }
            return;
        }
        if (state == 8) {
            GameState.prepareFrame();
            GameScreen2.clearScreen(g);
            TextRenderer.setAlignment(1);
            TextRenderer.drawBlock(Strings.get(54), GameState.leftX >> 1, GameState.centerY - TextRenderer.fontHeight, GameState.width - GameState.leftX, GameState.centerY, 1);
            return;
        }
        if (state == 10) {
            GameState.prepareFrame();
            GameScreen2.clearScreen(g);
            TextRenderer.setAlignment(0);
            TextRenderer.drawString(57, GameState.centerX, GameState.centerY - 30, 5);
            TextRenderer.setAlignment(1);
            TextRenderer.drawString(10, GameState.centerX, GameState.centerY, 5);
            return;
        }
        if (running && board != null) {
            board.render(g);
        }
        // Re-armed every frame so that update and render keep running the board.
        running = true;
        switch (state) {
            case 0: {
                Border.drawSoftKeys(g, -1, 3);
                break;
            }
            case 1: {
                TextRenderer.drawString(Strings.get(15) + " " + (level + 1), GameState.centerX, GameState.centerY, 5);
                // The banner ends from paint after 2000 ms, unpausing the board and entering play.
                if (stateTicks > 2000) {
                    board.paused = false;
                    GameScreen2.setState(0);
                    break;
                }
                break;
            }
            case 2: {
                // Both first-frame actions, the grid effect and adding the bonus to totalScore,
                // run only while stateTicks is exactly 0, that is on a paint before any update has
                // added time since setState(2).
                if (stateTicks == 0) {
                    Board.grid.start(3, 4, 2097152);
                }
                int top = GameState.height / 5;
                TextRenderer.drawString(57, GameState.centerX, top, 5);
                // Stage is level + 1, except that the first level counts as 2.
                int stage = level + 1 == 1 ? 2 : level + 1;
                // The bonus is 150 per stage, less stage points for each second used. Untimed,
                // stage 5 and 40000 ms give 750 - 200 = 550. Timed, budget 105000 with 45000 left
                // means 60000 ms used, giving 750 - 300 = 450.
                int bonus = GameState.gameMode == 2 || GameState.gameMode == 3 ? 150 * stage - (timeBudget - score) * stage / 1000 : 150 * stage - score * stage / 1000;
                // The floor is 10 per stage: stage 5 and 200000 ms give -250, raised to 50.
                if (bonus < stage * 10) {
                    bonus = stage * 10;
                }
                if (stateTicks == 0) {
                    totalScore += bonus;
                }
                TextRenderer.drawString(Strings.get(46) + " " + score / 1000, GameState.centerX, top + TextRenderer.lineHeight(1) + 30, 5);
                TextRenderer.drawString(Strings.get(37) + ": " + bonus, GameState.centerX, top + (TextRenderer.lineHeight(1) << 1) + 30, 5);
                TextRenderer.drawString(Strings.get(11) + " " + totalScore, GameState.centerX, top + (TextRenderer.lineHeight(1) << 1) + 60, 5);
                if (board != null) {
                    board.paused = true;
                }
                // The results stay up until 11000 ms pass or key 32 or 16 is pressed.
                if (stateTicks <= 11000 && !GameCanvas.isPressed(32) && !GameCanvas.isPressed(16)) break;
                level = level + 1;
                // Campaign progress is saved before moving on; startState is set from the rank of
                // the new total, 5 when rankOf is negative and 11 otherwise.
                if (GameState.campaignMode) {
                    GameState.savedLevel = level;
                    if (level > GameState.unlockedLevels) {
                        GameState.unlockedLevels = level;
                    }
                    GameState.save();
                    if (GameState.rankOf(totalScore) < 0) {
                        GameScreen.startState = 5;
                    } else {
                        GameScreen.startState = 11;
                    }
                    // Level 30 is the last: the game is marked completed and the end screen
                    // follows.
                    if (level >= 30) {
                        GameState.gameCompleted = true;
                        GameScreen2.setState(10);
                        break;
                    }
                    GameScreen2.setState(5);
                    break;
                }
                if (level >= 30) {
                    GameScreen2.setState(10);
                    break;
                }
                // Outside the campaign, play continues only into levels below unlockedLevels;
                // otherwise state 8 shows a message and then leaves through state 9.
                if (level < GameState.unlockedLevels) {
                    GameScreen2.setState(5);
                    break;
                }
                GameScreen2.setState(8);
                break;
            }
            case 6: {
                // The time-up panel appears only after the same 3000 ms delay that update uses
                // before it accepts keys.
                if (stateTicks > 3000) {
                    int panelW = GameState.width;
                    int panelH = TextRenderer.fontHeight * 3 + 25;
                    int panelX = GameState.width - panelW >> 1;
                    int panelY = GameState.height - panelH >> 1;
                    GameState.prepareFrame();
                    GameState.fillGradient(true, panelX + 1, panelY, panelW, panelH - 5, 6684859, 4064658);
                    g.setColor(11432930);
                    g.drawRect(panelX + 1, panelY, panelW - 1, panelH - 1);
                    g.setColor(11432930);
                    g.drawRect(panelX + 2, panelY + 1, panelW - 3, panelH - 3);
                    TextRenderer.drawString(10, panelX + (panelW >> 1), panelY - 20, 1);
                    TextRenderer.setAlignment(0);
                    TextRenderer.drawString(33, panelX + (panelW >> 1), panelY += 5, 1);
                    TextRenderer.setAlignment(1);
                    // The selected option is wrapped in < and > to mark it.
                    TextRenderer.drawString((menuIndex == 0 ? "<" : "") + Strings.get(56) + (menuIndex == 0 ? ">" : ""), panelX + (panelW >> 1), panelY + (TextRenderer.fontHeight << 1), 1);
                    TextRenderer.drawString((menuIndex == 1 ? "<" : "") + Strings.get(25) + (menuIndex == 1 ? ">" : ""), panelX + (panelW >> 1), panelY + TextRenderer.fontHeight * 3, 1);
                    TextRenderer.setAlignment(0);
                    GameState.prepareFrame();
                    g.setColor(0);
                    // Blacks out a strip at the bottom as tall as the floor image, two pixels
                    // extra, to make room for the soft-key labels.
                    g.fillRect(0, GameState.height - Board.floorImage.getHeight(), GameState.width, Board.floorImage.getHeight() + 2);
                    Border.drawSoftKeys(g, 5, -1);
                }
                break;
            }
            case 11: {
                int panelW = GameState.width;
                int panelH = TextRenderer.fontHeight * 5 + 25;
                int panelX = GameState.width - panelW >> 1;
                int panelY = GameState.height - panelH >> 1;
                GameState.prepareFrame();
                GameState.fillGradient(true, panelX + 1, panelY, panelW, panelH - 5, 6684859, 4064658);
                g.setColor(11432930);
                g.drawRect(panelX + 1, panelY, panelW - 1, panelH - 1);
                g.setColor(11432930);
                g.drawRect(panelX + 2, panelY + 1, panelW - 3, panelH - 3);
                TextRenderer.setAlignment(0);
                TextRenderer.drawString(Strings.get(1), panelX + (panelW >> 1), panelY += 5, 1);
                TextRenderer.setAlignment(1);
                // The text rows are moved up 10 pixels so the options sit closer to the heading.
                panelY -= 10;
                TextRenderer.drawString((menuIndex == 0 ? "<" : "") + Strings.get(56) + (menuIndex == 0 ? ">" : ""), panelX + (panelW >> 1), panelY + (TextRenderer.fontHeight << 1), 1);
                TextRenderer.drawString((menuIndex == 1 ? "<" : "") + Strings.get(25) + (menuIndex == 1 ? ">" : ""), panelX + (panelW >> 1), panelY + TextRenderer.fontHeight * 3, 1);
                TextRenderer.setAlignment(1);
                GameState.prepareFrame();
                g.setColor(0);
                g.fillRect(0, GameState.height - Board.floorImage.getHeight(), GameState.width, Board.floorImage.getHeight() + 2);
                TextRenderer.setAlignment(0);
                Border.drawSoftKeys(g, 5, 4);
                break;
            }
            case 3: {
                int panelW = GameState.width;
                int panelH = TextRenderer.fontHeight * 5 + 25;
                int panelX = GameState.width - panelW >> 1;
                int panelY = GameState.height - panelH >> 1;
                GameState.prepareFrame();
                GameState.fillGradient(true, panelX + 1, panelY, panelW, panelH - 5, 6684859, 4064658);
                g.setColor(11432930);
                g.drawRect(panelX + 1, panelY, panelW - 1, panelH - 1);
                g.setColor(11432930);
                g.drawRect(panelX + 2, panelY + 1, panelW - 3, panelH - 3);
                TextRenderer.setAlignment(0);
                TextRenderer.drawString(Strings.get(15) + " " + (level + 1), panelX + (panelW >> 1), panelY += 5, 1);
                TextRenderer.setAlignment(1);
                panelY -= 10;
                TextRenderer.drawString((menuIndex == 0 ? "<" : "") + Strings.get(13) + (menuIndex == 0 ? ">" : ""), panelX + (panelW >> 1), panelY + (TextRenderer.fontHeight << 1), 1);
                TextRenderer.drawString((menuIndex == 1 ? "<" : "") + Strings.get(43) + (GameState.musicOn ? Strings.get(56) : Strings.get(25)) + (menuIndex == 1 ? ">" : ""), panelX + (panelW >> 1), panelY + TextRenderer.fontHeight * 3, 1);
                // Row 4 is left empty, matching the menu index 2 that navigation skips.
                TextRenderer.drawString((menuIndex == 3 ? "<" : "") + Strings.get(9) + (menuIndex == 3 ? ">" : ""), panelX + (panelW >> 1), panelY + TextRenderer.fontHeight * 5, 1);
                GameState.prepareFrame();
                g.setColor(0);
                g.fillRect(0, GameState.height - Board.floorImage.getHeight(), GameState.width, Board.floorImage.getHeight() + 2);
                Border.drawSoftKeys(g, 5, 4);
                break;
            }
            case 4: {
                int panelW = GameState.width;
                int panelH = GameState.height - GameState.panelInset;
                int panelX = GameState.width - panelW >> 1;
                int panelY = GameState.height - panelH >> 1;
                GameState.prepareFrame();
                GameState.fillGradient(true, panelX + 1, panelY, panelW, panelH - 5, 6684859, 4064658);
                g.setColor(11432930);
                g.drawRect(panelX + 1, panelY, panelW - 1, panelH - 1);
                g.setColor(11432930);
                g.drawRect(panelX + 2, panelY + 1, panelW - 3, panelH - 3);
                TextRenderer.drawString(Strings.get(13), panelX + (panelW >> 1), (panelY += 5) + 10, 1);
                TextRenderer.setAlignment(1);
                // GameCanvas.counter is passed to scroll as the step; values above 100 are reset
                // to 50 to limit how far one frame can jump.
                if (GameCanvas.counter > 100) {
                    GameCanvas.counter = 50;
                }
                TextRenderer.scroll(GameCanvas.counter, 10, true);
                g.setClip(panelX + 10, panelY + 20, panelW - 20, panelH - 40);
                // The scroll offset is in 10-bit fixed point, so it is shifted down to pixels; a
                // true result means the text has ended, and the help closes.
                if (TextRenderer.drawWrapped(TextRenderer.text, panelX + 10, panelY + 25, panelW - 20, panelH - 42, TextRenderer.scrollOffset >> 10, 16)) {
                    GameScreen2.setState(3);
                }
                TextRenderer.setAlignment(0);
                GameState.prepareFrame();
                g.setColor(0);
                g.fillRect(0, GameState.height - Board.floorImage.getHeight(), GameState.width, Board.floorImage.getHeight() + 2);
                Border.drawSoftKeys(g, TextRenderer.softKeyLabel, 4);
                break;
            }
            case 7: {
                int textX = GameState.leftX;
                int textY = GameState.panelInset;
                int textW = GameState.width - GameState.padding;
                int textH = GameState.height - GameState.centerY;
                int boxW = GameState.width - 4;
                int boxH = textH + 25;
                int boxX = GameState.width - boxW >> 1;
                int boxY = textY - 12;
                GameState.prepareFrame();
                GameState.fillGradient(true, boxX + 1, boxY, boxW, boxH - 5, 6684859, 4064658);
                g.setColor(11432930);
                g.drawRect(boxX + 1, boxY, boxW - 1, boxH - 1);
                g.setColor(11432930);
                g.drawRect(boxX + 2, boxY + 1, boxW - 3, boxH - 3);
                // The intro allows a larger step than the help, resetting to 50 only above 500.
                if (GameCanvas.counter > 500) {
                    GameCanvas.counter = 50;
                }
                TextRenderer.scroll(GameCanvas.counter, 10, true);
                g.setClip(textX, textY, textW, textH);
                TextRenderer.setAlignment(1);
                // When the intro has scrolled through, the level banner follows.
                if (TextRenderer.drawWrapped(TextRenderer.text, textX, textY, textW, textH, TextRenderer.scrollOffset >> 10, 16)) {
                    GameScreen2.setState(1);
                }
                TextRenderer.setAlignment(0);
                GameState.prepareFrame();
                g.setColor(0);
                g.fillRect(0, GameState.height - Board.floorImage.getHeight(), GameState.width, Board.floorImage.getHeight() + 2);
                Border.drawSoftKeys(g, TextRenderer.softKeyLabel, 4);
            }
        }
        // Key presses are cleared after each frame, except in the scrolling text states 4 and 7,
        // where they are kept for the next update.
        if (state != 4 && state != 7) {
            GameCanvas.pressedKeys = 0;
        }
    }
}
