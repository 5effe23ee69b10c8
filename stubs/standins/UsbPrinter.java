// Stand-in for a USB printer and the phone's USB permission dialog: attaches a device with a
// bulk OUT endpoint to Robolectric's UsbManager, records the bytes that reach that endpoint
// (Robolectric's own connection shadow pushes them through a small pipe with no reader) and keeps
// the app's permission request so that a run can answer it as the system would.
// Use it with @Config(shadows = {UsbPrinter.Connection.class, UsbPrinter.Manager.class}).
package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbPrinter {
    private static final Map<UsbEndpoint, ByteArrayOutputStream> RECEIVED = new IdentityHashMap<>();
    /** The most bytes that one bulk transfer carried since the last attach. */
    public static int largestTransfer;

    private UsbPrinter() {
    }

    /** Attaches a device of the given USB class, with one interface of that class. */
    public static UsbDevice attach(Context context, String name, int deviceClass, boolean permission) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", deviceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x1203, 0x0230, deviceClass, 0, 0, "Maker",
                "Printer", "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        RECEIVED.put(out, new ByteArrayOutputStream());
        largestTransfer = 0;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** The bytes that the device's OUT endpoint received. */
    public static byte[] received(UsbDevice device) {
        return RECEIVED.get(device.getInterface(0).getEndpoint(0)).toByteArray();
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            RECEIVED.get(endpoint).write(buffer, offset, length);
            largestTransfer = Math.max(largestTransfer, length);
            return length;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        public UsbDevice requestedDevice;
        public PendingIntent requestedIntent;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            requestedDevice = device;
            requestedIntent = pendingIntent;
        }

        /** Answers the last permission request as the system's dialog does. */
        public static void answer(Context context, boolean granted) throws PendingIntent.CanceledException {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Manager shadow = Shadow.extract(manager);
            shadow.addOrUpdateUsbDevice(shadow.requestedDevice, granted);
            shadow.requestedIntent.send(context, 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, shadow.requestedDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
    }
}
