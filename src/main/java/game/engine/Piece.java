/*
 * Base type for everything placed on the board: a piece has a cell (column, row) on a 42-pixel
 * grid, a type id, a facing and a state that decides how it is drawn. State 1 draws the type's
 * sprite at rest, while states 3 and 4 play a 45-degree turn (90 for type 4) that eases into place
 * and then puts the piece back in state 1. update and onArrive are empty hooks for subclasses to
 * override, and create maps a type id to the class that handles it.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public class Piece implements Constants
{
    public GameScreen board;
    public int column;
    public int row;
    public int type;
    public boolean selected;
    public boolean enabled;
    public int ownerId;
    public int facing;
    public int level;
    public Missile occupant;
    public int state;
    public Missile[] slots;
    public boolean active;
    public boolean visible;
    /**
     * Turn progress in degrees scaled by 1024, cleared when a turn finishes.
     */
    private int angle;
    public int spriteIndex;
    public int speed;
    public int delay;
    
    /**
     * Leaves board null and state 0, which draw skips entirely.
     */
    public Piece() {
        this.selected = false;
        this.enabled = false;
        this.level = 0;
        this.active = true;
        this.visible = false;
        this.angle = 0;
        this.state = 0;
    }
    
    /**
     * Stores type and facing as given. Unlike the no-argument constructor, state starts at 1,
     * so the piece is drawn right away.
     */
    public Piece(final GameScreen board, final int type, final int facing, final int column, final int row) {
        this.selected = false;
        this.enabled = false;
        this.level = 0;
        this.active = true;
        this.visible = false;
        this.angle = 0;
        this.board = board;
        this.state = 1;
        this.type = type;
        this.column = column;
        this.row = row;
        this.facing = facing;
    }
    
    public void update(final int ticks) {
    }
    
    public void onArrive(final Missile missile) {
    }
    
    public void draw(final Graphics graphics) {
        if (this.state == 1) {
            if (this.occupant == null || this.occupant.state == 4) {
                // Resting look: the frame comes from facing and the low 24 bits of the clock, used
                // when no occupant is held or it has reached state 4.
                GameScreen.pieceSprites[this.type].draw(graphics, this.column * 42 + 21, this.row * 42 + 21, this.facing, GameScreen.pieceSprites[this.type].frameFor(this.facing, (int)(System.currentTimeMillis() & 0xFFFFFFL)));
            }
            else {
                // A live occupant selects the alternate set facing + 8, frame 0.
                GameScreen.pieceSprites[this.type].draw(graphics, this.column * 42 + 21, this.row * 42 + 21, this.facing + 8, 0);
            }
        }
        if (this.state == 3 || this.state == 4) {
            int n;
            int n2;
            if (this.state == 3) {
                // 46080 is 45 * 1024, in the same scaled degrees as angle; state 4 turns the other
                // way.
                n = 46080;
                if (this.type == 4) {
                    n = 92160;
                }
                // n2 shifts the drawing so it starts at facing minus the turn and ends at facing:
                // facing 2 in state 3 gives n2 = -46080 + 92160 = 46080, drawn at 45 degrees first
                // and close to 90 at the end.
                n2 = -n + (directionAngle(this.facing) << 10);
            }
            else {
                n = -46080;
                if (this.type == 4) {
                    n = -92160;
                }
                n2 = -n + (directionAngle(this.facing) << 10);
            }
            // Ease the rotation towards its target, scaled by the frame time
            this.angle += (n - this.angle >> 3) * GameClock.delta >> 4;
            Config.refresh();
            // Types 7 and 8 add 180 degrees and types 6 and 11 add 90 to the drawn angle.
            if (this.type == 7 || this.type == 8) {
                GameScreen.blitSprite(this.type, 0, (this.angle + n2 >> 10) + 180, this.column * 42 + 21, this.row * 42 + 21);
            }
            else if (this.type == 6 || this.type == 11) {
                GameScreen.blitSprite(this.type, 0, (this.angle + n2 >> 10) + 90, this.column * 42 + 21, this.row * 42 + 21);
            }
            else {
                GameScreen.blitSprite(this.type, 0, this.angle + n2 >> 10, this.column * 42 + 21, this.row * 42 + 21);
            }
            // Within 2048 (2 degrees) of the target the turn ends, and angle is cleared for the
            // next turn.
            if (Math.abs(this.angle - n) < 2048) {
                this.state = 1;
                this.angle = 0;
            }
        }
    }
    
    // Angle in degrees encoded by the three low direction bits
    public static int directionAngle(final int n) {
        // The bits add up: 3 gives 135, 6 gives 270, 7 gives 315.
        int n2 = 0;
        if ((n & 0x1) == 0x1) {
            n2 += 45;
        }
        if ((n & 0x2) == 0x2) {
            n2 += 90;
        }
        if ((n & 0x4) == 0x4) {
            n2 += 180;
        }
        return n2;
    }
    
    /**
     * Arguments are type, facing, column and row, in constructor order. Types 2/3, 7/8, 9/10 and
     * 15/16 share a class that keeps the exact id. Type 17 becomes a bare Piece in state 1 with no
     * board and cell 0,0, and any other unlisted id returns null.
     */
    public static final Piece create(final GameScreen gameScreen, final int n, final int n2, final int n3, final int n4) {
        switch (n) {
            case 0: {
                return new PieceType0(gameScreen, n, n2, n3, n4);
            }
            case 2:
            case 3: {
                return new PieceType2(gameScreen, n, n2, n3, n4);
            }
            case 4: {
                return new PieceType4(gameScreen, n, n2, n3, n4);
            }
            case 5: {
                return new PieceType5(gameScreen, n, n2, n3, n4);
            }
            case 6: {
                return new PieceType6(gameScreen, n, n2, n3, n4);
            }
            case 7:
            case 8: {
                return new PieceType7(gameScreen, n, n2, n3, n4);
            }
            case 9:
            case 10: {
                return new PieceType9(gameScreen, n, n2, n3, n4);
            }
            case 11: {
                return new PieceType11(gameScreen, n, n2, n3, n4);
            }
            case 13: {
                return new PieceType13(gameScreen, n, n2, n3, n4);
            }
            case 14: {
                return new PieceType14(gameScreen, n, n2, n3, n4);
            }
            case 15:
            case 16: {
                return new PieceType15(gameScreen, n, n2, n3, n4);
            }
            case 17: {
                final Piece piece = new Piece();
                piece.type = 17;
                piece.enabled = false;
                piece.state = 1;
                return piece;
            }
            case 1: {
                return new Tower2(gameScreen, n, n2, n3, n4);
            }
            case 12: {
                return new Tower(gameScreen, n, n2, n3, n4);
            }
            default: {
                return null;
            }
        }
    }
}
