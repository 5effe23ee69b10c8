/*
 * Registers an EventReceiver of kind 2 for HDMI audio plug broadcasts and keeps in capabilities
 * whatever onChanged last received, which stays null until the first call. attributes and device
 * are held beside it, fixed at construction.
 */
package events;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.platform.EventReceiver;
import output.OutputCapabilities;
import output.OutputDevice;
import sound.SoundAttributes;

/** Keeps the audio capabilities of the last HDMI plug change. */
public final class CapabilitiesListener {
    public final SoundAttributes attributes;
    public final OutputDevice device;
    public OutputCapabilities capabilities;

    public CapabilitiesListener(Context context, SoundAttributes attributes, OutputDevice device) {
        this.attributes = attributes;
        this.device = device;
        context.registerReceiver(new EventReceiver(this, 2), new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    }

    public void onChanged(OutputCapabilities capabilities) {
        this.capabilities = capabilities;
    }
}
