/*
 * Bridges a mutex waiter to a cancellable task. Resume and cancellation calls pass through to the
 * wrapped task. A successful resume also clears the mutex owner field, handing the lock to this
 * waiter.
 */
package unnamed;

import kotlin.Unit;

public final class ContinuationAdapter implements CancellableResume, Resumable {
    public final MutexState mutex;
    public final CancellableTask continuation;

    public ContinuationAdapter(MutexState mutex, CancellableTask continuation) {
        this.mutex = mutex;
        this.continuation = continuation;
    }

    @Override
    public final ResumeToken tryResume(Object value, CancelCallback onCancellation) {
        ResumeToken token = this.continuation.tryResume((Unit) value, new CancelHandlerAdapter(this.mutex, this));
        if (token != null) {
            MutexState.ownerUpdater.set(this.mutex, null);
        }
        return token;
    }

    @Override
    public final TaskContext getContext() {
        return this.continuation.context;
    }

    @Override
    public final void invokeOnCancellation(CancelSegment segment, int index) {
        this.continuation.invokeOnCancellation(segment, index);
    }

    @Override
    public final void resume(Object value, CancelCallback onCancellation) {
        // The owner is cleared before resuming. An UnlockAction wrapped as the cancel handler lets
        // the mutex be released if the resumed task is cancelled.
        MutexState.ownerUpdater.set(this.mutex, null);
        UnlockAction unlockAction = new UnlockAction(this.mutex, this);
        this.continuation.resumeImpl((Unit) value, this.continuation.resumeMode, new CancelHandlerAdapter(0, unlockAction));
    }

    @Override
    public final void completeResume(Object token) {
        this.continuation.completeResume(token);
    }

    @Override
    public final void resumeWith(Object result) {
        this.continuation.resumeWith(result);
    }
}
