// Plain stand-in for the Flutter shared_preferences plugin's API: setDouble works on the app's
// SharedPreferences as a suspending call in Kotlin's compiled state-machine shape. It suspends once
// (its resumption is posted to the given executor, e.g. a main-looper Handler's post), then stores
// the value and completes the caller's continuation through SetDoubleContinuation, which re-enters
// with placeholder arguments, so the real ones wait in pending. The double is stored with
// putLong(Double.doubleToRawLongBits(value)); read it back with
// Double.longBitsToDouble(prefs.getLong(key, 0)).
package io.flutter.plugins.sharedpreferences;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import unnamed.SetDoubleContinuation;

public final class SharedPreferencesApiRegistrar {
    private final SharedPreferences prefs;
    private final Executor resumer;
    private final Map<Object, Object[]> pending = Collections.synchronizedMap(new IdentityHashMap<>());

    public SharedPreferencesApiRegistrar(SharedPreferences prefs, Executor resumer) {
        this.prefs = prefs;
        this.resumer = resumer;
    }

    public Object setDouble(String key, double value, Continuation<? super Unit> completion) {
        SetDoubleContinuation cont;
        if (completion instanceof SetDoubleContinuation && (((SetDoubleContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (SetDoubleContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new SetDoubleContinuation(this, completion);
        }
        ResultKt.throwOnFailure(cont.result);
        if (cont.label == 0) {
            cont.label = 1;
            pending.put(cont, new Object[] {key, value});
            SetDoubleContinuation suspended = cont;
            resumer.execute(() -> suspended.resumeWith(Unit.INSTANCE));
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        Object[] args = pending.remove(cont);
        if (args == null) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        prefs.edit().putLong((String) args[0], Double.doubleToRawLongBits((Double) args[1])).apply();
        return Unit.INSTANCE;
    }
}
