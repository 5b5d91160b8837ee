/*
 * Robolectric tests of the shared-preferences backend's suspending writes, called from Java with a
 * hand-written Continuation. The backend is given an executor that posts to the main looper, so
 * each tested write first returns COROUTINE_SUSPENDED and resumes the caller with Unit only after
 * the main looper is idled; completesAfterSuspending checks that order. The stored values are then
 * read straight from the same SharedPreferences.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferenceContinuationsTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
    /**
     * Posting to the main looper means the work waits until the test idles it.
     */
    private final Executor main = new Handler(Looper.getMainLooper())::post;
    private final PreferencesBackend backend = new PreferencesBackend(prefs, main);
    private final List<Object> done = new ArrayList<>();
    private final Continuation<Unit> caller = new Continuation<Unit>() {
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        // Receives the raw result, Unit on success, and keeps it for the checks.
        public void resumeWith(Object result) {
            done.add(result);
        }
    };

    private void completesAfterSuspending(Object returned) {
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), returned);
        assertTrue(done.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(Unit.INSTANCE), done);
    }

    @Test
    public void setIntStoresLong() {
        // setInt takes a long and is expected to store it as a long entry, so getLong reads back
        // 42.
        completesAfterSuspending(backend.setInt("n", 42L, null, caller));
        assertEquals(42L, prefs.getLong("n", 0));
    }

    @Test
    public void setDoubleStoresDouble() {
        completesAfterSuspending(new SharedPreferencesApiRegistrar(prefs, main).setDouble("d", 2.5, caller));
        // Doubles are expected to be stored as their 64-bit pattern in a long entry, so 2.5 comes
        // back through Double.longBitsToDouble.
        assertEquals(2.5, Double.longBitsToDouble(prefs.getLong("d", 0)), 0);
    }

    @Test
    public void clearRemovesAllKeys() {
        // commit writes synchronously, so both keys exist before clear runs; with a null allow
        // list every key is removed.
        prefs.edit().putLong("a", 1).putLong("b", 2).commit();
        completesAfterSuspending(backend.clear(null, null, caller));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void clearWithAllowListRemovesOnlyListedKeys() {
        prefs.edit().putLong("a", 1).putLong("b", 2).commit();
        // With an allow list only the listed keys are removed: a goes and b stays.
        completesAfterSuspending(backend.clear(Arrays.asList("a"), null, caller));
        assertEquals(Collections.singleton("b"), prefs.getAll().keySet());
    }
}
