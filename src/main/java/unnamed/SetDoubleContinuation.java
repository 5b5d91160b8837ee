/*
 * Coroutine continuation for the suspending setDouble call on the shared preferences registrar. It
 * stores the resumed value and re-enters setDouble.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SetDoubleContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final SharedPreferencesApiRegistrar registrar;

    public SetDoubleContinuation(SharedPreferencesApiRegistrar sharedPreferencesApiRegistrar, Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesApiRegistrar;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this as a resumption, so setDouble picks up at its saved label
        // instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return this.registrar.setDouble(null, 0.0d, this);
    }
}
