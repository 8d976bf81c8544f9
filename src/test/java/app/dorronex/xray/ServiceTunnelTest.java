/*
 * Tests the vpn channel's service tunnel. serviceTunnelStart runs a core config whose inbound
 * listens on a loopback port until serviceTunnelStop. A refused start fails with a
 * FlutterException whose code names the kind of failure. serviceTunnelActive stores the given port
 * in CoreServiceHolder.state, or 0 when the port is out of range.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.plugin.common.FlutterException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ServiceTunnelTest {

    private static String config(int port, String protocol) {
        return "{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":\"" + protocol
                + "\"}],\"outbounds\":[{\"protocol\":\"freedom\"}]}";
    }

    private static ServerSocket bind(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    @Test
    public void tunnelListensUntilStopped() throws IOException {
        Host host = new Host();
        int port;
        // Binding and closing a socket here finds a free port for the tunnel.
        try (ServerSocket s = bind(0)) {
            port = s.getLocalPort();
        }
        assertNull(host.call("vpn", "serviceTunnelStart", Map.of("config", config(port, "socks"))));
        // The connect succeeds only while the tunnel is listening.
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        assertNull(host.call("vpn", "serviceTunnelStop", null));
        // Binding again succeeds only if the stop released the port.
        bind(port).close();
    }

    private static void assertRefused(Host host, String kind, String config) {
        assertEquals(kind, ((FlutterException) host.call("vpn", "serviceTunnelStart", Map.of("config", config))).code);
    }

    @Test
    public void refusedStartsNameTheirKind() throws IOException {
        Host host = new Host();
        try (ServerSocket held = bind(0)) {
            assertRefused(host, "port", config(held.getLocalPort(), "socks"));
        }
        // A tun inbound is refused as unsupported, "[]" as core, and an empty or 524 289-character
        // config as config.
        assertRefused(host, "unsupported", config(20808, "tun"));
        assertRefused(host, "core", "[]");
        assertRefused(host, "config", "");
        assertRefused(host, "config", "x".repeat(524289));
    }

    @Test
    public void activePortOutsideTheRangeIsStoredAsZero() {
        Host host = new Host();
        // Pairs of given port and stored state: 1024 through 65535 are kept, while 1023 and 65536
        // become 0.
        int[][] cases = {{20808, 20808}, {1023, 0}, {65535, 65535}, {65536, 0}, {1024, 1024}};
        for (int[] c : cases) {
            assertNull(host.call("vpn", "serviceTunnelActive", Map.of("port", c[0])));
            assertEquals(c[1], CoreServiceHolder.state);
        }
    }
}
