package compat;

import android.app.Notification;
import android.app.NotificationChannel;

/** Sets up the secure messages channel. */
public final class ChannelConfig {
    private ChannelConfig() {
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setDescription("Notifications about new secure messages");
    }

    public static void applyAlerts(NotificationChannel channel) {
        channel.enableLights(true);
        channel.enableVibration(true);
    }

    /** The lock screen shows that a message came, not what it says. */
    public static void applyVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
