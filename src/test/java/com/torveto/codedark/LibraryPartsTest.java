/*
 * Checks the receivers, ServiceFactory and MainThreadResult by driving them from outside under
 * Robolectric. Broadcasts go through broadcast(), which idles the main looper so the receiver has
 * run before a field is read. typeAfter sets the active network before each connectivity broadcast
 * and returns the type the watcher then holds. serviceFactoryHandsOutPerKind clears the static
 * SharedMeter.instance first, so its kind 0 request builds a new meter.
 */
package com.torveto.codedark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.bridge.MainThreadResult;
import app.platform.ServiceFactory;
import device.ContextHolder;
import device.PowerMonitor;
import events.CapabilitiesListener;
import media.NetworkWatcher;
import output.OutputDevice;
import sound.SoundAttributes;
import storage.ContextStore;

/** The receivers, ServiceFactory and MainThreadResult, which other code creates. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int typeAfter(NetworkWatcher watcher, NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return watcher.type;
    }

    /**
     * Builds a connected network of the given type; for mobile networks the subtype is a
     * TelephonyManager network type.
     */
    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkWatcherIsToldTheType() {
        NetworkWatcher watcher = new NetworkWatcher(app);
        // No active network gives type 1.
        assertEquals(1, typeAfter(watcher, null));
        // Wi-Fi gives 2 and ethernet 7, and mobile types follow the subtype: EDGE 3, HSPA 4, NR 9.
        assertEquals(2, typeAfter(watcher, network(ConnectivityManager.TYPE_WIFI, 0)));
        assertEquals(7, typeAfter(watcher, network(ConnectivityManager.TYPE_ETHERNET, 0)));
        assertEquals(3, typeAfter(watcher, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)));
        assertEquals(4, typeAfter(watcher, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA)));
        assertEquals(9, typeAfter(watcher, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR)));

        // LTE alone depends on the display info: the NR_NSA override gives 9 and no override gives
        // 5, matching TelephonyListener's rule.
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        assertEquals(9, typeAfter(watcher, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)));
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE));
        assertEquals(5, typeAfter(watcher, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)));
    }

    @Test
    public void capabilitiesFollowHdmiPlugsAfterTheStickyOne() {
        Intent plugged = new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {AudioFormat.ENCODING_AC3})
                .putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8);
        // Sent sticky before the listener exists; right after construction, before any idle,
        // capabilities is still null.
        app.sendStickyBroadcast(plugged);
        CapabilitiesListener listener = new CapabilitiesListener(app, new SoundAttributes(), new OutputDevice());
        assertNull(listener.capabilities);
        broadcast(plugged);
        assertArrayEquals(new int[] {AudioFormat.ENCODING_AC3}, listener.capabilities.encodings);
        assertEquals(8, listener.capabilities.maxChannelCount);
        // Plug state 0 falls back to PCM 16-bit with two channels.
        broadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
        assertArrayEquals(new int[] {AudioFormat.ENCODING_PCM_16BIT}, listener.capabilities.encodings);
        assertEquals(2, listener.capabilities.maxChannelCount);
    }

    @Test
    public void powerMonitorFollowsThePluggedState() {
        PowerMonitor monitor = new PowerMonitor(app);
        // A USB plug value leaves unplugged false, and a value of 0 makes it true.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertFalse(monitor.unplugged);
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertTrue(monitor.unplugged);
        // After a plug value of 2 and then an intent with no plug extra, unplugged still reads
        // true.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertTrue(monitor.unplugged);
    }

    @Test
    public void serviceFactoryHandsOutPerKind() {
        // Cleared so that kind 0 below builds a new meter holding app.
        meter.SharedMeter.instance = null;
        // Kinds 1 and 3 wrap the factory's own context; kind 2 gives a Component of kind 17.
        assertSame(app, ((ContextHolder) new ServiceFactory(app, 1).get()).context);
        assertSame(app, ((ContextStore) new ServiceFactory(app, 3).get()).context);
        assertEquals(17, ((core.Component) new ServiceFactory(app, 2).get()).kind);
        meter.SharedMeter meter = (meter.SharedMeter) new ServiceFactory(app, 0).get();
        assertSame(app, meter.context);
        // Another context and an unknown kind 9 still return the meter that kind 0 stored.
        assertSame(meter, new ServiceFactory(new android.content.ContextWrapper(app), 9).get());
    }

    @Test
    public void mainThreadResultPostsToItsTarget() {
        // Each of kinds 0 to 2 gets a fresh target and one call of each answer.
        for (int kind = 0; kind < 3; kind++) {
            Reply target = new Reply();
            MainThreadResult result = new MainThreadResult(target, kind);
            result.success("value");
            result.error("CODE", "message", null);
            result.notImplemented();
            // Nothing reaches the target before the main looper runs, because all three answers
            // are posted.
            assertEquals(0, target.answers);
            // Idling runs the posted answers, so the value, the code and the notImplemented flag
            // are set afterwards.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("value", target.value);
            assertEquals("CODE", target.code);
            assertTrue(target.notImplemented);
            // For kinds above 0, a null error code is refused at call time with
            // NullPointerException; kind 0 is not checked here.
            if (kind > 0) {
                assertThrows(NullPointerException.class, () -> result.error(null, "message", null));
            }
        }
    }
}
