package bridge;

import android.net.VpnService;

import app.dorronex.xray.XrayVpnController;

import libXray.DialerController;
import libXray.ListenerController;

/**
 * The dialer/listener controller the core is given: keeps the core's sockets out of the tunnel by
 * protecting them through the running VpnService.
 */
public final class ControllerHandle implements DialerController, ListenerController {
    public final int kind;

    public ControllerHandle(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean protectFd(long fd) {
        VpnService service = XrayVpnController.vpnService;
        return service != null && service.protect((int) fd);
    }
}
