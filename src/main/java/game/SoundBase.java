package game;

/**
 * A sound slot of SoundManager: a track that is selected, played, halted and released.
 */
public abstract class SoundBase {

    /** Selects the track to play. */
    public abstract void setTrack(String track);

    /** Starts the selected track when music is enabled. */
    public abstract void playIfEnabled(boolean loop);

    /** Stops playback. */
    public abstract void halt();

    /** Stops playback and releases the player. */
    public abstract void stopPlayer();
}
