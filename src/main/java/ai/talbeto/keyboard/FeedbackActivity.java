/*
 * Launches a Flutter screen whose Dart entry point is the feedback function.
 */
package ai.talbeto.keyboard;

import io.flutter.embedding.android.FlutterActivity;

public class FeedbackActivity extends FlutterActivity {
    @Override
    public String getDartEntrypointFunctionName() {
        return "feedback";
    }

}
