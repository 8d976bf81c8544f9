/*
 * Exercises the quick-settings tile through Host. A click while disconnected leaves a one-time
 * quick-connect grant, which the app takes over the vpn channel. A click while connected stops the
 * VPN, and "quickPhase" changes only the subtitle.
 */
package app.dorronex.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.service.quicksettings.Tile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class QuickTileTest {

    private static Object take(Host host) {
        return host.call("vpn", "takeQuickConnect", null);
    }

    @Test
    public void clickWhileDisconnectedGrantsOneQuickConnect() {
        Host host = new Host();
        assertEquals(Tile.STATE_INACTIVE, host.tileState().getState());
        host.clickTile();
        // The grant is handed out once; the second take answers false.
        assertEquals(true, take(host));
        assertEquals(false, take(host));

        // Re-delivering the launch intent, or an intent with a forged "rvpn_quick_connect" extra,
        // creates no grant.
        host.controller.newIntent(host.activity.getIntent());
        host.controller.newIntent(new Intent(host.activity, MainActivity.class).putExtra("rvpn_quick_connect", "forged"));
        assertEquals(false, take(host));

        host.clickTile();
        // A grant left untaken through 31 s of main-looper time is gone.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(31));
        assertEquals(false, take(host));

        // With host.dartAnswer set to true, a click leaves nothing to take.
        host.dartAnswer = true;
        host.clickTile();
        assertEquals(false, take(host));
    }

    @Test
    public void clickWhileConnectedDisconnects() throws Exception {
        Host host = new Host();
        assertNull(VpnConnectTest.connect(host, VpnConnectTest.PROFILE, 0));
        assertEquals(Tile.STATE_ACTIVE, host.tileState().getState());
        host.clickTile();
        VpnConnectTest.awaitStop(host);
        assertEquals(Tile.STATE_INACTIVE, host.tileState().getState());
    }

    @Test
    public void quickPhaseShowsOnlyATransition() {
        Host host = new Host();
        assertNull(host.call("vpn", "quickPhase", "connecting"));
        Tile tile = host.tileState();
        // The phase changes the subtitle only; the tile state stays inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Connecting…", tile.getSubtitle());
        host.call("vpn", "quickPhase", "connected");
        assertNull(host.tileState().getSubtitle());
    }
}
