// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.embedding.engine.systemchannels.SystemChannel;

/**
 * One Dart isolate with its channels.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final SystemChannel systemChannel = new SystemChannel(dartExecutor);

    /**
     * The context is ignored; Flutter's real engine loads its native library here.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public SystemChannel getSystemChannel() {
        return systemChannel;
    }

    /** Ends the Dart isolate; the engine is not used again. */
    public void destroy() {
        dartExecutor.onDetachedFromJNI();
    }
}
