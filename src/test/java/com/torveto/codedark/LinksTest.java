/*
 * Drives MainActivity's link channels the way the Flutter side would and checks each reply list
 * and each started intent. A test sends a list of arguments on the channel at a given index of
 * getLinkChannels. Index 0 asks whether a URL can be opened, 1 opens it with headers, 2 opens it
 * in the app, 3 asks for Custom Tabs support and 4 closes the in-app web view. Browser components
 * are registered in Robolectric's package manager only where a test needs them.
 */
package com.torveto.codedark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.platform.BrowserOptions;
import app.platform.ChannelHandler;
import app.platform.WebViewOptions;
import io.flutter.plugins.urllauncher.WebViewActivity;

/** The link channels, through the handlers that MainActivity's start registers. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, Robolectric's startActivity throws when no installed activity
        // resolves the intent, so a launch only succeeds after installBrowser, as on a device.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Registers one browser activity that views https links, so a mailto link still finds no
     * handler; with customTabs it also adds a service answering the Custom Tabs service action,
     * which is how Custom Tabs support is found.
     */
    private void installBrowser(boolean customTabs) {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        if (customTabs) {
            ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
            shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    /**
     * Idles the main looper so a reply posted there arrives before it is read; returns the first
     * reply as a list, and throws IndexOutOfBoundsException if the handler never replied.
     */
    private List<?> send(int mode, Object... arguments) {
        List<Object> replies = new ArrayList<>();
        activity.getMessenger().send(activity.getLinkChannels().get(mode),
                new ArrayList<>(Arrays.asList(arguments)), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        return (List<?>) replies.get(0);
    }

    /**
     * The web view test shows these WebViewOptions flags as JavaScript on and DOM storage off,
     * with the header map reaching the loaded page.
     */
    private Object[] openInApp(String url, boolean allowCustomTab) {
        return new Object[] {url, allowCustomTab,
                new WebViewOptions(true, false, Map.of("X-Ward", "4")), new BrowserOptions(true)};
    }

    @Test
    public void canLaunchUrlAsInstalledAppsOpenIt() {
        installBrowser(false);
        assertEquals(List.of(true), send(0, "https://example.org"));
        assertEquals(List.of(false), send(0, "mailto:a@example.org"));
    }

    @Test
    public void launchUrlStartsAViewWithTheHeaders() {
        installBrowser(false);
        assertEquals(List.of(true), send(1, "https://example.org", Map.of("Authorization", "x")));
        // The headers are expected as a Bundle under Browser.EXTRA_HEADERS, the platform's extra
        // for request headers.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.org", started.getDataString());
        assertEquals("x", started.getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));
        assertEquals(List.of(false), send(1, "mailto:a@example.org", Map.of()));
    }

    @Test
    public void linksWithoutAnActivityReplyTheErrorList() {
        ((ChannelHandler) activity.getMessenger().messageHandlers.get(activity.getLinkChannels().get(1)))
                .owner.activity = null;
        // Clearing the owner's activity through the channel 1 handler makes a launch reply an
        // error list, with the code first and the message second.
        List<?> reply = send(1, "https://example.org", Map.of());
        assertEquals("MissingActivityException", reply.get(0));
        assertTrue(((String) reply.get(1)).contains("foreground activity"));
        // The in-app open on channel 2 is expected to fail as well, with a three-entry list, so it
        // sees the same cleared activity.
        assertEquals(3, send(2, openInApp("https://example.org", false)).size());
    }

    @Test
    public void openUrlInAppUsesACustomTabWhenThereIsOne() {
        assertEquals(List.of(false), send(3));
        installBrowser(true);
        assertEquals(List.of(true), send(3));
        assertEquals(List.of(true), send(2, openInApp("https://example.org/tab", true)));
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.org/tab", tab.getDataString());
        // The session extra marks the intent as a Custom Tabs launch, and title visibility 1 is
        // the value that shows the page title.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
    }

    @Test
    public void webViewOpensPopupsInItselfAndCloses() {
        installBrowser(true);
        assertEquals(List.of(true), send(2, openInApp("https://example.org/in", false)));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started activities, so the test creates the web view activity
        // from the recorded intent.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebView view = controller.get().webView;
        assertEquals("https://example.org/in", shadowOf(view).getLastLoadedUrl());
        assertEquals(Map.of("X-Ward", "4"), shadowOf(view).getLastAdditionalHttpHeaders());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.getSettings().getDomStorageEnabled());

        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        WebView popup = transport.getWebView();
        // Every method of this proxy returns the same Uri, so only getUrl may be called on it; a
        // method with another return type would throw ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://example.org/pop"));
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request));
        assertEquals("https://example.org/pop", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(popup).getLastLoadedUrl());

        // The close reply is a list holding one null, and List.of rejects null elements. The
        // looper idle in send lets posted close work run before isFinishing is checked.
        assertEquals(java.util.Collections.singletonList(null), send(4));
        assertTrue(controller.get().isFinishing());
    }
}
