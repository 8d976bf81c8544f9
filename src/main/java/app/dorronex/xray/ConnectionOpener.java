package app.dorronex.xray;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens URL connections on a network. Kind 0, the only one: target is that android.net.Network.
 */
public final class ConnectionOpener {

    public final int kind;

    public final Object target;

    public ConnectionOpener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public URLConnection open(URL url) throws IOException {
        return ((Network) this.target).openConnection(url);
    }
}
