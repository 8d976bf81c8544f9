/*
 * Completes a Flutter MethodChannel.Result with success(null) when invoked. Both modes behave
 * identically, so the mode value does not change the reply.
 */
package app.dorronex.xray;

import app.dorronex.lite.MainActivity;

import kotlin.Unit;

public final class ServiceStopHandler implements kotlin.jvm.functions.Function0 {
    public final io.flutter.plugin.common.MethodChannel.Result sink;
    public final int mode;

    public ServiceStopHandler(io.flutter.plugin.common.MethodChannel.Result sink, int mode) {
        this.mode = mode;
        this.sink = sink;
    }

    @Override
    public final Object invoke() {
        io.flutter.plugin.common.MethodChannel.Result channelHandler = this.sink;
        switch (this.mode) {
            case 0: {
                int marker = MainActivity.stable;
                channelHandler.success(null);
                return Unit.INSTANCE;
            }
            // Every mode other than 0 lands here, with the same reply as mode 0.
            default: {
                int marker = MainActivity.stable;
                channelHandler.success(null);
                return Unit.INSTANCE;
            }
        }
    }
}
