/*
 * Runs the title, menu, text and name-entry screens as one Scene whose behaviour is chosen by the
 * shared Scene.state number. initScene fills three parallel tables, indexed by state, with title
 * text ids, row text ids and row action codes. handleInput turns key bits into return codes for
 * the scene framework, and onSelect applies the effect of a chosen row. Each frame, render eases
 * four fixed-point edge positions toward targets, queues colored stripe lines in SoftRenderer and
 * draws them, then draws the logo, the title and the body for the current state. A row with action
 * 20 to 23 sets menuClosing, after which render speeds the stripes apart and hands over to scene
 * 3.
 */
package game;

import game.engine.MathUtil;
import game.engine.SoftRenderer;
import game.engine.SoundManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Title, menu and options screen. The animated stripes open, and on a
 * selection the menu slides away before the next scene starts.
 */
public final class GameScreen extends Scene implements GameConstants {

    /** Logo sprite and the copies drawn behind it. */
    private static Sprite logoFront, logoBack;

    /** Horizontal menu text offset. */
    private int textOffsetX;
    /** Title baseline and the line below it. */
    private static int menuBaseY, menuTextY;
    /** Vertical offset of the soft keys while the menu closes. */
    private int translateY;
    /** Smoothed visible cursor position and its current stripe center. */
    private int scrollY, cursorY;

    /** Current and target edge positions, fixed point (<< 10). */
    private int leftTopY, leftTopTarget;
    /**
     * Each pair holds a current value and a target, both shifted left by 10: a centerY of 80 is
     * stored as 81920. While closing, the top pair moves up and the bottom pair moves down.
     */
    private int rightTopY, rightTopTarget;
    private int leftBottomY, leftBottomTarget;
    private int rightBottomY, rightBottomTarget;
    /** Highlight reveal progress and stripe animation clock. */
    private int wipeProgress = 0;
    /**
     * Grows by 2 on every render, so phase (animTick % 20 / 5) cycles through 0, 1, 2 and 3.
     */
    private int animTick;
    /** 1 after a selection starts the transition to the next screen. */
    private int menuClosing = 0;
    /** Menu action selected while the menu closes. */
    private static int pendingAction;
    /** Text entry holding a player name for submission. */
    private TextInput nameInput = new TextInput();
    /** Initial scene state; 14 is the intro splash. */
    public static int startState = 14;
    /** Fixed-point velocity used by the transition. */
    private int scrollSpeed = 0;
    /** Logo motion and intro timers. */
    private int logoY = GameState.centerY;
    /**
     * Fixed point (<< 10), so 14000 draws the logo copies 13 pixels apart. It decays by an eighth
     * every frame.
     */
    private int logoBounce = 0;
    /**
     * Summed frame time that picks the logo animation frame.
     */
    private int simMs;
    /**
     * Time spent on the splash state; past 5000 ms render leaves the splash by itself.
     */
    private int splashMs;

    /** Fits the title and three menu rows to the actual viewport. */
    public GameScreen() {
        // Puts the title three line heights above the center. With centerY 80 and a line height of
        // 12, menuBaseY is 44 and menuTextY is 56. drawMenu repeats this on every draw, so the
        // values follow the current line height.
        menuBaseY = GameState.centerY - TextRenderer.lineHeight(1) * 3;
        menuTextY = menuBaseY + TextRenderer.lineHeight(1);
    }

