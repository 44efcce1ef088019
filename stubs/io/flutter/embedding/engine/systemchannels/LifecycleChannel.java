// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * The engine's "flutter/lifecycle" channel: each call is passed to the Dart side as it is named.
 */
public class LifecycleChannel extends MethodChannel {
    public LifecycleChannel(DartExecutor dartExecutor) {
        super(dartExecutor, "flutter/lifecycle");
    }

    /**
     * Unlike Flutter, which sends a state string.
     */
    public void appIsResumed() {
        invokeMethod("appIsResumed", null);
    }
}
