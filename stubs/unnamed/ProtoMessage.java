package unnamed;

// Stand-in for protobuf-lite's MessageLite internal: the common type of messages.
public interface ProtoMessage {
}
