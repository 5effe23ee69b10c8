package output;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import sound.SoundAttributes;

/** The audio encodings and channel count that the output takes. */
public final class OutputCapabilities {
    public final int[] encodings;
    public final int maxChannelCount;

    public OutputCapabilities(int[] encodings, int maxChannelCount) {
        this.encodings = encodings;
        this.maxChannelCount = maxChannelCount;
    }

    /** From an HDMI audio plug intent: the sink's when plugged, PCM stereo otherwise. */
    public static OutputCapabilities fromIntent(Context context, Intent intent, SoundAttributes attributes, OutputDevice device) {
        if (intent != null && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1) {
            return new OutputCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                    intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
        }
        return new OutputCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
    }
}
