/*
 * Routes calls arriving on a Flutter method channel to helper methods on the main activity, with
 * one handler instance per channel picked by kind. Each branch matches the method name, passes
 * what the helper returns back to Dart, and answers unknown names with notImplemented. Any
 * exception is logged and turned into a channel error whose code names the branch, so Dart always
 * gets a reply.
 */
package app.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import com.torveto.codedark.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// kind selects the channel handled: 0 device identity, 1 notifications, 2 hospital network, otherwise printing.
class PlatformCallHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // with(activity) makes unqualified calls such as logTag, checkSelfPermission and
        // getSystemService resolve against the activity.
        with(activity) {
            // Only 0, 1 and 2 have their own branches; any other kind value, such as 3 or -1,
            // falls through to the printing branch.
            when (kind) {
                0 ->
                    try {
                        // A missing "data" argument reaches signWithDeviceKey as an empty string
                        // rather than null.
                        when (call.method) {
                            "getIdentity" -> result.success(getDeviceIdentityInfo())
                            "sign" -> result.success(signWithDeviceKey(call.argument<String>("data").orEmpty()))
                            else -> result.notImplemented()
                        }
                    } catch (error: Exception) {
                        Log.e(logTag, "Device identity error: ${error.message}", error)
                        result.error("DEVICE_IDENTITY_ERROR", error.message, null)
                    }
                1 ->
                    try {
                        when (call.method) {
                            "initialize" -> {
                                ensureNotificationChannel()
                                // The POST_NOTIFICATIONS runtime permission exists only from API
                                // 33 onward, so older devices skip the request. The request is
                                // asynchronous, and success(true) is sent without waiting for the
                                // user's answer.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4102)
                                }
                                result.success(true)
                            }
                            "showMessage" -> {
                                // Missing arguments fall back to fixed text and id 1; the helper
                                // takes them in title, id, body order.
                                showNotification(
                                    call.argument<String>("title") ?: "New secure message",
                                    call.argument<Int>("id") ?: 1,
                                    call.argument<String>("body") ?: "Open CodeDark to view it.",
                                )
                                result.success(true)
                            }
                            else -> result.notImplemented()
                        }
                    } catch (error: Exception) {
                        Log.e(logTag, "Notification error: ${error.message}", error)
                        result.error("NOTIFICATION_ERROR", error.message, null)
                    }
                2 ->
                    try {
                        when (call.method) {
                            "bindToWifi" -> result.success(bindToWifiNetwork())
                            "releaseNetwork" -> {
                                val connectivityManager =
                                    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                // Passing null to bindProcessToNetwork clears any process-wide
                                // network binding, so later sockets use the system default network
                                // again. Dart receives null on success.
                                connectivityManager.bindProcessToNetwork(null)
                                Log.i(logTag, "Hospital Wi-Fi network binding released")
                                result.success(null)
                            }
                            else -> result.notImplemented()
                        }
                    } catch (error: Exception) {
                        Log.e(logTag, "Hospital network binding error: ${error.message}", error)
                        result.error("HOSPITAL_NETWORK_ERROR", error.message, null)
                    }
                else ->
                    try {
                        // As in the identity branch, a missing "data" argument reaches the print
                        // helper as an empty string.
                        when (call.method) {
                            "listDevices" -> result.success(listUsbDevices())
                            "print" ->
                                result.success(
                                    printToTscPrinter(call.argument<String>("data").orEmpty()),
                                )
                            else -> result.notImplemented()
                        }
                    } catch (error: Exception) {
                        // This catch also serves every unrecognised kind value, so those errors
                        // all share the generic NATIVE_ERROR code.
                        Log.e(logTag, "MethodChannel handler error: ${error.message}", error)
                        result.error("NATIVE_ERROR", error.message, null)
                    }
            }
        }
    }
}
