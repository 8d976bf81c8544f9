/*
 * Runs on the main handler and hands stats to the callback only while AutoVpnService.stopToken
 * still equals sessionId and the connection state is connected. Otherwise the callback gets null.
 * Stats may already be null when collection failed.
 */
package app.dorronex.xray;

import app.dorronex.lite.AutoVpnService;

import java.util.LinkedHashMap;

public final class ResultDeliveryTask implements Runnable {

    public final ServiceResultHandler callback;
    public final long sessionId;
    public final LinkedHashMap stats;

    public ResultDeliveryTask(ServiceResultHandler callback, long sessionId, LinkedHashMap stats) {
        this.callback = callback;
        this.sessionId = sessionId;
        this.stats = stats;
    }

    @Override
    public final void run() {
        ServiceResultHandler callback = this.callback;
        long sessionId = this.sessionId;
        LinkedHashMap stats = this.stats;
        callback.invoke(sessionId != AutoVpnService.stopToken || !"connected".equals(AutoVpnService.connectionState) ?
                null : stats);
    }
}