    /**
     * Loads the logo sprites and builds the title, item and action tables
     * of every menu.
     */
    public final int initScene() {
        // The sprites are static, so every GameScreen instance shares the copies loaded last.
        logoFront = Sprite.load("LOGF");
        logoBack = Sprite.load("LOGT");

        // There are 13 states with 5 title slots each. Only slot 0 is set here, so the subtitle
        // slot 1 that drawMenu reads stays 0 and is never drawn.
        titles = new int[13][5];
        // Row i of itemTexts[s] is drawn as text, and actions[s][i] is the code that onSelect
        // checks for it. States 5 and 11 get no rows, because render never calls drawMenu for
        // them.
        itemTexts = new int[13][];
        actions = new int[13][];

        titles[0][0] = 23;

        if (GameState.promoMenu == 1) {
            // With promoMenu at 1, entry 68 and its action 12 are inserted as the fourth row,
            // which moves the later rows down by one.
            itemTexts[0] = new int[]{30, 39, 35, 68, 13, 6, 8};
            actions[0] = new int[]{1, 3, 5, 12, 7, 6, 8};
        } else {
            itemTexts[0] = new int[]{30, 39, 35, 13, 6, 8};
            actions[0] = new int[]{1, 3, 5, 7, 6, 8};
        }

        // Entries marked with 0x40000000 are hidden.
        titles[1][0] = 30;
        // A hidden row keeps its slot in both arrays, so row indices still match actions. The
        // second row shows only with a saved level above 0 in an unfinished game; the third shows
        // only if any level is unlocked.
        itemTexts[1] = new int[]{24, GameState.savedLevel > 0 && !GameState.gameCompleted ? 34 : 0x40000000, GameState.unlockedLevels > 0 ? 31 : 0x40000000};
        actions[1] = new int[]{(GameState.savedLevel != 0 && !GameState.gameCompleted) ? 10 : 9, 17, 2};

        titles[9][0] = 12;
        itemTexts[9] = new int[]{26, 44};
        actions[9] = new int[]{20, 21};

        titles[10][0] = 36;
        itemTexts[10] = new int[]{56, 25};
        actions[10] = new int[]{9, 1};

        titles[2][0] = 31;
        // Gives one row per unlocked level. Every row shares action 9 and placeholder text 13,
        // because drawMenu builds the label from the row number and onSelect takes the level from
        // the selection.
        itemTexts[2] = new int[GameState.unlockedLevels];
        actions[2] = new int[GameState.unlockedLevels];

        for (int i = 0; i < GameState.unlockedLevels; i++) {
            itemTexts[2][i] = 13;
            actions[2][i] = 9;
        }

        titles[3][0] = 39;
        itemTexts[3] = new int[]{43, 4};
        actions[3] = new int[]{13, 4};

        titles[4][0] = 4;
        // Language rows keep 0 as text and action, since drawMenu reads their names from
        // Strings.languageNames and onSelect uses the row index as the language.
        itemTexts[4] = new int[Strings.languageCount];
        actions[4] = new int[Strings.languageCount];

        for (int i = 0; i < Strings.languageCount; i++) {
            itemTexts[4][i] = 0;
            actions[4][i] = 0;
        }

        titles[5][0] = 35;
        titles[11][0] = 35;

        titles[7][0] = 13;
        itemTexts[7] = new int[]{13};
        // States 7, 6 and 12 show scrolling text or an image, so each has one row with action 112.
        actions[7] = new int[]{112};

        titles[6][0] = 6;
        itemTexts[6] = new int[]{6};
        actions[6] = new int[]{112};

        titles[8][0] = 8;
        itemTexts[8] = new int[]{56, 25};
        actions[8] = new int[]{15, 0};

        titles[12][0] = 68;
        itemTexts[12] = new int[]{69};
        actions[12] = new int[]{112};

        // Clears the name buffer, then loads sound slot 0 and requests it looping as background
        // music.
        nameInput.setText("");
        SoundManager.loadSound(0, 0, 0);
        SoundManager.requestSound(0, true);

        // Clears held key bits so the key that opened this scene does not also act in it.
        GameCanvas.pressedKeys = 0;

        // startState is public and static, so other code can make the next initScene open a menu
        // other than the splash (14).
        Scene.state = startState;
        Scene.selection = 0;
        return 0;
    }

    /** Routes menu commands and high-level scene navigation. */
    public final int handleInput() {
        // Mask 1048575 has the low 20 bits set, so any of those key bits skips the splash to the
        // main menu.
        if (Scene.state == 14) {
            if (GameCanvas.isPressed(1048575)) {
                GameCanvas.pressedKeys = 0;
                Scene.state = 0;
                Scene.selection = 0;
            }
        } else if (Scene.state == 11) {
            // Text input handles its own keys while this scene is selected.
        } else if (Scene.state == 5) {
            // On the high score table, any of these three key bits returns 1 to the framework.
            if (GameCanvas.isPressed(32) || GameCanvas.isPressed(16) || GameCanvas.isPressed(128)) {
                GameCanvas.pressedKeys = 0;
                return 1;
            }
        } else if (Scene.state == 7 || Scene.state == 6 || Scene.state == 12) {
            // On text and promo screens, key 128 drops the promo image before returning 1, so the
            // image is loaded again on the next visit.
            if (GameCanvas.isPressed(128)) {
                GameState.promoImage = null;
                GameCanvas.pressedKeys = 0;
                return 1;
            }
            // For a link promo, the URL request runs inside a catch-all, so a failing platform
            // request cannot break input handling. If linkAction is 1, the method sets nextScene 4
            // and falls through to return 0; otherwise it returns 1.
            if (Scene.state == 12 && GameState.promoType != 1 && GameCanvas.isPressed(32)) {

                try {
                    if (GameState.promoUrl != null) {
                        ((MIDlet) GameCanvas.midlet).platformRequest(GameState.promoUrl);
                    }
                } catch (Throwable e) {
                }

                GameState.promoImage = null;
                if (GameState.linkAction != 1) {
                    return 1;
                }
                Scene.nextScene = 4;
            }
        } else if (menuClosing != 1) {
            // While the menu closes, every key is ignored, so the selection cannot change during
            // the transition. Both cursor moves reset wipeProgress so the highlight reveal starts
            // over on the new row.
            if (GameCanvas.isPressed(128)) {
                return 1;
            }
            if (GameCanvas.isPressed(48)) {
                return 2;
            }
            if (GameCanvas.isPressed(1)) {
                wipeProgress = 0;
                return 4;
            }
            if (GameCanvas.isPressed(2)) {
                wipeProgress = 0;
                return 3;
            }
        }
        // 0 tells the framework that no input was handled this frame.
        return 0;
    }

