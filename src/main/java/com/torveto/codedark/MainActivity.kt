/*
 * Runs the native side of the app from one activity: it keeps a device identity key in the Android
 * Keystore, signs payloads with it and reports its public key and security level, posts message
 * notifications, binds the process to Wi-Fi and prints strings over USB. The identity methods all
 * call ensureDeviceIdentityKey first, so the key pair exists before anything reads it. USB
 * printing shares usbManager and permissionIntent: printToTscPrinter picks a device and hands it
 * to sendDataToDevice only when permission is already held. Otherwise it stores the data in
 * pendingPrintData and asks for permission.
 */
package com.torveto.codedark

import app.platform.ChannelHandler
import app.platform.EventReceiver
import app.platform.PlatformCallHandler

import compat.ChannelConfig

import host.HostActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import launcher.LaunchHelper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log

import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class MainActivity : HostActivity() {

    @JvmField val logTag = "MainActivity"
    val printerChannelName = "tsc_usb_printer_channel"
    val deviceIdentityPath = "codedark/device_identity"
    val localNotificationsPath = "codedark/local_notifications"
    val hospitalNetworkPath = "codedark/hospital_network"
    /** The link channels, answered by ChannelHandler in the mode of each one's index. */
    val linkChannels = listOf("canLaunchUrl", "launchUrl", "openUrlInApp", "supportsCustomTabs", "closeWebView")
        .map { "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.$it" }
    val secureMessagesChannelId = "codedark_secure_messages"
    /**
     * Keystore alias of the identity key pair. Changing it makes ensureDeviceIdentityKey create a
     * new pair, so signatures will no longer verify against a public key that was published
     * earlier.
     */
    val deviceIdentityAlias = "codedark_device_identity_v1"

    var pluginChannel: MethodChannel? = null
    var usbManager: UsbManager? = null
    var permissionIntent: PendingIntent? = null
    /**
     * Holds the data of the latest print that could not run for lack of USB permission. Each later
     * denied attempt overwrites it.
     */
    @JvmField var pendingPrintData: String? = null
    /**
     * Guards unregisterReceiver in onDestroy, because unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    var receiverRegistered = false

    @JvmField val usbPermissionAction = "com.torveto.print_via_usb.USB_PERMISSION"
    val usbPermissionReceiver = EventReceiver(this, 4)

    override fun configureMessenger(messenger: BinaryMessenger) {
        MethodChannel(messenger, deviceIdentityPath).setMethodCallHandler(PlatformCallHandler(this, 0))
        MethodChannel(messenger, localNotificationsPath).setMethodCallHandler(PlatformCallHandler(this, 1))
        MethodChannel(messenger, hospitalNetworkPath).setMethodCallHandler(PlatformCallHandler(this, 2))
        pluginChannel = MethodChannel(messenger, printerChannelName)
        pluginChannel!!.setMethodCallHandler(PlatformCallHandler(this, 3))
        val launchHelper = LaunchHelper(this, this)
        linkChannels.forEachIndexed { mode, name -> messenger.setMessageHandler(name, ChannelHandler(launchHelper, mode)) }

        usbManager = getSystemService(USB_SERVICE) as UsbManager
        // Mutable, so the system can add the device and the answer; explicit, as API 34 requires.
        permissionIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(usbPermissionAction).setPackage(packageName),
            PendingIntent.FLAG_MUTABLE,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, IntentFilter(usbPermissionAction), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbPermissionReceiver, IntentFilter(usbPermissionAction))
        }
        receiverRegistered = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Any failure is only logged, so teardown of the activity always completes.
        try {
            if (receiverRegistered) {
                unregisterReceiver(usbPermissionReceiver)
            }
        } catch (t: Throwable) {
            Log.w(logTag, "Failed to unregister receiver: ${t.message}")
        }
    }

    /**
     * Takes the first network in allNetworks whose capabilities report Wi-Fi transport, and
     * returns false when there is none. Networks with null capabilities are skipped through the ==
     * true check. Once binding succeeds, new sockets opened by the whole process use that network.
     */
    fun bindToWifiNetwork(): Boolean {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.allNetworks.firstOrNull { candidate ->
            val capabilities = manager.getNetworkCapabilities(candidate)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return false

        val bound = manager.bindProcessToNetwork(network)
        if (bound) {
            Log.i(logTag, "Hospital traffic bound to active Wi-Fi network")
        }
        return bound
    }

    /**
     * Idempotent: an existing key under the alias is never replaced. On API 28 and later it first
     * tries StrongBox. Both StrongBoxUnavailableException and any other exception lead to a plain
     * hardware-or-software key. A failure in that fallback propagates to the caller.
     */
    fun ensureDeviceIdentityKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        if (keyStore.containsAlias(deviceIdentityAlias)) {
            return
        }

        // Prefer a StrongBox-backed key, falling back to the TEE when unavailable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                generateDeviceKeyPair(useStrongBox = true)
                return
            } catch (_: StrongBoxUnavailableException) {
                Log.i(logTag, "StrongBox unavailable; using the device TEE")
            } catch (error: Exception) {
                Log.w(logTag, "StrongBox key generation failed: ${error.message}")
            }
        }
        generateDeviceKeyPair(useStrongBox = false)
    }

    /**
     * Creates a P-256 EC pair for signing and verifying, with SHA-256 as its only digest. It is
     * usable without user authentication, so signing needs no unlock prompt. The pair lands in the
     * keystore under the alias, which is why the returned KeyPair is discarded. Below API 28,
     * useStrongBox has no effect.
     */
    fun generateDeviceKeyPair(useStrongBox: Boolean) {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore",
        )
        val builder = KeyGenParameterSpec.Builder(
            deviceIdentityAlias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && useStrongBox) {
            builder.setIsStrongBoxBacked(true)
        }

        generator.initialize(builder.build())
        generator.generateKeyPair()
    }

    /**
     * Throws IllegalStateException when the certificate or private key cannot be read back.
     */
    fun getDeviceIdentityInfo(): Map<String, Any?> {
        ensureDeviceIdentityKey()

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val certificate = keyStore.getCertificate(deviceIdentityAlias)
            ?: throw IllegalStateException("Device identity certificate is unavailable")
        val privateKey = keyStore.getKey(deviceIdentityAlias, null)
            ?: throw IllegalStateException("Device identity private key is unavailable")

        val factory = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
        val keyInfo = factory.getKeySpec(privateKey, KeyInfo::class.java)
        // On API 31 and later the exact level is read from KeyInfo. Older releases only know
        // whether the key is in secure hardware, so a StrongBox key on API 30 is reported as
        // "tee".
        val securityLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (keyInfo.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                else -> "software"
            }
        } else if (keyInfo.isInsideSecureHardware) {
            "tee"
        } else {
            "software"
        }

        // publicKeySpki is the DER-encoded X.509 SubjectPublicKeyInfo, Base64 without line breaks,
        // so a server can import it directly and verify signWithDeviceKey output.
        return mapOf(
            "publicKeySpki" to Base64.encodeToString(
                certificate.publicKey.encoded,
                Base64.NO_WRAP,
            ),
            "algorithm" to certificate.publicKey.algorithm,
            "securityLevel" to securityLevel,
            "hardwareBacked" to keyInfo.isInsideSecureHardware,
        )
    }

    /**
     * Signs the UTF-8 bytes of the payload, so a verifier must hash the same bytes; for example
     * "é" is signed as two bytes. The result is the standard DER-encoded ECDSA signature in Base64
     * with NO_WRAP.
     */
    fun signWithDeviceKey(payload: String): String {
        ensureDeviceIdentityKey()

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val privateKey = keyStore.getKey(deviceIdentityAlias, null)
            ?: throw IllegalStateException("Device identity private key is unavailable")

        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey as PrivateKey)
        signature.update(payload.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    fun ensureNotificationChannel() {
        // Notification channels exist only from API 26, so older releases skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(secureMessagesChannelId, "Secure messages", NotificationManager.IMPORTANCE_HIGH)
        ChannelConfig.applyDefaults(channel)
        ChannelConfig.applyAlerts(channel)
        ChannelConfig.applyVisibility(channel)
        // Called before every notification. Re-creating an existing channel id does not reset
        // settings the user changed.
        manager.createNotificationChannel(channel)
    }

    /**
     * On API 33 and later, without POST_NOTIFICATIONS it returns silently and nothing is shown.
     */
    fun showNotification(title: String, id: Int, body: String) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        ensureNotificationChannel()
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: android.content.Intent(this, MainActivity::class.java)
        // id is both the notification id and the PendingIntent request code. A repeated id
        // replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes its intent.
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        val contentIntent = android.app.PendingIntent.getActivity(
            this,
            id,
            launchIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, secureMessagesChannelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // VISIBILITY_PRIVATE hides the body on a secure lock screen. BigTextStyle shows the full
        // body when the notification is expanded.
        val notification = builder
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(id, notification)
    }

    fun listUsbDevices(): List<String> {
        // Returns an empty list when usbManager is null. Otherwise it returns one descriptive line
        // per attached device.
        val devices = usbManager?.deviceList ?: return emptyList()

        val devicesInfo = ArrayList<String>()

        for ((_, device) in devices) {
            devicesInfo.add(
                "VendorId=${device.vendorId}, ProductId=${device.productId}, Name=${device.deviceName}, Class=${device.deviceClass}"
            )
        }

        return devicesInfo
    }

    /**
     * Returns true only when data actually went out. A permission request, a missing device or any
     * thrown error gives false.
     */
    fun printToTscPrinter(data: String): Boolean {
        return try {
            val devices = usbManager?.deviceList ?: return false

            var printerDevice: UsbDevice? = null
            // A device counts as a printer if its device class or any of its interface classes is
            // the printer class. Ties go to whichever comes first in deviceList iteration order.
            for ((_, device) in devices) {
                if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                    printerDevice = device
                    break
                }
                var hasPrinterInterface = false
                for (i in 0 until device.interfaceCount) {
                    val usbInterface = device.getInterface(i)
                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                        hasPrinterInterface = true
                        break
                    }
                }

                if (hasPrinterInterface) {
                    printerDevice = device
                    break
                }
            }

            // Without a printer-class device, fall back to the first attached device
            val device = printerDevice ?: devices.values.firstOrNull() ?: return false

            // Without permission the print is not attempted here. The data is kept in
            // pendingPrintData, and the request result arrives asynchronously through
            // permissionIntent.
            if (usbManager == null || !usbManager!!.hasPermission(device)) {
                pendingPrintData = data
                try {
                    permissionIntent?.let { pi ->
                        usbManager?.requestPermission(device, pi)
                    } ?: Log.w(logTag, "No pendingIntent or usbManager for requestUsbPermission")
                } catch (t: Throwable) {
                    Log.e(logTag, "requestUsbPermission failed: ${t.message}", t)
                }
                return false
            }

            sendDataToDevice(device, data)
        } catch (t: Throwable) {
            Log.e(logTag, "printToTsc error: ${t.message}", t)
            false
        }
    }

    /**
     * Opens the device, writes data to the first claimable interface that has an OUT endpoint, and
     * closes the connection on every exit path. It returns true when at least one byte was
     * written.
     */
    fun sendDataToDevice(device: UsbDevice, data: String): Boolean {
        var connection: UsbDeviceConnection? = null
        try {
            connection = usbManager?.openDevice(device) ?: return false

            // Logs the interface and endpoint layout for diagnosis. An error here is logged and
            // does not stop the transfer.
            try {
                Log.i(
                    logTag,
                    "Selected device: vendor=${device.vendorId} product=${device.productId} name=${device.deviceName}"
                )
                for (i in 0 until device.interfaceCount) {
                    val usbIntf = device.getInterface(i)

                    Log.i(logTag, "Interface[$i] class=${usbIntf.interfaceClass} subclass=${usbIntf.interfaceSubclass} endpoints=${usbIntf.endpointCount}")

                    for (j in 0 until usbIntf.endpointCount) {
                        val ep = usbIntf.getEndpoint(j)
                        Log.i(logTag, " Endpoint[$j] dir=${ep.direction} type=${ep.type} maxPacket=${ep.maxPacketSize}")
                    }
                }
            } catch (introspect: Throwable) {
                Log.w(logTag, "Device introspect failed: ${introspect.message}")
            }

            var sentBytes = 0
            for (i in 0 until device.interfaceCount) {
                val usbIntf = device.getInterface(i)

                // force = true detaches any kernel driver holding the interface. Interfaces that
                // cannot be claimed are skipped.
                if (!connection.claimInterface(usbIntf, true)) continue

                var outEndpoint: UsbEndpoint? = null
                for (j in 0 until usbIntf.endpointCount) {
                    val endpoint = usbIntf.getEndpoint(j)

                    // Takes the first OUT endpoint of any transfer type.
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint
                        break
                    }
                }

                if (outEndpoint != null) {
                    // With US-ASCII, characters outside ASCII are encoded as '?'.
                    val bytes = data.toByteArray(Charset.forName("US-ASCII"))
                    var offset = 0
                    var remaining = bytes.size

                    val maxChunk = 4096

                    // Send in chunks of at most maxChunk bytes
                    while (remaining > 0) {
                        // For example, 10000 bytes go out as 4096, 4096 and then 1808. Each
                        // transfer has a 5000 ms timeout.
                        val size = if (remaining > maxChunk) maxChunk else remaining
                        val chunk = bytes.copyOfRange(offset, offset + size)
                        val written = connection.bulkTransfer(outEndpoint, chunk, 0, chunk.size, 5000)

                        if (written <= 0) {
                            Log.e(logTag, "bulkTransfer failed: written=$written, offset=$offset")
                            break
                        }
                        sentBytes += written
                        // The offset advances by the bytes actually written, so a short write
                        // resends the rest in the next chunk.
                        offset += written
                        remaining -= written
                    }
                    Log.i(logTag, "Sent bytes: $sentBytes")
                    connection.releaseInterface(usbIntf)

                    try {
                        connection.close()
                    } catch (_: Exception) {
                    }
                    // Only the first interface with an OUT endpoint is used. The method returns
                    // here, even if the loop stopped early after a partial send.
                    return sentBytes > 0
                }
                connection.releaseInterface(usbIntf)
            }

            // Reached when no interface could be claimed or none has an OUT endpoint.
            try {
                connection.close()
            } catch (_: Exception) {
            }
            return false
        } catch (t: Throwable) {
            Log.e(logTag, "sendDataToDevice error: ${t.message}", t)

            try {
                connection?.close()
            } catch (_: Exception) {
            }

            return false
        }
    }

    companion object {
        const val ZERO_VALUE = 0
    }
}
