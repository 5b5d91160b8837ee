// Stand-in for the Flutter engine's native side (FlutterJNI). The engine is not rebuilt here: this
// only keeps what the app's code hands it (the render surface and its size, the font prefetch), so
// that the host plumbing can run and be seen.
package io.flutter.embedding.engine;

import android.view.Surface;

public class FlutterJNI {
    public Surface surface;
    public int surfaceWidth;
    public int surfaceHeight;
    public boolean fontsPrefetched;

    public void onSurfaceCreated(Surface surface) {
        this.surface = surface;
    }

    public void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void onSurfaceDestroyed() {
        surface = null;
    }

    public void prefetchDefaultFontManager() {
        fontsPrefetched = true;
    }
}
