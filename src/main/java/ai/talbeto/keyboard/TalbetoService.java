/*
 * Runs the keyboard as an input method whose visible UI is a transparent FlutterView, shown as the
 * candidates view, while the input view is a fixed-size placeholder button. onCreate builds the
 * engine and three method channels; onStartInputView resets the typing state and starts the Dart
 * entry point once. Dart sends text and numbered edit actions over the click channel and
 * configuration over the settings channel. inputBuffer mirrors the typed text and inputLength
 * tracks the cursor; in adaptive anchored mode each cursor update diffs the editor text against
 * the buffer and reports removals, insertions and cursor moves back to Dart.
 */
package ai.talbeto.keyboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;

import text.lines.LineMapper;
import support.text.lines.events.SettingsUpdatedEvent;
import text.diff.TextDiff;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterMain;

import io.flutter.plugins.GeneratedPluginRegistrant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class TalbetoService extends InputMethodService {
    /**
     * One view and one engine live for the whole service; the view is reattached each time the
     * candidates view is created.
     */
    public FlutterView flutterView;
    public FlutterEngine flutterEngine;

    /**
     * Placeholder input view and its parent, recreated by onCreateInputView; heightUpdate needs
     * keyboardButton to exist already.
     */
    public View keyboardButton = null;
    public FrameLayout rootLayout = null;
    public MethodChannel clickChannel;
    public MethodChannel settingsSyncChannel;

    /**
     * The field's text as the keyboard believes it to be; null until onStartInputView or
     * classifierUpdate creates it, and replaced with an empty one on each of those.
     */
    public StringBuilder inputBuffer;

    /**
     * When true, cursor updates drive syncInputDiff and changeCursorPosition; set by onCreate and
     * by the classifierUpdate call.
     */
    public boolean adaptiveAnchored;

    public CharSequence lastInput;
    /**
     * Cursor offset estimate: grows by each committed text's length, drops by one on each delete,
     * and is overwritten by the real selection start when an anchored cursor update disagrees.
     */
    public int inputLength;
    /**
     * Both are set by heightUpdate and read by onComputeInsets; keyboardHeight starts at 600.
     */
    public boolean floatingMode;
    public int keyboardHeight;

    /**
     * onText passes the string to commitText, so labels such as Del become key presses; onAction
     * passes an integer code to handleEditAction.
     */
    private void handleClickCall(MethodCall call, MethodChannel.Result result) {
        switch(call.method) {
            case "onText" :
                String newText = call.argument("text");
                commitText(newText);
                result.success(null);
                break;
            case "onAction" :
                int action = call.argument("action");
                handleEditAction(action);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Handles calls from Dart on the settings channel. Each known method answers success, with the
     * screen size for "getScreenSize".
     */
    private void handleSettingsCall(MethodCall call, MethodChannel.Result result) {
        Log.d("TalbetoService", "Calling method: " + call.method);
        switch (call.method) {
            case "classifierUpdate" :
                // Only the exact label Adaptive Anchored enables it; any other value, or a missing
                // one, disables it. The buffer and cursor reset so the next diff starts from empty
                // text.
                adaptiveAnchored = "Adaptive Anchored".equals(call.argument("classifier"));
                inputBuffer = new StringBuilder();
                lastInput = "";
                inputLength = 0;
                result.success(null);
                break;
            case "heightUpdate":
                // keyboardHeight is only stored here; onComputeInsets uses it the next time the
                // system asks for insets.
                keyboardHeight = call.argument("height");
                floatingMode = call.argument("floatingMode");

                // The placeholder input view keeps a fixed height
                ViewGroup.LayoutParams rootParams = keyboardButton.getLayoutParams();
                rootParams.height = 1000;
                keyboardButton.setLayoutParams(rootParams);


                Log.d("TalbetoService", "Height is now: " + Integer.toString(keyboardHeight));
                result.success(null);
                break;
            case "getScreenSize":
                WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                Log.d("TalbetoService", String.format("Screen Size is %d x %d", size.x, size.y));
                Map<String, Object> screenSize = new HashMap<String, Object>();
                screenSize.put("width", size.x);
                screenSize.put("height", size.y);
                result.success(screenSize);
                break;
            case "openApplication":
                // NEW_TASK is required to start an activity from a service context.
                Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                result.success(null);
                break;
            case "launchFeedbackForm":
                Intent launchFeedbackIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
                launchFeedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchFeedbackIntent);
                result.success(null);
                break;
            default:
                Log.e("TalbetoService", "Method " + call.method + " not found");
                result.notImplemented();
        }
    }

    /**
     * forward true means redo; handleEditAction passes true for action 7 and false for action 6.
     */
    public final void performUndoOrRedo(InputConnection ic, boolean forward) {
        if(!forward)
            ic.performContextMenuAction(android.R.id.undo);
        else
            ic.performContextMenuAction(android.R.id.redo);
    }

    /**
     * Brings inputBuffer in line with toInput, the editor's current text, and reports each change
     * to Dart on the click channel. The removal is applied before the addition, so
     * getAddedPosition is used as an index into the already shortened buffer. Example: a
     * three-character removal at 2 deletes buffer range 2 to 5 and calls cutInput with from 2 and
     * to 5; a single removal at 4 calls removeInput with index 4.
     */
    public void syncInputDiff(CharSequence toInput) {
        // The same map serves both calls, so after a cut the sideInput arguments still hold from
        // and to.
        Map<String, Object> args = new HashMap<>();
        String fromInput = inputBuffer.toString();
        TextDiff textDiff = TextDiff.between(fromInput, toInput);

        Log.d("TalbetoService", textDiff.toString());
        // If some input was removed
        if(textDiff.getRemoved().length() != 0) {
            CharSequence removed = textDiff.getRemoved();
            // If more than one char was removed, report the removed interval
            if (removed.length() > 1) {
                int from = textDiff.getRemovedPosition();

                inputBuffer.delete(from, from + removed.length());

                args.put("from", from);
                args.put("to", from + removed.length());
                Log.d("TalbetoService", "Calling cutInput " + removed.toString());
                this.clickChannel.invokeMethod("cutInput", args);
            } else {
                // Otherwise report the single removed character
                int index = textDiff.getRemovedPosition();
                inputBuffer.deleteCharAt(index);

                args.put("index", index);
                Log.d("TalbetoService", "Calling removeInput " + removed.toString());
                this.clickChannel.invokeMethod("removeInput", args);
            }
        }

        CharSequence typedAdded = textDiff.getAdded();
        if(typedAdded.length() != 0) {
            // The text is inserted at the added position, the one that Dart is told.
            int index = textDiff.getAddedPosition();
            inputBuffer.insert(index, typedAdded);

            args.put("index", textDiff.getAddedPosition());
            args.put("text", textDiff.getAdded());
            Log.d("TalbetoService", "Calling sideInput with " + typedAdded.toString());
            this.clickChannel.invokeMethod("sideInput", args);
        }
    }


    /**
     * Starts Dart only on the first call, so later onStartInputView calls keep the running Dart
     * program and its state.
     */
    public final void startFlutterEngine() {
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            // Start executing Dart code to pre-warm the FlutterEngine.
            flutterEngine.getNavigationChannel().setInitialRoute("/");
            DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(
                    FlutterMain.findAppBundlePath(this),
                    "inputMethodService");

            flutterEngine.getDartExecutor().executeDartEntrypoint(entrypoint);
        }
    }

    public TalbetoService() {
        super();
    }

    /**
     * Sends a full press, a down and then an up event for the same key code, to the current
     * editor.
     */
    public final void sendKeyPress(int key) {
        InputConnection inputConnection = getCurrentInputConnection();
        inputConnection.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, key));
        inputConnection.sendKeyEvent(new KeyEvent(
                KeyEvent.ACTION_UP, key));
    }

    /**
     * Maps Dart's action codes: 0 delete, 1 enter, 2 to 5 select all, copy, cut and paste, 6 undo,
     * 7 redo, 10 and 11 one character back and forward from the selection start. Codes 8, 9, 12
     * and 13 move the caret to the offset LineMapper computes from the selection start. Other
     * codes do nothing, and only delete changes inputLength.
     */
    public void handleEditAction(int action) {
        if(action == 0) {
            inputLength--;
            sendKeyPress(KeyEvent.KEYCODE_DEL);
            return;
        }
        if(action == 1) {
            sendKeyPress(KeyEvent.KEYCODE_ENTER);
            return;
        }

        // Codes 0 and 1 use sendKeyPress, which fetches its own connection; the rest share this
        // one.
        InputConnection ic = getCurrentInputConnection();

        if(action == 2) {
            ic.performContextMenuAction(android.R.id.selectAll);
            return;
        }
        if(action == 3) {
            ic.performContextMenuAction(android.R.id.copy);
            return;
        }
        if(action == 4) {
            ic.performContextMenuAction(android.R.id.cut);
            return;
        }
        if(action == 5) {
            ic.performContextMenuAction(android.R.id.paste);
            return;
        }
        if(action == 6 || action == 7) {
            performUndoOrRedo(ic, action == 7);
            return;
        }
        if(action == 8) {
            ExtractedTextRequest r = new ExtractedTextRequest();
            // Flags 0 asks for the text once, without ongoing updates; a null answer or null text
            // leaves the caret where it is.
            ExtractedText et = ic.getExtractedText(r, 0);
            if(et == null) return;
            CharSequence text = et.text;
            if(text == null) return;
            LineMapper lm = new LineMapper(text.toString());
            int newPos = lm.offsetToPrevLine(et.selectionStart);
            // Equal start and end collapse any selection into a caret at the new offset.
            ic.setSelection(newPos, newPos);
            return;
        }
        if(action == 9) {
            ExtractedTextRequest r = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(r, 0);
            if(et == null) return;
            CharSequence text = et.text;
            if(text == null) return;
            LineMapper lm = new LineMapper(text.toString());
            int newPos = lm.offsetToNextLine(et.selectionStart);
            ic.setSelection(newPos, newPos);
            return;
        }
        if(action == 10) {
            ExtractedTextRequest r = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(r, 0);
            if(et == null) return;
            CharSequence text = et.text;
            if(text == null) return;
            // Moves from the selection start, so an existing selection collapses rather than
            // extends.
            ic.setSelection(et.selectionStart-1, et.selectionStart-1);
            return;
        }
        if(action == 11) {
            ExtractedTextRequest r = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(r, 0);
            if(et == null) return;
            CharSequence text = et.text;
            if(text == null) return;
            ic.setSelection(et.selectionStart+1, et.selectionStart+1);
            return;
        }
        if(action == 12) {
            ExtractedTextRequest r = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(r, 0);
            if(et == null) return;
            CharSequence text = et.text;
            if(text == null) return;
            LineMapper lm = new LineMapper(text.toString());
            int newPos = lm.lineStart(et.selectionStart);
            ic.setSelection(newPos, newPos);
            return;
        }
        if(action == 13) {
            ExtractedTextRequest r = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(r, 0);
            if(et == null) return;
            CharSequence text = et.text;
            if(text == null) return;
            LineMapper lm = new LineMapper(text.toString());
            int newPos = lm.lineEnd(et.selectionStart);
            ic.setSelection(newPos, newPos);
            return;
        }
    }

    /**
     * Does nothing without an input connection. The labels "Del", "<", ">" and "Enter" become key
     * presses. Any other text is committed and inserted into inputBuffer at the cursor.
     */
    public void commitText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if(ic == null) return;

        if(text.equals("Del")) {
            sendKeyPress(KeyEvent.KEYCODE_DEL);
            // inputBuffer is not edited here; in adaptive anchored mode the next cursor update's
            // diff takes the character out.
            inputLength--;
            return;
        }
        if(text.equals("<")) {
            // Arrow keys move the caret in the editor but leave inputLength unchanged.
            sendKeyPress(KeyEvent.KEYCODE_DPAD_LEFT);
            return;
        }
        if(text.equals(">")) {
            sendKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT);
            return;
        }
        if(text.equals("Enter")) {
            sendKeyPress(KeyEvent.KEYCODE_ENTER);
            return;
        }

        this.lastInput = text;
        // Example: with inputLength 3, committing ab makes it 5 and inserts at 5 minus 2, which is
        // 3; if a delete at the start left it at -1, committing a makes it 0 and inserts at 0.
        inputLength += this.lastInput.length();
        // The editor inserts at its cursor, which inputLength tracks. A Del at the start of the
        // text takes inputLength below 0.
        inputBuffer.insert(Math.max(0, inputLength - lastInput.length()), lastInput);
        // The batch makes the editor apply the commit as one change and hold its updates until the
        // batch ends.
        ic.beginBatchEdit();
        ic.commitText(text, text.length());
        ic.endBatchEdit();
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);

        Context context = getApplicationContext();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Example: a view 1800 pixels tall with keyboardHeight 600 gives top 1200. Docked, the
        // app's content and visible area end at 1200; floating, only the rectangle from 1200 to
        // 1800 across the view's width takes touches.
        int top = flutterView.getHeight() - keyboardHeight;
        if (floatingMode) {
            // In floating mode the content and visible insets are pushed to the full screen
            // height, so the app keeps its whole area; only the keyboard area takes touches.
            outInsets.contentTopInsets = metrics.heightPixels;
            outInsets.visibleTopInsets = metrics.heightPixels;
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
            outInsets.touchableRegion.set(0, top, flutterView.getWidth(), flutterView.getHeight());
        } else {
            outInsets.contentTopInsets = top;
            outInsets.visibleTopInsets = top;
        }
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return false; // Keyboard is never in fullscreen mode
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Defaults that hold until Dart sends heightUpdate or classifierUpdate.
        keyboardHeight = 600;
        adaptiveAnchored = true;

        // Instantiate a FlutterEngine.
        FlutterShellArgs config = new FlutterShellArgs(new String[0]);

        Context context = getApplicationContext();

        // The Flutter runtime must finish initialising before the engine is created;
        // ensureInitializationComplete blocks until it has.
        FlutterMain.startInitialization(context);
        FlutterMain.ensureInitializationComplete(context, config.toArray());

        flutterEngine = new FlutterEngine(this);

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // Transparent, so screen areas the Dart UI leaves empty show the app below.
        flutterView = new FlutterView(this, FlutterView.TransparencyMode.transparent);
        flutterView.attachToFlutterEngine(flutterEngine);

        clickChannel = new MethodChannel(flutterEngine.getDartExecutor(), "ai.talbeto.keyboard/click");
        // Only handleSettingsCall answers on this channel, so it needs no field.
        MethodChannel settingsChannel = new MethodChannel(flutterEngine.getDartExecutor(), "ai.talbeto.keyboard/settings");
        clickChannel.setMethodCallHandler(this::handleClickCall);
        settingsChannel.setMethodCallHandler(this::handleSettingsCall);

        settingsSyncChannel = new MethodChannel(flutterEngine.getDartExecutor(), "ai.talbeto.keyboard/settings-synchronization");
        settingsSyncChannel.setMethodCallHandler((call, result) -> {
            Log.d("TalbetoService", "Calling method: " + call.method);
            switch (call.method) {
                // The event reaches whichever subscribers are registered in this process.
                case "synchronizeSettings" :
                    EventBus.getDefault().post(new SettingsUpdatedEvent());
                    result.success(null);
                    break;
                default:
                    Log.e("TalbetoService", "Method " + call.method + " not found");
                    result.notImplemented();
            }
        });

        // Registered for the whole life of the service and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        Log.d("TalbetoService", "onCreate");
    }

    @Subscribe
    public void onSettingsUpdatedEvent(SettingsUpdatedEvent settings){
        settingsSyncChannel.invokeMethod("synchronizeSettings", null);
    }

    @Override
    public View onCreateCandidatesView() {
        Log.i("TalbetoService", "onCreateCandidatesView");

        // A view can have only one parent, so the shared FlutterView is detached from the old
        // candidates frame before being returned again.
        if (flutterView.getParent() != null) {
            ((ViewGroup) flutterView.getParent()).removeView(flutterView);
        }
        // Makes the candidates area, and with it the Flutter UI, visible.
        setCandidatesViewShown(true);

        return flutterView;
    }

    @Override
    public View onCreateInputView() {
        Log.i("TalbetoService", "onCreateInputView");

        if (rootLayout != null) {
            // Takes the button out of the old frame before a new frame replaces it.
            rootLayout.removeView(keyboardButton);
        }

        // Placeholder input view; the Flutter UI is shown as the candidates view
        rootLayout = new FrameLayout(this);

        keyboardButton = new Button(this);

        ((Button)keyboardButton).setText("asdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsadasdasdasdasdasdadasdadasdsdsad");
        // Both are 1000 by 1000 pixels; heightUpdate sets the button's height back to 1000.
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        keyboardButton.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));


        rootLayout.addView(keyboardButton);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove `this` as an event subscriber
        EventBus.getDefault().unregister(this);

        // The view is detached before the engine it draws from is destroyed.
        flutterView.detachFromFlutterEngine();
        flutterEngine.destroy();

        Log.d("TalbetoService", "onDestroy");
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        Log.i("TalbetoService", "onFinishInputView");
        // Dart hears of the hiding before the base class finishes the input view.
        settingsSyncChannel.invokeMethod("keyboardDisappeared", null);

        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the warning on to the Dart side.
        flutterEngine.getSystemChannel().sendMemoryPressureWarning();
    }

    @Override
    public void onStartCandidatesView(EditorInfo attribute, boolean restarting) {
        Log.i("TalbetoService", "onStartCandidatesView");
        super.onStartCandidatesView(attribute, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        Log.i("TalbetoService", "onStartInputView");

        // Each new field starts with an empty buffer and the cursor at 0, so any text already in
        // the field appears as a difference in the first cursor update's diff.
        inputLength = 0;
        lastInput = "";
        inputBuffer = new StringBuilder();

        startFlutterEngine();

        // Tells Dart it is in the foreground before keyboardAppeared arrives.
        flutterEngine.getLifecycleChannel().appIsResumed();

        InputConnection ic = getCurrentInputConnection();
        // MONITOR asks the editor for a cursor update on every change, which drives
        // onUpdateCursorAnchorInfo; without a connection no updates come.
        if (ic != null) ic.requestCursorUpdates(InputConnection.CURSOR_UPDATE_MONITOR);
        settingsSyncChannel.invokeMethod("keyboardAppeared", null);

        super.onStartInputView(attribute, restarting);
    }

    @Override
    public void onTrimMemory(int level) {
        if (flutterEngine != null) {
            // Only the running-low level is passed on; other levels are ignored here.
            if (level == TRIM_MEMORY_RUNNING_LOW) {
                flutterEngine.getSystemChannel().sendMemoryPressureWarning();
            }
        } else {
            Log.w("TalbetoService", "onTrimMemory() invoked before FlutterFragment was " +
                    "attached to an Activity.");
        }
    }

    @Override
    public void onUpdateCursorAnchorInfo(CursorAnchorInfo cursorAnchorInfo) {
        // Outside adaptive anchored mode nothing is diffed or reported.
        if(!this.adaptiveAnchored) {
            super.onUpdateCursorAnchorInfo(cursorAnchorInfo);
            return;
        }
        
        // Reads the full field text and syncs the buffer before comparing the cursor, so Dart gets
        // the text change first. Example: after typing hello, inputLength is 5; a tap at offset 2
        // sends changeCursorPosition with 2 and sets inputLength to 2, while an update at 5 sends
        // nothing.
        int newIndex = cursorAnchorInfo.getSelectionStart();
        ExtractedTextRequest r = new ExtractedTextRequest();
        ExtractedText et = getCurrentInputConnection().getExtractedText(r, 0);
        // Returning here also skips the base class call.
        if(et == null) return;

        syncInputDiff(et.text);
        if(newIndex != this.inputLength) {
            Log.d("TalbetoService", "Calling changeCursorPosition");
            Map<String, Object> args = new HashMap<>();
            args.put("index", newIndex);
            this.inputLength = newIndex;
            this.clickChannel.invokeMethod("changeCursorPosition", args);
        }
        super.onUpdateCursorAnchorInfo(cursorAnchorInfo);
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
    }
}
