package app.dorronex.xray;

import app.dorronex.lite.AutoVpnService;

import kotlin.jvm.functions.Function0;

/**
 * Returns true only while stopToken still equals the captured session and VpnControl.isExpired()
 * returns false.
 */
public final class SessionCheck implements Function0 {

    public final long sessionId;

    public SessionCheck(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke() {
        long sessionId = this.sessionId;
        return AutoVpnService.stopToken == sessionId && !VpnControl.isExpired();
    }
}
