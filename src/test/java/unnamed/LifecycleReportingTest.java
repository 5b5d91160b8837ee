/*
 * Robolectric tests of process-wide lifecycle reporting for MainActivity: each activity gets one
 * report fragment, and LifecycleState.instance.registry moves to paused and stopped only after the
 * app has stayed in the background for a delay. The setup starts one activity, adds an observer to
 * that shared registry and clears the catch-up events, so each test sees only what its own steps
 * cause. Time moves only when idle() advances the main looper, which makes the delay exact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import media.onegroup.onetime.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleReportingTest {
    private final List<Lifecycle.Event> events = new ArrayList<>();
    private ActivityController<MainActivity> activity;

    @Before
    public void startAndObserveTheProcess() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The registry is shared by the whole process, so one observer sees the combined state of
        // all activities.
        LifecycleState.instance.registry.addObserver((LifecycleEventObserver) (owner, event) -> events.add(event));
        // The observer catches up with the process's state on being added.
        assertEquals(Arrays.asList(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME), events);
        events.clear();
    }

    private static void idle(long millis) {
        // Advances the looper clock by exactly this many milliseconds and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachActivityGetsTheReportFragmentOnce() {
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Activity each : new Activity[]{activity.get(), second}) {
            // Each activity is expected to hold exactly one framework fragment, the report
            // fragment under LifecycleDispatcher's tag.
            assertEquals(1, each.getFragmentManager().getFragments().size());
            assertTrue(each.getFragmentManager().findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") instanceof LifecycleReportFragment);
            assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) each).getLifecycle().getCurrentState());
        }
    }

    @Test
    public void backgroundPausesThenStopsTheProcessAfterTheDelay() {
        activity.pause().stop();
        // The delay lies between 600 and 700 ms: nothing is reported at 600 ms, and both pause and
        // stop have arrived by 700 ms.
        idle(600);
        assertEquals(Collections.emptyList(), events);
        idle(100);
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events);
    }

    @Test
    public void resumeBeforeTheDelaySendsNothing() {
        activity.pause();
        idle(300);
        // Resuming 300 ms into the delay is expected to cancel the pending report, so even another
        // full second of idling sends nothing.
        activity.resume();
        idle(1000);
        assertEquals(Collections.emptyList(), events);
    }
}
