/*
 * Tests TalbetoService as the system drives it. Each test gets a fresh KeyboardSession, which
 * creates the service, starts input on an EditText and shows the keyboard. The test then plays
 * Dart calls on the click and settings channels and checks the editor's text and cursor, the calls
 * Java sent to Dart, and the service's views, insets and started intents. reportCursor plays the
 * editor's cursor report, which tests call after each edit they want the service to notice. The
 * @After end destroys the service, and KeyboardSession ignores a second end, so a test may end the
 * session itself.
 */
package ai.talbeto.keyboard;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalbetoServiceTest {
    private final KeyboardSession session = new KeyboardSession();

    @After
    public void end() {
        session.end();
    }

    private String text() {
        return session.editor.getText().toString();
    }

    /**
     * Plays Dart sending a key's text. Labels such as Del, Enter, < and > are handled as keys
     * rather than typed, as typesTextAndKeyLabels shows.
     */
    private void type(String text) {
        assertTrue(session.call("click", "onText", Map.of("text", text)).succeeded);
    }

    private void action(int code) {
        assertTrue(session.call("click", "onAction", Map.of("action", code)).succeeded);
    }

    /** The editor's cursor as the editor reports it to the keyboard. */
    private void reportCursor() {
        // Reports a collapsed selection at the editor's current start, with an identity matrix.
        int selection = session.editor.getSelectionStart();
        session.service.onUpdateCursorAnchorInfo(new CursorAnchorInfo.Builder()
                .setSelectionRange(selection, selection).setMatrix(new Matrix()).build());
    }

    @Test
    public void startsRunsDartOnceAndShowsItsViews() {
        TalbetoService service = session.service;
        // The service must be on the default EventBus while it lives and off it once destroyed,
        // which is checked at the end of this test.
        assertTrue(EventBus.getDefault().isRegistered(service));
        assertEquals("inputMethodService", session.dart().getEntrypoint().dartEntrypointFunctionName);
        // The Flutter view sits in the candidates area, and the root layout, with the keyboard
        // button as its first child, sits in the input area.
        assertEquals(android.R.id.candidatesArea, ((View) service.flutterView.getParent()).getId());
        assertEquals(android.R.id.inputArea, ((View) service.rootLayout.getParent()).getId());
        assertSame(service.keyboardButton, service.rootLayout.getChildAt(0));
        assertEquals(1, session.sent("keyboardAppeared").size());
        // KeyboardSession's wrapper captures the mode the service requested when input started:
        // monitoring only, with no immediate update.
        assertEquals(InputConnection.CURSOR_UPDATE_MONITOR, session.cursorUpdates);

        // Text typed in one input session must not carry over: after hiding and starting input on
        // a new editor, the input buffer is empty, and showing again sends a second
        // keyboardAppeared.
        type("ab");
        session.hide();
        assertEquals(1, session.sent("keyboardDisappeared").size());
        session.startInput(new EditText(session.app));
        session.show();
        assertEquals("", service.inputBuffer.toString());
        assertEquals(2, session.sent("keyboardAppeared").size());

        // A new configuration makes the window's views anew, and the Flutter view moves into them.
        View oldFrame = (View) service.flutterView.getParent();
        Configuration rotated = new Configuration(service.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(rotated);
        // Idling lets any work the change posted run before the Flutter view's new parent is read.
        KeyboardSession.idle();
        View newFrame = (View) service.flutterView.getParent();
        assertEquals(android.R.id.candidatesArea, newFrame.getId());
        assertTrue(newFrame != oldFrame);

        // Ending the session destroys the service, which must leave EventBus and stop its Dart
        // entrypoint; the @After end then does nothing.
        session.end();
        assertFalse(EventBus.getDefault().isRegistered(service));
        assertFalse(session.dart().isExecutingDart());
    }

    @Test
    public void typesTextAndKeyLabels() {
        List<Integer> keys = new ArrayList<>();
        // Only key-down codes are recorded, and returning false leaves each key to the editor.
        session.editor.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(keyCode);
            return false;
        });
        // Worked example: hello, then Del removes the o, Enter adds a newline, and < then > move
        // the cursor left and right, leaving "hell\n"; only the four labels reach the listener as
        // key codes.
        type("hello");
        type("Del");
        type("Enter");
        type("<");
        type(">");
        assertEquals("hell\n", text());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT), keys);

        // The system may start input, and show the keyboard, without a connection.
        session.hide();
        // Input starts with a null connection, yet showing must still send keyboardAppeared, and
        // typed text must reach no editor, so the old editor keeps its text.
        session.inputMethod.startInput(null, new EditorInfo());
        session.show();
        assertEquals(2, session.sent("keyboardAppeared").size());
        type("lost");
        assertEquals("hell\n", text());
    }

    @Test
    public void editActions() {
        EditText editor = session.editor;
        // 0 deletes the char before the cursor (f), 1 inserts a newline, and 0 again leaves
        // "ab\ncde\n" of length 7: line ab at 0-2, cde at 3-6, an empty line at 7.
        type("ab\ncde\nf");
        action(0);
        assertEquals("ab\ncde\n", text());
        action(1);
        assertEquals("ab\ncde\n\n", text());
        action(0);

        // From 5, which is column 2 of cde: 8 goes up to 2, 9 goes down to 5, and 9 again clips to
        // 7 on the empty last line. 10 and 11 move one char left and right.
        editor.setSelection(5);
        action(8);
        assertEquals(2, editor.getSelectionStart());
        action(9);
        assertEquals(5, editor.getSelectionStart());
        action(9);
        assertEquals(7, editor.getSelectionStart());
        action(10);
        assertEquals(6, editor.getSelectionStart());
        action(11);
        assertEquals(7, editor.getSelectionStart());
        // From 4, 12 goes to the line's start at 3 and 13 to its end at 6. The unknown 99 still
        // answers success and leaves the cursor at 6.
        editor.setSelection(4);
        action(12);
        assertEquals(3, editor.getSelectionStart());
        action(13);
        assertEquals(6, editor.getSelectionStart());
        action(99);
        assertEquals(6, editor.getSelectionStart());

        // After 2 selects 0 to 7, 3 then 4 leave the editor empty and 5 brings the text back; 6
        // empties it again and 7 restores it.
        action(2);
        assertEquals(0, editor.getSelectionStart());
        assertEquals(7, editor.getSelectionEnd());
        action(3);
        action(4);
        assertEquals("", text());
        action(5);
        assertEquals("ab\ncde\n", text());
        action(6);
        assertEquals("", text());
        action(7);
        assertEquals("ab\ncde\n", text());
    }

    @Test
    public void mirrorsTheEditorInAdaptiveAnchoredMode() {
        // The buffer already matches the editor after typing, so the first report sends no
        // sideInput.
        type("abc");
        reportCursor();
        assertTrue(session.sent("sideInput").isEmpty());

        // An edit the keyboard did not make: X appears at 2, the report sends it as sideInput with
        // its index, and the buffer becomes abXc. With the cursor right after the insert, no
        // changeCursorPosition is sent.
        session.editor.getText().insert(2, "X");
        session.editor.setSelection(3);
        reportCursor();
        assertEquals(Arrays.asList(Map.of("index", 2, "text", "X")), session.sent("sideInput"));
        assertEquals("abXc", session.service.inputBuffer.toString());
        assertTrue(session.sent("changeCursorPosition").isEmpty());

        // Deleting one char sends removeInput at its index. The editor has shifted the cursor from
        // 3 to 2, and that position goes out as changeCursorPosition.
        session.editor.getText().delete(2, 3);
        reportCursor();
        assertEquals(Arrays.asList(Map.of("index", 2)), session.sent("removeInput"));
        assertEquals(Arrays.asList(Map.of("index", 2)), session.sent("changeCursorPosition"));

        // Deleting two chars from abc sends cutInput from 0 to 2, and the cursor, shifted to 0, is
        // sent again.
        session.editor.getText().delete(0, 2);
        reportCursor();
        assertEquals(Arrays.asList(Map.of("from", 0, "to", 2)), session.sent("cutInput"));
        assertEquals(Map.of("index", 0), session.sent("changeCursorPosition").get(1));

        // In Plain mode reports are not mirrored: inserting zz sends nothing at all.
        assertTrue(session.call("settings", "classifierUpdate", Map.of("classifier", "Plain")).succeeded);
        int sent = session.dart().getSentToDart().size();
        session.editor.getText().insert(0, "zz");
        reportCursor();
        assertEquals(sent, session.dart().getSentToDart().size());

        // Back in Adaptive Anchored mode, the buffer still holds c while the editor holds zzc, and
        // the next report sends sideInput at 0 with the whole zzc.
        session.call("settings", "classifierUpdate", Map.of("classifier", "Adaptive Anchored"));
        reportCursor();
        assertEquals(Map.of("index", 0, "text", "zzc"), session.sent("sideInput").get(1));

        // Typed text goes in at the cursor, in the editor and in the mirror alike.
        session.editor.setSelection(1);
        reportCursor();
        // Counted after the report so that only typing's own sends are measured. Y typed at 1
        // turns zzc into zYzc, and the next report sends nothing.
        sent = session.dart().getSentToDart().size();
        type("Y");
        reportCursor();
        assertEquals("zYzc", text());
        assertEquals(sent, session.dart().getSentToDart().size());
    }

    @Test
    public void keyboardHeightSetsTheInsets() {
        InputMethodService.Insets insets = new InputMethodService.Insets();
        // Gives the Flutter view a 480 by 800 layout so that the insets can be worked out from its
        // size.
        session.service.flutterView.layout(0, 0, 480, 800);
        assertTrue(session.call("settings", "heightUpdate", Map.of("height", 250, "floatingMode", false)).succeeded);
        session.service.onComputeInsets(insets);
        // Docked: height 250 puts the top insets at 800 - 250 = 550, the keyboard's top edge in
        // the view.
        int top = 800 - 250;
        assertEquals(top, insets.contentTopInsets);
        assertEquals(top, insets.visibleTopInsets);

        // Floating: the content and visible insets drop to the display's full pixel height, while
        // touches are limited to the 250-pixel band at the view's bottom, Rect(0, 550, 480, 800).
        session.call("settings", "heightUpdate", Map.of("height", 250, "floatingMode", true));
        session.service.onComputeInsets(insets);
        int screenHeight = session.service.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight, insets.contentTopInsets);
        assertEquals(screenHeight, insets.visibleTopInsets);
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets);
        assertEquals(new Rect(0, top, 480, 800), insets.touchableRegion.getBounds());
    }

    @Test
    public void answersTheScreenSize() {
        Display display = session.service.getSystemService(WindowManager.class).getDefaultDisplay();
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2340);
        assertEquals(Map.of("width", 1080, "height", 2340), session.call("settings", "getScreenSize", null).result);
    }

    @Test
    public void opensTheAppAndTheFeedbackForm() {
        // Both activities are started from a service context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK; the first opens MainActivity, the second FeedbackActivity.
        assertTrue(session.call("settings", "openApplication", null).succeeded);
        Intent started = shadowOf(session.service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(session.call("settings", "launchFeedbackForm", null).succeeded);
        started = shadowOf(session.service).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void warnsDartOfMemoryPressure() {
        // onLowMemory and a trim at TRIM_MEMORY_UI_HIDDEN give one warning in all, and a trim at
        // TRIM_MEMORY_RUNNING_LOW makes it two.
        session.service.onLowMemory();
        session.service.onTrimMemory(TalbetoService.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, session.sent("sendMemoryPressureWarning").size());
        session.service.onTrimMemory(TalbetoService.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(2, session.sent("sendMemoryPressureWarning").size());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // The keyboard's engine also serves click, so all three channels must answer an unknown
        // method with notImplemented.
        for (String channel : Arrays.asList("click", "settings", "settings-synchronization")) {
            assertTrue(channel, session.call(channel, "noSuchMethod", Collections.emptyMap()).notImplemented);
        }
    }
}
