/*
 * Runs one deferred action picked by kind on a target whose type must match that kind. The actions
 * rerun a worker, apply a barcode view, prefetch the engine's default font manager, run an update
 * task, disable a controller, or move a lifecycle registry down. The lifecycle case pauses and
 * then stops the registry when its resume and start counters reach zero.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.journeyapps.barcodescanner.BarcodeView;

import media.onegroup.oneupdate.OneUpdatePlugin;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Worker worker = ((WorkerHolder) this.target).worker;
                worker.running = false;
                worker.execute();
                return;
            case 1:
                BarcodeViewHelper.applyView((BarcodeView) ((ViewHolder) this.target).view);
                return;
            case 2:
                ((EngineHolder) this.target).engine.flutterJNI.prefetchDefaultFontManager();
                return;
            case 3:
                OneUpdatePlugin.runMainRunnable((UpdateTask) this.target);
                return;
            case 4:
                ((Controller) this.target).setEnabled(false);
                return;
            default:
                // Every kind other than 0 to 4 lands here.
                LifecycleState lifecycleState = (LifecycleState) this.target;
                LifecycleRegistry registry = lifecycleState.registry;
                // With resumeCount 0 and startCount 1, only ON_PAUSE is sent and stopped stays
                // unchanged.
                if (lifecycleState.resumeCount == 0) {
                    lifecycleState.paused = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // Requiring paused keeps ON_STOP after ON_PAUSE; if resumes are still counted,
                // nothing stops even when startCount is 0.
                if (lifecycleState.startCount == 0 && lifecycleState.paused) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleState.stopped = true;
                    return;
                }
                return;
        }
    }
}
