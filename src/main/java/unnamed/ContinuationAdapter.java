package unnamed;

import kotlin.Unit;

/**
 * Adapts a cancellable continuation waiting on a mutex so resuming it hands over lock ownership.
 */
public final class ContinuationAdapter implements CancellableResume, Resumable {
    public final MutexState mutex;
    public final CancellableTask continuation;

    public ContinuationAdapter(MutexState mutex, CancellableTask continuation) {
        this.mutex = mutex;
        this.continuation = continuation;
    }

    @Override
    public final ResumeToken tryResume(Object obj, CancelCallback onCancellation) {
        ResumeToken token = this.continuation.tryResume((Unit) obj, new CancelHandlerAdapter(this.mutex, this));
        // The owner is cleared only when the resume actually succeeded. A failed tryResume leaves
        // the mutex untouched.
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
    public final void invokeOnCancellation(CancelSegment segment, int i) {
        this.continuation.invokeOnCancellation(segment, i);
    }

    @Override
    public final void resume(Object obj, CancelCallback onCancellation) {
        MutexState.ownerUpdater.set(this.mutex, null);
        // Cancellation after this resume runs the unlock action.
        UnlockAction unlockAction = new UnlockAction(this.mutex, this);
        this.continuation.resumeImpl((Unit) obj, this.continuation.resumeMode, new CancelHandlerAdapter(0, unlockAction));
    }

    @Override
    public final void completeResume(Object obj) {
        this.continuation.completeResume(obj);
    }

    @Override
    public final void resumeWith(Object obj) {
        this.continuation.resumeWith(obj);
    }
}
