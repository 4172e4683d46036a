/*
 * Stand-in for Flutter's Dart executor: it keeps the handler of each method channel by the
 * channel's name, and hands a method call that the Dart side sends to the handler of its channel.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The names of the channels that have a handler. */
    public Set<String> getChannels() {
        return handlers.keySet();
    }

    /** Sends a call from the Dart side on the named channel. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }
}
