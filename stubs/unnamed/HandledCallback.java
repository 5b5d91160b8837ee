package unnamed;

// Stand-in for the Flutter embedding's key-event callback: told whether the Dart side handled it.
public interface HandledCallback {
    void onHandled(boolean handled);
}
