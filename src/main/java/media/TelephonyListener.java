/*
 * Turns telephony display info into a network type on its NetworkWatcher: onDisplayInfoChanged
 * stores 9 when the override network type is NR_NSA, NR_NSA_MMWAVE or NR_ADVANCED, and 5 for any
 * other override.
 */
package media;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

/** Reports 9 to its watcher when the display info says 5G, and 5 otherwise. */
public final class TelephonyListener extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkWatcher watcher;

    public TelephonyListener(NetworkWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
        int override = info.getOverrideNetworkType();
        // For example, LTE with the NR_NSA override gives 9, while OVERRIDE_NETWORK_TYPE_NONE or
        // an LTE_CA override gives 5.
        boolean fiveG = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
        NetworkWatcher.updateType(fiveG ? 9 : 5, watcher);
    }
}
