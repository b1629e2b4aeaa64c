// Stand-in for Flutter's BinaryMessenger. Messages are method calls, not encoded bytes: no codec is
// needed when both sides run in this process.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** From the app to the Dart side's handler for the channel, answered through result. */
    void send(String channel, MethodCall call, MethodChannel.Result result);

    /** The app's handler for calls from the Dart side on the channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
