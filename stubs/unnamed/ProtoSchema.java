/*
 * Declares per-type message operations; every behaviour comes from implementing classes.
 */
package unnamed;

// Stand-in for protobuf-lite's Schema internal: the operations on one message type.
public interface ProtoSchema {
    int hashCodeOf(GeneratedProtoMessage message);

    void merge(Object message, Object other);

    void writeTo(Object message, ProtoWriter writer);

    void makeImmutable(Object message);

    int serializedSize(GeneratedProtoMessage message);

    boolean isInitialized(Object message);

    boolean messagesEqual(GeneratedProtoMessage message, GeneratedProtoMessage message2);

    void mergeFromReader(Object message, ProtoReader reader, ExtensionLookup extensionRegistry);

    GeneratedProtoMessage newInstance();
}
