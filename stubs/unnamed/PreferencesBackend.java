// Plain stand-in for the Flutter shared_preferences plugin's backend: setInt and clear work on the
// app's SharedPreferences as suspending calls in Kotlin's compiled state-machine shape. Each call
// suspends once (its resumption is posted to the given executor, e.g. a main-looper Handler's post),
// then does the write and completes the caller's continuation through SetIntContinuation or
// ClearContinuation. Those re-enter with placeholder arguments, so the real ones wait in pending.
package unnamed;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PreferencesBackend {
    private final SharedPreferences prefs;
    private final Executor resumer;
    private final Map<Object, Object[]> pending = Collections.synchronizedMap(new IdentityHashMap<>());

    public PreferencesBackend(SharedPreferences prefs, Executor resumer) {
        this.prefs = prefs;
        this.resumer = resumer;
    }

    /** Removes the keys allowList names, or every key when it is null. options is unused. */
    public Object clear(List<String> allowList, Object options, Continuation<? super Unit> completion) {
        ClearContinuation cont;
        if (completion instanceof ClearContinuation && (((ClearContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (ClearContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new ClearContinuation(this, completion);
        }
        ResultKt.throwOnFailure(cont.result);
        if (cont.label == 0) {
            cont.label = 1;
            return suspend(cont, new Object[] {allowList});
        }
        List<?> keys = (List<?>) take(cont)[0];
        SharedPreferences.Editor editor = prefs.edit();
        if (keys == null) {
            editor.clear();
        } else {
            for (Object key : keys) {
                editor.remove((String) key);
            }
        }
        editor.apply();
        return Unit.INSTANCE;
    }

    /** Stores value under key with putLong. options is unused. */
    public Object setInt(String key, long value, Object options, Continuation<? super Unit> completion) {
        SetIntContinuation cont;
        if (completion instanceof SetIntContinuation && (((SetIntContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (SetIntContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new SetIntContinuation(this, completion);
        }
        ResultKt.throwOnFailure(cont.result);
        if (cont.label == 0) {
            cont.label = 1;
            return suspend(cont, new Object[] {key, value});
        }
        Object[] args = take(cont);
        prefs.edit().putLong((String) args[0], (Long) args[1]).apply();
        return Unit.INSTANCE;
    }

    private Object suspend(ContinuationImpl cont, Object[] args) {
        pending.put(cont, args);
        resumer.execute(() -> cont.resumeWith(Unit.INSTANCE));
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    private Object[] take(Object cont) {
        Object[] args = pending.remove(cont);
        if (args == null) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return args;
    }
}
