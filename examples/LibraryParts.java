/*
 * Exercises each library piece once under Robolectric and prints what it observed. The three
 * watchers register for broadcasts in their constructors, so each is built first, then fed one
 * intent through broadcast(), and then its public field is printed. ServiceFactory is asked for
 * kinds 0 to 3 and the class of each result is printed. A MainThreadResult wraps a printing result
 * and gets one call of each kind. Nothing reaches a receiver or the wrapped result until the main
 * looper is idled.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.bridge.MainThreadResult;
import app.platform.ServiceFactory;
import device.PowerMonitor;
import events.CapabilitiesListener;
import io.flutter.plugin.common.MethodChannel;
import media.NetworkWatcher;
import output.OutputDevice;
import sound.SoundAttributes;

/** Creates each library piece once and prints what it got: mvn -q test -Dtest=LibraryParts */
@RunWith(RobolectricTestRunner.class)
public class LibraryParts {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric queues the broadcast on the paused main looper; idling runs the receiver
        // now, so the field read right after reflects this intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        NetworkWatcher watcher = new NetworkWatcher(app);
        // The active network is set before the broadcast, as LibraryPartsTest.typeAfter does; that
        // test expects type 2 for a connected Wi-Fi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        System.out.println("NetworkWatcher type on Wi-Fi: " + watcher.type);

        CapabilitiesListener listener = new CapabilitiesListener(app, new SoundAttributes(), new OutputDevice());
        // Plug state 1 makes the capabilities come from the extras, so this prints encodings [2,
        // 5] and 6 channels; plug state 0 would give PCM 16-bit stereo.
        broadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {2, 5}).putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 6));
        System.out.println("HDMI plugged: encodings " + Arrays.toString(listener.capabilities.encodings)
                + ", channels " + listener.capabilities.maxChannelCount);

        PowerMonitor monitor = new PowerMonitor(app);
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        System.out.println("PowerMonitor unplugged: " + monitor.unplugged);

        for (int kind = 0; kind < 4; kind++) {
            System.out.println("ServiceFactory kind " + kind + ": " + new ServiceFactory(app, kind).get().getClass().getName());
        }

        MainThreadResult result = new MainThreadResult(new MethodChannel.Result() {
            public void success(Object value) {
                System.out.println("MainThreadResult success on the main thread: " + value);
            }

            public void error(String code, String message, Object details) {
                System.out.println("MainThreadResult error: " + code + " " + message);
            }

            public void notImplemented() {
                System.out.println("MainThreadResult not implemented");
            }
        }, 1);
        // These calls only post; the three lines print at the idle below.
        result.success(42);
        result.error("CODE", "message", null);
        result.notImplemented();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
