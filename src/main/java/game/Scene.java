package game;

import javax.microedition.lcdui.Graphics;

/**
 * A menu screen: per menu state a title, rows of text ids and the action of
 * each row, driven by the codes handleInput returns: 1 back, 2 select,
 * 3 down, 4 up.
 */
public abstract class Scene extends BaseScreen {

    /** Rows with this bit are hidden and skipped. */
    public static final int HIDDEN = 0x40000000;

    /** Current menu state, selected row, and the screen asked for next (3 game, 4 exit). */
    public static int state, selection, nextScene;

    /** Per menu state: title ids, row text ids, and the menu state each row opens. */
    protected int[][] titles, itemTexts, actions;

    /** Menus and rows to go back to. */
    private final int[] backStates = new int[16], backRows = new int[16];
    private int depth;

    /** Builds the menus; returns 0. */
    public abstract int initScene();

    /** Reads the keys; returns a navigation code, 0 for none. */
    public abstract int handleInput();

    /** Acts on a selected row; true lets its action open the menu it names. */
    protected abstract boolean onSelect(int menuState, int row, int value);

    /** Draws the scene. */
    public abstract void render(Graphics g);

    public int update(int dt) {
        changeMenu(handleInput(), state, selection);
        return nextScene == 0 ? 2 : nextScene;
    }

    public void paint(Graphics g) {
        render(g);
        GameCanvas.pressedKeys = 0;
    }

    /** Applies a navigation code to the given menu and row. */
    public void changeMenu(int code, int menuState, int row) {
        if (code == 1) {
            if (depth > 0) {
                depth--;
                state = backStates[depth];
                selection = backRows[depth];
            } else {
                state = 0;
                selection = 0;
            }
        } else if (code == 2 && itemTexts[menuState] != null && row < itemTexts[menuState].length) {
            int action = actions[menuState][row];
            if (onSelect(menuState, row, itemTexts[menuState][row]) && state == menuState && action < titles.length) {
                open(action);
            }
        } else if (code == 3) {
            move(1);
        } else if (code == 4) {
            move(-1);
        }
    }

    /** Opens a menu, going back to it when it is already on the way back. */
    private void open(int menu) {
        for (int i = 0; i < depth; i++) {
            if (backStates[i] == menu) {
                depth = i;
                state = menu;
                selection = backRows[i];
                return;
            }
        }
        backStates[depth] = state;
        backRows[depth++] = selection;
        state = menu;
        selection = -1;
        move(1);
    }

    /** Moves the selection by one visible row, wrapping. */
    private void move(int step) {
        int[] rows = itemTexts[state];
        if (rows == null || rows.length == 0) {
            selection = 0;
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            selection = (selection + step + rows.length) % rows.length;
            if ((rows[selection] & HIDDEN) == 0) {
                return;
            }
        }
    }
}
