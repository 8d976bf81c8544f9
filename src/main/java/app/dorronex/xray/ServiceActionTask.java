/*
 * Runnable posted to carry out one AutoVpnService action chosen by an integer code. Codes 0, 1 and
 * 4 act only while the service is still AutoVpnService.instance, so a task queued for a replaced
 * service does nothing. The default code stops the controller and then posts code 1, so the
 * foreground service is stopped and state is reset on a later handler turn.
 */
package app.dorronex.xray;

import app.dorronex.lite.AutoVpnService;

public final class ServiceActionTask implements Runnable {

    public final int action;
    public final AutoVpnService service;

    public ServiceActionTask(AutoVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        AutoVpnService service = this.service;
        switch (action) {
            case 0:
                if (AutoVpnService.instance == service) VpnControl.stop(null);
                return;
            case 1:
                if (AutoVpnService.instance == service) {
                    service.stopForeground(true);
                    service.stopSelf();
                    AutoVpnService.resetState();
                }
                return;
            case 2:
                service.scheduleCheck();
                return;
            case 3:
                try {
                    // Errors from stopping are swallowed, so the handler that runs this task keeps
                    // going.
                    XrayVpnController.INSTANCE.stop(service);
                } catch (Throwable ignored) {
                    // a failed stop is ignored
                }
                return;
            case 4:
                // Only a live service that is not stopping and not disconnecting reacts to a
                // network change. While connected with a listener present, the Flutter side is
                // asked first, and VpnConnectionCallback schedules a retry unless the answer is
                // true.
                if (AutoVpnService.instance == service && !service.stopping &&
                        !"disconnecting".equals(AutoVpnService.connectionState)) {
                    final long sessionId = service.checkCount;
                    final io.flutter.plugin.common.MethodChannel eventSink = AutoVpnService.sessionListener;
                    if ("connected".equals(AutoVpnService.connectionState) && eventSink != null) {
                        eventSink.invokeMethod("physicalNetworkChanged", null, new VpnConnectionCallback(service, sessionId));
                    } else {
                        AutoVpnService.scheduleRetry(service, sessionId);
                    }
                }
                return;
            case 5:
                service.handleExpiry();
                return;
            default:
                try {
                    XrayVpnController.INSTANCE.stop(service);
                } catch (Throwable ignored) {
                    // a failed stop is ignored
                }
                service.handler.post(new ServiceActionTask(service, 1));
                return;
        }
    }
}
