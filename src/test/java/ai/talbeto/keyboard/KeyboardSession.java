package ai.talbeto.keyboard;

import android.app.Activity;
import android.os.Binder;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the keyboard: creates TalbetoService, binds it to an editor in an app's
 * window and shows it; then plays the keyboard's Dart side through the service's engine.
 */
final class KeyboardSession {
    /**
     * create() runs the service's onCreate, so its engine and Dart side exist before any call
     * below.
     */
    final ServiceController<TalbetoService> controller = Robolectric.buildService(TalbetoService.class).create();
    final TalbetoService service = controller.get();
    /**
     * Every later step goes through this interface, the way the system drives an input method.
     */
    final InputMethod inputMethod = service.onCreateInputMethodInterface();
    /**
     * The app's window is given focus, so that its editor can take focus and start input.
     */
    final Activity app = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    EditText editor;
    /** The cursor updates that the keyboard last asked the editor for. */
    int cursorUpdates;
    private boolean ended;

    KeyboardSession() {
        // The token comes before input and show(), as the system hands one over when it binds an
        // input method; showing the window needs it.
        inputMethod.attachToken(new Binder());
        startInput(new EditText(app));
        show();
    }

    /** Focuses a new editor and starts input on its connection. */
    void startInput(EditText newEditor) {
        editor = newEditor;
        app.setContentView(editor);
        editor.requestFocus();
        EditorInfo editorInfo = new EditorInfo();
        // The wrapper records the mode of each requestCursorUpdates call and passes it on. The
        // same EditorInfo that the editor filled is handed to startInput.
        inputMethod.startInput(new InputConnectionWrapper(editor.onCreateInputConnection(editorInfo), false) {
            @Override
            public boolean requestCursorUpdates(int cursorUpdateMode) {
                cursorUpdates = cursorUpdateMode;
                return super.requestCursorUpdates(cursorUpdateMode);
            }
        }, editorInfo);
    }

    void show() {
        inputMethod.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        // Runs the work the show posted, so the keyboard's views and messages exist when the
        // caller looks.
        idle();
    }

    void hide() {
        inputMethod.hideSoftInputWithToken(0, null, new Binder(), null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    DartExecutor dart() {
        return service.flutterEngine.getDartExecutor();
    }

    /** Dart calls Java on a channel of the keyboard; the answer is returned. */
    Answer call(String channel, String method, Map<String, Object> arguments) {
        return call(dart(), channel, method, arguments);
    }

    /** Dart calls Java on a channel of the app's or the keyboard's engine; the answer is returned. */
    static Answer call(DartExecutor dart, String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        // Callers pass short channel names such as "settings"; the package prefix is added here.
        dart.callFromDart("ai.talbeto.keyboard/" + channel, new MethodCall(method, arguments), answer);
        // Lets work that the handler posted finish before the answer is read.
        idle();
        return answer;
    }

    /** The calls that Java sent to Dart with this method name, oldest first. */
    List<Object> sent(String method) {
        return sent(dart(), method);
    }

    /**
     * Matches on the method name only, whatever channel the call went out on.
     */
    static List<Object> sent(DartExecutor dart, String method) {
        List<Object> arguments = new ArrayList<>();
        for (DartExecutor.SentCall call : dart.getSentToDart()) {
            if (call.call.method.equals(method)) {
                arguments.add(call.call.arguments);
            }
        }
        return arguments;
    }

    void end() {
        if (!ended) {
            ended = true;
            controller.destroy();
        }
    }

    /** What Java answered to one call from Dart. */
    static final class Answer implements MethodChannel.Result {
        boolean succeeded;
        boolean notImplemented;
        Object result;

        @Override
        public void success(Object result) {
            succeeded = true;
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept; succeeded stays false.
            result = errorCode;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
