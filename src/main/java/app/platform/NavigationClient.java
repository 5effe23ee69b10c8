package app.platform;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class NavigationClient extends WebViewClient {
    public final PopupChromeClient chromeClient;

    public NavigationClient(PopupChromeClient popup) {
        super();
        this.chromeClient = popup;
    }

    /**
     * Each URL the popup would open goes to activity.webView.loadUrl. Returning true keeps the
     * popup from loading it itself.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        this.chromeClient.activity.webView.loadUrl(request.getUrl().toString());
        return true;
    }

    /**
     * The plain-string overload does the same redirect.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.chromeClient.activity.webView.loadUrl(url);
        return true;
    }
}
