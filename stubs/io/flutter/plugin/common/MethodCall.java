// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A method name with its arguments, sent on a MethodChannel.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of one key of the arguments, which are then a map; null if there are none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter also accepts JSONObject arguments; here those throw.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
