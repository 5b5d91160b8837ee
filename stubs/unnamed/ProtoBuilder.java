package unnamed;

// Stand-in for protobuf-lite's GeneratedMessageLite.Builder internal.
public interface ProtoBuilder {
    GeneratedProtoMessage buildMessage();
}
