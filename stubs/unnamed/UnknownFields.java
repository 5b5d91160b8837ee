package unnamed;

import java.util.Objects;

// Stand-in for protobuf-lite's UnknownFieldSetLite internal: tags and values of the unknown fields.
public final class UnknownFields {
    public int count;
    public int[] tags;
    public Object[] values;
    // -1 means the serialized size is not computed yet
    public int cachedSize = -1;
    /**
     * Nothing in this stub enforces this flag, unlike protobuf-lite, whose mutators throw
     * UnsupportedOperationException on an immutable set.
     */
    public boolean mutable;

    public UnknownFields(int count, int[] tags, Object[] values, boolean mutable) {
        this.count = count;
        this.tags = tags;
        this.values = values;
        this.mutable = mutable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnknownFields)) {
            return false;
        }
        UnknownFields other = (UnknownFields) obj;
        if (count != other.count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (tags[i] != other.tags[i] || !Objects.equals(values[i], other.values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 17 * 31 + count;
        for (int i = 0; i < count; i++) {
            hash = (hash * 31 + tags[i]) * 31 + Objects.hashCode(values[i]);
        }
        return hash;
    }
}
