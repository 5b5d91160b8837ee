// Stand-in for the Flutter embedding's KeyEventChannel: only its EventResponseHandler type, told
// whether the Dart side handled a key event.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    private KeyEventChannel() {
    }

    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
