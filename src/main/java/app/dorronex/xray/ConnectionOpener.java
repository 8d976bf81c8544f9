package app.dorronex.xray;

/**
 * The network for URL connections. Kind 0, the only one: target is that android.net.Network.
 */
public final class ConnectionOpener {

    public final int kind;

    public final Object target;

    public ConnectionOpener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
