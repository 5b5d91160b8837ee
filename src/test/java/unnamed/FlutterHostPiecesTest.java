/*
 * Robolectric tests of host-side pieces between Android and the Flutter engine: restoration data
 * kept for the framework, key-event replies, texture listeners that size a barcode preview or hand
 * a Surface to the renderer, and the dispatch of TaskRunnable by kind. Several tests read or set
 * fields directly, such as surface, available, paused and renderer on FlutterTextureView and the
 * surface and size recorded by FlutterJNI, so changes to those fields affect them. An engine is
 * obtained by setting up a MainActivity and taking its engine.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.journeyapps.barcodescanner.BarcodeView;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import media.onegroup.onetime.ChannelReply;
import media.onegroup.onetime.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterHostPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static FlutterEngine startEngine() {
        // Each call sets up a new MainActivity and so gives a new engine attached to a running
        // activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    @Test
    public void restorationPutThenGetGivesTheBytesBack() {
        byte[] bytes = {1, 2, 3};
        ChannelReply put = new ChannelReply();
        ChannelReply get = new ChannelReply();
        FlutterEngine engine = startEngine();
        engine.getDartExecutor().send("flutter/restoration", new MethodCall("put", bytes), put);
        engine.getDartExecutor().send("flutter/restoration", new MethodCall("get", null), get);
        // put is expected to answer null and get to return the very same array, not a copy, with
        // enabled true; the get also marks that the framework asked for data.
        assertNull(put.value);
        assertSame(bytes, ((Map<?, ?>) get.value).get("data"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) get.value).get("enabled"));
        assertTrue(engine.restorationChannel.frameworkRequestedData);
    }

    private static Boolean keyEventReply(Object reply) {
        // The one-slot array lets the lambda record the handled flag. The lambda is wrapped in one
        // MainMethodChannel, which is handed to a second, and a reply given to the outer one must
        // reach the lambda.
        Boolean[] handled = new Boolean[1];
        new MainMethodChannel(new MainMethodChannel((KeyEventChannel.EventResponseHandler) h -> handled[0] = h)).reply(reply);
        return handled[0];
    }

    @Test
    public void keyEventReplyReadsHandled() throws Exception {
        // Only a JSON boolean true counts as handled; false, a string such as maybe and a null
        // reply all give false.
        assertEquals(true, keyEventReply(new JSONObject("{\"handled\":true}")));
        assertEquals(false, keyEventReply(new JSONObject("{\"handled\":false}")));
        assertEquals(false, keyEventReply(new JSONObject("{\"handled\":\"maybe\"}")));
        assertEquals(false, keyEventReply(null));
    }

    @Test
    public void barcodeTextureSizesThePreview() {
        BarcodeViewHelper view = new BarcodeViewHelper(context);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(0);
        // Becoming available at 10x20 gives the preview height 20; the resize to 30x40 updates
        // both sides.
        listener.onSurfaceTextureAvailable(texture, 10, 20);
        assertEquals(20, view.size.height);
        listener.onSurfaceTextureSizeChanged(texture, 30, 40);
        assertEquals(30, view.size.width);
        assertEquals(40, view.size.height);
        // Returning false leaves releasing the SurfaceTexture to the listener's side, per the
        // TextureView contract.
        assertFalse(listener.onSurfaceTextureDestroyed(texture));
    }

    // Makes the texture available, resizes it to 30x40 and destroys it.
    private static FlutterJNI driveTexture(FlutterTextureView view, boolean withRenderer, boolean[] seen) {
        // A new FlutterJNI per run starts with no surface, so whatever it holds afterwards came
        // from this view.
        FlutterJNI jni = new FlutterJNI();
        view.renderer = withRenderer ? new FlutterRenderer(jni) : null;
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        listener.onSurfaceTextureAvailable(texture, 10, 20);
        // The surface is read right after availability so the checks can compare it with what
        // FlutterJNI received and later see it released.
        Surface surface = view.surface;
        // seen[0] means the renderer got the view's own surface, seen[1] that the 30x40 resize
        // reached it, and seen[2] that a surface was made and then released.
        seen[0] = view.available && jni.surface != null && jni.surface == surface;
        listener.onSurfaceTextureSizeChanged(texture, 30, 40);
        seen[1] = jni.surfaceWidth == 30 && jni.surfaceHeight == 40;
        // Whatever the case, destroying must return true and leave the view's flag, its surface
        // and FlutterJNI's surface cleared.
        assertTrue(listener.onSurfaceTextureDestroyed(texture));
        assertFalse(view.available);
        assertNull(view.surface);
        assertNull(jni.surface);
        seen[2] = surface != null && !surface.isValid();
        return jni;
    }

    @Test
    public void flutterTextureFeedsTheRendererUnlessPaused() {
        boolean[] seen = new boolean[3];
        driveTexture(new FlutterTextureView(context), true, seen);
        assertTrue(Arrays.toString(seen), seen[0] && seen[1] && seen[2]);

        FlutterTextureView paused = new FlutterTextureView(context);
        // A paused view, and below a view without a renderer, are expected to pass nothing to
        // FlutterJNI and release no surface; seen is reused because each run overwrites all three
        // entries.
        paused.paused = true;
        driveTexture(paused, true, seen);
        assertFalse(Arrays.toString(seen), seen[0] || seen[1] || seen[2]);
        driveTexture(new FlutterTextureView(context), false, seen);
        assertFalse(Arrays.toString(seen), seen[0] || seen[1] || seen[2]);
    }

    @Test
    public void taskRunnableKindsReachTheirTargets() {
        Worker worker = new Worker();
        worker.running = true;
        // Kind 0 is expected to run the worker once and clear its running flag.
        new TaskRunnable(0, new WorkerHolder(worker)).run();
        assertFalse(worker.running);
        assertEquals(1, worker.executions);

        List<String> calls = new ArrayList<>();
        // The preview reports itself active, so kind 1 is expected to pause it and then resume it,
        // in that order.
        BarcodeView preview = new BarcodeView(context) {
            @Override
            public boolean isPreviewActive() {
                return true;
            }

            @Override
            public void pause() {
                calls.add("pause");
            }

            @Override
            public void resume() {
                calls.add("resume");
            }
        };
        new TaskRunnable(1, new ViewHolder(preview)).run();
        assertEquals(Arrays.asList("pause", "resume"), calls);

        Controller controller = new Controller();
        // Kind 4 is expected to turn the controller off.
        new TaskRunnable(4, controller).run();
        assertFalse(controller.enabled);
    }

    @Test
    public void engineStartPrefetchesFonts() {
        FlutterEngine engine = startEngine();
        // The prefetch is expected only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.flutterJNI.fontsPrefetched);
    }
}
