/*
 * Covers the vpn channel's start, stop and updateExpiry calls against the service under
 * Robolectric. connect and awaitStop are shared with other tests: connect presets consent and
 * waits for the start's answer, while awaitStop polls until the service is gone. A start answers
 * null on success and a FlutterException otherwise, whose code names the failure; assertError
 * checks either kind of answer against an expected code.
 */
package app.dorronex.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import io.flutter.plugin.common.FlutterException;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {

    /**
     * Loopback DNS, vless and no lease: the profile these tests expect to connect.
     */
    static final String PROFILE = profile("127.0.0.1", "vless", null);

    static String profile(String dns, String protocol, String lease) {
        return "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"" + protocol + "\",\"settings\":{\"vnext\":"
                + "[{\"address\":\"127.0.0.1\",\"port\":1}]}}],\"routing\":{\"rules\":[{\"type\":\"field\","
                + "\"outboundTag\":\"proxy\"}]},\"dns\":{\"servers\":[\"" + dns + "\"]},"
                + "\"inbounds\":[{\"port\":10808,\"protocol\":\"socks\"}]"
                + (lease == null ? "" : ",\"meta\":{\"rvpnMobileLease\":\"" + lease + "\"}") + "}";
    }

    /** Starts profile with consent already given and Android running the service; the start's answer. */
    static Object connect(Host host, String profile, long expiresAt) {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen appears.
        ShadowVpnService.setPrepareResult(null);
        Host.Reply r = host.send("vpn", "start", Map.of("profile", profile, "expiresAt", expiresAt));
        // Runs the service start that the request queued before waiting on the answer.
        host.startServices();
        return host.await(r, 10_000).value;
    }

    /** Runs the app and Android's part until the VPN is disconnected and its service gone. */
    static void awaitStop(Host host) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, running Host's pending service work
        // each round. The final call and the assertions then fail the test if the VPN never
        // stopped.
        for (int i = 0; i < 500 && !"disconnected".equals(host.call("vpn", "status", null)); i++) {
            Thread.sleep(10);
            host.startServices();
        }
        host.startServices();
        assertEquals("disconnected", host.call("vpn", "status", null));
        assertTrue(host.notifications().isEmpty());
        assertNull(host.waitingOn());
    }

    static void assertError(String code, Object reply) {
        // A reply that is not an exception, such as null, is compared as it is, so a success where
        // an error was expected fails and shows the reply.
        assertEquals(code, reply instanceof FlutterException e ? e.code : reply);
    }

    private static Notification notification(Host host) {
        // Picks the notification with id 604, the one whose texts these tests read. orElseThrow
        // fails the test if it is absent.
        return host.notifications().stream().filter(n -> n.getId() == 604).findFirst().orElseThrow().getNotification();
    }

    @Test
    public void connectsThroughConsentAndStops() throws Exception {
        Host host = new Host();
        // Consent is not preset here, so the start waits on the consent screen while status reads
        // "connecting".
        Host.Reply r = host.await(host.send("vpn", "start", Map.of("profile", PROFILE, "expiresAt", 0)), 10_000);
        assertEquals("consent screen", host.waitingOn());
        assertEquals("connecting", host.call("vpn", "status", null));
        host.answerConsent(true);
        host.startServices();
        assertNull(host.await(r, 10_000).value);
        assertEquals("connected", host.call("vpn", "status", null));
        Notification n = notification(host);
        assertEquals("Auto VPN", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Auto mode", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Disconnect", n.actions[0].title.toString());

        // The running config differs from the profile. The socks inbound gives way to a single tun
        // inbound, a system-DNS rule is put before the profile's own rule, and a dns outbound is
        // appended last. Logging is off, and env carries the tun descriptor and an asset directory
        // holding geosite.dat.
        JSONObject config = new JSONObject(LibXray.runningConfig());
        JSONArray inbounds = config.getJSONArray("inbounds");
        assertEquals(1, inbounds.length());
        assertEquals("tun", inbounds.getJSONObject(0).getString("protocol"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals(2, rules.length());
        assertEquals("rvpn-system-dns", rules.getJSONObject(0).getString("outboundTag"));
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject dns = outbounds.getJSONObject(outbounds.length() - 1);
        assertEquals("rvpn-system-dns/dns", dns.getString("tag") + "/" + dns.getString("protocol"));
        assertEquals("none", config.getJSONObject("log").getString("loglevel"));
        JSONObject env = config.getJSONObject("env");
        assertTrue(env.getString("xray.tun.fd").matches("\\d+"));
        assertTrue(new File(env.getString("xray.location.asset"), "geosite.dat").length() > 0);

        assertNull(host.call("vpn", "stop", null));
        host.startServices();
        assertEquals("disconnected", host.call("vpn", "status", null));
        // Stopping clears the running config and removes the notification.
        assertNull(LibXray.runningConfig());
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void refusesBadArgumentsWithoutStarting() {
        Host host = new Host();
        // A blank profile and a negative expiresAt are both refused with code "profile".
        assertError("profile", host.call("vpn", "start", Map.of("profile", " ", "expiresAt", 0)));
        assertError("profile", host.call("vpn", "start", Map.of("profile", PROFILE, "expiresAt", -1)));
        // 9223372036854776 is one more than Long.MAX_VALUE / 1000 (9223372036854775), so this
        // value times 1000 would exceed Long.MAX_VALUE; it is refused with "expiry".
        assertError("expiry", host.call("vpn", "updateExpiry", Map.of("expiresAt", 9223372036854776L)));
        // With onlyIfConnected set and no connection, the start answers null and does nothing.
        assertNull(host.call("vpn", "start", Map.of("profile", PROFILE, "expiresAt", 0, "onlyIfConnected", true)));
        assertNull(host.waitingOn());
        assertEquals("disconnected", host.call("vpn", "status", null));
    }

    @Test
    public void refusedStartsStopTheService() throws Exception {
        Host host = new Host();
        // Each refused start must leave no service, notification or consent screen behind. A lease
        // of "any" fails with "network"; a hostname DNS server or an unknown protocol fails with
        // "vpn".
        assertError("network", connect(host, profile("127.0.0.1", "vless", "any"), 0));
        awaitStop(host);
        assertError("vpn", connect(host, profile("dns.google", "vless", null), 0));
        awaitStop(host);
        assertError("vpn", connect(host, profile("127.0.0.1", "bogus", null), 0));
        awaitStop(host);
    }

    @Test
    public void consentCancelledOrStoppedAnswersTheCaller() {
        Host host = new Host();
        Map<String, Object> args = Map.of("profile", PROFILE, "expiresAt", 0);
        Host.Reply first = host.await(host.send("vpn", "start", args), 10_000);
        // While the first start waits for consent, a second one is refused as "busy".
        assertError("busy", host.call("vpn", "start", args));
        host.answerConsent(false);
        assertError("permission", first.value);

        Host.Reply second = host.await(host.send("vpn", "start", args), 10_000);
        assertEquals("consent screen", host.waitingOn());
        // Stopping with the consent screen open answers the pending start with "cancelled", and a
        // grant given afterwards starts nothing.
        assertNull(host.call("vpn", "stop", null));
        assertError("cancelled", second.value);
        host.answerConsent(true);
        assertNull(host.waitingOn());
        assertEquals("disconnected", host.call("vpn", "status", null));
    }

    @Test
    public void expiryEndsTheConnection() throws Exception {
        Host host = new Host();
        // expiresAt is in epoch seconds, here two seconds ahead. After sleeping until then, the
        // main looper is advanced 5 s so the expiry can fire.
        long expiresAt = System.currentTimeMillis() / 1000 + 2;
        assertNull(connect(host, PROFILE, expiresAt));
        Thread.sleep(expiresAt * 1000 - System.currentTimeMillis());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(5));
        awaitStop(host);

        assertNull(connect(host, PROFILE, 0));
        assertError("expiry", host.call("vpn", "updateExpiry", Map.of("expiresAt", -1)));
        // An expiry of 1, one second past the epoch, is already over: it is accepted and ends the
        // connection, while -1 is refused.
        assertNull(host.call("vpn", "updateExpiry", Map.of("expiresAt", 1)));
        awaitStop(host);
    }

    @Test
    public void notificationFollowsDeviceLanguage() throws Exception {
        RuntimeEnvironment.setQualifiers("+ru");
        Host host = new Host();
        assertNull(connect(host, PROFILE, 0));
        assertEquals("Авто-режим", notification(host).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Connecting again while connected gives a notification in the new language.
        RuntimeEnvironment.setQualifiers("+zh");
        assertNull(connect(host, PROFILE, 0));
        assertEquals("自动模式", notification(host).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Taps the notification's action by its title in the current language, which ends the
        // connection.
        host.tapNotification(604, "断开");
        awaitStop(host);
    }
}
