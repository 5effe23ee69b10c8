/*
 * Calls MainActivity's four method channels as the Flutter side would: device identity, local
 * notifications, Wi-Fi binding and USB printing. Each test checks what a channel answers and what
 * it changes in Robolectric's system services. Each test gets a freshly built activity over a
 * newly installed key store provider. USB printers come from the shadowed manager and connection.
 * The permission tests deliver the USB answer broadcast by hand and read what the activity sent
 * back to the Flutter side.
 */
package com.torveto.codedark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;

import standins.KeyStoreProvider;
import standins.UsbPrinter;

/** The method channels, through MainActivity as its start joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.Connection.class, UsbPrinter.Manager.class})
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Installed before the activity is built, so the identity channel finds an AndroidKeyStore
        // provider and every test starts with no stored key, even after an earlier test removed
        // the provider.
        KeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // A channel with no handler answers not implemented; idling lets answers posted to the main
    // looper arrive before the Reply is returned.
    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getMessenger().call(channel, method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void startRegistersEverythingAndDestroyUnregistersTheReceiver() {
        assertEquals(4, activity.getMessenger().methodHandlers.size());
        assertTrue(activity.getMessenger().messageHandlers.keySet().containsAll(activity.getLinkChannels()));
        assertNotNull(activity.getUsbManager());
        // The USB permission intent must be a mutable broadcast aimed at the app's package,
        // because the system adds the device and grant extras to it when it answers.
        assertTrue(shadowOf(activity.getPermissionIntent()).isBroadcast());
        assertFalse(shadowOf(activity.getPermissionIntent()).isImmutable());
        assertEquals(app.getPackageName(), shadowOf(activity.getPermissionIntent()).getSavedIntent().getPackage());
        assertTrue(activity.getReceiverRegistered());
        // Exactly one receiver listens for the permission action while the activity lives, and
        // destroying the activity must remove it.
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new android.content.Intent(activity.usbPermissionAction)).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(
                new android.content.Intent(activity.usbPermissionAction)).isEmpty());
    }

    @Test
    public void identityIsAStableKeyThatSignsUtf8() throws Exception {
        // The software level and hardwareBacked false reflect what the key store installed by
        // start reports.
        Map<?, ?> identity = (Map<?, ?>) call(activity.getDeviceIdentityPath(), "getIdentity", null).value;
        assertEquals("EC", identity.get("algorithm"));
        assertEquals("software", identity.get("securityLevel"));
        assertEquals(false, identity.get("hardwareBacked"));
        Map<?, ?> again = (Map<?, ?>) call(activity.getDeviceIdentityPath(), "getIdentity", null).value;
        // A second call must return the same public key, so the key is created once and then
        // reused.
        assertEquals(identity.get("publicKeySpki"), again.get("publicKeySpki"));
        // publicKeySpki is standard Base64 of the X.509 SubjectPublicKeyInfo encoding, which
        // KeyFactory turns back into a key for verifying.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(java.util.Base64.getDecoder().decode((String) identity.get("publicKeySpki"))));

        // A non-ASCII character checks that data is signed as UTF-8, since another charset gives
        // other bytes and verification fails. Null data is expected to be signed as the empty
        // string.
        for (String data : Arrays.asList("é", null)) {
            String signed = (String) call(activity.getDeviceIdentityPath(), "sign",
                    Collections.singletonMap("data", data)).value;
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.decode(signed, Base64.NO_WRAP)));
        }
    }

    @Test
    public void identityErrorsAndOtherMethods() {
        assertTrue(call(activity.getDeviceIdentityPath(), "rotate", null).notImplemented);
        // Without the provider, sign must answer DEVICE_IDENTITY_ERROR naming AndroidKeyStore in
        // its message.
        Security.removeProvider("AndroidKeyStore");
        Reply reply = call(activity.getDeviceIdentityPath(), "sign", null);
        assertEquals("DEVICE_IDENTITY_ERROR", reply.code);
        assertTrue(reply.message.contains("AndroidKeyStore"));
    }

    @Test
    public void initializeMakesTheChannelAndAsksForPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call(activity.getLocalNotificationsPath(), "initialize", null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted nothing is requested; once denied, initialize still answers
        // true and requests it with code 4102.
        assertEquals(true, call(activity.getLocalNotificationsPath(), "initialize", null).value);
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("codedark_secure_messages");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertEquals(4102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void showMessagePostsReplacesAndFallsBack() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Without the notification permission, showMessage answers true but posts nothing.
        assertEquals(true, call(activity.getLocalNotificationsPath(), "showMessage", null).value);
        assertEquals(0, manager.getActiveNotifications().length);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call(activity.getLocalNotificationsPath(), "showMessage", Map.of("title", "A", "id", 7, "body", "one"));
        // The same id 7 replaces the first message instead of adding one.
        call(activity.getLocalNotificationsPath(), "showMessage", Map.of("title", "B", "id", 7, "body", "two"));
        // With no arguments the message falls back to id 1 and a default title, so two
        // notifications end up active, 7 and 1.
        call(activity.getLocalNotificationsPath(), "showMessage", null);
        Notification seven = shadowOf(manager).getNotification(7);
        assertEquals("B", seven.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two", seven.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, seven.getSmallIcon().getResId());
        assertEquals(Notification.CATEGORY_MESSAGE, seven.category);
        assertEquals(Notification.VISIBILITY_PRIVATE, seven.visibility);
        assertEquals(MainActivity.class.getName(),
                shadowOf(seven.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification one = shadowOf(manager).getNotification(1);
        assertEquals("New secure message", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, manager.getActiveNotifications().length);

        // An id that is not a number makes the call answer NOTIFICATION_ERROR instead of throwing.
        assertEquals("NOTIFICATION_ERROR", call(activity.getLocalNotificationsPath(), "showMessage",
                Map.of("id", "seven")).code);
        assertTrue(call(activity.getLocalNotificationsPath(), "clear", null).notImplemented);
    }

    @Test
    public void bindsToWifiOnlyWhenThereIsOne() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Robolectric's connectivity already holds a network with id 1, and Network equality goes
        // by that id, so this instance matches the bound one.
        Network wifi = ShadowNetwork.newInstance(1);
        assertEquals(true, call(activity.getHospitalNetworkPath(), "bindToWifi", null).value);
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        Reply released = call(activity.getHospitalNetworkPath(), "releaseNetwork", null);
        // releaseNetwork must answer exactly once, with null, and unbind the process.
        assertEquals(1, released.answers);
        assertNull(released.value);
        assertNull(connectivity.getBoundNetworkForProcess());

        // Without capabilities the network is no longer known as Wi-Fi, so binding answers false;
        // after removal it answers false again and the process stays unbound.
        shadowOf(connectivity).setNetworkCapabilities(wifi, null);
        assertEquals(false, call(activity.getHospitalNetworkPath(), "bindToWifi", null).value);
        shadowOf(connectivity).removeNetwork(wifi);
        assertEquals(false, call(activity.getHospitalNetworkPath(), "bindToWifi", null).value);
        assertNull(connectivity.getBoundNetworkForProcess());
        assertTrue(call(activity.getHospitalNetworkPath(), "scan", null).notImplemented);
    }

    @Test
    public void printsInChunksToThePrinterFirst() {
        assertEquals(Collections.emptyList(), call(activity.getPrinterChannelName(), "listDevices", null).value);
        assertEquals(false, call(activity.getPrinterChannelName(), "print", Map.of("data", "x")).value);

        // The vendor-specific device comes first in the device list. Printing must still reach the
        // printer-class device, so the printer is picked by its USB class and not by order.
        UsbDevice other = UsbPrinter.attach(app, "/dev/bus/usb/001/006", UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        UsbDevice printer = UsbPrinter.attach(app, "/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, true);
        assertSame(other, activity.getUsbManager().getDeviceList().values().iterator().next());
        assertEquals(2, ((List<?>) call(activity.getPrinterChannelName(), "listDevices", null).value).size());
        // 10000 bytes of repeating A to Z, one ASCII character each, so the string converts back
        // to the same bytes. 10000 is more than 4096, so printing needs at least three transfers,
        // such as 4096, 4096 and 1808.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('A' + i % 26);
        }
        String text = new String(data, StandardCharsets.US_ASCII);
        assertEquals(true, call(activity.getPrinterChannelName(), "print", Map.of("data", text)).value);
        assertArrayEquals(data, UsbPrinter.received(printer));
        // No bulk transfer may exceed 4096 bytes, and at least one must reach that size.
        assertEquals(4096, UsbPrinter.largestTransfer);
        assertEquals(0, UsbPrinter.received(other).length);
        assertTrue(call(activity.getPrinterChannelName(), "cut", null).notImplemented);
    }

    @Test
    public void printWaitsForPermissionAndRetriesOnTheAnswer() throws Exception {
        UsbDevice printer = UsbPrinter.attach(app, "/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, false);
        UsbPrinter.Manager usb = Shadow.extract(activity.getUsbManager());
        // Without permission each print answers false and requests permission with the activity's
        // intent. The later data replaces the earlier as pending, so "first" is never printed.
        assertEquals(false, call(activity.getPrinterChannelName(), "print", Map.of("data", "first")).value);
        assertEquals(false, call(activity.getPrinterChannelName(), "print", Map.of("data", "second")).value);
        assertEquals("second", activity.pendingPrintData);
        assertSame(activity.getPermissionIntent(), usb.requestedIntent);

        // A denial prints nothing and keeps the pending data for a later answer; a grant prints it
        // once and clears it.
        UsbPrinter.Manager.answer(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UsbPrinter.received(printer).length);
        assertEquals("second", activity.pendingPrintData);

        UsbPrinter.Manager.answer(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", new String(UsbPrinter.received(printer), StandardCharsets.US_ASCII));
        assertNull(activity.pendingPrintData);
        // Each answer, granted or not, is also sent to the Flutter side as usbPermissionResult on
        // the printer channel, with the device name and the grant.
        assertEquals(Arrays.asList(
                "tsc_usb_printer_channel usbPermissionResult {device=/dev/bus/usb/001/002, granted=false}",
                "tsc_usb_printer_channel usbPermissionResult {device=/dev/bus/usb/001/002, granted=true}"),
                activity.getMessenger().sent);
    }
}
