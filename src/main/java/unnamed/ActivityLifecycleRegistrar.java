/*
 * Attaches lifecycle reporting to every created activity. From API 29 up it registers per-activity
 * callbacks directly. It also adds a headless reporting fragment found by a fixed tag.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

public final class ActivityLifecycleRegistrar extends EmptyLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Per-activity callback registration exists only from API 29 (Q), so older devices depend
        // on the fragment alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(new LifecycleReportFragment.Callbacks());
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Adds the reporting fragment only once per activity
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new LifecycleReportFragment(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // The commit above runs later by default; this runs it at once, so a later tag lookup
            // already sees the fragment.
            fragmentManager.executePendingTransactions();
        }
    }
}
