/*
 * Main-thread step that finishes a start attempt by answering the pending Flutter result. It acts
 * only while the service, the stop token and the pending connection all still match what was
 * captured. A late outcome for a superseded attempt is therefore dropped without a reply.
 */
package app.dorronex.xray;

import app.dorronex.lite.AutoVpnService;

public final class StartResultTask implements Runnable {

    public final AutoVpnService service;
    public final long sessionId;
    public final StartResult result;
    public final boolean started;
    public final boolean reused;
    public final String network;

    public StartResultTask(
            AutoVpnService service,
            long sessionId,
            StartResult result,
            boolean started,
            boolean reused,
            String network) {
        this.service = service;
        this.sessionId = sessionId;
        this.result = result;
        this.started = started;
        this.reused = reused;
        this.network = network;
    }

    @Override
    public final void run() {
        AutoVpnService service = this.service;
        long sessionId = this.sessionId;
        StartResult result = this.result;
        boolean started = this.started;
        boolean reused = this.reused;
        String network = this.network;
        if (AutoVpnService.instance == service && AutoVpnService.stopToken == sessionId && AutoVpnService.pendingConnection == result) {
            // Expiry takes priority over the outcome: the VPN is stopped and result gets no answer
            // here.
            if (VpnControl.isExpired()) {
                VpnControl.stop(null);
                return;
            }
            AutoVpnService.pendingConnection = null;
            // Success needs both a completed start call and a reused tunnel. A start call that
            // completed without a tunnel falls through to the failure reply, which stops the VPN.
            if (started && reused) {
                service.lease = network;
                // The network is recorded as the lease first, then rejected with error code
                // network if the service does not allow it.
                if (!service.isNetworkAllowed(network)) {
                    result.result.error("network", "Мобильная сеть изменилась", null);
                    VpnControl.stop(null);
                    return;
                }
                VpnControl.setState("connected");
                result.result.success(null);
                return;
            }
            result.result.error("vpn", reused ? "Сохранено прежнее подключение." : "Не удалось запустить Авто-режим.", null);
            if (reused) VpnControl.setState("connected"); else service.stopVpn();
        }
    }
}
