package unnamed;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * The process lifecycle: started while any activity is started and resumed while any is resumed.
 * Pause and stop wait 700 ms after the last activity pauses, so a configuration change or a quick
 * switch between activities does not report the app as gone to the background.
 */
public final class LifecycleState implements LifecycleOwner {
    /**
     * The process's one instance, made by attach for its application (a test that makes a new
     * application gets a new instance).
     */
    public static LifecycleState instance;

    public final Application application;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable delayedPause = new TaskRunnable(5, this);
    public int resumeCount;
    public int startCount;
    // Both start true, so the first start and resume are sent.
    public boolean paused = true;
    public boolean stopped = true;

    private LifecycleState(Application application) {
        this.application = application;
    }

    /** Every activity's onCreate calls this; only the first call for an application registers. */
    public static void attach(Application application) {
        if (instance != null && instance.application == application) {
            return;
        }
        instance = new LifecycleState(application);
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleRegistrar());
        instance.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    public void activityStarted() {
        startCount++;
        if (startCount == 1 && stopped) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            stopped = false;
        }
    }

    public void activityResumed() {
        resumeCount++;
        if (resumeCount == 1) {
            if (paused) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                paused = false;
            } else {
                // A resume within the delay cancels the pending pause.
                handler.removeCallbacks(delayedPause);
            }
        }
    }

    public void activityPaused() {
        resumeCount--;
        if (resumeCount == 0) {
            handler.postDelayed(delayedPause, 700);
        }
    }

    public void activityStopped() {
        startCount--;
        // Before the delayed pause has run, the stop is left to it.
        if (startCount == 0 && paused) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            stopped = true;
        }
    }
}
