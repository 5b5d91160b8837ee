/*
 * Proto schema for the unknown fields and extensions of a message. Hashing, equality, merging and
 * size are computed from the message's unknown field set. Size is computed once, then read from a
 * cache on the set.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

public final class UnknownFieldsSchema implements ProtoSchema {
    public final UnknownFieldsHandler unknownFieldsHandler;
    public final ExtensionsHandler extensionsHandler;
    public final ProtoMessage defaultInstance;

    public UnknownFieldsSchema(UnknownFieldsHandler unknownFieldsHandler, ExtensionsHandler extensionsHandler, ProtoMessage defaultInstance) {
        this.unknownFieldsHandler = unknownFieldsHandler;
        extensionsHandler.getClass();
        this.extensionsHandler = extensionsHandler;
        this.defaultInstance = defaultInstance;
    }

    @Override
    public final int hashCodeOf(GeneratedProtoMessage message) {
        this.unknownFieldsHandler.getClass();
        // Only the unknown field set is hashed, matching messagesEqual, so equal messages hash
        // alike.
        return message.unknownFields.hashCode();
    }

    @Override
    public final void merge(Object message, Object other) {
        SchemaHelpers.mergeUnknownFields(this.unknownFieldsHandler, message, other);
    }

    @Override
    public final void writeTo(Object message, ProtoWriter writer) {
        this.extensionsHandler.getClass();
        ExtensionSupport.check(message);
        throw null;
    }

    @Override
    public final void makeImmutable(Object message) {
        this.unknownFieldsHandler.getClass();
        UnknownFields unknownFields = ((GeneratedProtoMessage) message).unknownFields;
        if (unknownFields.mutable) {
            unknownFields.mutable = false;
        }
        this.extensionsHandler.getClass();
        ExtensionSupport.check(message);
        throw null;
    }

    @Override
    public final int serializedSize(GeneratedProtoMessage message) {
        this.unknownFieldsHandler.getClass();
        UnknownFields unknownFields = message.unknownFields;
        // -1 means not computed yet. The computed total is stored at the end, so later calls
        // return it directly.
        int cached = unknownFields.cachedSize;
        if (cached != -1) {
            return cached;
        }
        int size = 0;
        for (int i = 0; i < unknownFields.count; i++) {
            // The tag keeps the field number above its 3 wire-type bits, so >>> 3 recovers it.
            int fieldNumber = unknownFields.tags[i] >>> 3;
            ByteString value = (ByteString) unknownFields.values[i];
            // Each entry is a group with a type id field and a bytes field
            int groupTags = CodedOutputStream.computeTagSize(1) * 2;
            int typeIdTag = CodedOutputStream.computeTagSize(2);
            int header = CodedOutputStream.computeUInt32SizeNoTag(fieldNumber) + typeIdTag + groupTags;
            // For example, field number 100 with a 10-byte value adds 1 + 1 + 2 = 4 header bytes
            // and 1 + 1 + 10 = 12 bytes, for 16 in total.
            size += CodedOutputStream.computeBytesSize(3, value) + header;
        }
        unknownFields.cachedSize = size;
        return size;
    }

    @Override
    public final boolean isInitialized(Object message) {
        this.extensionsHandler.getClass();
        ExtensionSupport.check(message);
        throw null;
    }

    @Override
    public final boolean messagesEqual(GeneratedProtoMessage message, GeneratedProtoMessage message2) {
        this.unknownFieldsHandler.getClass();
        // Equality depends only on the unknown field sets, matching hashCodeOf.
        return message.unknownFields.equals(message2.unknownFields);
    }

    @Override
    public final void mergeFromReader(Object message, ProtoReader reader, ExtensionLookup extensionRegistry) {
        this.unknownFieldsHandler.getClass();
        UnknownFieldsHandler.fieldsFor(message);
        this.extensionsHandler.getClass();
        message.getClass();
        throw new ClassCastException();
    }

    @Override
    public final GeneratedProtoMessage newInstance() {
        ProtoMessage prototype = this.defaultInstance;
        // A generated default instance supplies a fresh mutable instance of the same message type.
        if (prototype instanceof GeneratedProtoMessage) {
            return ((GeneratedProtoMessage) prototype).newMutableInstance();
        }
        return ((ProtoBuilder) ((GeneratedProtoMessage) prototype).invokeMethod(5)).buildMessage();
    }
}
