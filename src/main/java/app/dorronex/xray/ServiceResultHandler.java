/*
 * Adapts a Kotlin one-argument callback into a reply on a Flutter MethodChannel.Result, with mode
 * choosing how the argument is read. Mode 0 sends a list of sample maps, mode 1 turns an error
 * kind from ServiceStarter into success or error, and any other mode sends a state map as is. Each
 * invoke replies exactly once on sink.
 */
package app.dorronex.xray;

import app.dorronex.lite.MainActivity;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

public final class ServiceResultHandler implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final io.flutter.plugin.common.MethodChannel.Result sink;

    public ServiceResultHandler(io.flutter.plugin.common.MethodChannel.Result sink, int mode) {
        this.mode = mode;
        this.sink = sink;
    }

    @Override
    public final Object invoke(Object obj) {
        io.flutter.plugin.common.MethodChannel.Result channelHandler = this.sink;
        switch (this.mode) {
            case 0: {
                List<Map<String, Object>> samples = (List) obj;
                int marker = MainActivity.stable;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(samples, "samples");
                channelHandler.success(samples);
                return Unit.INSTANCE;
            }
            case 1: {
                String error = (String) obj;
                int marker = MainActivity.stable;
                // A null kind means the core started. Otherwise the kind ("port", "unsupported" or
                // "core" from ServiceStarter) becomes the error code, with a fixed message.
                if (error == null) {
                    channelHandler.success(null);
                } else {
                    channelHandler.error(error, "Служебный туннель не запустился", null);
                }
                return Unit.INSTANCE;
            }
            case 2:
            default: {
                Map<String, Object> state = (Map) obj;
                int marker = MainActivity.stable;
                channelHandler.success(state);
                return Unit.INSTANCE;
            }
        }
    }
}
