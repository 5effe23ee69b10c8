/*
 * Runs MainActivity under Robolectric on a faked phone and replays a calls file against it.
 * setUpPhone installs Wi-Fi, a browser, a Custom Tabs service, a permission controller and an
 * attached USB printer before the activity is built. run then sends each line as a method call or
 * a message, or hands it to act as a scripted action. After every line the main looper is idled,
 * launchStarted runs or records the activities the app started, and new messages the app sent to
 * Flutter are echoed. At the end the activity is torn down and report prints what the app left
 * behind.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.platform.BrowserOptions;
import app.platform.WebViewOptions;
import com.torveto.codedark.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.urllauncher.WebViewActivity;
import standins.KeyStoreProvider;
import standins.UsbPrinter;

/**
 * Starts the app's activity on a phone as Robolectric has it and plays the Flutter side from a
 * calls file: mvn -q test -Dtest=StartApp -Dcalls=examples/calls.txt
 * Lines: "channel method {json args}" for a method channel, "channel [json list]" for a message
 * channel, "!usb-permission granted|denied", "!notification-permission granted", "!popup url".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.Connection.class, UsbPrinter.Manager.class})
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    // Activities the app started, in order: WebViewActivity with the URL it loaded, and others as
    // action, data and a custom tab mark.
    private final List<String> started = new ArrayList<>();
    // Activities destroyed here, in order; MainActivity is added last, after the calls file is
    // done.
    private final List<String> finished = new ArrayList<>();
    // The running in-app web view, or null; launchStarted sets it and the !popup action reads it,
    // so a popup line needs an earlier line that opened the web view.
    private ActivityController<WebViewActivity> webView;

    @Test
    public void run() throws Exception {
        UsbDevice printer = setUpPhone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getMessenger();
        // Counts the messenger's sent messages already printed; it carries across lines, so each
        // outgoing message prints once, after the line that caused it.
        int sentSeen = 0;
        String calls = System.getProperty("calls", "examples/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps a JSON argument with spaces whole in parts[2]: the line ch m
            // {"a": 1} splits into ch, m and {"a": 1}.
            String[] parts = line.split(" ", 3);
            if (line.startsWith("!")) {
                act(parts);
            } else if (parts.length > 1 && parts[1].startsWith("[")) {
                // The list is cut from the whole line because the split may break it: for chan [1,
                // 2], parts[1] is [1, and parts[2] is 2], while rest is [1, 2].
                String rest = line.substring(parts[0].length() + 1);
                messenger.send(parts[0], arguments(parts[0], new JSONArray(rest)),
                        reply -> System.out.println("reply: " + reply));
            } else {
                // Arguments may be any JSON value; a line with only a channel and a method sends
                // null.
                Object args = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
                messenger.call(parts[0], parts[1], args, new Printer());
            }
            // Delivers what the call posted before started activities and sent messages are
            // inspected.
            shadowOf(Looper.getMainLooper()).idle();
            launchStarted();
            for (; sentSeen < messenger.sent.size(); sentSeen++) {
                System.out.println("app -> flutter: " + messenger.sent.get(sentSeen));
            }
        }
        // Destroyed in lifecycle order, so the activity's teardown runs before report reads the
        // results.
        controller.pause().stop().destroy();
        finished.add("MainActivity");
        report(printer);
    }

    private UsbDevice setUpPhone() {
        KeyStoreProvider.install();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is both registered as network 1 and made the active network info, so queries for
        // all networks and for the active one both see it.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // A browser that takes VIEW intents for http and https links, so LaunchHelper.canHandle
        // resolves web URLs.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        // A Custom Tabs service, which LaunchHelper.checkSupport finds by its action, so openInApp
        // may choose a custom tab.
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // An activity for the permission request action in the permission controller package, so
        // runtime permission requests resolve instead of failing.
        String controller = app.getPackageManager().getPermissionControllerPackageName();
        ComponentName permissions = new ComponentName(controller, controller + ".RequestPermissions");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(permissions);
        IntentFilter request = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS");
        request.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(permissions, request);
        // From here on, a started intent that no activity resolves throws, so a URL with no
        // handler fails as it would on a device.
        shadowOf(app).checkActivities(true);
        return UsbPrinter.attach(app, "/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, false);
    }

    private void act(String[] parts) throws Exception {
        switch (parts[0]) {
            case "!usb-permission":
                UsbPrinter.Manager.answer(app, "granted".equals(parts[1]));
                break;
            case "!notification-permission":
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                break;
            case "!popup":
                // Plays a page opening a new window: the chrome client gets a transport message of
                // the kind WebView sends and puts the popup view into it, and the popup is then
                // asked to load the URL. The printed URL shows what the main view ended up
                // loading.
                WebView view = webView.get().webView;
                WebView.WebViewTransport transport = view.new WebViewTransport();
                Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
                shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
                WebView popup = transport.getWebView();
                shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, parts[1]);
                System.out.println("web view shows " + shadowOf(view).getLastLoadedUrl());
                break;
            default:
                System.out.println("unknown action " + parts[0]);
        }
    }

    /** Launches what the app started; WebViewActivity runs here, other apps are only named. */
    private void launchStarted() {
        // Drains every activity started since the last line; getNextStartedActivity returns null
        // once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            // Only explicit intents for WebViewActivity are run; implicit ones, such as a browser
            // VIEW, are recorded, with a custom tab told apart by the session extra that
            // LaunchHelper.openInApp adds.
            if (component != null && component.getClassName().equals(WebViewActivity.class.getName())) {
                webView = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
                started.add("WebViewActivity " + shadowOf(webView.get().webView).getLastLoadedUrl());
            } else {
                started.add(intent.getAction() + " " + intent.getData()
                        + (intent.hasExtra("android.support.customtabs.extra.SESSION") ? " (custom tab)" : ""));
            }
        }
        // Checked after launching, so a web view that finished itself during this line is
        // destroyed and webView is cleared before the next line.
        if (webView != null && webView.get().isFinishing()) {
            webView.pause().stop().destroy();
            finished.add("WebViewActivity");
            webView = null;
        }
    }

    private void report(UsbDevice printer) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        System.out.println("== notifications posted");
        // Only notifications still active at the end appear; ones the app cancelled are not
        // listed.
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println(posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        byte[] bytes = UsbPrinter.received(printer);
        System.out.println("== printer received " + bytes.length + " bytes");
        System.out.println(new String(bytes, StandardCharsets.US_ASCII));
        System.out.println("== activities started: " + started);
        System.out.println("== activities finished: " + finished);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Null unless the app bound the process to a network.
        System.out.println("== process bound to network: " + connectivity.getBoundNetworkForProcess());
    }

    /** openUrlInApp's JSON objects stand for WebViewOptions and BrowserOptions. */
    @SuppressWarnings("unchecked")
    private static Object arguments(String channel, JSONArray json) {
        ArrayList<Object> list = (ArrayList<Object>) plain(json);
        // For an openUrlInApp channel, index 2 becomes WebViewOptions and index 3 becomes
        // BrowserOptions. Absent or non-true flags read as false and absent headers as an empty
        // map. Example: [url, true, {"enableJavaScript": true}, {}] gives WebViewOptions(true,
        // false, {}) and BrowserOptions(false). Such a list needs at least four items.
        if (channel.endsWith("openUrlInApp")) {
            Map<String, Object> options = (Map<String, Object>) list.get(2);
            list.set(2, new WebViewOptions(Boolean.TRUE.equals(options.get("enableJavaScript")),
                    Boolean.TRUE.equals(options.get("enableDomStorage")),
                    (Map<String, String>) options.getOrDefault("headers", new HashMap<>())));
            list.set(3, new BrowserOptions(Boolean.TRUE.equals(((Map<String, Object>) list.get(3)).get("showTitle"))));
        }
        return list;
    }

    // Converts parsed JSON recursively: objects to HashMap, arrays to ArrayList and
    // JSONObject.NULL to null, with strings, numbers and booleans passed through unchanged; the
    // HashMap does not keep key order.
    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    // Prints the outcome of a method call in one of its three forms.
    private static final class Printer implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            System.out.println("reply: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("error: " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("not implemented");
        }
    }
}
