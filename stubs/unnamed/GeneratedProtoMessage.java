package unnamed;

// Stand-in for protobuf-lite's GeneratedMessageLite internals: unknown fields and the dynamic methods.
public abstract class GeneratedProtoMessage implements ProtoMessage {
    public UnknownFields unknownFields = new UnknownFields(0, new int[0], new Object[0], false);

    public abstract GeneratedProtoMessage newMutableInstance();

    // method 5 gives a new builder
    public abstract Object invokeMethod(int method);
}
