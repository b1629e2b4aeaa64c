// Stand-in for Flutter's DartExecutor. No Dart VM runs: the Dart side, which every engine shares as
// every engine runs the app's Dart code, is played by the start example and tests. They register
// its handlers with setDartHandler and call the app's handlers with callApp. A call from the app
// reaches the Dart side's handler on the main thread after the call returns, as a platform channel
// message does; with no handler there it is answered notImplemented.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();

    /** The Dart side's handler for the channel; null removes it. */
    public static void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        new Handler(Looper.getMainLooper()).post(() -> dispatch(dartHandlers.get(channel), call, result));
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    /** The Dart side calls the app's handler for the channel; result gets the app's answer. */
    public void callApp(String channel, String method, Object arguments, MethodChannel.Result result) {
        dispatch(appHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
