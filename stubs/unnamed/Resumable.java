// Plain stand-in for kotlinx.coroutines' internals: a continuation (its context, and resumeWith
// taking a Result-boxed value).
package unnamed;

public interface Resumable {
    TaskContext getContext();

    void resumeWith(Object result);
}
