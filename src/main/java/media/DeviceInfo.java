package media;

import android.os.Build;

/** Facts about the device that the receivers branch on. */
public final class DeviceInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;

    private DeviceInfo() {
    }
}
