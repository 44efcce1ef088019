// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs an engine's Dart code and carries the messages between it and Java. No Dart VM runs here,
 * so the Dart side is played by whoever holds the executor: it calls Java's handlers through
 * callFromDart and reads what Java sent it from getSentToDart.
 */
public class DartExecutor {
    /** A Dart function to run, in the app bundle found at pathToBundle. */
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    /** A method call that Java sent to Dart on a channel. */
    public static class SentCall {
        public final String channel;
        public final MethodCall call;

        SentCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call.method + "(" + call.arguments + ")";
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<SentCall> sentToDart = new ArrayList<>();
    private DartEntrypoint entrypoint;

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** An isolate runs one entrypoint: a second one is refused. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        // Flutter's executor logs a warning and ignores a second entrypoint; this stub throws.
        if (entrypoint != null) {
            throw new IllegalStateException("Dart is already running " + entrypoint.dartEntrypointFunctionName);
        }
        entrypoint = dartEntrypoint;
    }

    /** The engine is destroyed: its Dart code stops running. */
    public void onDetachedFromJNI() {
        entrypoint = null;
    }

    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    /**
     * Flutter's executor takes binary message handlers; this stub keeps method-call handlers by
     * channel name.
     */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call) {
        sentToDart.add(new SentCall(channel, call));
    }

    /** Every call that Java sent to Dart, oldest first. */
    public List<SentCall> getSentToDart() {
        return Collections.unmodifiableList(sentToDart);
    }

    /** Dart calls Java: a channel with no handler answers notImplemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (entrypoint == null) {
            throw new IllegalStateException("Dart is not running");
        }
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
