package unnamed;

// Stand-in for the Flutter embedding's key-event reply handler: gets the Dart side's JSON reply.
public interface ReplyHandler {
    void onKeyEventHandled(Object reply);
}
