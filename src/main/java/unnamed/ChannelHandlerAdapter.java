package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * A channel's method-call handler. Kind 9, the only kind, answers the restoration channel and
 * needs a RestorationChannel target.
 */
public final class ChannelHandlerAdapter implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public ChannelHandlerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        RestorationChannel channel = (RestorationChannel) this.target;
        switch (call.method) {
            case "get":
                channel.frameworkRequestedData = true;
                // While the engine still waits for its data, the reply is held until it arrives.
                if (channel.engineHasData || !channel.waitForData) {
                    result.success(RestorationChannel.packageData(channel.restoredData));
                } else {
                    channel.pendingRequest = result;
                }
                return;
            case "put":
                channel.restoredData = (byte[]) call.arguments;
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }
}
