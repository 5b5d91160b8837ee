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
        if (ch < 55296) {
            this.flags = ch;
            return;
        }
        int i = ch & 8191;
        int i2 = 13;
        int i3 = 1;
        while (true) {
            int i4 = i3 + 1;
            char next = info.charAt(i3);
            if (next < 55296) {
                this.flags = i | (next << i2);
                return;
            } else {
                i |= (next & 8191) << i2;
                i2 += 13;
                i3 = i4;
            }
        }
    }

    public final int syntax() {
        int i = this.flags;
        // Bit 1 takes precedence over bit 4. With neither set, syntax is 2.
        if ((i & 1) != 0) {
            return 1;
        }
        return (i & 4) == 4 ? 3 : 2;
    }
}
