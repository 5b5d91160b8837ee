package media.onegroup.onetime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The Dart side's view of one channel call: what the app answered, once it answers. */
public final class ChannelReply implements MethodChannel.Result {
    public boolean answered;
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    /** Calls method on the app's channel as the Dart side does. */
    public static ChannelReply call(MainActivity activity, String channel, String method, Object arguments) {
        ChannelReply reply = new ChannelReply();
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    public static ChannelReply call(MainActivity activity, String method, Object arguments) {
        return call(activity, MainActivity.CHANNEL, method, arguments);
    }

    /** Runs the main looper until a reply posted from a worker thread arrives. */
    public ChannelReply await() throws InterruptedException {
        for (int i = 0; i < 500 && !answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        value = message;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }
}
