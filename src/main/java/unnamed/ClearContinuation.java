/*
 * Kotlin coroutine continuation that lets a suspended clear on the preferences backend resume.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClearContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PreferencesBackend backend;

    public ClearContinuation(PreferencesBackend backend, Continuation continuation) {
        super(continuation);
        this.backend = backend;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of the label tells the suspend function it is being resumed, so it
        // continues from its saved state.
        this.label |= Integer.MIN_VALUE;
        return this.backend.clear(null, null, this);
    }
}
