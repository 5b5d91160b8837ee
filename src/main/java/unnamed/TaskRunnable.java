package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.journeyapps.barcodescanner.BarcodeView;

import media.onegroup.oneupdate.OneUpdatePlugin;

/**
 * One runnable type serves several jobs. The kind value picks the job and fixes the runtime type
 * that target must have, so a mismatched pair fails with a ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        Worker worker;
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                worker = ((WorkerHolder) obj).worker;
                worker.running = false;
                worker.execute();
                return;
            case 1:
                BarcodeViewHelper.applyView((BarcodeView) ((ViewHolder) obj).view);
                return;
            case 2:
                ((EngineHolder) obj).engine.flutterJNI.prefetchDefaultFontManager();
                return;
            case 3:
                OneUpdatePlugin.runMainRunnable((UpdateTask) obj);
                return;
            case 4:
                ((Controller) obj).setEnabled(false);
                return;
            // Any kind outside 0 to 4 treats target as a LifecycleState.
            default:
                LifecycleState lifecycleState = (LifecycleState) obj;
                LifecycleRegistry registry = lifecycleState.registry;
                // ON_PAUSE is sent only if resumeCount is still zero when this runs.
                if (lifecycleState.resumeCount == 0) {
                    lifecycleState.paused = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP needs paused to be set, either just above or by an earlier run, so a
                // stop never goes out before a pause.
                if (lifecycleState.startCount == 0 && lifecycleState.paused) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleState.stopped = true;
                    return;
                }
                return;
        }
    }
}
