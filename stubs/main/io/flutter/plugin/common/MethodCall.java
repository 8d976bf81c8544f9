// Stand-in for Flutter's MethodCall (not the real engine).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments (a Map or null when argument(key) is used). */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
