// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.FlutterMain;

/**
 * An activity whose UI is Dart code: onCreate makes its engine, lets the subclass configure it and
 * runs the Dart entrypoint that getDartEntrypointFunctionName() names.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                FlutterMain.findAppBundlePath(this), getDartEntrypointFunctionName()));
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The name of the Dart entrypoint that this activity runs. */
    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void d() {
    }

    public void e() {
    }
}
