/*
 * Runnable whose fields mean different things depending on mode. Mode 0 starts the controller for
 * a service and profile under a SessionCheck guard, logs any failure, and then posts a
 * StartResultTask to the service handler. Any other mode is the main-thread end of ProbeTask: it
 * releases the matching start latch and hands the probe result to the callback.
 */
package app.dorronex.xray;

import android.util.Log;

import app.dorronex.lite.AutoVpnService;

import kotlin.collections.EmptyList;

import java.util.concurrent.CountDownLatch;

public final class VpnStartTask implements Runnable {

    public final int mode;
    public final Object payload;
    public final Object callback;
    public final long sessionId;
    public final Object extra;

    public VpnStartTask(Object payload, Object callback, long sessionId, Object extra, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.callback = callback;
        this.sessionId = sessionId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AutoVpnService service = (AutoVpnService) payload;
                StartResult result = (StartResult) callback;
                long sessionId = this.sessionId;
                String lease = (String) extra;
                boolean ok = false;
                try {
                    // The SessionCheck passed here returns true only while stopToken still equals
                    // sessionId and VpnControl.isExpired() returns false.
                    XrayVpnController.INSTANCE.start(
                            service,
                            result.profile,
                            new SessionCheck(
                                    sessionId
                            )
                    );
                    ok = true;
                } catch (Exception error) {
                    Object categoryError = error instanceof CategoryException ?
                            error : null;
                    // The logged reason is the category of a CategoryException when one is set,
                    // and the exception's simple class name otherwise. For example, an
                    // IllegalStateException is logged as IllegalStateException.
                    if (!((categoryError) instanceof CategoryException) || (categoryError = ((CategoryException) categoryError).category) == null) {
                        categoryError = error.getClass().getSimpleName();
                    }
                    Log.w("RvpnAuto", "start failed: " + XrayVpnController.state + "/" + categoryError);
                } catch (LinkageError ignored) {
                    Log.w("RvpnAuto", "start failed: jni/linkage");
                }
                // Computed even after a failure. It is true when the controller still holds this
                // service with a tun descriptor, and StartResultTask treats that as a kept
                // connection.
                boolean reused = XrayVpnController.vpnService == service &&
                        XrayVpnController.tunDescriptor != null;
                service.handler.post(new StartResultTask(
                        service,
                        sessionId,
                        result,
                        ok,
                        reused,
                        lease
                ));
                return;
            default:
                // Cleared only if no newer latch has replaced it.
                if (XrayVpnController.startLatch == (CountDownLatch) payload) XrayVpnController.startLatch = null;
                long current = XrayVpnController.sequence.get();
                // a result from an outdated sequence is replaced by the empty value
                Object value = this.sessionId == current ? extra : EmptyList.INSTANCE;
                ((ServiceResultHandler) callback).invoke(value);
                return;
        }
    }
}
