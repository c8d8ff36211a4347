package game;

import com.nokia.mid.sound.Sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Loops bundled MIDI resources as background music.
 */
public final class MusicPlayer extends SoundBase {

    /** Nokia sound object; cleared whenever the track changes. */
    private Sound sound;
    private static byte[] buffer = new byte[100];
    /** Currently selected bundled MIDI resource. */
    private String trackName;
    /** Native player used to keep one background track looping. */
    private Player player = null;

    /** Selects the track to play. */
    public final void setTrack(String track) {
        trackName = track;
        // The cached Nokia sound is discarded because it belongs to the previous track.
        sound = null;
    }

    /** Replaces the current player with a newly loaded track. */
    private boolean startPlayer(final String s) {
        try {
            sound = null;

            // The previous player is released before a new one is created, so only one background
            // track plays at a time.
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }

            // Tracks are loaded from "/<name>.mid" and loop forever. Any failure, including a
            // missing resource, leaves playback off.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + s + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /** Starts the selected track when music is enabled. */
    public final void playIfEnabled(boolean loop) {
        // Stop any current track first.
        stopPlayer();

        if (GameState.musicOn) {
            if (!startPlayer(trackName)) {
                return;
            }
        }
    }

    /** Stops native playback and releases the player. */
    public final void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException ex) {
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /** Stops the looped track. */
    public final void halt() {
        stopPlayer();
    }
}
