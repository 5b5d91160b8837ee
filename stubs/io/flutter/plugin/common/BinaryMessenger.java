// Stand-in for the Flutter embedding's BinaryMessenger: carries method calls between the Dart side
// and the channel handlers registered on it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call as the Dart side sends it; the reply goes to result. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
