// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.view;

import android.content.Context;

/**
 * Loads the engine once per process; an engine may be made only after that.
 */
public final class FlutterMain {
    private static boolean initializationStarted;

    private FlutterMain() {
    }

    public static void startInitialization(Context applicationContext) {
        // Flutter loads its native library here; this stub only sets a flag.
        initializationStarted = true;
    }

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!initializationStarted) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    /** The folder of the app's assets that holds the compiled Dart code. */
    public static String findAppBundlePath(Context applicationContext) {
        return "flutter_assets";
    }
}
