package game;

import javax.microedition.lcdui.Graphics;

/**
 * The shelf beside the board: how many of each kind of piece are left to
 * place, and the picker that takes the keys while the board is in mode 2.
 * Below the list, in free play, the switch slot turns the emitters on and off.
 */
public final class Queue {

    public final Board board;
    /** Pieces left per kind, and the kinds listed, in the order Board draws them. */
    public int[] counts = new int[18], visibleSlots = new int[18];
    public int visibleCount;
    /** Chosen entry, and the first entry shown (the list scrolls past 8 entries). */
    public int selectedIndex, firstShown;
    /** The switch slot is chosen. */
    public boolean pending;
    /** Left edge of the shelf, in board pixels. */
    public int baseX;

    public Queue(Board board) {
        this.board = board;
        baseX = 12 * Board.columns - 6 + (GameState.width - 12 * Board.columns) / 2;
    }

    /** Puts a piece of a kind on the shelf. */
    public void add(int kind) {
        counts[kind]++;
    }

    /** Returns a piece of a kind to the shelf. */
    public void push(int kind) {
        add(kind);
    }

    /** Takes the keys while the shelf is open. */
    public void paint(Graphics g) {
        if (selectedIndex < 0) {
            pending = true;
        }
        if (GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
            GameCanvas.pressedKeys = 0;
            if (!pending) {
                if (visibleCount == 0) {
                    return;
                }
                // The chosen piece goes on the tapped cell, or the cursor's, and is carried.
                if (board.selecting) {
                    board.cursorCol = board.hoverCol;
                    board.cursorRow = board.hoverRow;
                }
                int kind = visibleSlots[selectedIndex];
                board.carrying = board.cells[board.cursorCol][board.cursorRow].state == 0;
                board.pieceKind = kind;
                board.pieceRotation = 0;
                if (board.carrying) {
                    board.placePiece(kind, 0, board.cursorCol, board.cursorRow);
                }
                counts[kind]--;
                board.needsRedraw = true;
                board.mode = 3;
                return;
            }
            // The switch slot turns every emitter on or off; switching them on starts the countdown.
            for (int c = 0; c < Board.columns; c++) {
                for (int r = 0; r < Board.rows; r++) {
                    Cell cell = board.cells[c][r];
                    if (cell.kind == 1 && cell.state != 0) {
                        cell.movable = !cell.movable;
                        if (cell.movable) {
                            Board.transitionTimer = 2000;
                            Board.transitioning = true;
                            board.paused = true;
                        }
                    }
                }
            }
            Particle.reset();
            return;
        }
        if (GameCanvas.isPressed(4) || GameCanvas.isPressed(8)) {
            board.mode = 0;
            board.selecting = false;
            board.cursorCol = GameCanvas.isPressed(4) ? 0 : Board.columns - 1;
            board.cursorRow = Math.max(0, Math.min(Board.rows - 1, selectedIndex - firstShown));
            pending = false;
            return;
        }
        if (GameCanvas.isPressed(1)) {
            if (pending) {
                pending = visibleCount == 0;
                selectedIndex = visibleCount - 1;
                firstShown = visibleCount - 8;
            } else {
                if (selectedIndex - firstShown <= 3 && firstShown > 0) {
                    firstShown--;
                }
                if (--selectedIndex < 0) {
                    pending = Board.freePlay;
                    selectedIndex = Board.freePlay ? 0 : visibleCount - 1;
                    firstShown = visibleCount - 8;
                }
            }
        }
        if (GameCanvas.isPressed(2)) {
            if (pending) {
                pending = visibleCount == 0;
                selectedIndex = 0;
                firstShown = 0;
            } else {
                if (selectedIndex - firstShown >= 3 && visibleCount - firstShown > 8) {
                    firstShown++;
                }
                if (++selectedIndex >= visibleCount) {
                    pending = Board.freePlay;
                    selectedIndex = 0;
                    firstShown = 0;
                }
            }
        }
        // Lists shorter than 8 entries never scroll.
        if (visibleCount < 8 || firstShown < 0) {
            firstShown = 0;
        }
        if (selectedIndex > visibleCount - 1) {
            selectedIndex = 0;
        }
    }
}
