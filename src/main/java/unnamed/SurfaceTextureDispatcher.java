/*
 * Routes TextureView surface-texture callbacks to one of two view types, chosen by the fixed kind.
 * For kind 0, both the available and the resized callbacks pass the new size to a
 * BarcodeViewHelper and refresh its layout. For other kinds, the callbacks keep a
 * FlutterTextureView's available flag and Surface in step with its renderer: they attach on
 * available, pass resizes to the engine, and stop rendering and release the Surface on destroy.
 * Renderer work happens only while a renderer is set and the view is not paused.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.journeyapps.barcodescanner.Size;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

/**
 * Kind 0 drives a BarcodeViewHelper and any other kind drives a FlutterTextureView. The view must
 * be of the matching type.
 */
public final class SurfaceTextureDispatcher implements TextureView.SurfaceTextureListener {
    /**
     * Fixed at construction; every callback branches on it.
     */
    public final int kind;
    /**
     * Cast in each callback to the type the kind needs; a view of the wrong type fails with
     * ClassCastException at the cast.
     */
    public final View view;

    public SurfaceTextureDispatcher(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    private final void onTextureReady(SurfaceTexture surfaceTexture) {
    }

    private final void onTextureReleased(SurfaceTexture surfaceTexture) {
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        switch (this.kind) {
            case 0:
                // The first available surface is handled as a resize, so the helper gets its
                // initial size; a 1080x1920 texture becomes Size(1080, 1920).
                onSurfaceTextureSizeChanged(surfaceTexture, width, height);
                return;
            default:
                FlutterTextureView textureView = (FlutterTextureView) this.view;
                // The available flag is set even when nothing attaches, that is, when no renderer
                // is set or the view is paused.
                textureView.available = true;
                if (textureView.renderer != null && !textureView.paused) {
                    textureView.attachSurface();
                    return;
                }
                return;
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Kind 0 keeps false, so under the TextureView contract this listener, not TextureView, is
        // responsible for releasing the SurfaceTexture.
        boolean destroyed = false;
        switch (this.kind) {
            case 0:
                break;
            default:
                FlutterTextureView textureView = (FlutterTextureView) this.view;
                // Cleared first, so the view no longer reports a surface even when no renderer is
                // disconnected below.
                textureView.available = false;
                FlutterRenderer renderer = textureView.renderer;
                // The renderer is disconnected only while one is set and the view is not paused.
                if (renderer != null && !textureView.paused) {
                    if (renderer != null) {
                        // Rendering stops before the Surface is released, so the renderer is not
                        // left drawing into a released surface.
                        renderer.stopRenderingToSurface();
                        Surface surface = textureView.surface;
                        if (surface != null) {
                            surface.release();
                            textureView.surface = null;
                        }
                    } else {
                        ErrorLog.log("disconnectSurfaceFromRenderer() should only be called when flutterRenderer is non-null.");
                        break;
                    }
                }
                // Runs whether or not a renderer was disconnected, so a Surface held while paused
                // or without a renderer is still released and nulled.
                Surface surface = textureView.surface;
                if (surface != null) {
                    surface.release();
                    textureView.surface = null;
                }
                // True lets TextureView release the SurfaceTexture itself.
                destroyed = true;
                break;
        }
        return destroyed;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        switch (this.kind) {
            case 0:
                BarcodeViewHelper barcodeViewHelper = (BarcodeViewHelper) this.view;
                // The size is stored on the helper before the layout is refreshed.
                barcodeViewHelper.size = new Size(width, height);
                barcodeViewHelper.refreshLayout();
                return;
            default:
                FlutterTextureView textureView = (FlutterTextureView) this.view;
                FlutterRenderer renderer = textureView.renderer;
                // Size changes are dropped while no renderer is set or the view is paused.
                if (renderer != null && !textureView.paused) {
                    if (renderer != null) {
                        // The new width and height go to the engine through its JNI bridge.
                        renderer.flutterJNI.onSurfaceChanged(width, height);
                        return;
                    }
                    ErrorLog.log("changeSurfaceSize() should only be called when flutterRenderer is non-null.");
                    return;
                }
                return;
        }
    }

    /**
     * Per-frame updates need no work for either kind.
     */
    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
