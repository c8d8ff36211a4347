package game;

/**
 * The text table. One language (English); every text is looked up by its
 * id, and an unknown id gives an empty string.
 */
public final class Strings {

    /** Number of languages in the table. */
    public static int languageCount = 1;
    /** Language names for the language menu; null until loadLanguageNames. */
    public static String[] languageNames;

    /** Soft-key label ids used by Border. */
    public static final int SELECT = 70, BACK = 71, PAUSE = 72, EXIT = 73;

    /** The English texts, indexed by id. */
    private static final String[] texts = new String[74];

    static {
        texts[1] = "Quit to menu?";
        texts[4] = "Language";
        texts[6] = "About";
        texts[7] = "Enter your name";
        texts[8] = "Exit";
        texts[9] = "Quit";
        texts[10] = "Game over";
        texts[11] = "Total";
        texts[12] = "Mode";
        texts[13] = "Help";
        texts[15] = "Level";
        texts[19] = "Loading...";
        texts[20] = "Light every target with a beam of its own colour. "
                + "Move the cursor with the arrow keys. "
                + "Fire picks up a piece you have placed. "
                + "Left and right turn the piece, down carries it along, "
                + "and up returns it to the shelf. "
                + "The left soft key opens the shelf of pieces, "
                + "the right soft key pauses the game.";
        texts[23] = "Beams";
        texts[24] = "New game";
        texts[25] = "No";
        texts[26] = "Classic";
        texts[30] = "Play";
        texts[31] = "Select level";
        texts[33] = "Retry?";
        texts[34] = "Continue";
        texts[35] = "High scores";
        texts[36] = "Overwrite saved game?";
        texts[37] = "Score";
        texts[39] = "Options";
        texts[40] = "off";
        texts[41] = "on";
        texts[43] = "Music: ";
        texts[44] = "Free play";
        texts[46] = "Time";
        // Shown when a campaign reaches levels 4, 6, 3 and 5, which bring in what they tell of.
        texts[49] = "In this level the emitters start switched off. Place the pieces, "
                + "then open the shelf, choose the switch slot below it and press fire. "
                + "The beams must light every target before the clock runs out.";
        texts[50] = "A splitter lets a beam pass straight on and reflects it too, "
                + "so one emitter can light two targets.";
        texts[51] = "Grey blocks stop any beam that reaches them. Lead the beam around them.";
        texts[52] = "Two emitters shine in different colours. "
                + "Each target needs a beam of its own colour.";
        texts[54] = "The next level joins the level list once a campaign reaches it.";
        texts[55] = "Sound: ";
        texts[56] = "Yes";
        texts[57] = "Level complete";
        texts[59] = "Light every target with a beam of its own colour. "
                + "Arrows move, fire picks up a piece, left and right turn it, "
                + "up returns it to the shelf. The left soft key opens the shelf.";
        texts[62] = "The emitters start switched off. "
                + "Place your pieces, then pick the switch slot below the shelf "
                + "to switch the emitters on before the clock runs out.";
        texts[65] = "Beams version ";
        texts[66] = "A puzzle of light and colour. Thank you for playing!";
        texts[68] = "More games";
        texts[69] = "Find more puzzle games for your phone on our website.";
        texts[SELECT] = "Select";
        texts[BACK] = "Back";
        texts[PAUSE] = "Pause";
        texts[EXIT] = "Exit";
    }

    /** Returns the text with the given id, or "" when there is none. */
    public static String get(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /** Fills languageNames for the language menu. */
    public static void loadLanguageNames() {
        languageNames = new String[]{"English"};
    }

    /** Selects language i; the table has one language, so only the choice is kept. */
    public static void setLanguage(int i) {
        GameState.language = i;
    }
}
