// Stand-in for a Flutter message channel's handler: takes the decoded message and a reply.
package messaging;

import plugin.ReplySink;

public interface MessageHandler {
    void onMethodCall(Object arguments, ReplySink result);
}
