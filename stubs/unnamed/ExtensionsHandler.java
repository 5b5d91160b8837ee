package unnamed;

// Stand-in for protobuf-lite's ExtensionSchema internal.
public interface ExtensionsHandler {
}
