// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The view that shows what an engine's Dart code draws. No renderer runs here, so it draws nothing.
 */
public class FlutterView extends FrameLayout {
    public enum TransparencyMode { opaque, transparent }

    /**
     * transparencyMode is ignored, unlike in Flutter.
     */
    public FlutterView(Context context, TransparencyMode transparencyMode) {
        super(context);
    }

    /** Nothing is rendered here, so there is nothing to connect to the engine. */
    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void detachFromFlutterEngine() {
    }
}
