package usb;

import com.torveto.codedark.MainActivity;

import java.util.Map;

/** Tells the Flutter side, on the printer channel, how a USB permission request was answered. */
public final class PermissionNotifier implements Runnable {
    public final MainActivity activity;
    public final Map map;
    public final int kind;

    public PermissionNotifier(MainActivity activity, Map map, int kind) {
        this.activity = activity;
        this.map = map;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.getPluginChannel().invokeMethod("usbPermissionResult", map);
    }
}