    /** Applies option effects and opens the submenu selected from a row. */
    protected final boolean onSelect(int menuState, int row, int value) {
        // Unary minus binds before the shift, so with centerY 80 the scroll position is -81920.
        // render shifts it back by 10 and passes -80 to drawWrapped, so the text starts centerY
        // pixels before its top.
        if (value == 13) {
            TextRenderer.scrollOffset = -GameState.centerY << 10;
            TextRenderer.text = Strings.get(20);
            TextRenderer.textDone = false;
        } else if (value == 6) {
            TextRenderer.scrollOffset = -GameState.centerY << 10;
            // Builds the about text from two strings with the version between them.
            TextRenderer.text = Strings.get(65) + GameState.appVersion + " " + Strings.get(66);
            TextRenderer.textDone = false;
        } else if (value == 69 || value == 68) {
            TextRenderer.scrollOffset = -GameState.centerY << 10;
            TextRenderer.text = Strings.get(69);
            TextRenderer.textDone = false;
        } else if (value == 43) {
            // The setting is saved before the music starts or stops, so the stored value matches
            // the toggle even if sound fails.
            GameState.musicOn = !GameState.musicOn;
            GameState.save();

            if (GameState.musicOn) {
                SoundManager.requestSound(0, true);
            } else {
                SoundManager.stopSound(0);
            }
        } else if (value == 55) {
            GameState.soundOn = !GameState.soundOn;
            GameState.save();

            if (GameState.soundOn) {
            }
        } else if (menuState == 4) {
            // In the language list the row index is the language. The choice is saved, and then
            // changeMenu is called with 1 and the current state and selection.
            Strings.setLanguage(row);
            GameState.save();
            changeMenu(1, Scene.state, Scene.selection);
        } else if (value == 34) {
            // Continue starts the game at once, unlike 24 and 31, which wait for the closing
            // transition.
            GameState.campaignMode = true;

            // Continue from the saved level, at most level 29.
            GameScreen2.level = GameState.savedLevel;

            // Clamps to 29: a saved level of 35 continues at level 29.
            if (GameScreen2.level > 29) {
                GameScreen2.level = 29;
            }
            Scene.nextScene = 3;
        } else if (value == 24) {
            // Only records the choice. render applies the reset when a later row with action 20 to
            // 23 has closed the menu, so the reset is skipped if the player backs out first.
            pendingAction = 24;
        } else if (value == 31) {
            pendingAction = 31;
        }

        // In the level list the selection is the 0-based level, so the row labelled 3 starts level
        // 2.
        if (Scene.state == 2) {
            GameScreen2.level = Scene.selection;
        }

        if (actions[menuState][row] == 15) {
            Scene.nextScene = 4;
        }

        // Actions 20 to 23 set gameMode 0 to 3. The outer test makes the default case unreachable.
        // Only these actions start the closing transition.
        if (actions[menuState][row] == 20 || actions[menuState][row] == 21 || actions[menuState][row] == 22 || actions[menuState][row] == 23) {
            switch (actions[menuState][row]) {
                case 20:
                    GameState.gameMode = 0;
                    break;
                case 21:
                    GameState.gameMode = 1;
                    break;
                case 22:
                    GameState.gameMode = 2;
                    break;
                case 23:
                    GameState.gameMode = 3;
                    break;
                default:
                    break;
            }
            menuClosing = 1;
        }

        // Clears keys so the selecting key does not act again in the next state. Every path
        // returns true.
        GameCanvas.pressedKeys = 0;
        return true;
    }

