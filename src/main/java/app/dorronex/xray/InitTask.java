package app.dorronex.xray;

/**
 * Only calls XrayVpnController.runStopCallbacks, so that call can be posted to a handler.
 */
public final class InitTask implements Runnable {

    @Override
    public final void run() {
        XrayVpnController.runStopCallbacks();
    }
}
