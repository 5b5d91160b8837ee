// Plain stand-in for kotlinx.coroutines' internals: the action a mutex waiter registers when the
// lock is handed to it. If the waiter is cancelled before it runs, it releases the lock it was
// given, as a real mutex waiter does.
package unnamed;

public final class UnlockAction implements CancelCallback {
    private final MutexState mutex;

    /** The handed-over lock has no owner (the waiter cleared it), so the waiter itself is not kept. */
    public UnlockAction(MutexState mutex, ContinuationAdapter waiter) {
        this.mutex = mutex;
    }

    @Override
    public void invoke(Throwable cause) {
        mutex.unlock(null);
    }
}
