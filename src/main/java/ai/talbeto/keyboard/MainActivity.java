/*
 * Hosts the app's Flutter screens and answers Dart calls on a settings channel about this
 * keyboard: whether it is enabled or selected, opening the input method picker or settings, the
 * real screen size and opening the feedback form. Opening input settings starts watching secure
 * settings. Once the keyboard shows up as enabled, a handler message sent 50 ms later restarts
 * MainActivity through the intent built in onCreate, and another message drops the watch after 45
 * seconds. A sync channel turns Dart's synchronizeSettings call into an EventBus
 * SettingsUpdatedEvent, and while started the activity forwards such events back to Dart.
 */
package ai.talbeto.keyboard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugins.GeneratedPluginRegistrant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.text.lines.events.SettingsUpdatedEvent;

public class MainActivity extends FlutterActivity {
    /**
     * Set in configureFlutterEngine and used by onSettingsUpdatedEvent to call back into Dart.
     */
    public MethodChannel syncChannel;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. Message 9000 ends the settings watch and 9001 relaunches the app; openInputSettings
     * and the observer schedule them.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 9000:
                    // Clears any duplicate of this message so the watch ends only once.
                    handler.removeMessages(9000);

                    // Null when no watch is active or it has already ended, so a second timeout
                    // does nothing.
                    if(settingsContext != null) {
                        settingsContext.getContentResolver().unregisterContentObserver(settingsObserver);
                        settingsContext = null;
                    }
                    break;
                case 9001:
                    // Bring the app back to the front
                    if(pendingIntent != null && baseContext != null){
                        baseContext.startActivity(pendingIntent);
                        pendingIntent = null;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    public Context settingsContext;
    /**
     * Watches secure settings after openInputSettings; a change while this keyboard is in the
     * enabled list schedules the relaunch.
     */
    public final ContentObserver settingsObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {return false;}

        @Override
        public void onChange(boolean selfChange) {
            if(isImeEnabled())
            {
                // Several changes within 50 ms collapse into one relaunch, because each one
                // removes the pending message before sending a new one.
                handler.removeMessages(9001);
                handler.sendMessageDelayed(handler.obtainMessage(9001), 50);
            }
        }
    };
    /**
     * Both are set in onCreate; pendingIntent starts MainActivity in a new task and is consumed by
     * message 9001.
     */
    public Context baseContext = null;
    public Intent pendingIntent = null;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // Dart's request channel for keyboard state and actions, answered by handleSettingsCall.
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), "ai.talbeto.keyboard/settings");
        methodChannel.setMethodCallHandler(this::handleSettingsCall);

        syncChannel = new MethodChannel(flutterEngine.getDartExecutor(), "ai.talbeto.keyboard/settings-synchronization");
        syncChannel.setMethodCallHandler((call, result) -> {
            Log.d("TalbetoApp", "Calling method: " + call.method);
            switch (call.method) {
                case "synchronizeSettings" :
                    EventBus.getDefault().post(new SettingsUpdatedEvent());
                    result.success(null);
                    break;
                default:
                    Log.e("TalbetoApp", "Method " + call.method + " not found");
                    result.notImplemented();
            }
        });
    }

    /**
     * Each case sets returnValue and reaches a single success reply at the end; unknown methods
     * answer notImplemented and return early, so no second reply is sent. The two opening cases
     * report the state read right after the system screen is requested, not after the user acts on
     * it.
     */
    private void handleSettingsCall(MethodCall call, MethodChannel.Result result) {
        Log.d("TalbetoApp", "Calling method: " + call.method);
        // launchFeedbackForm leaves this as the empty string, which is what Dart then receives.
        Object returnValue = "";
        switch (call.method) {
            case "openInputMethodPicker":
                InputMethodManager imeManager =
                        (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                // falls through to report whether the IME is selected
            case "isIMSSelected":
                returnValue = isImeSelected();
                break;
            case "openInputSettings":
                e();
                // Kept so message 9000 can unregister the observer from the same resolver.
                settingsContext = getApplicationContext();
                // Passing true watches every secure setting below the root URI, which covers the
                // list of enabled input methods.
                settingsContext.getContentResolver().registerContentObserver(
                        Settings.Secure.CONTENT_URI, true, settingsObserver);
                // Restarting the 45 second timer means a second open extends the watch rather than
                // ending it early.
                handler.removeMessages(9000);
                handler.sendMessageDelayed(handler.obtainMessage(9000), 45000);
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                startActivityForResult(intent, 0);
                // falls through to report whether the IME is enabled
            case "isIMSEnabled":
                returnValue = isImeEnabled();
                break;
            case "getScreenSize":
                WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                // getRealSize includes the system bars, unlike the app window's size.
                display.getRealSize(size);
                Map<String, Object> screenSize = new HashMap<String, Object>();
                returnValue = screenSize;
                screenSize.put("width", size.x);
                screenSize.put("height", size.y);
                break;
            case "launchFeedbackForm":
                // Uses the base context captured in onCreate.
                Intent launchFeedbackIntent = new Intent(baseContext, FeedbackActivity.class);
                launchFeedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchFeedbackIntent);
                break;
            default:
                Log.e("TalbetoApp", "Method " + call.method + " not found");
                result.notImplemented();
                return;
        }
        result.success(returnValue);
    }

    /**
     * Scans the enabled input methods and returns true on the first whose service class matches;
     * an empty list gives false.
     */
    public final Boolean isImeEnabled() {
        InputMethodManager imeManager =
                (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imeList = imeManager.getEnabledInputMethodList();

        // Matches on the fully qualified service class name. Renaming or moving TalbetoService
        // would make this always return false.
        for (InputMethodInfo ime : imeList) {
            Log.d("TalbetoApp", "Input method info: " + ime.getServiceName());

            if (ime.getServiceName().equals("ai.talbeto.keyboard.TalbetoService")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the current default input method, stored as a flattened component name, and compares
     * its package and class with this app's TalbetoService. A short form such as package/.Class is
     * expanded by unflattenFromString, so it still compares equal.
     */
    public final Boolean isImeSelected() {
        d();
        String currentInputMethodId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        final ComponentName cn =
                ComponentName.unflattenFromString(currentInputMethodId);
        Log.d("TalbetoApp","DEFAULT_INPUT_METHOD: " + cn.flattenToString());
        final ComponentName mycn = new ComponentName(this, TalbetoService.class);
        Log.d("TalbetoApp","My method: " + mycn.flattenToString());
        if (mycn.equals(cn))
            return true;
        else
            return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e();

        // Captured here for message 9001 and for launchFeedbackForm.
        baseContext = getBaseContext();
        pendingIntent = new Intent(baseContext, MainActivity.class);
        // NEW_TASK is needed because message 9001 starts it from a base context rather than from
        // this activity.
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Subscribe
    public void onSettingsUpdatedEvent(
            SettingsUpdatedEvent settings){
        syncChannel.invokeMethod("synchronizeSettings", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register `this` in order to listen to EventBus

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Events posted while the activity is stopped never reach it.
        super.onStop();
        // Unregister `this` from EventBus

        EventBus.getDefault().unregister(this);
    }
}
