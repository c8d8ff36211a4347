/*
 * Keeps a scrollable column of piece types beside the board, with a count per type, and turns key
 * presses into board actions. Each render call first places the board's cursor on the selected
 * list row, or at a fixed spot below the list in overview mode, and then reads keys. Keys 16 or 32
 * take the chosen type onto the board and move it to state 3, or in overview toggle every type-1
 * tile. Keys 4 and 8 send the cursor back onto the board in state 0, and keys 1 and 2 step and
 * scroll the selection. The index, offset and overview values persist from call to call.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public final class Cursor
{
    /**
     * Piece type shown on each list row; entries at or past size are not used.
     */
    int[] types;
    /**
     * Remaining count per piece type, indexed by type id rather than by list row, so ids must fall
     * in 0 to 17.
     */
    int[] counts;
    int size;
    /**
     * index is the selected list row and offset the first visible row; a row sits (index - offset)
     * * 42 pixels down, and size is the number of rows in use.
     */
    int index;
    int offset;
    /**
     * True when the cursor is parked below the list instead of on a row.
     */
    boolean overview;
    public int originX;
    final GameScreen board;
    
    Cursor(final GameScreen gameScreen) {
        this.board = gameScreen;
        this.counts = new int[18];
        this.types = new int[18];
        this.overview = false;
        GameCanvas.reset();
        this.originX = Config.screenWidth - 76;
    }
    
    /**
     * An id outside 0..17 throws ArrayIndexOutOfBoundsException.
     */
    public final void addCount(final int type) {
        ++this.counts[type];
    }
    
    public final void render(final Graphics graphics) {
        if (this.index < 0) {
            this.overview = true;
        }
        if (this.overview) {
            this.board.cursorX = this.originX;
            this.board.cursorY = 336;
        }
        else {
            this.board.cursorX = this.originX;
            // Example: index 5 with offset 2 puts the cursor at 3 * 42 = 126.
            this.board.cursorY = this.index * 42 - this.offset * 42;
        }
        graphics.setColor(65280);
        if (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(32) || this.board.hasPendingSelection) {
            if (!this.overview) {
                if (this.board.hasPendingSelection) {
                    // index is reset before types[index] is read below, so a pending board
                    // selection always takes the first list entry.
                    this.index = 0;
                    this.board.cursorCol = this.board.hoverCol;
                    this.board.cursorRow = this.board.hoverRow;
                }
                else {
                    this.board.cursorCol = GameScreen.columns - 1;
                    this.board.cursorRow = this.index - this.offset;
                }
                this.board.cursorX = this.board.cursorCol * 42 + 2;
                this.board.cursorY = this.board.cursorRow * 42;
                // A tile is placed only on an empty cell (state 0); the count below is spent
                // either way.
                if (this.board.tiles[this.board.cursorCol][this.board.cursorRow].state != 0) {
                    this.board.holdingTile = false;
                }
                else {
                    this.board.holdingTile = true;
                }
                this.board.selectedType = this.types[this.index];
                this.board.selectedRotation = 0;
                if (this.board.holdingTile) {
                    this.board.placeTile(this.types[this.index], 0, this.board.cursorCol, this.board.cursorRow).ownerId = 16711680;
                }
                --this.counts[this.types[this.index]];
                this.board.state = 3;
                return;
            }
            // In overview the same keys flip every type-1 tile: switching one on starts a 2000
            // countdown and pauses the board, and switching one off retires its live missile
            // (state below 4) by forcing state 4 and clearing the slot.
            for (int i = 0; i < GameScreen.rows; ++i) {
                for (int j = 0; j < GameScreen.columns; ++j) {
                    if (this.board.tiles[j][i].type == 1) {
                        this.board.tiles[j][i].active ^= true;
                        if (this.board.tiles[j][i].active) {
                            GameScreen.countdown = 2000;
                            GameScreen.countdownActive = true;
                            this.board.paused = true;
                        }
                        if (!this.board.tiles[j][i].active && this.board.tiles[j][i].slots[0] != null && this.board.tiles[j][i].slots[0].state < 4) {
                            this.board.tiles[j][i].slots[0].state = 4;
                            this.board.tiles[j][i].slots[0] = null;
                            this.board.needsRedraw = true;
                            Missile.redrawAll();
                        }
                    }
                }
            }
        }
        if (GameCanvas.isKeyDown(4)) {
            this.board.state = 0;
            this.board.cursorCol = 0;
            this.board.cursorRow = this.index - this.offset;
            // An index below offset would give a negative row, so the row is clamped to the top.
            if (this.board.cursorRow < 0) {
                this.board.cursorRow = 0;
            }
            this.board.cursorX = this.board.cursorCol * 42 + 2;
            this.board.cursorY = this.board.cursorRow * 42;
            this.overview = false;
            return;
        }
        if (GameCanvas.isKeyDown(8)) {
            this.board.state = 0;
            this.board.cursorCol = GameScreen.columns - 1;
            this.board.cursorRow = this.index - this.offset;
            if (this.board.cursorRow < 0) {
                this.board.cursorRow = 0;
            }
            this.board.cursorX = this.board.cursorCol * 42 + 2;
            this.board.cursorY = this.board.cursorRow * 42;
            this.overview = false;
            return;
        }
        if (!this.overview) {
            if (GameCanvas.isKeyDown(1)) {
                // Scroll back only while the selection is in the top four visible rows, more than
                // seven rows lie past offset, and offset can still drop.
                if (this.index - this.offset <= 3 && this.size - this.offset > 7 && this.offset > 0) {
                    --this.offset;
                }
                --this.index;
                if (this.index < 0) {
                    if (GameScreen.freeStart) {
                        this.overview = true;
                        this.index = 0;
                    }
                    else {
                        // Wrap to the last entry: size 10 gives index 9 and offset 2; for lists
                        // shorter than 8 the negative offset is zeroed at the end of the call.
                        this.index = this.size - 1;
                        this.offset = this.size - 8;
                    }
                }
            }
            if (GameCanvas.isKeyDown(2)) {
                if (this.index - this.offset >= 3 && this.size - this.offset > 8) {
                    ++this.offset;
                }
                ++this.index;
                if (this.index >= this.size) {
                    // index is left equal to size here; the check at the end of the call sets it
                    // back to 0.
                    if (GameScreen.freeStart) {
                        this.overview = true;
                    }
                    else {
                        this.index = 0;
                        this.offset = 0;
                    }
                }
            }
        }
        else if (this.index >= 0 && this.size > 0) {
            if (GameCanvas.isKeyDown(1)) {
                this.index = this.size - 1;
                this.offset = this.size - 8;
                this.overview = false;
            }
            else if (GameCanvas.isKeyDown(2)) {
                this.index = 0;
                this.offset = 0;
                this.overview = false;
            }
        }
        if (this.size < 8) {
            this.offset = 0;
        }
        if (this.index > this.size - 1) {
            this.index = 0;
        }
    }
}
