package media;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.platform.EventReceiver;

/** Keeps the network type that EventReceiver last reported for each connectivity change. */
public final class NetworkWatcher {
    public int type;

    public NetworkWatcher(Context context) {
        context.registerReceiver(new EventReceiver(this, 1), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void updateType(int type, NetworkWatcher watcher) {
        watcher.type = type;
    }
}
