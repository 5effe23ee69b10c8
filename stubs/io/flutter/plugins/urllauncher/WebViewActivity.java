// Stand-in for the in-app browser of Flutter's url_launcher plugin (not served by a registry):
// shows one WebView, loads the intent's URL with its headers and settings, lets popups open
// through PopupChromeClient, and finishes on the "close action" broadcast while it lives.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import app.platform.EventReceiver;
import app.platform.PopupChromeClient;

public class WebViewActivity extends Activity {
    public WebView webView;
    private final EventReceiver closeReceiver = new EventReceiver(this, 0);

    public static Intent createIntent(Context context, String url, boolean enableJavaScript,
                                      boolean enableDomStorage, Bundle headers) {
        return new Intent(context, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("enableJavaScript", enableJavaScript)
                .putExtra("enableDomStorage", enableDomStorage)
                .putExtra(Browser.EXTRA_HEADERS, headers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra("enableDomStorage", false));
        webView.getSettings().setSupportMultipleWindows(true);
        // Only a chrome client is set here. The url_launcher plugin's activity also gives the view
        // a WebViewClient that keeps followed links inside it, so this main view keeps WebView's
        // default link handling.
        webView.setWebChromeClient(new PopupChromeClient(this));
        Map<String, String> headers = new HashMap<>();
        Bundle bundle = intent.getBundleExtra(Browser.EXTRA_HEADERS);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                headers.put(key, bundle.getString(key));
            }
        }
        webView.loadUrl(intent.getStringExtra("url"), headers);
        IntentFilter filter = new IntentFilter("close action");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