    /** Draws the menu board, transition, label and bottom border. */
    public final void render(Graphics g) {
        // Lines queued with addLine build up until drawLines runs, so the list is emptied first to
        // avoid drawing last frame's stripes.
        SoftRenderer.lines.removeAllElements();
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0xFF0000);
        // While the scene stays in its start state, the edges jump to the targets of the previous
        // frame instead of easing, so the splash shape appears without sliding in.
        if (Scene.state == startState) {
            leftTopY = leftTopTarget;
            rightTopY = rightTopTarget;
            leftBottomY = leftBottomTarget;
            rightBottomY = rightBottomTarget;
        }

        if (Scene.state == 14) {
            // With centerY 80, the splash edges sit at 39 and 64 on top and 121 and 96 at the
            // bottom. The left end lies farther from the center than the right end, which is the
            // reverse of the menu targets below.
            leftTopTarget = (GameState.centerY - 41) << 10;
            rightTopTarget = (GameState.centerY - 16) << 10;
            leftBottomTarget = (GameState.centerY + 41) << 10;
            rightBottomTarget = (GameState.centerY + 16) << 10;
        } else if (menuClosing != 1) {
            leftTopTarget = (GameState.centerY - 5) << 10;
            rightTopTarget = (GameState.centerY - 30) << 10;
            leftBottomTarget = (GameState.centerY + 16) << 10;
            rightBottomTarget = (GameState.centerY + 41) << 10;
        }

        if (menuClosing == 1) {
            // Speed grows by frameTime << 4 each frame. At 50 ms frames that adds 800 each time,
            // so it passes 32000 on the 41st frame. The targets, text, logo and soft keys move by
            // amounts derived from it.
            scrollSpeed += GameCanvas.frameTime << 4;
            leftTopTarget -= scrollSpeed;
            rightTopTarget -= scrollSpeed;
            leftBottomTarget += scrollSpeed;
            rightBottomTarget += scrollSpeed;
            textOffsetX += scrollSpeed >> 6;
            logoY -= scrollSpeed >> 7;
            translateY += scrollSpeed >> 7;
            // While closing, the current edges are set straight to the targets so the stripes
            // follow the acceleration without easing lag.
            leftTopY = leftTopTarget;
            rightTopY = rightTopTarget;
            leftBottomY = leftBottomTarget;
            rightBottomY = rightBottomTarget;

            // Past the threshold this runs on every later frame until the scene changes.
            // pendingAction 24 resets the campaign to level 0, and 31 clears the score and leaves
            // campaign mode.
            if (scrollSpeed > 32000) {
                if (pendingAction == 24) {
                    GameState.campaignMode = true;
                    GameState.savedLevel = 0;
                    GameScreen2.totalScore = 0;
                    GameScreen2.level = 0;
                    GameState.gameCompleted = false;
                } else if (pendingAction == 31) {
                    GameScreen2.totalScore = 0;
                    GameState.campaignMode = false;
                }
                Scene.nextScene = 3;
            }
        } else {
            // Moves one eighth of the remaining distance: a gap of 8192 (8 px) closes by 1024 (1
            // px) this frame.
            leftTopY += (leftTopTarget - leftTopY) >> 3;
            rightTopY += (rightTopTarget - rightTopY) >> 3;

            leftBottomY += (leftBottomTarget - leftBottomY) >> 3;
            rightBottomY += (rightBottomTarget - rightBottomY) >> 3;
        }

        // An arithmetic shift of a small negative gap stays at -1 and never reaches 0, so gaps
        // under 2048 (2 px) snap to the target.
        if (Math.abs(leftTopTarget - leftTopY) < 2048) {
            leftTopY = leftTopTarget;
        }

        if (Math.abs(rightTopTarget - rightTopY) < 2048) {
            rightTopY = rightTopTarget;
        }

        if (Math.abs(leftBottomTarget - leftBottomY) < 2048) {
            leftBottomY = leftBottomTarget;
        }

        if (Math.abs(rightBottomTarget - rightBottomY) < 2048) {
            rightBottomY = rightBottomTarget;
        }

        // Gives a hue from 1 to 1024 that falls by one every 2 ms and repeats every 2048 ms.
        int hue = 1024 - (((int) System.currentTimeMillis() >> 1) & 0x3ff);
        animTick += 2;
        int phase = animTick % 20 / 5;
        int spread = 0;

        GameScreen2.drawBackground(g);

