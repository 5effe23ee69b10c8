/*
 * Answers one channel message, with mode choosing the operation: a name check, opening a URL in an
 * outside app with request headers, opening it in-app with view options, a support check, or
 * broadcasting a close request. Each branch reads positional values from an ArrayList of
 * arguments, calls the LaunchHelper owner, and sends one reply list through the ReplySink.
 */
package app.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import plugin.ReplySink;

/** Answers one channel message per mode; a failure is replied as the wrapped error list. */
public final class ChannelHandler implements messaging.MessageHandler {
    public final int mode;
    public final launcher.LaunchHelper owner;

    public ChannelHandler(launcher.LaunchHelper owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onMethodCall(Object arguments, ReplySink result) {
        // Every reply is a list. On success the value sits at index 0. Any Throwable instead
        // yields the list ErrorReply.wrapError builds from it.
        switch (this.mode) {
            case 0:
                ArrayList list = new ArrayList();
                // The casts sit outside the try, so arguments of the wrong shape throw out of
                // onMethodCall instead of being sent as an error reply.
                String name = (String) ((ArrayList) arguments).get(0);
                try {
                    list.add(0, owner.canHandle(name));
                } catch (Throwable e) {
                    list = ErrorReply.wrapError(e);
                }
                result.send(list);
                break;
            case 1:
                ArrayList list2 = new ArrayList();
                ArrayList args2 = (ArrayList) arguments;
                String url = (String) args2.get(0);
                Map headers = (Map) args2.get(1);
                try {
                    // Without an attached activity the call fails with MissingActivityException,
                    // which is then replied as an error list.
                    if (owner.activity == null) {
                        throw new MissingActivityException();
                    }
                    // The headers go in the com.android.browser.headers extra, the key browsers
                    // read extra request headers from.
                    Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse(url)).putExtra("com.android.browser.headers", launcher.LaunchHelper.headersExtra(headers));
                    // opened stays null unless no activity handles the intent, so true means
                    // startActivity returned normally and false means ActivityNotFoundException
                    // was thrown. Any other exception reaches the outer catch as an error reply.
                    Boolean opened = null;
                    try {
                        owner.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        opened = Boolean.FALSE;
                    }
                    if (opened == null) {
                        opened = Boolean.TRUE;
                    }
                    list2.add(0, opened);
                } catch (Throwable e) {
                    list2 = ErrorReply.wrapError(e);
                }
                result.send(list2);
                break;
            case 2:
                ArrayList list3 = new ArrayList();
                ArrayList args3 = (ArrayList) arguments;
                String inAppUrl = (String) args3.get(0);
                Boolean allowCustomTab = (Boolean) args3.get(1);
                WebViewOptions options = (WebViewOptions) args3.get(2);
                BrowserOptions browserOptions = (BrowserOptions) args3.get(3);
                try {
                    list3.add(0, owner.openInApp(inAppUrl, allowCustomTab, options, browserOptions));
                } catch (Throwable e) {
                    list3 = ErrorReply.wrapError(e);
                }
                result.send(list3);
                break;
            case 3:
                ArrayList list4 = new ArrayList();
                try {
                    list4.add(0, owner.checkSupport());
                } catch (Throwable e) {
                    list4 = ErrorReply.wrapError(e);
                }
                result.send(list4);
                break;
            default:
                ArrayList list5 = new ArrayList();
                try {
                    // EventReceiver kind 0 finishes WebViewActivity on this action, and a void
                    // success is still a one-element list holding null.
                    owner.context.sendBroadcast(new Intent("close action"));
                    list5.add(0, null);
                } catch (Throwable e) {
                    list5 = ErrorReply.wrapError(e);
                }
                result.send(list5);
                break;
        }
    }
}
