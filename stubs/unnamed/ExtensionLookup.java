package unnamed;

// Stand-in for protobuf-lite's ExtensionRegistryLite internal.
public interface ExtensionLookup {
}
