// Stand-in for the Flutter embedding's FlutterEngine: its messenger, the restoration channel it
// creates on it, the font prefetch it starts, and the plugins registered with it, attached to the
// engine and then to the host activity, whose results it hands to their listeners.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import unnamed.EngineHolder;
import unnamed.RestorationChannel;
import unnamed.TaskRunnable;

public class FlutterEngine {
    public final FlutterJNI flutterJNI = new FlutterJNI();
    public final FlutterRenderer renderer = new FlutterRenderer(flutterJNI);
    public final RestorationChannel restorationChannel;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
        restorationChannel = new RestorationChannel(dartExecutor, false);
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(2, new EngineHolder(this)));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugin -> {
            // Unlike Flutter, which skips a plugin whose class is already registered, this adds
            // duplicates and attaches them again.
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        };
    }

    public void attachToActivity(Activity activity) {
        // A second call replaces the binding without first detaching plugins from the earlier
        // activity, as Flutter does.
        activityBinding = new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void addActivityResultListener(ActivityResultListener listener) {
                resultListeners.add(listener);
            }

            @Override
            public void removeActivityResultListener(ActivityResultListener listener) {
                resultListeners.remove(listener);
            }
        };
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Hands a result to the listeners until one consumes it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Flutter hands the result to every listener and reports whether any consumed it; this
        // stops at the first.
        for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        activityBinding = null;
        plugins.clear();
    }
}
