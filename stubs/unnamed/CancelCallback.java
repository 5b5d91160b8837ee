// Plain stand-in for kotlinx.coroutines' internals: a cancellation handler, run with the cause when
// the continuation it was registered on is cancelled.
package unnamed;

public interface CancelCallback {
    void invoke(Throwable cause);
}
