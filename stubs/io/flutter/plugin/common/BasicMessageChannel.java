// Stand-in for the Flutter embedding's BasicMessageChannel: only its Reply type, which gets the
// Dart side's reply to a message.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    private BasicMessageChannel() {
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
