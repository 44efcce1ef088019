package ai.talbeto.keyboard;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * The start: does Android's part (the launcher opens MainActivity; the system creates
 * TalbetoService, binds it to an editor and shows it, so that the service makes its input and
 * candidates views and starts the input view) and then plays the keyboard's Dart side. Run with
 * `mvn -q test -Dtest=KeyboardStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardStart {
    @Test
    public void start() {
        // MainActivity starts first, as the launcher would, and stays open while the keyboard
        // runs.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        KeyboardSession keyboard = new KeyboardSession();

        KeyboardSession.Answer typed = keyboard.call("click", "onText", Map.of("text", "hello"));
        // A call with null arguments.
        KeyboardSession.Answer screenSize = keyboard.call("settings", "getScreenSize", null);

        System.out.println("Typed: " + (typed.succeeded ? "answered success" : "no success"));
        System.out.println("Editor text: " + keyboard.editor.getText());
        System.out.println("Screen size: " + screenSize.result);
        System.out.println("Calls sent to Dart:");
        for (DartExecutor.SentCall call : keyboard.dart().getSentToDart()) {
            System.out.println("  " + call);
        }
        keyboard.end();
        // The activity is closed in lifecycle order, after the keyboard's service is destroyed.
        app.pause().stop().destroy();
    }
}
