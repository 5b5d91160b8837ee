package unnamed;

import io.flutter.embedding.engine.FlutterEngine;

// Stand-in for the holder of the engine whose fonts a kind 2 TaskRunnable prefetches.
public final class EngineHolder {
    public final FlutterEngine engine;

    public EngineHolder(FlutterEngine engine) {
        this.engine = engine;
    }
}
