/*
 * Drives the VPN through Host on the Robolectric main looper to check how a physical network
 * change is reported: first to the core through LibXray, then, 750 ms later, to the Dart side as a
 * physicalNetworkChanged call that is retried until it is answered with true. Each test connects
 * with PROFILE, changes the network with host.network, moves the clock with advance and counts
 * Dart calls with asks. After each test, disconnect stops the VPN and runs the requested services
 * again, as start does.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dorronex.lite.AutoVpnService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.JSONMethodCodec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import libXray.LibXray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class NetworkRecheckTest {

    /**
     * A format string whose one %s takes extra top-level keys; start fills it with an empty
     * string. The lease test puts a meta block plus a fresh %s there, and start's own format then
     * empties that second %s.
     */
    static final String PROFILE = "{\"outbounds\":[{\"tag\":\"direct\",\"protocol\":\"freedom\"}],\"routing\":{},"
            + "\"dns\":{\"servers\":[\"127.0.0.1\"]},\"inbounds\":[{\"port\":10808,\"protocol\":\"socks\"}]%s}";

    private Host host;

    /** Starts the VPN as the Dart side and Android would; the start's reply, not yet waited for. */
    static Host.Reply start(Host host, String profile) {
        // The reply is returned without waiting for its value: the start may still be held by the
        // consent screen, which is answered just below.
        Host.Reply r = host.await(host.send("vpn", "start", Map.of("profile", String.format(profile, ""), "expiresAt", 0)), 10_000);
        // The consent screen is answered only when the host reports waiting on it, so the same
        // helper works whether or not consent is still needed.
        if ("consent screen".equals(host.waitingOn())) {
            host.answerConsent(true);
        }
        // Runs the services the start requested, so the VPN service itself comes up inside the
        // test.
        host.startServices();
        return r;
    }

    /** start, then the start's answer: null when connected. */
    static Object connect(Host host, String profile) {
        return host.await(start(host, profile), 10_000).value;
    }

    @After
    public void disconnect() {
        if (host != null) {
            host.call("vpn", "stop", null);
            host.startServices();
        }
    }

    /**
     * Moves the main looper's clock forward by ms and runs each task due in that time; this lets
     * the tests cross the 750 ms delay and the retry waits to the exact millisecond.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The count is cumulative over the whole test, so each later check compares against a running
     * total.
     */
    private long asks() {
        return host.dartCalls.stream().filter(c -> c.method().equals("physicalNetworkChanged")).count();
    }

    @Test
    public void changeGoesToTheCoreThenToTheDartSide() throws Exception {
        host = new Host();
        assertNull(connect(host, PROFILE));
        // With true as the Dart answer, the check is settled and no retry follows.
        host.dartAnswer = true;
        // The host starts on wifi, so the core already holds a wifi snapshot before any change.
        assertEquals("wifi", new JSONObject(LibXray.lastPhysicalNetwork()).get("kind"));
        host.network("cellular");
        // The snapshot handed to the core right after the change must agree with the container
        // context the channel reports: same kind, identity and generation.
        Map<?, ?> now = (Map<?, ?>) host.call("vpn", "containerNetworkContext", null);
        JSONObject snapshot = new JSONObject(LibXray.lastPhysicalNetwork());
        assertEquals("cellular", snapshot.get("kind"));
        assertEquals(now.get("identity"), snapshot.get("identity"));
        assertEquals(now.get("generation"), snapshot.get("generation"));
        // The Dart call waits 750 ms after the change: there is none at 749 ms and exactly one at
        // 750 ms.
        advance(749);
        assertEquals(0, asks());
        advance(1);
        assertEquals(1, asks());
        advance(120_000);
        assertEquals(1, asks()); // true ends it
    }

    @Test
    public void unsettledCheckRetriesDoublingUpToAMinuteAndAChangeRestartsAt2s() {
        host = new Host();
        assertNull(connect(host, PROFILE));
        // false, a Flutter error and not-implemented each leave the check unsettled and cause a
        // retry; the loop below cycles through all three.
        Object[] answers = {false, new FlutterException("e", "m", null), Host.NOT_IMPLEMENTED};
        host.dartAnswer = answers[0];
        host.network("cellular");
        advance(750);
        assertEquals(1, asks());
        // Retry waits double from 2 s and stop at 60 s: 2, 4, 8, 16, 32, 60, 60 s. At each step
        // there is no call 1 ms early and one call exactly on time.
        long[] waits = {2000, 4000, 8000, 16000, 32000, 60000, 60000};
        for (int i = 0; i < waits.length; i++) {
            host.dartAnswer = answers[(i + 1) % 3];
            advance(waits[i] - 1);
            assertEquals(i + 1, asks());
            advance(1);
            assertEquals(i + 2, asks());
        }
        // A new change resets the backoff: a call 750 ms later, then the next retry 2 s after that
        // rather than 60 s. The count of 9 is the first call, seven retries and this one.
        host.network("wifi");
        advance(750);
        assertEquals(9, asks());
        advance(1999);
        assertEquals(9, asks());
        advance(1);
        assertEquals(10, asks());
    }

    @Test
    public void lateAnswerToAnOlderCheckIsDropped() {
        host = new Host();
        assertNull(connect(host, PROFILE));
        List<BinaryMessenger.BinaryReply> replies = new ArrayList<>();
        // The Dart side now keeps every reply open, so the test can answer them in the order it
        // chooses.
        host.dart.setDartSide((channel, message, reply) -> replies.add(reply));
        host.network("cellular");
        advance(750);
        host.network("wifi");
        advance(750);
        assertEquals(2, replies.size());
        // The newer check is answered before the older one, both with false. Only the newer answer
        // schedules a retry, so exactly one more call arrives 2 s later.
        replies.get(1).reply(JSONMethodCodec.INSTANCE.encodeSuccessEnvelope(false));
        replies.get(0).reply(JSONMethodCodec.INSTANCE.encodeSuccessEnvelope(false));
        advance(1999);
        assertEquals(2, replies.size());
        advance(1);
        assertEquals(3, replies.size());
    }

    @Test
    public void leaseProfileDisconnectsOnAMoveToWifi() {
        host = new Host();
        host.network("cellular");
        // Started on cellular with the profile's meta rvpnMobileLease key set, the move to wifi
        // stops the service, and no Dart call is made.
        assertNull(connect(host, String.format(PROFILE, ",\"meta\":{\"rvpnMobileLease\":\"any\"}%s")));
        host.network("wifi");
        host.await(new Host.Reply(), 10_000); // until the service stops itself
        host.startServices();
        assertEquals("disconnected", host.call("vpn", "status", null));
        assertEquals(0, asks());
    }

    @Test
    public void noDartCallUntilConnected() throws Exception {
        host = new Host();
        host.dartAnswer = true;
        CountDownLatch gate = new CountDownLatch(1);
        // A task waiting on gate occupies ioExecutor, so the start stays "connecting" until the
        // gate opens.
        XrayVpnController.ioExecutor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }); // holds the start in "connecting"
        Host.Reply r;
        try {
            r = start(host, PROFILE);
            host.network("cellular");
            // Even a minute after the change, no Dart call is made while the VPN is still
            // connecting.
            advance(60_000);
            assertEquals("connecting", AutoVpnService.connectionState);
            assertEquals(0, asks());
        } finally {
            // The finally block opens the gate even when an assertion fails, so ioExecutor is not
            // left blocked for later tests.
            gate.countDown();
        }
        assertNull(host.await(r, 10_000).value);
        // Once connected, the pending change is reported with exactly one call.
        advance(60_000);
        assertEquals(1, asks());
    }
}
