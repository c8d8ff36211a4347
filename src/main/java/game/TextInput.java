package game;

/**
 * Multi-tap text entry on the phone keypad. Pressing the same key again
 * within the timeout replaces the last letter by the next one of that key;
 * another key, or the timeout, commits it.
 */
public final class TextInput {

    /** Letters of the keys '0' to '9'. */
    private static final String[] keyLetters = {
        " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    /** Time in ms after which a pending letter is committed. */
    private static final long TIMEOUT = 1000L;

    /** The text, including the pending letter. */
    private StringBuffer text = new StringBuffer();
    /** Key of the pending letter, or -1 when none is pending. */
    private int pendingKey = -1;
    /** Index of the pending letter in its key's letters. */
    private int pendingIndex;
    /** Time of the last press of the pending key. */
    private long pendingTime;

    /** Replaces the text and cancels a pending letter. */
    public void setText(String s) {
        text = new StringBuffer(s == null ? "" : s);
        pendingKey = -1;
    }

    /** Returns the text, including a pending letter. */
    public String getText() {
        return text.toString();
    }

    /** Handles a key code; '0' to '9' type letters, other codes are ignored. */
    public void keyPressed(int keyChar, long time) {
        if (keyChar < '0' || keyChar > '9') {
            return;
        }
        int key = keyChar - '0';
        String letters = keyLetters[key];
        if (key == pendingKey && time - pendingTime <= TIMEOUT && text.length() > 0) {
            pendingIndex = (pendingIndex + 1) % letters.length();
            text.setCharAt(text.length() - 1, letters.charAt(pendingIndex));
        } else {
            pendingIndex = 0;
            text.append(letters.charAt(0));
        }
        pendingKey = key;
        pendingTime = time;
    }

    /** Removes the last character and cancels a pending letter. */
    public void deleteLast() {
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
        pendingKey = -1;
    }

    /** Commits the pending letter once the timeout has passed. */
    public void update(long now) {
        if (pendingKey >= 0 && now - pendingTime > TIMEOUT) {
            pendingKey = -1;
        }
    }

    /** Returns 1 when no letter is pending, 0 while the last letter is being chosen. */
    public int getMode() {
        return pendingKey < 0 ? 1 : 0;
    }
}
