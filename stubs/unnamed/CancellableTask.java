// Plain stand-in for kotlinx.coroutines' internals: a cancellable continuation. It is active until
// resumed or cancelled. A resume records the value and a cancel handler and dispatches delivery
// through its context; a cancel after the resume but before delivery runs that handler (giving a
// handed-over resource back) and delivers a failure instead. A cancel while active tells the
// registered segment and delivers a failure.
package unnamed;

import java.util.function.Consumer;

import kotlin.ResultKt;
import kotlin.Unit;

public final class CancellableTask {
    private static final int ACTIVE = 0;
    private static final int RESUMED = 1;
    private static final int CANCELLED = 2;

    public final TaskContext context;
    public final int resumeMode;
    private final Consumer<Object> onResult;
    private int state = ACTIVE;
    private boolean delivered;
    private Object value;
    private Throwable cause;
    private CancelCallback handler;
    private CancelSegment segment;
    private int segmentIndex;

    /** onResult receives the Result-boxed outcome: the resumed value, or a failure when cancelled. */
    public CancellableTask(TaskContext context, int resumeMode, Consumer<Object> onResult) {
        this.context = context;
        this.resumeMode = resumeMode;
        this.onResult = onResult;
    }

    /** Resumes if still active and returns a token for completeResume; null otherwise. */
    public synchronized ResumeToken tryResume(Unit value, CancelHandlerAdapter onCancellation) {
        if (state != ACTIVE) {
            return null;
        }
        markResumed(value, onCancellation);
        return ResumeToken.INSTANCE;
    }

    public void completeResume(Object token) {
        if (token != ResumeToken.INSTANCE) {
            throw new IllegalArgumentException("Not a resume token: " + token);
        }
        dispatch();
    }

    /** Resumes; if already cancelled, the handler runs at once. This stand-in always dispatches. */
    public void resumeImpl(Unit value, int resumeMode, CancelHandlerAdapter onCancellation) {
        if (resume(value, onCancellation)) {
            dispatch();
        } else if (onCancellation != null) {
            onCancellation.invoke(cause);
        }
    }

    public void resumeWith(Object result) {
        if (resume(result, null)) {
            dispatch();
        }
    }

    public void invokeOnCancellation(CancelSegment segment, int index) {
        synchronized (this) {
            if (state == ACTIVE) {
                this.segment = segment;
                this.segmentIndex = index;
                return;
            }
            if (state != CANCELLED) {
                return;
            }
        }
        segment.onCancellation(index, cause);
    }

    /** Cancels unless already cancelled or delivered; returns whether it did. */
    public boolean cancel(Throwable cause) {
        boolean wasActive;
        synchronized (this) {
            if (state == CANCELLED || delivered) {
                return false;
            }
            wasActive = state == ACTIVE;
            state = CANCELLED;
            this.cause = cause;
        }
        if (wasActive) {
            if (segment != null) {
                segment.onCancellation(segmentIndex, cause);
            }
            dispatch();
        } else if (handler != null) {
            handler.invoke(cause);
        }
        return true;
    }

    /** true: resumed now; false: was cancelled. */
    private synchronized boolean resume(Object value, CancelCallback onCancellation) {
        if (state == CANCELLED) {
            return false;
        }
        if (state != ACTIVE) {
            throw new IllegalStateException("Already resumed");
        }
        markResumed(value, onCancellation);
        return true;
    }

    private void markResumed(Object value, CancelCallback onCancellation) {
        state = RESUMED;
        this.value = value;
        this.handler = onCancellation;
    }

    private void dispatch() {
        context.dispatcher.execute(this::deliver);
    }

    private void deliver() {
        Object outcome;
        synchronized (this) {
            if (delivered) {
                return;
            }
            delivered = true;
            outcome = state == CANCELLED ? ResultKt.createFailure(cause) : value;
        }
        onResult.accept(outcome);
    }
}