        GameScreen2.updateBackground(GameCanvas.frameTime);

        // Sixteen stripes at y 0 to 150. spread is 64 times the stripe number, so later stripes
        // sit farther from the edge lines.
        for (int y = 0; y < 160; y += 10) {
            spread += 64;
            // The offset grows with both the stripe row and the animation phase. For example, at y
            // = 30 with spread = 256 it adds 7 pixels.
            int offset = ((y * spread) >> 10) + ((phase * spread) >> 10);

            if (Scene.state == 7 || Scene.state == 6 || Scene.state == 12) {
                // Each stripe's hue also shifts by 3 per pixel of y; the modulo keeps it within 0
                // to 1023.
                SoftRenderer.setColor(SoftRenderer.hsvToRgb((hue + phase + y * 3) % 1024, 1024, 256));
            } else {
                SoftRenderer.setColor(SoftRenderer.hsvToRgb((hue + phase + y * 3) % 1024, 1024, 512));
            }

            // Four lines per stripe: a top pair shifted up by offset and a bottom pair shifted
            // down, mirrored at the center. The halves overlap by 2 pixels so no gap shows at
            // centerX.
            SoftRenderer.addLine(1, (leftTopY >> 10) - offset, GameState.centerX + 1, (rightTopY >> 10) - offset);
            SoftRenderer.addLine(GameState.centerX - 1, (rightTopY >> 10) - offset, GameState.screenWidth - 1, (leftTopY >> 10) - offset);
            SoftRenderer.addLine(1, (leftBottomY >> 10) + offset, GameState.centerX + 1, (rightBottomY >> 10) + offset);
            SoftRenderer.addLine(GameState.centerX - 1, (rightBottomY >> 10) + offset, GameState.screenWidth - 1, (leftBottomY >> 10) + offset);
        }

        // Each row gets its own hue: selection 2 gives (128 + 512) & 0x3ff = 640. Masking with
        // 0xFFFFFF drops the alpha byte.
        int highlightHue = ((Scene.selection << 6) + 512) & 0x3ff;
        int highlightColor = SoftRenderer.hsvToRgb(highlightHue, 1024, 512) & 0xFFFFFF;

        // Only list menus get the highlight line; the splash, scores, text, promo and name screens
        // do not.
        if (Scene.state != 14
                && Scene.state != 5
                && Scene.state != 12
                && Scene.state != 6
                && Scene.state != 7
                && Scene.state != 11) {

            if (Scene.state == 9 && menuClosing == 1) {
                // No highlight while this menu is closing.
            } else if (wipeProgress < GameState.centerX) {
                // Highlight grows outward from the center
                SoftRenderer.addColorLine(GameState.centerX - wipeProgress, cursorY + (TextRenderer.fontHeight >> 1), GameState.centerX, cursorY + (TextRenderer.fontHeight >> 1), -1, highlightColor);
                SoftRenderer.addColorLine(GameState.centerX + wipeProgress, cursorY + (TextRenderer.fontHeight >> 1), GameState.centerX, cursorY + (TextRenderer.fontHeight >> 1), -1, highlightColor);
            } else if (wipeProgress >= GameState.centerX) {
                // Full-width highlight
                int fade = 255 - (wipeProgress - GameState.centerX);

                if (fade > 255) {
                    fade = 255;
                }

                if (fade < 200) {
                    fade = 200;
                }

                if (fade > 0) {
                    SoftRenderer.addColorLine(0, cursorY + (TextRenderer.fontHeight >> 1), GameState.screenWidth, cursorY + (TextRenderer.fontHeight >> 1), -1, highlightColor);
                }
            }
            // Advances by frame time in ms, so both half-lines reach the screen edges after about
            // centerX ms of frames.
            wipeProgress += GameCanvas.frameTime;
        }
        GameState.prepareFrame();

        // All stripes and highlight lines are drawn in one pass after the background, so the logo
        // and text drawn later lie on top.
        SoftRenderer.drawLines(g);

