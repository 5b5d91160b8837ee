package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import org.junit.Test;

public class ProtoPiecesTest {
    static final class Msg extends GeneratedProtoMessage {
        @Override
        public GeneratedProtoMessage newMutableInstance() {
            return new Msg();
        }

        @Override
        public Object invokeMethod(int method) {
            return null;
        }
    }

    private final UnknownFieldsSchema schema =
            new UnknownFieldsSchema(new UnknownFieldsHandler(), new ExtensionsHandler() {}, new Msg());

    // A message set whose entries have the given type ids (start-group tags, wire type 3)
    private static Msg messageSet(boolean mutable, int... typeIds) {
        int[] tags = new int[typeIds.length];
        Object[] values = new Object[typeIds.length];
        for (int i = 0; i < typeIds.length; i++) {
            tags[i] = typeIds[i] << 3 | 3;
            values[i] = ByteString.copyFromUtf8("v" + typeIds[i]);
        }
        Msg message = new Msg();
        message.unknownFields = new UnknownFields(typeIds.length, tags, values, mutable);
        return message;
    }

    private static MessageInfo info(String info) {
        return new MessageInfo(new Msg(), info, new Object[0]);
    }

    @Test
    public void flagsFromOneCharAndFromSeveral() {
        assertEquals(5, info("\u0005abc").flags);
        assertEquals(0x1801 | 1 << 13, info("\uD801\u0001abc").flags);
        assertEquals(0x1801 | 0x1802 << 13 | 2 << 26, info("\uD801\uD802\u0002").flags);
    }

    @Test
    public void syntax() {
        assertEquals(1, info("\u0001").syntax());
        assertEquals(1, info("\u0005").syntax());
        assertEquals(3, info("\u0004").syntax());
        assertEquals(2, info("\u0000").syntax());
    }

    @Test
    public void serializedSizeOfMessageSetIsCached() {
        Msg message = messageSet(false, 7, 300);
        int expected = 0;
        for (int typeId : new int[] {7, 300}) {
            expected += 2 * CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeTagSize(2)
                    + CodedOutputStream.computeUInt32SizeNoTag(typeId)
                    + CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8("v" + typeId));
        }
        assertEquals(19, expected);
        assertEquals(expected, schema.serializedSize(message));
        message.unknownFields.count = 1;
        assertEquals(expected, schema.serializedSize(message));
    }

    @Test
    public void equalityAndHash() {
        Msg message = messageSet(false, 7, 300);
        assertTrue(schema.messagesEqual(message, messageSet(true, 7, 300)));
        assertEquals(schema.hashCodeOf(message), schema.hashCodeOf(messageSet(true, 7, 300)));
        assertFalse(schema.messagesEqual(message, messageSet(false, 7)));
        assertNotEquals(schema.hashCodeOf(message), schema.hashCodeOf(messageSet(false, 300, 7)));
    }

    @Test
    public void mergeAppendsEntriesAndResetsSize() {
        Msg target = messageSet(false, 7);
        UnknownFields original = target.unknownFields;
        assertEquals(8, schema.serializedSize(target));
        schema.merge(target, messageSet(false, 300));
        assertTrue(schema.messagesEqual(target, messageSet(false, 7, 300)));
        assertTrue(target.unknownFields.mutable);
        assertEquals(1, original.count);
        assertEquals(19, schema.serializedSize(target));
    }

    @Test
    public void newInstance() {
        GeneratedProtoMessage instance = schema.newInstance();
        assertTrue(instance instanceof Msg);
        assertNotSame(schema.defaultInstance, instance);
    }
}
