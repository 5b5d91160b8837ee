// Stand-in for the Flutter embedding's FlutterRenderer, under the member names the app's code calls:
// `a` is the engine it renders through and e() stops rendering to the surface.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterRenderer {
    public final FlutterJNI a;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.a = flutterJNI;
    }

    public void e() {
        a.onSurfaceDestroyed();
    }
}
