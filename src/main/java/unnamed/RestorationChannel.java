/*
 * Holds the state of the "flutter/restoration" method channel: stored restoration bytes, a parked
 * framework request, and flags for engine data and framework requests. A ChannelHandlerAdapter
 * given this object serves the incoming calls.
 */
package unnamed;

import java.util.HashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

public final class RestorationChannel {
    public byte[] restoredData;
    public MethodChannel.Result pendingRequest;
    public boolean engineHasData;
    public boolean frameworkRequestedData;
    public final MethodChannel channel;
    public final boolean waitForData;

    public RestorationChannel(BinaryMessenger binaryMessenger, boolean waitForData) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "flutter/restoration", StandardMethodCodec.INSTANCE);
        this.engineHasData = false;
        this.frameworkRequestedData = false;
        // The channel and waitForData are assigned before the handler is installed, so an incoming
        // call sees them set.
        ChannelHandlerAdapter handler = new ChannelHandlerAdapter(9, this);
        this.channel = methodChannel;
        this.waitForData = waitForData;
        this.channel.setMethodCallHandler(handler);
    }

    /**
     * Wraps restoration bytes in the map sent to the framework, always marked enabled. A null
     * array is stored as is.
     */
    public static HashMap packageData(byte[] data) {
        HashMap map = new HashMap();
        map.put("enabled", Boolean.TRUE);
        map.put("data", data);
        return map;
    }
}
