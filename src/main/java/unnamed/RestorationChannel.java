package unnamed;

import java.util.HashMap;

public final class RestorationChannel {
    public byte[] restoredData;
    public ChannelResult pendingRequest;
    public boolean engineHasData;
    public boolean frameworkRequestedData;
    public final CodecChannel channel;
    public final boolean waitForData;

    public RestorationChannel(BinaryTransport binaryMessenger, boolean waitForData) {
        // Both flags start false. The handler is installed last so incoming calls see channel and
        // waitForData already assigned.
        CodecChannel codecChannel = new CodecChannel(binaryMessenger, "flutter/restoration", StandardCallCodec.INSTANCE);
        this.engineHasData = false;
        this.frameworkRequestedData = false;
        ChannelHandlerAdapter handler = new ChannelHandlerAdapter(9, this);
        this.channel = codecChannel;
        this.waitForData = waitForData;
        this.channel.setHandler(handler);
    }

    public static HashMap toMessageInfo(byte[] bArr) {
        // "enabled" is always true. data may be null.
        HashMap map = new HashMap();
        map.put("enabled", Boolean.TRUE);
        map.put("data", bArr);
        return map;
    }
}
