package unnamed;

// Stand-in for protobuf-lite's Schema internal: the operations on one message type.
public interface ProtoSchema {
    int hashCodeOf(GeneratedProtoMessage message);

    void merge(java.lang.Object obj, java.lang.Object obj2);

    void writeTo(java.lang.Object message, ProtoWriter writer);

    void makeImmutable(java.lang.Object message);

    int serializedSize(GeneratedProtoMessage message);

    boolean isInitialized(java.lang.Object message);

    boolean messagesEqual(GeneratedProtoMessage message, GeneratedProtoMessage message2);

    void mergeFromReader(java.lang.Object message, ProtoReader reader, ExtensionLookup extensionRegistry);

    GeneratedProtoMessage newInstance();
}
