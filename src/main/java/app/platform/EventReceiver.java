/*
 * One BroadcastReceiver class serves several listeners, with kind choosing how onReceive reads the
 * Intent and what target is cast to. Kind 0 finishes a WebViewActivity on the close broadcast that
 * ChannelHandler sends. Kind 1 turns the active network into a numeric type for a NetworkWatcher,
 * and kind 2 forwards output capabilities read from the Intent to a CapabilitiesListener. Kind 3
 * reports whether a battery change shows no power source, and any other kind handles USB
 * permission results for MainActivity, retrying a waiting print and notifying the UI thread. Kinds
 * 0 to 3 cast target without a check, so a target of another type throws ClassCastException when
 * reached.
 */
package app.platform;

import events.CapabilitiesListener;

import media.DeviceInfo;
import media.NetworkWatcher;
import media.TelephonyListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torveto.codedark.MainActivity;

import device.PowerMonitor;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.HashMap;
import java.util.Objects;

import output.OutputCapabilities;

import runners.FlagTask;

import usb.PermissionNotifier;

public final class EventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public EventReceiver(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // Any other action is ignored, so the activity stays open.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.target).finish();
                    break;
                }
                break;
            case 1:
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                // Stays 0 when the connectivity service is missing or reading network info throws
                // SecurityException, and that 0 is still passed on below.
                int networkType = 0;
                if (connectivityManager != null) {
                    try {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // No active network, or one that is not connected, gives 1.
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            networkType = 1;
                        } else {
                            // Worked cases: connected Wi-Fi gives 2, a mobile network on LTE 5, on
                            // EDGE 3, on HSPA 4, Ethernet 7, and an unlisted connection type 8.
                            switch (activeNetworkInfo.getType()) {
                                case ConnectivityManager.TYPE_MOBILE:
                                case ConnectivityManager.TYPE_MOBILE_DUN:
                                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                                    switch (activeNetworkInfo.getSubtype()) {
                                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                            networkType = 3;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_UMTS:
                                        case TelephonyManager.NETWORK_TYPE_CDMA:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                        case TelephonyManager.NETWORK_TYPE_IDEN:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                            networkType = 4;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_LTE:
                                            networkType = 5;
                                            break;
                                        // IWLAN maps to 2, the same value as Wi-Fi.
                                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                                            networkType = 2;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_NR:
                                            // Below API 29 (Q) this leaves networkType at its
                                            // initial 0, not the 6 used for unlisted subtypes.
                                            if (DeviceInfo.sdkInt >= Build.VERSION_CODES.Q) {
                                                networkType = 9;
                                            }
                                            break;
                                        default:
                                            // Any mobile subtype not listed above gives 6.
                                            networkType = 6;
                                            break;
                                    }
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    networkType = 2;
                                    break;
                                case ConnectivityManager.TYPE_WIMAX:
                                    // WiMAX shares 5 with LTE, so on API 31 or later it also takes
                                    // the telephony path below.
                                    networkType = 5;
                                    break;
                                case ConnectivityManager.TYPE_ETHERNET:
                                    networkType = 7;
                                    break;
                                default:
                                    networkType = 8;
                                    break;
                            }
                        }
                    } catch (SecurityException e) {
                    }
                }
                int sdkInt = DeviceInfo.sdkInt;
                NetworkWatcher watcher = (NetworkWatcher) this.target;
                // For example 4 on API 33, or 5 on API 30, goes straight to updateType; only 5 on
                // API 31 or later does not.
                if (sdkInt < Build.VERSION_CODES.S || networkType != 5) {
                    NetworkWatcher.updateType(networkType, watcher);
                } else {
                    // On API 31+ this result is handed to a telephony callback instead.
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        Objects.requireNonNull(telephonyManager);
                        // The listener wraps the same watcher that updateType would otherwise
                        // receive.
                        TelephonyListener listener = new TelephonyListener(watcher);
                        // getMainExecutor makes the listener's callbacks run on the main thread.
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), listener);
                        telephonyManager.unregisterTelephonyCallback(listener);
                    } catch (RuntimeException e) {
                        // A missing telephony service makes requireNonNull throw, and that or a
                        // failed registration reports 5 unchanged.
                        NetworkWatcher.updateType(5, watcher);
                    }
                }
                break;
            case 2:
                // isInitialStickyBroadcast is true for the stored intent delivered at
                // registration, so only changes after registering reach onChanged.
                if (!isInitialStickyBroadcast()) {
                    CapabilitiesListener tracker = (CapabilitiesListener) this.target;
                    // The listener's stored attributes and device are passed along with the Intent
                    // to fromIntent.
                    tracker.onChanged(OutputCapabilities.fromIntent(context, intent, tracker.attributes, tracker.device));
                    break;
                }
                break;
            case 3:
                if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                    // plugged is 0 on battery, and the -1 default applies when the extra is
                    // absent, so both count as unplugged; for example plugged 1 gives false.
                    boolean unplugged = intent.getIntExtra("plugged", -1) <= 0;
                    ((PowerMonitor) this.target).handler.post(new FlagTask(this, unplugged, 4));
                    break;
                }
                break;
            default:
                // These checks run before the try, so a failure here is not caught and logged by
                // the handler at the end.
                checks.NullChecks.checkParameter(context, "context");
                checks.NullChecks.checkParameter(intent, "intent");
                try {
                    String action = intent.getAction();
                    MainActivity mainActivity = (MainActivity) this.target;
                    // Broadcasts whose action differs from usbPermissionAction fall through with
                    // nothing done.
                    if (checks.NullChecks.equalsNullable(mainActivity.usbPermissionAction, action)) {
                        // Locking this receiver keeps two calls on the same instance from
                        // interleaving the retry of pendingPrintData and its clearing.
                        synchronized (this) {
                            // usbDevice may be null, and each branch below handles that case
                            // before reading its name.
                            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                            if (intent.getBooleanExtra("permission", false)) {
                                if (usbDevice != null) {
                                    Log.i(mainActivity.logTag, "USB permission granted for " + usbDevice.getDeviceName());
                                    // A print that waited for this permission is retried now.
                                    String pendingData = mainActivity.pendingPrintData;
                                    if (pendingData != null) {
                                        try {
                                            // The retry runs before the UI is told of the grant,
                                            // so a slow send delays that notification.
                                            boolean sent = mainActivity.sendDataToDevice(usbDevice, pendingData);
                                            Log.i(mainActivity.logTag, "Retry pending print result: " + sent);
                                            // pendingPrintData is cleared only on a true result;
                                            // false or a thrown error keeps it set, and the
                                            // notification below still proceeds.
                                            if (sent) {
                                                mainActivity.pendingPrintData = null;
                                            }
                                        } catch (Throwable e) {
                                            Log.w(mainActivity.logTag, "Error while retrying print: " + e.getMessage());
                                        }
                                    }
                                    try {
                                        HashMap map = new HashMap();
                                        String deviceName = usbDevice.getDeviceName();
                                        // A null device name is sent as an empty string, though
                                        // the log line above prints it as null.
                                        map.put("device", deviceName == null ? "" : deviceName);
                                        map.put("granted", Boolean.TRUE);
                                        // runOnUiThread delivers the map on the UI thread.
                                        mainActivity.runOnUiThread(new PermissionNotifier(mainActivity, map, 0));
                                    } catch (Throwable e) {
                                        Log.w(mainActivity.logTag, "Failed to notify Flutter about USB permission result: " + e.getMessage());
                                    }
                                } else {
                                    // A grant with no device still reports granted true, with an
                                    // empty device name.
                                    Log.w(mainActivity.logTag, "Permission granted but device was null");
                                    try {
                                        HashMap map = new HashMap();
                                        map.put("device", "");
                                        map.put("granted", Boolean.TRUE);
                                        mainActivity.runOnUiThread(new PermissionNotifier(mainActivity, map, 1));
                                    } catch (Throwable e) {
                                        Log.w(mainActivity.logTag, "Failed to notify Flutter (null device): " + e.getMessage());
                                    }
                                }
                            } else {
                                String deviceName;
                                // The log falls back to "unknown device" while the reply falls
                                // back to an empty string, so a denial with no device logs that
                                // text but sends "".
                                if (usbDevice == null || (deviceName = usbDevice.getDeviceName()) == null) {
                                    deviceName = "unknown device";
                                }
                                Log.i(mainActivity.logTag, "USB permission denied for ".concat(deviceName));
                                try {
                                    HashMap map = new HashMap();
                                    String reportedName;
                                    if (usbDevice == null || (reportedName = usbDevice.getDeviceName()) == null) {
                                        reportedName = "";
                                    }
                                    map.put("device", reportedName);
                                    map.put("granted", Boolean.FALSE);
                                    // A denial reports granted false, with the device name or an
                                    // empty string.
                                    mainActivity.runOnUiThread(new PermissionNotifier(mainActivity, map, 2));
                                } catch (Throwable e) {
                                    Log.w(mainActivity.logTag, "Failed to notify Flutter about USB permission denial: " + e.getMessage());
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any throw not caught deeper is logged with its stack trace and swallowed, so
                    // onReceive returns normally.
                    Log.e(((MainActivity) this.target).logTag, "usbReceiver onReceive error: " + e.getMessage(), e);
                }
                break;
        }
    }
}
