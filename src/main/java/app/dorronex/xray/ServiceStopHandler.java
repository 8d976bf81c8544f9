package app.dorronex.xray;

import app.dorronex.lite.MainActivity;

import kotlin.Unit;

/**
 * Stop completion. Every mode sends null to the sink, so mode does not change the outcome.
 */
public final class ServiceStopHandler implements u1.a_2 {
    public final L0.e_2 sink;
    public final int mode;

    public ServiceStopHandler(L0.e_2 sink, int mode) {
        this.mode = mode;
        this.sink = sink;
    }

    @Override
    public final Object b() {
        L0.e_2 channelHandler = this.sink;
        switch (this.mode) {
            case 0: {
                int marker = MainActivity.stable;
                channelHandler.b(null);
                return Unit.INSTANCE;
            }
            default: {
                int marker = MainActivity.stable;
                channelHandler.b(null);
                return Unit.INSTANCE;
            }
        }
    }
}
