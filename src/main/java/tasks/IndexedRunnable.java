package tasks;

import app.dorronex.lite.AutoVpnService;

import app.dorronex.xray.VpnControl;

/**
 * Runs the action chosen by index on target. 5: the start timeout of AutoVpnService, which stops
 * the service when by then nothing is pending and it is not connected.
 */
public final class IndexedRunnable implements Runnable {

    public final int index;
    public final Object target;

    public IndexedRunnable(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (index) {
            case 5:
                if (AutoVpnService.instance == target && AutoVpnService.pendingConnection == null
                        && !"connected".equals(AutoVpnService.connectionState)) {
                    VpnControl.stop(null);
                }
                return;
        }
    }
}
