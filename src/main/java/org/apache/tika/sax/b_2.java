package org.apache.tika.sax;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Builds the secure messages notification channel and notifications posted to it. */
public final class b_2 {
    private b_2() {
    }

    /** The importance that the channel gets. */
    public static int q() {
        return NotificationManager.IMPORTANCE_HIGH;
    }

    public static NotificationChannel c(String id) {
        return new NotificationChannel(id, "Secure messages", q());
    }

    public static Notification.Builder b(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