        if (Scene.state == 14) {
            logoFront.drawFrame(g, GameState.centerX, GameState.centerY, 0, 0);
            splashMs += GameCanvas.frameTime;

            // Returns right away so no logo or menu is drawn on the frame the splash ends.
            if (splashMs > 5000) {
                GameCanvas.pressedKeys = 0;
                Scene.state = 0;
                Scene.selection = 0;
                return;
            }
        } else {
            GameState.prepareFrame();
            simMs += GameCanvas.frameTime;
            // Eases the logo toward y = 10 by an eighth: from 80 it moves to 80 + (-70 >> 3) = 71.
            logoY += (10 - logoY) >> 3;

            // Occasionally starts a logo wobble.
            if (MathUtil.randomRange(0, 20) == 0 && logoBounce <= 1024) {
                logoBounce = MathUtil.randomRange(5000, 14000);
            }

            logoBounce -= logoBounce >> 3;

            // State 10 draws no logo, which leaves room for its wrapped title.
            if (Scene.state != 10) {
                // Two offset copies behind the logo
                logoBack.draw(g, GameState.centerX, logoY + (logoBounce >> 10), 0);
                logoBack.draw(g, GameState.centerX, logoY - (logoBounce >> 10), 0);
                logoFront.drawFrame(g, GameState.centerX, logoY, 1, logoFront.frameAt(1, simMs));
            }

            // The title is drawn only for a nonzero text id. States 7, 6, 12 and 5 move it to
            // -500, off screen, and the name screen lifts it by 10 plus two font heights.
            if (titles[Scene.state][0] != 0) {
                TextRenderer.setFont(0);
                int rowY = menuBaseY;

                if (Scene.state == 7 || Scene.state == 6 || Scene.state == 12 || Scene.state == 5) {
                    rowY = -500;
                } else if (Scene.state == 11) {
                    rowY -= 10 + (TextRenderer.fontHeight << 1);
                }

                if (Scene.state == 10 || Scene.state == 2) {
                    TextRenderer.setFont(1);
                    TextRenderer.drawWrapped(Strings.get(titles[Scene.state][0]), GameState.leftMargin, rowY - 25, GameState.screenWidth - GameState.sideMargin, 100, 0, 1);
                    TextRenderer.setFont(0);
                } else {
                    TextRenderer.setStyle(0);
                    TextRenderer.drawString(Strings.get(titles[Scene.state][0]), GameState.centerX + textOffsetX, rowY, 1);
                }
                TextRenderer.setStyle(-1);
            }

            // The name is submitted on key 32, or on key 16 when no character and no raw key came
            // with it. The score goes in as a one-element array, and state 5 then shows the table.
            if (Scene.state == 11) {
                if (GameCanvas.isPressed(32)
                        || (GameCanvas.isPressed(16) && (GameCanvas.keyChar != 53 && GameCanvas.rawKey == 0))) {

                    int[] scores = {GameScreen2.totalScore};
                    GameState.addHighScore(nameInput.getText(), scores, false);
                    Scene.state = 5;
                }

                // Each typed character is fed to the text entry once. Raw key -8 is not typed but
                // always removes the last character.
                if (GameCanvas.keyChar != 0) {
                    if (GameCanvas.rawKey != -8) {
                        nameInput.keyPressed(GameCanvas.keyChar, GameCanvas.keyTime);
                    }

                    // Any 8th character is removed again right away, which caps the name at 7.
                    // Keys 128 and 262144 also delete.
                    if (nameInput.getText().length() > 7 || GameCanvas.isPressed(128) || GameCanvas.isPressed(262144) || GameCanvas.rawKey == -8) {
                        nameInput.deleteLast();
                    }

                    GameCanvas.keyChar = 0;
                }

                // With a top margin of 0 and a line height of 12, the score line lands at 3 + 6 +
                // 12 + 3 - 30 = -6.
                int lineY = TextRenderer.fontHeight;
                TextRenderer.setFont(0);
                int textY = GameState.topMargin + 3 + (lineY >> 1);
                textY += lineY + 3;
                textY = textY - 30;

                TextRenderer.drawString(Strings.get(37) + ": " + GameScreen2.totalScore, GameState.centerX, textY, 1);

                textY = GameState.centerY - lineY;

                TextRenderer.setFont(1);
                textY = textY - 20;
                TextRenderer.drawBlock(Strings.get(7), GameState.leftMargin, textY + 50, GameState.centerX + GameState.sideMargin, 200, 1);
                textY += lineY + 5;
                GameState.prepareFrame();
                g.setColor(0x00002040);
                // The entry box is nine characters wide and centered, with a fill and then a
                // border in the same rectangle.
                g.fillRect(GameState.centerX - ((TextRenderer.charWidth * 9) >> 1), textY, TextRenderer.charWidth * 9, lineY + 2);
                g.setColor(0x00205075);
                g.drawRect(GameState.centerX - ((TextRenderer.charWidth * 9) >> 1), textY, TextRenderer.charWidth * 9, lineY + 2);
                TextRenderer.drawString(nameInput.getText(), GameState.centerX, textY + 2, 1);
                nameInput.update(System.currentTimeMillis());
                String name = nameInput.getText();
                int cursorX = GameState.centerX;

                // In mode 1, or when the name is empty, the cursor follows the end of the centered
                // text. Otherwise it sits under the last character, half that character's width
                // plus 2 px further left.
                if (nameInput.getMode() == 1 || nameInput.getText().length() == 0) {
                    cursorX += TextRenderer.textWidth(name) >> 1;
                } else {
                    cursorX += (TextRenderer.textWidth(name.substring(0, name.length() - 1)) >> 1) - 2;
                }

                // Blinks on for about 311 of every 512 ms. It hides when mode 1 already holds 7 or
                // more characters, since no more fit.
                if ((System.currentTimeMillis() & 511L) > 200L && (nameInput.getMode() != 1 || name.length() < 7)) {
                    GameState.prepareFrame();
                    g.setColor(0x00FFFFFF);
                    g.fillRect(cursorX, textY + TextRenderer.fontHeight, TextRenderer.charWidth, 2);
                }

                Border.drawSoftKeys(g, 5, 2);
            } else if (Scene.state == 5) {
                drawHighScores(g);
            } else if (Scene.state == 7 || Scene.state == 6 || Scene.state == 12) {
                int imgX = GameState.leftMargin;
                int imgY = GameState.topMargin + 10;
                int imgW = GameState.screenWidth - GameState.sideMargin;
                // The text area runs from near the top to half the screen height below the center.
                int imgH = GameState.screenHeight - GameState.centerY;
                int leftKey;

                // Image promos clear the whole screen to black. The image loads on first draw, and
                // on failure a second try adds a leading slash. If both fail, the screen calls
                // changeMenu instead.
                if (Scene.state == 12 && GameState.promoType == 1) {
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                    TextRenderer.setFont(0);

                    if (GameState.promoImage == null && GameState.promoImageName != null) {
                        try {
                            GameState.promoImage = Image.createImage(GameState.promoImageName);
                        } catch (Throwable e) {
                            try {
                                GameState.promoImage = Image.createImage("/" + GameState.promoImageName);
                            } catch (Throwable e1) {
                            }
                        }
                    }

                    if (GameState.promoImage != null) {
                        // Subtraction binds before the shift, so a 100 px wide image on a 176 px
                        // screen is drawn at x = 38.
                        g.drawImage(GameState.promoImage, GameState.screenWidth - GameState.promoImage.getWidth() >> 1, GameState.screenHeight - GameState.promoImage.getHeight() >> 1, 0);
                    } else {
                        changeMenu(1, Scene.state, Scene.selection);
                    }
                    leftKey = -1;
                } else {
                    if (Scene.state == 12 && GameState.promoType != 1) {
                        TextRenderer.scroll(GameCanvas.frameTime, 10, false);
                    } else {
                        TextRenderer.scroll(GameCanvas.frameTime, 10, true);
                    }

                    g.setClip(imgX, imgY, imgW, imgH);

                    TextRenderer.setFont(1);

                    // When drawWrapped returns true, link-promo text starts scrolling again from
                    // the beginning, while the other screens call changeMenu.
                    if (TextRenderer.drawWrapped(TextRenderer.text, imgX, imgY, imgW, imgH, TextRenderer.scrollOffset >> 10, 16)) {
                        if (Scene.state == 12 && GameState.promoType != 1) {
                            // Scroll the text again from the start.
                            TextRenderer.scrollOffset = -GameState.centerY << 10;
                        } else {
                            changeMenu(1, Scene.state, Scene.selection);
                        }
                    }
                    TextRenderer.setFont(0);
                    // Promo screens show soft key label 5; other text screens use the label that
                    // TextRenderer provides. Image promos pass -1.
                    leftKey = Scene.state == 12 ? 5 : TextRenderer.softKeyLabel;
                }
                Border.drawSoftKeys(g, leftKey, 4);
            } else {
                drawMenu(g);
            }

        }
    }

    /** Draws selectable entries and advances the scroll position. */
    private void drawMenu(Graphics g) {
        // Recomputed here so the title and rows follow the current line height on each draw.
        menuBaseY = GameState.centerY - TextRenderer.lineHeight(1) * 3;
        menuTextY = menuBaseY + TextRenderer.lineHeight(1);

        TextRenderer.setFont(1);
        TextRenderer.setStyle(1);

        if (titles[Scene.state][1] != 0) {
            TextRenderer.drawString(Strings.get(titles[Scene.state][1]), GameState.centerX + textOffsetX, menuTextY, 1);
        }
        int ty = menuTextY + TextRenderer.lineHeight(1);
        // Shows at most six rows and keeps the selection as the last visible row once the list
        // scrolls. With 10 rows and selection 8, firstRow is 3 and endRow is 9. Hidden rows count
        // toward the window but are not drawn.
        int firstRow = Scene.selection - 6 + 1;

        if (firstRow < 0) {
            firstRow = 0;
        }
        int endRow = Scene.selection + 6;

        if (endRow - firstRow > 6) {
            endRow = firstRow + 6;
        }

        if (endRow > itemTexts[Scene.state].length) {
            endRow = itemTexts[Scene.state].length;
        }
        TextRenderer.setFont(1);
        // Arrows show only in the second half of each second, and only when more rows lie above or
        // below the window.
        int time = (int) System.currentTimeMillis() & 0xFFFFF;

        // Blinking scroll arrows
        if (time % 1000 > 500) {
            if (endRow < itemTexts[Scene.state].length) {
                Border.drawIcon(g, 7, GameState.centerX - 4, ty + TextRenderer.fontHeight * 6);
            }

            if (firstRow > 0) {
                Border.drawIcon(g, 6, GameState.centerX - 4, ty - 7 - 2);
            }

            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        }

        for (int idx = firstRow; idx < endRow; idx++) {
            if ((itemTexts[Scene.state][idx] & 0x40000000) == 0) {
                TextRenderer.setFont(1);

                // cursorY is the drawn y of the selected row. render draws the highlight before
                // calling drawMenu, so the highlight uses the cursorY of the previous frame.
                if (Scene.selection == idx) {
                    cursorY = ty;
                    scrollY += (cursorY - scrollY) >> 1;
                }
                String itemText;

                if (Scene.state == 2) {
                    // Level rows are labelled from 1, one above the 0-based level that onSelect
                    // sets.
                    itemText = Strings.get(15) + " " + (idx + 1);
                } else if (Scene.state == 4) {
                    // Language names load only the first time the language list is drawn.
                    if (Strings.languageNames == null) {
                        Strings.loadLanguageNames();
                    }
                    itemText = Strings.languageNames[idx];
                } else if (itemTexts[Scene.state][idx] == 43) {
                    // Option rows append one of two state strings, chosen by the current music or
                    // sound flag.
                    itemText = Strings.get(itemTexts[Scene.state][idx]) + (GameState.musicOn ? Strings.get(41) : Strings.get(40));
                } else if (itemTexts[Scene.state][idx] == 55) {
                    itemText = Strings.get(itemTexts[Scene.state][idx]) + (GameState.soundOn ? Strings.get(41) : Strings.get(40));
                } else {
                    itemText = Strings.get(itemTexts[Scene.state][idx]);
                }
                TextRenderer.drawString(itemText, GameState.centerX + textOffsetX, ty, 1);
                // Rows are spaced three quarters of a font height apart: with a font height of 12
                // the step is 9. Hidden rows do not advance ty.
                ty += TextRenderer.fontHeight - (TextRenderer.fontHeight / 4);
            }
        }
        TextRenderer.setStyle(-1);

        // translateY grows while the menu closes, so the soft keys slide down. The translation is
        // undone afterwards so later drawing is not offset.
        g.translate(0, translateY);

        if (Scene.state == 0) {
            Border.drawSoftKeys(g, 5, 2);
        } else {
            Border.drawSoftKeys(g, 5, 4);
        }

        g.translate(0, -translateY);
    }

    /** Draws the high score table and the soft keys. */
    private static void drawHighScores(Graphics g) {
        // Draws six rows, the first one font height plus one below the top: with a font height of
        // 12, rows sit at y 25, 38 and so on. The table must have at least six entries. Names go
        // at lx, inset 8 plus one character width from the left, and scores at rx, the same inset
        // from the right.
        TextRenderer.setFont(1);
        int dy = TextRenderer.fontHeight;

        int lx = 8 + TextRenderer.charWidth;
        int rx = GameState.screenWidth - 8 - TextRenderer.charWidth;

        TextRenderer.setFont(1);

        for (int i = 0; i < 6; i++) {
            dy += TextRenderer.fontHeight + 1;
            TextRenderer.drawString(GameState.highScores[i][0], lx, dy, 0);
            TextRenderer.drawString(GameState.highScores[i][1] + "", rx, dy, 2);
        }
        Border.drawSoftKeys(g, 5, 4);
    }
}
