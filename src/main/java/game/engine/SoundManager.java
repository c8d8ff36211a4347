/*
 * Manages four music slots with a deferred start. requestSound stops every track and records a
 * pending index; a later playPending starts that track and remembers it for replayLast. loadSound
 * fills the slots with MusicPlayer instances, and initSounds must run first because every method
 * indexes the array.
 */
package game.engine;

import game.GameState;
import game.MusicPlayer;
import game.SoundBase;

public final class SoundManager {

	private static SoundBase[] sounds;

	private static int currentSound = -1;

	private static int lastSound = -1;

	private static boolean pendingPlay = false;

	public static void initSounds() {
		sounds = new SoundBase[4];
	}

	public static void requestSound(int index, boolean loop) {
		/* Are sounds enabled? */
		if (!GameState.musicOn)
			return;
		stopAll();
		SoundManager.currentSound = index;
		SoundManager.pendingPlay = true;
	}

	public static void stopSound(int index) {
		if (index < 0 || index >= 4 || sounds[index] == null)
			return;
		sounds[index].halt();
	}

	public static void stopAll() {
		for (int i = 0; i < 4; i++)
			stopSound(i);
	}

	public static void replayLast() {
		if (lastSound >= 0)
			requestSound(lastSound, true);
	}

	public static void playPending() {
		if (SoundManager.currentSound < 0)
			return;
		int index = SoundManager.currentSound;
		// loop comes from pendingPlay, which requestSound always sets to true whatever loop value
		// it was given.
		boolean loop = SoundManager.pendingPlay;

		if (index >= 0 && index < 4 && GameState.musicOn
				&& sounds[index] != null) {
			// Index 0 stops every track again before starting.
			if (index <= 0)
				stopAll();
			lastSound = index;
			sounds[index].playIfEnabled(loop);
		}
		// Clearing the index makes each request play only once.
		SoundManager.currentSound = -1;
	}

	/* SOUND LOADING AND UNLOADING */

	public static int loadSound(int index, int paths, int i) {
		String filename;

		/* Load the sound */

		switch (index) {
		case 0:
			filename = "intro";
			break;
		case 1:
			filename = "adrenaline";
			break;
		case 2:
			filename = "power";
			break;
		case 3:
			filename = "chillout";
			break;
		default:
			filename = "UNKNOWN SOUND";
			break;
		}

		if (sounds[index] == null) {
			sounds[index] = new MusicPlayer();
			sounds[index].setTrack(filename);
		} else
			return 1;
		return 0;
	}

	public static int unloadSound(int index) {

		/* Unload the sound */
		if (sounds[index] != null) {
			// Halts playback, then stops the player before dropping it.
			stopSound(index);
			sounds[index].stopPlayer();
			sounds[index] = null;
		}
		return 0;
	}

	public static int unloadAll() {
		for (int i = 0; i < 4; i++)
			unloadSound(i);
		return 0;
	}

}
