// Stand-in for Flutter's MethodChannel (not the real engine).
package io.flutter.plugin.common;

import callbacks.ChannelHandler;

/** A named channel carrying JSON method calls over a BinaryMessenger. */
public class MethodChannel {

    public final String name;
    /**
     * Fixed to JSON, whereas Flutter's two-argument MethodChannel constructor uses the binary
     * StandardMethodCodec.
     */
    public final JSONMethodCodec codec = JSONMethodCodec.INSTANCE;
    private final BinaryMessenger messenger;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                handler.onMethodCall(codec.decodeMethodCall(message), new ChannelHandler(2, this, reply));
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Object value;
            try {
                // A malformed envelope throws out of this callback, where Flutter's channel
                // catches and logs it.
                value = codec.decodeEnvelope(reply);
            } catch (FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
                return;
            }
            callback.success(value);
        });
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
