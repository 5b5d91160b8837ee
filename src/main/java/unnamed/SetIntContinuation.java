/*
 * Coroutine continuation for the backend's suspending setInt. Resuming records the result, flags
 * resumption in the label, and calls setInt again with this continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SetIntContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PreferencesBackend backend;

    public SetIntContinuation(PreferencesBackend backend, Continuation continuation) {
        super(continuation);
        this.backend = backend;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.backend.setInt(null, 0L, null, this);
    }
}
