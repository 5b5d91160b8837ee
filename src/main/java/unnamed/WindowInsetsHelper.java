/*
 * Static helpers that wrap platform calls for building WindowInsets and placing a SurfaceControl.
 * Each method makes one platform call on the given object.
 */
package unnamed;

import android.graphics.Insets;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
    public static WindowInsets.Builder createWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setSurfaceLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Sets layer 1000 inside the transaction; it takes effect only when the caller applies the
        // transaction.
        transaction.setLayer(surfaceControl, 1000);
    }

    /**
     * The builder is changed in place; the caller builds the WindowInsets afterwards.
     */
    public static void setStableInsetsOn(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemWindowInsetsOn(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }
}
