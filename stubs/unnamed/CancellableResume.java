// Plain stand-in for kotlinx.coroutines' internals: a cancellable continuation as a mutex waiter
// (resume with a cancel handler, the tryResume/completeResume pair, and cancellation from its
// queue segment).
package unnamed;

public interface CancellableResume {
    ResumeToken tryResume(Object value, CancelCallback onCancellation);

    void resume(Object value, CancelCallback onCancellation);

    void completeResume(Object token);

    void invokeOnCancellation(CancelSegment segment, int index);
}
