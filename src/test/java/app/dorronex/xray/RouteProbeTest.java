/*
 * Tests probeRoutes and cancelProbes on the vpn channel. Each requested tag is probed through the
 * profile's outbound of that tag, here socks outbounds on loopback ports, and one result map per
 * tag is answered in request order. Requests outside the limits, and probes ended by a cancel,
 * answer an empty list rather than an error.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class RouteProbeTest {

    private static String profile(int portA, int portB) {
        return ("{\"outbounds\":[{\"tag\":\"a\",\"protocol\":\"socks\",\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":A}]}},"
                + "{\"tag\":\"b\",\"protocol\":\"socks\",\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":B}]}}]}")
                .replace("A", "" + portA).replace("B", "" + portB);
    }

    private static Map<String, Object> probe(String profile, List<String> tags) {
        return Map.of("profile", profile, "tags", tags);
    }

    @Test
    public void probesAListeningAndAClosedRoute() throws IOException {
        Host host = new Host();
        int closed;
        // Binding and then closing a socket yields a port that is free and so refuses connections.
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // a is probed against a listening port and b against the closed one.
            List<?> results = (List<?>) host.call("vpn", "probeRoutes", probe(profile(open.getLocalPort(), closed), List.of("a", "b")));
            assertEquals(2, results.size());
            Map<?, ?> a = (Map<?, ?>) results.get(0);
            Map<?, ?> b = (Map<?, ?>) results.get(1);
            assertEquals(List.of("a", true, "b", false), List.of(a.get("tag"), a.get("ok"), b.get("tag"), b.get("ok")));
            for (Map<?, ?> r : List.of(a, b)) {
                // The timing and size fields are present in the failed result too, not only in the
                // successful one.
                assertTrue(r.keySet().containsAll(List.of("ms", "bytes", "transferMs", "sampledAt")));
            }
        }
    }

    @Test
    public void probesOutsideTheLimitsAnswerAnEmptyList() {
        Host host = new Host();
        String p = profile(1, 1);
        // An empty tag list, a duplicate tag, a blank tag, a 257-character tag and an empty
        // profile each answer an empty list; a 256-character tag is still accepted.
        for (Map<String, Object> args : List.of(probe(p, List.of()), probe(p, List.of("a", "b", "a")), probe(p, List.of(" ")),
                probe(p, List.of("a".repeat(257))), probe("", List.of("a")))) {
            assertEquals(List.of(), host.call("vpn", "probeRoutes", args));
        }
        assertEquals(1, ((List<?>) host.call("vpn", "probeRoutes", probe(p, List.of("a".repeat(256))))).size());
    }

    @Test
    public void cancelEndsARunningProbeWithAnEmptyList() throws IOException {
        Host host = new Host();
        // A cancel with no probe running completes at once with null.
        Host.Reply idle = host.send("vpn", "cancelProbes", null);
        assertTrue(idle.done);
        assertNull(idle.value);
        List<Socket> queued = new ArrayList<>();
        // A backlog of 1 with no one accepting, so queued connects pile up.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            try {
                while (true) { // fills the accept queue: a later connect hangs
                    Socket s = new Socket();
                    queued.add(s);
                    // With a 200 ms timeout, the loop ends at the first connect that can no longer
                    // be queued.
                    s.connect(full.getLocalSocketAddress(), 200);
                }
            } catch (SocketTimeoutException expected) {
            }
            Map<String, Object> args = probe(profile(full.getLocalPort(), full.getLocalPort()), List.of("a", "b"));
            long start = System.nanoTime();
            Host.Reply running = host.send("vpn", "probeRoutes", args);
            // A second probe while one is already running answers an empty list at once.
            assertEquals(List.of(), host.call("vpn", "probeRoutes", args));
            // Both cancels answer null, and the running probe ends with an empty list.
            Host.Reply first = host.send("vpn", "cancelProbes", null);
            Host.Reply second = host.send("vpn", "cancelProbes", null);
            assertEquals(List.of(), host.await(running, 10_000).value);
            host.await(second, 10_000);
            assertTrue(first.done && second.done);
            assertNull(first.value);
            assertNull(second.value);
            assertTrue((System.nanoTime() - start) / 1_000_000 < 2500); // not the probe's own 3 s timeout
        } finally {
            // The queued client sockets are closed in finally, even when an assertion fails.
            for (Socket s : queued) {
                s.close();
            }
        }
    }
}
