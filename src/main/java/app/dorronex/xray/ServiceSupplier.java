package app.dorronex.xray;

import app.dorronex.lite.AutoVpnService;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

/**
 * Action 0 posts a scheduled check to the service handler. Any other action returns an action-0
 * supplier wrapped in a NetworkStateMonitor without running it.
 */
public final class ServiceSupplier implements Function0 {

    public final int action;
    public final AutoVpnService service;

    public ServiceSupplier(AutoVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        AutoVpnService service = this.service;
        switch (action) {
            case 0:
                service.handler.post(new ServiceActionTask(service, 2));
                return Unit.INSTANCE;
            default:
                return new NetworkStateMonitor(service, new ServiceSupplier(service, 0));
        }
    }
}
