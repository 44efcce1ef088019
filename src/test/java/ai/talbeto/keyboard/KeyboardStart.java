package ai.talbeto.keyboard;

import android.os.Binder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * The start: does Android's part (the launcher opens MainActivity, the system binds TalbetoService
 * to an editor) and then plays the keyboard's Dart side. Run with `mvn -q test -Dtest=KeyboardStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardStart {
    @Test
    public void start() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

        ServiceController<TalbetoService> controller = Robolectric.buildService(TalbetoService.class).create();
        TalbetoService service = controller.get();
        EditText editor = new EditText(app);
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = editor.onCreateInputConnection(editorInfo);
        InputMethod inputMethod = service.onCreateInputMethodInterface();
        inputMethod.attachToken(new Binder());
        inputMethod.startInput(connection, editorInfo);
        service.onCreateInputView();
        service.onCreateCandidatesView();
        service.onStartInputView(editorInfo, false);

        DartExecutor dart = service.flutterEngine.getDartExecutor();
        dart.callFromDart("ai.talbeto.keyboard/click",
                new MethodCall("onText", Collections.singletonMap("text", "hello")), new Printer("onText"));
        dart.callFromDart("ai.talbeto.keyboard/settings", new MethodCall("getScreenSize", null), new Printer("getScreenSize"));

        System.out.println("Editor text: " + editor.getText());
        System.out.println("Calls sent to Dart:");
        for (DartExecutor.SentCall call : dart.getSentToDart()) {
            System.out.println("  " + call);
        }
        controller.destroy();
        app.finish();
    }

    private static final class Printer implements MethodChannel.Result {
        private final String method;

        Printer(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println(method + " answered " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println(method + " failed: " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println(method + " is not implemented");
        }
    }
}
