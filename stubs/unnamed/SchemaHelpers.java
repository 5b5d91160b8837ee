package unnamed;

import java.util.Arrays;

// Stand-in for protobuf-lite's SchemaUtil internals: merges one message's unknown fields into another's.
public final class SchemaHelpers {
    private SchemaHelpers() {
    }

    /**
     * The handler argument is ignored in this stub, unlike protobuf-lite, which merges through the
     * schema it is given.
     */
    public static void mergeUnknownFields(UnknownFieldsHandler handler, Object target, Object source) {
        UnknownFields from = UnknownFieldsHandler.fieldsFor(source);
        if (from.count == 0) {
            return;
        }
        UnknownFields to = UnknownFieldsHandler.fieldsFor(target);
        int count = to.count + from.count;
        if (!to.mutable) {
            to = new UnknownFields(to.count, Arrays.copyOf(to.tags, count), Arrays.copyOf(to.values, count), true);
            ((GeneratedProtoMessage) target).unknownFields = to;
        } else if (to.tags.length < count) {
            to.tags = Arrays.copyOf(to.tags, count);
            to.values = Arrays.copyOf(to.values, count);
        }
        System.arraycopy(from.tags, 0, to.tags, to.count, from.count);
        System.arraycopy(from.values, 0, to.values, to.count, from.count);
        to.count = count;
        to.cachedSize = -1;
    }
}
