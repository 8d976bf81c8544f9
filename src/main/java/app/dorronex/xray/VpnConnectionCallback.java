/*
 * Flutter reply handler for the physicalNetworkChanged call. Only a success value of exactly
 * Boolean true ends handling. Any other success value, an error or notImplemented schedules a
 * retry for the captured session through AutoVpnService.scheduleRetry.
 */
package app.dorronex.xray;

import app.dorronex.lite.AutoVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class VpnConnectionCallback implements io.flutter.plugin.common.MethodChannel.Result {

    public final AutoVpnService service;
    public final long sessionId;

    public VpnConnectionCallback(AutoVpnService service, long sessionId) {
        this.service = service;
        this.sessionId = sessionId;
    }

    @Override
    public void success(Object result) {
        if (Boolean.TRUE.equals(result)) return;
        notImplemented();
    }

    @Override
    public void error(String code, String message, Object details) {
        Intrinsics.checkNotNullParameter(code, "code");
        AutoVpnService.scheduleRetry(service, sessionId);
    }

    @Override
    public void notImplemented() {
        AutoVpnService.scheduleRetry(service, sessionId);
    }
}
