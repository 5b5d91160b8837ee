package unnamed;

// Stand-in for protobuf-lite's ExtensionSchemaLite internals: checks a message before its extensions are used.
public final class ExtensionSupport {
    private ExtensionSupport() {
    }

    public static void check(Object message) {
        message.getClass();
    }
}
