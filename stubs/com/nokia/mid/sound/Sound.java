// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves:
// MusicPlayer only keeps a field of this type, so the class has no members.
package com.nokia.mid.sound;

public class Sound {
}
