package unnamed;

// Stand-in for protobuf-lite's UnknownFieldSetLiteSchema internal: finds a message's unknown fields.
public final class UnknownFieldsHandler {
    public static UnknownFields fieldsFor(Object message) {
        return ((GeneratedProtoMessage) message).unknownFields;
    }
}
