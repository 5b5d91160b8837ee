package unnamed;

import android.content.Context;
import android.view.TextureView;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;

// Stand-in for zxing-android-embedded's camera preview texture: size is the current surface size,
// and refreshLayout() lays the preview out again for it.
public class BarcodeViewHelper extends TextureView {
    public Size size;

    public BarcodeViewHelper(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureDispatcher(this, 0));
    }

    public void refreshLayout() {
        requestLayout();
    }

    /** Restarts a running preview, as after a rotation. */
    public static void applyView(BarcodeView view) {
        if (view.isPreviewActive()) {
            view.pause();
            view.resume();
        }
    }
}
