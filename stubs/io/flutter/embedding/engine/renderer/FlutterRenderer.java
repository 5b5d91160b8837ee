// Stand-in for the Flutter embedding's FlutterRenderer: the engine it renders through, and
// stopRenderingToSurface() to stop rendering to the surface.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterRenderer {
    public final FlutterJNI flutterJNI;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public void stopRenderingToSurface() {
        flutterJNI.onSurfaceDestroyed();
    }
}
