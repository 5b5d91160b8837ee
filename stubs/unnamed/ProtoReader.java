package unnamed;

// Stand-in for protobuf-lite's Reader internal.
public interface ProtoReader {
}
