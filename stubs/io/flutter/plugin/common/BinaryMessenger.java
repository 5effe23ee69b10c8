// Stand-in for the Flutter engine's messenger: keeps the handlers that the app registers, by
// channel name, and lets a run play the Flutter side: call a method channel, send to a message
// channel, and read what the app sent to the Flutter side ("<channel> <method> <arguments>").
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.MessageHandler;
import plugin.ReplySink;

public final class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, MessageHandler> messageHandlers = new HashMap<>();
    public final List<String> sent = new ArrayList<>();

    public void setMessageHandler(String channel, MessageHandler handler) {
        messageHandlers.put(channel, handler);
    }

    /** The Flutter side calls a method; an unknown channel answers not implemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Flutter side sends a message; an unknown channel replies null. */
    public void send(String channel, Object message, ReplySink reply) {
        MessageHandler handler = messageHandlers.get(channel);
        if (handler == null) {
            reply.send(null);
        } else {
            handler.onMethodCall(message, reply);
        }
    }
}
