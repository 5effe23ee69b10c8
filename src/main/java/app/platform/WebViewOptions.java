/*
 * Holds the in-app web view settings that StartApp builds from JSON; LaunchHelper.openInApp passes
 * both flags to WebViewActivity and copies headers into a Bundle, so headers must not be null.
 */
package app.platform;

import java.util.Map;

/** How the in-app web view opens a URL. */
public final class WebViewOptions {
    public final boolean enableJavaScript;
    public final boolean enableDomStorage;
    public final Map<String, String> headers;

    public WebViewOptions(boolean enableJavaScript, boolean enableDomStorage, Map<String, String> headers) {
        this.enableJavaScript = enableJavaScript;
        this.enableDomStorage = enableDomStorage;
        this.headers = headers;
    }
}
