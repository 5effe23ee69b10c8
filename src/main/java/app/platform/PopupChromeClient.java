/*
 * Answers a page's request for a new window with a fresh WebView whose navigations
 * NavigationClient sends back into the activity's main WebView.
 */
package app.platform;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class PopupChromeClient extends WebChromeClient {
    public final WebViewActivity activity;

    public PopupChromeClient(WebViewActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The popup WebView is not added to any layout here. NavigationClient forwards its navigations
     * to activity.webView.
     */
    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        NavigationClient client = new NavigationClient(this);
        WebView webView = new WebView(this.activity.webView.getContext());
        webView.setWebViewClient(client);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
        // sendToTarget hands the new WebView back through the transport, and returning true
        // reports that a window was supplied.
        resultMsg.sendToTarget();
        return true;
    }
}
