package sound;

/** The audio attributes that capabilities are read for; passed along only. */
public final class SoundAttributes {
}
