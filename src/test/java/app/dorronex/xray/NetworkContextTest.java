/*
 * Checks the network descriptions sent over the vpn channel. networkContext describes the active
 * network, and containerNetworkContext describes the single physical network under a VPN.
 * Identities are SHA-256 hashes of identifying details. Both calls fall back to a short offline
 * map when there is nothing to describe, and containerNetworkContext also does so when there is
 * more than one candidate. QuickTileHelper.containerGeneration is static and counts changes of
 * that physical network.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** "networkContext" and "containerNetworkContext" on the vpn channel. */
@RunWith(RobolectricTestRunner.class)
public class NetworkContextTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkContextDescribesValidatedWifi() throws Exception {
        Host host = new Host();
        Network wifi = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        // Read first because the counter is static and may carry over from earlier tests;
        // networkContext must leave it unchanged.
        long before = QuickTileHelper.containerGeneration;
        Map<?, ?> context = (Map<?, ?>) host.call("vpn", "networkContext", null);
        // Host's wifi: wlan0, 10.1.<id>.2/24, gateway 10.1.<id>.1, no saved network id.
        int id = (int) (wifi.getNetworkHandle() >>> 32);
        String fingerprint = "wifi|wlan0||10.1." + id + ".1|0a01" + String.format("%02x", id) + "00/24";
        // Plain wifi has no container, so containerIdentity is empty; the generation is the
        // network handle as text.
        assertEquals(Map.of("transport", "wifi", "identity", sha256(fingerprint),
                "generation", String.valueOf(wifi.getNetworkHandle()), "country", "", "containerIdentity", "",
                "containerGeneration", (int) before, "vpn", false, "online", true), context);
        assertEquals(before, QuickTileHelper.containerGeneration);
    }

    @Test
    public void cellularTakesCountryAndOperatorFromTelephonyAndNoNetworkFallsBack() throws Exception {
        Host host = new Host();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("25001");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ru");
        host.network("cellular");
        Map<?, ?> context = (Map<?, ?>) host.call("vpn", "networkContext", null);
        assertEquals("cellular", context.get("transport"));
        // Country comes from the telephony ISO code, and the container identity hashes the
        // transport and the operator.
        assertEquals("ru", context.get("country"));
        assertEquals(sha256("cellular|25001"), context.get("containerIdentity"));

        host.network("none");
        // With no network, the map shrinks to these four keys.
        assertEquals(Map.of("online", false, "vpn", false, "transport", "other",
                        "containerGeneration", (int) QuickTileHelper.containerGeneration),
                host.call("vpn", "networkContext", null));
    }

    @Test
    public void containerNetworkContextDescribesTheOnePhysicalNetworkUnderTheVpn() throws Exception {
        Host host = new Host();
        // Sets the boot count that goes into the wifi container identity.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        host.network("vpn,wifi");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = null;
        // The active network is the VPN, so the other network is the wifi underneath.
        for (Network n : cm.getAllNetworks()) {
            if (!n.equals(cm.getActiveNetwork())) {
                wifi = n;
            }
        }
        Map<?, ?> context = (Map<?, ?>) host.call("vpn", "containerNetworkContext", null);
        assertEquals("wifi", context.get("transport"));
        assertEquals(false, context.get("vpn"));
        assertEquals(true, context.get("online"));
        assertEquals(String.valueOf(wifi.getNetworkHandle()), context.get("generation"));
        // Wifi with no saved network id: boot count and link stand for the container.
        assertEquals(sha256("wifi|boot=3|link=" + wifi.getNetworkHandle()), context.get("containerIdentity"));
    }

    @Test
    public void containerGenerationCountsChangesAndAmbiguityFallsBack() {
        Host host = new Host();
        host.network("vpn,wifi");
        long g = generation(host);
        // Asking again on the same network counts no change.
        assertEquals(g, generation(host));
        host.network("vpn,cellular");
        // Moving from wifi to cellular counts one change.
        assertEquals(g + 1, generation(host));
        // No physical network, then two: both the fallback, which counts once.
        host.network("vpn");
        Map<?, ?> none = (Map<?, ?>) host.call("vpn", "containerNetworkContext", null);
        assertEquals(Map.of("online", false, "vpn", false, "transport", "other", "containerGeneration", (int) g + 2), none);
        host.network("vpn,wifi,cellular");
        // Two physical networks give the same fallback without counting again.
        assertEquals(none, host.call("vpn", "containerNetworkContext", null));
        host.network("vpn,wifi");
        // Returning to a single network counts once more, giving g + 3.
        assertEquals(g + 3, generation(host));
    }

    private static long generation(Host host) {
        // The generation comes back as an int, so it is read through Number.
        return ((Number) ((Map<?, ?>) host.call("vpn", "containerNetworkContext", null)).get("containerGeneration")).longValue();
    }

    private static String sha256(String s) throws Exception {
        // Lowercase hex of the SHA-256 digest of the text's UTF-8 bytes, 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
