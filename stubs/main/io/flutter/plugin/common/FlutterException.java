// Stand-in for Flutter's FlutterException (not the real engine).
package io.flutter.plugin.common;

/** An error envelope received from the other side. */
public class FlutterException extends RuntimeException {

    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
