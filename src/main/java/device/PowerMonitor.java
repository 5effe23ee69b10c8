/*
 * Registers an EventReceiver of kind 3 for battery-change broadcasts on construction and exposes
 * the result in unplugged; LibraryPartsTest shows it false after a USB plug value and true after a
 * plug value of 0.
 */
package device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.platform.EventReceiver;

/** Knows whether the device runs unplugged, from the battery broadcasts. */
public final class PowerMonitor {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean unplugged;

    public PowerMonitor(Context context) {
        context.registerReceiver(new EventReceiver(this, 3), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
