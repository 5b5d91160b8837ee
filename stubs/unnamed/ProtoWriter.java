package unnamed;

// Stand-in for protobuf-lite's Writer internal.
public interface ProtoWriter {
}
