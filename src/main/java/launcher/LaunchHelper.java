package launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.util.Map;

import app.platform.BrowserOptions;
import app.platform.MissingActivityException;
import app.platform.WebViewOptions;
import io.flutter.plugins.urllauncher.WebViewActivity;

/** Opens links for the link channels: in another app, in a custom tab or in the in-app web view. */
public final class LaunchHelper {
    public final Context context;
    public Activity activity;

    public LaunchHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /** True when an installed app opens the URL. */
    public boolean canHandle(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the URL in a custom tab when allowed and a Custom Tabs service is installed, else in
     * WebViewActivity.
     */
    public Boolean openInApp(String url, Boolean allowCustomTab, WebViewOptions options,
                             BrowserOptions browserOptions) {
        if (activity == null) {
            throw new MissingActivityException();
        }
        Bundle headers = headersExtra(options.headers);
        Intent intent;
        if (allowCustomTab && checkSupport()) {
            // The Custom Tabs protocol: a session extra (none here) makes a VIEW intent a tab.
            Bundle session = new Bundle();
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .putExtras(session)
                    .putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", browserOptions.showTitle ? 1 : 0)
                    .putExtra(Browser.EXTRA_HEADERS, headers);
        } else {
            intent = WebViewActivity.createIntent(activity, url, options.enableJavaScript,
                    options.enableDomStorage, headers);
        }
        activity.startActivity(intent);
        return true;
    }

    /** True when a Custom Tabs service is installed. */
    public Boolean checkSupport() {
        Intent service = new Intent("android.support.customtabs.action.CustomTabsService");
        return !context.getPackageManager().queryIntentServices(service, 0).isEmpty();
    }

    public static Bundle headersExtra(Map<String, String> headers) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            bundle.putString(header.getKey(), header.getValue());
        }
        return bundle;
    }
}
