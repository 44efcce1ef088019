/*
 * Tests the Dart channels of MainActivity's engine. Each test sets the system state Robolectric
 * keeps (enabled input methods, the default input method setting, display size), plays a Dart call
 * through KeyboardSession.call and checks the answer or the intent the activity started. JUnit
 * builds one instance per test, so every test gets a freshly set up activity and engine, and end
 * tears it down.
 */
package ai.talbeto.keyboard;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * An input method built by hand for a package that has no service behind it, used wherever a
     * keyboard other than TalbetoService must be enabled or selected.
     */
    private final InputMethodInfo other = new InputMethodInfo("com.other", "com.other.Keyboard", "Other", null);

    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    /** TalbetoService as the system finds it among the input methods of the installed apps. */
    private InputMethodInfo keyboard() throws Exception {
        // The manifest must declare exactly one service for the input method intent. Metadata is
        // requested because InputMethodInfo reads the input method's settings from it, which is
        // also why this method throws.
        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        return new InputMethodInfo(activity, services.get(0));
    }

    /**
     * Replaces the whole enabled list on the shadow InputMethodManager, so any method left out
     * counts as disabled.
     */
    private void enable(InputMethodInfo... methods) {
        shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(methods));
    }

    private void select(InputMethodInfo method) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, method.getId());
    }

    private DartExecutor dart() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Fails, naming the method, unless Java answered success, and returns the result for
     * comparison.
     */
    private Object answer(String channel, String method) {
        KeyboardSession.Answer answer = KeyboardSession.call(dart(), channel, method, null);
        assertTrue(method, answer.succeeded);
        return answer.result;
    }

    private void secureSettingChanges() {
        ContentResolver resolver = activity.getContentResolver();
        // Writes nothing to the setting; it only tells observers registered on its URI that it
        // changed.
        resolver.notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_INPUT_METHODS), null);
    }

    @Test
    public void tellsWhetherTheKeyboardIsEnabled() throws Exception {
        enable(other, keyboard());
        assertEquals(true, answer("settings", "isIMSEnabled"));
        enable(other);
        assertEquals(false, answer("settings", "isIMSEnabled"));
    }

    @Test
    public void tellsWhetherTheKeyboardIsSelectedAndOpensThePicker() throws Exception {
        // The answers follow the secure setting at the time of the call, so switching it mid-test
        // flips both answers without rebuilding the activity.
        select(keyboard());
        assertEquals(true, answer("settings", "isIMSSelected"));
        assertEquals(true, answer("settings", "openInputMethodPicker"));
        select(other);
        assertEquals(false, answer("settings", "isIMSSelected"));
        assertEquals(false, answer("settings", "openInputMethodPicker"));
    }

    @Test
    public void opensInputSettingsAndComesBackOnceTheKeyboardIsEnabled() throws Exception {
        // Not yet enabled: the call answers false and opens the system input method settings, and
        // a change signal that leaves the keyboard disabled brings nothing back.
        enable(other);
        assertEquals(false, answer("settings", "openInputSettings"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.getAction());
        secureSettingChanges();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 45 s after the settings screen opened, it stops watching.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        // Past the 45 s window, even a change that does enable the keyboard starts no activity.
        enable(keyboard());
        secureSettingChanges();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Already enabled: the call answers true, still opens the settings and watches anew. The
        // return follows the change signal by 50 ms, absent at 49 ms and present at 50.
        assertEquals(true, answer("settings", "openInputSettings"));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        secureSettingChanges();
        ShadowLooper.idleMainLooper(49, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void answersTheScreenSize() {
        // The expected map holds Integer values, so a size reported as long or under other keys
        // fails the equality.
        Display display = activity.getSystemService(WindowManager.class).getDefaultDisplay();
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2340);
        assertEquals(Map.of("width", 1080, "height", 2340), answer("settings", "getScreenSize"));
    }

    @Test
    public void launchesTheFeedbackForm() {
        assertEquals("main", dart().getEntrypoint().dartEntrypointFunctionName);
        answer("settings", "launchFeedbackForm");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The feedback activity is built from the very intent the app started, so its engine must
        // run the feedback entrypoint from that intent alone.
        ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup();
        assertEquals("feedback", feedback.get().getFlutterEngine().getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        feedback.pause().stop().destroy();
    }

    @Test
    public void synchronizesSettingsWithTheKeyboard() {
        // The session's service has its own engine. A synchronizeSettings call on either engine is
        // forwarded to the other as a call that Java sends to Dart.
        KeyboardSession keyboard = new KeyboardSession();
        assertTrue(KeyboardSession.call(dart(), "settings-synchronization", "synchronizeSettings", null).succeeded);
        assertEquals(1, keyboard.sent("synchronizeSettings").size());

        int before = KeyboardSession.sent(dart(), "synchronizeSettings").size();
        assertTrue(keyboard.call("settings-synchronization", "synchronizeSettings", null).succeeded);
        assertEquals(before + 1, KeyboardSession.sent(dart(), "synchronizeSettings").size());

        // With the app stopped, a keyboard-side call no longer reaches it. The activity is
        // restarted afterwards because end() pauses and stops it again.
        controller.pause().stop();
        keyboard.call("settings-synchronization", "synchronizeSettings", null);
        assertEquals(before + 1, KeyboardSession.sent(dart(), "synchronizeSettings").size());
        keyboard.end();
        controller.start().resume();
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : List.of("settings", "settings-synchronization")) {
            assertTrue(channel, KeyboardSession.call(dart(), channel, "noSuchMethod", Collections.emptyMap()).notImplemented);
        }
    }
}
