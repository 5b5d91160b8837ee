// Stand-in for the Flutter embedding's FlutterTextureView, the texture view that the engine renders
// to: attachSurface() hands a surface on its texture to the renderer.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.Surface;
import android.view.TextureView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import unnamed.SurfaceTextureDispatcher;

public class FlutterTextureView extends TextureView {
    public boolean available;
    public boolean paused;
    public FlutterRenderer renderer;
    public Surface surface;

    public FlutterTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureDispatcher(this, 1));
    }

    public void attachSurface() {
        surface = new Surface(getSurfaceTexture());
        renderer.flutterJNI.onSurfaceCreated(surface);
    }
}
