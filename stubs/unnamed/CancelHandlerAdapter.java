// Plain stand-in for kotlinx.coroutines' internals: the handler a cancellable task runs when it is
// cancelled after being resumed. Built for a mutex waiter or around an UnlockAction; either way it
// gives the handed-over lock back.
package unnamed;

public final class CancelHandlerAdapter implements CancelCallback {
    private final UnlockAction action;

    public CancelHandlerAdapter(MutexState mutex, ContinuationAdapter waiter) {
        this(0, new UnlockAction(mutex, waiter));
    }

    /** arity is the compiled lambda's tag; it is kept for the call shape only. */
    public CancelHandlerAdapter(int arity, UnlockAction action) {
        this.action = action;
    }

    @Override
    public void invoke(Throwable cause) {
        action.invoke(cause);
    }
}
