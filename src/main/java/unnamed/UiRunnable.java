package unnamed;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a channel result on the UI thread. Kind 3 takes (value, result) and answers success;
 * kind 4 takes (result, throwable) and answers an error.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public UiRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (this.kind == 3) {
            ((MethodChannel.Result) this.second).success(this.first);
            return;
        }
        Throwable error = (Throwable) this.second;
        ((MethodChannel.Result) this.first).error("NATIVE_ERROR", String.valueOf(error.getMessage()), null);
    }
}
