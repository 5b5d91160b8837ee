/*
 * Holds a message's default instance, info string and object table. The constructor decodes
 * integer flags from the start of the info string, and syntax() classifies the message from those
 * flags.
 */
package unnamed;

public final class MessageInfo {
    public final ProtoMessage defaultInstance;
    public final String info;
    public final Object[] objects;
    public final int flags;

    public MessageInfo(GeneratedProtoMessage defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
        // Flags are stored in 13-bit chunks; chars from 0xD800 up mark that more chunks follow
        char ch = info.charAt(0);
        if (ch < Character.MIN_SURROGATE) {
            this.flags = ch;
            return;
        }
        int value = ch & 8191;
        int shift = 13;
        int index = 1;
        while (true) {
            char next = info.charAt(index++);
            if (next < Character.MIN_SURROGATE) {
                this.flags = value | (next << shift);
                return;
            } else {
                value |= (next & 8191) << shift;
                shift += 13;
            }
        }
    }

    /**
     * Bit 1 is checked first. Flags 0x5 therefore give 1, flags 0x4 give 3, and flags 0 give 2.
     */
    public final int syntax() {
        if ((this.flags & 1) != 0) {
            return 1;
        }
        return (this.flags & 4) == 4 ? 3 : 2;
    }
}
