package app.dorronex.xray;

import android.support.v4.media.session.a_2;

import app.dorronex.lite.AutoVpnService;

import kotlin.jvm.functions.Function0;

/**
 * Returns true only while stopToken still equals the captured session and a_2.D() returns false.
 */
public final class SessionCheck implements Function0 {

    public final long sessionId;

    public SessionCheck(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke() {
        long sessionId = this.sessionId;
        return AutoVpnService.stopToken == sessionId && !a_2.D();
    }
}
