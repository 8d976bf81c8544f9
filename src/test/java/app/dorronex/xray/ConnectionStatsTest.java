/*
 * Checks the connectionStats answer and the two static parsers that filter what the native side
 * reports. Stats exist only while connected, and a request still in flight when the VPN stops
 * answers null. sanitizeStats and parseTrafficSamples drop entries that break their rules. Once a
 * list exceeds its size limit, they drop the whole list rather than trimming it.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatsTest {

    @Test
    public void statsOnlyWhileConnected() {
        Host host = new Host();
        // While disconnected, the call answers null.
        assertNull(host.call("vpn", "connectionStats", null));
        assertNull(NetworkRecheckTest.connect(host,
                String.format(NetworkRecheckTest.PROFILE, ",\"meta\":{\"rvpnRouteRevision\":\"r7\"}%s")));
        Map<?, ?> stats = (Map<?, ?>) host.call("vpn", "connectionStats", null);
        assertEquals(Set.of("routes", "rxBytes", "txBytes", "epoch", "routeRevision", "sampledMs", "history",
                "loadEvents", "nativeTime"), stats.keySet());
        // Each route reports its tag, tech and byte counts; no traffic has passed, so every count
        // is 0.
        assertEquals(List.of(Map.of("tag", "direct", "tech", "freedom", "rxBytes", 0, "txBytes", 0),
                Map.of("tag", "rvpn-system-dns", "tech", "dns", "rxBytes", 0, "txBytes", 0)), stats.get("routes"));
        assertEquals("r7", stats.get("routeRevision"));
        // Sent before the stop and awaited after it, this request answers null rather than stats.
        Host.Reply late = host.send("vpn", "connectionStats", null);
        host.call("vpn", "stop", null);
        assertNull(host.await(late, 10_000).value);
        host.startServices();
    }

    /**
     * The same item n times, used to reach each list's size limit.
     */
    private static JSONArray times(int n, Object item) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < n; i++) {
            array.put(item);
        }
        return array;
    }

    /**
     * n keys "k0" to "k(n-1)", each set to 0.
     */
    private static JSONObject keys(int n) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < n; i++) {
            object.put("k" + i, 0);
        }
        return object;
    }

    @Test
    public void sanitizeStatsDropsWhatBreaksItsRules() throws Exception {
        // A nativeTime of 0 empties the result, valid lastRx entry included.
        assertEquals(Map.of(), XrayVpnController.sanitizeStats(new JSONObject("{\"nativeTime\":0,\"lastRx\":{\"a\":0}}")));
        // With nativeTime 100, lastRx keeps only non-negative numbers no later than nativeTime,
        // under tags without spaces. Numbers come back as Long, and a missing hourly tag becomes
        // "". A tag with a space drops an hourly row but only strips the tag from a route event.
        // Phase "other", seq 0, at -1, a missing field and any non-object are dropped.
        assertEquals(Map.of("nativeTime", 100L,
                "lastRx", Map.of("ok", 100L),
                "hourly", List.of(Map.of("tag", "", "hour", 0L, "rx", 1L, "tx", 2L)),
                "routeEvents", List.of(Map.of("phase", "first_data", "at", 0L, "seq", 1L, "tag", "a"),
                        Map.of("phase", "route_switched", "at", 5L, "seq", 2L))),
                XrayVpnController.sanitizeStats(new JSONObject("""
                {"nativeTime":100,
                 "lastRx":{"ok":100,"late":101,"neg":-1,"bad tag":5,"text":"x"},
                 "hourly":[{"hour":0,"rx":1,"tx":2},{"tag":"a b","hour":0,"rx":1,"tx":2},{"hour":-1,"rx":1,"tx":2},
                   {"hour":0,"rx":1},7],
                 "routeEvents":[{"phase":"first_data","seq":1,"at":0,"tag":"a"},{"phase":"route_switched","seq":2,"at":5,"tag":"a b"},
                   {"phase":"other","seq":1,"at":0},{"phase":"first_data","seq":0,"at":0},{"phase":"first_data","seq":1,"at":-1},7]}
                """)));
        JSONObject hour = new JSONObject("{\"hour\":0,\"rx\":0,\"tx\":0}");
        JSONObject event = new JSONObject("{\"phase\":\"first_data\",\"seq\":1,\"at\":0}");
        Map<?, ?> full = XrayVpnController.sanitizeStats(new JSONObject().put("nativeTime", 1)
                .put("lastRx", keys(256)).put("hourly", times(2048, hour)).put("routeEvents", times(128, event)));
        // 256, 2048 and 128 are the largest sizes kept in full.
        assertEquals(256, ((Map<?, ?>) full.get("lastRx")).size());
        assertEquals(2048, ((List<?>) full.get("hourly")).size());
        assertEquals(128, ((List<?>) full.get("routeEvents")).size());
        // One more in each drops those fields entirely, leaving only nativeTime.
        assertEquals(Map.of("nativeTime", 1L), XrayVpnController.sanitizeStats(new JSONObject().put("nativeTime", 1)
                .put("lastRx", keys(257)).put("hourly", times(2049, hour)).put("routeEvents", times(129, event))));
    }

    @Test
    public void parseTrafficSamplesKeepsUpTo61WholeSamples() throws Exception {
        JSONObject sample = new JSONObject("{\"atMs\":1,\"rxBytes\":2,\"txBytes\":3}");
        // null gives an empty list.
        assertEquals(List.of(), XrayVpnController.parseTrafficSamples(null));
        assertEquals(61, XrayVpnController.parseTrafficSamples(times(61, sample)).size());
        // 62 samples give an empty list, not the first 61.
        assertEquals(List.of(), XrayVpnController.parseTrafficSamples(times(62, sample)));
        // A negative rxBytes, a missing txBytes or a non-object drops that entry alone; values
        // come back as Long.
        assertEquals(List.of(Map.of("atMs", 1L, "rxBytes", 2L, "txBytes", 3L)), XrayVpnController.parseTrafficSamples(
                new JSONArray("[{\"atMs\":1,\"rxBytes\":2,\"txBytes\":3},{\"atMs\":1,\"rxBytes\":-2,\"txBytes\":3},"
                        + "{\"atMs\":1,\"rxBytes\":2},4]")));
    }
}
