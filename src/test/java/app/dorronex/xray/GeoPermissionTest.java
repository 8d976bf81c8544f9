/*
 * Drives the coarse-location flow on the vpn channel. geoPermission reports "undetermined" until
 * the app has asked, then "granted" or "denied". requestGeo opens the system screen and answers
 * when the user responds, refuses a second request while the screen is open, and answers at once
 * if the permission is already held. geoRead answers null without the permission.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.FlutterException;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** "geoPermission", "requestGeo" and "geoRead" on the vpn channel. */
@RunWith(RobolectricTestRunner.class)
public class GeoPermissionTest {

    /**
     * What Host reports while the coarse-location permission screen is open.
     */
    private static final String SCREEN = "permission screen android.permission.ACCESS_COARSE_LOCATION";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestGeoOpensThePermissionScreenAndAnswersTheGrant() {
        Host host = new Host();
        assertEquals("undetermined", host.call("vpn", "geoPermission", null));
        Host.Reply reply = host.await(host.send("vpn", "requestGeo", null), 2000);
        assertEquals(SCREEN, host.waitingOn());
        host.answerPermission("ACCESS_COARSE_LOCATION", true);
        assertEquals("granted", host.await(reply, 2000).value);
        assertEquals("granted", host.call("vpn", "geoPermission", null));
    }

    @Test
    public void deniedAfterAskingBusyWhileOpenAndGrantedAtOnce() {
        Host host = new Host();
        Host.Reply reply = host.await(host.send("vpn", "requestGeo", null), 2000);
        // A second request while the screen is open is refused with code "busy".
        assertEquals("busy", ((FlutterException) host.call("vpn", "requestGeo", null)).code);
        host.answerPermission("ACCESS_COARSE_LOCATION", false);
        assertEquals("denied", host.await(reply, 2000).value);
        assertEquals("denied", host.call("vpn", "geoPermission", null));

        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        // When the permission is already held, it is reported at once and no screen opens.
        assertEquals("granted", host.call("vpn", "requestGeo", null));
        assertNull(host.waitingOn());
    }

    @Test
    public void geoReadGivesLocationOperatorAndTransport() {
        Host host = new Host();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("25001");
        host.network("cellular");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        // The fix is stamped with both the current wall clock and elapsed-realtime clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Without the coarse-location grant, the read answers null even though a location is
        // available.
        assertNull(host.call("vpn", "geoRead", null));

        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        // The operator comes from TelephonyManager and the transport from the active network.
        assertEquals(Map.of("lat", 55.75, "lon", 37.62, "operator", "25001", "transport", "cellular"),
                host.call("vpn", "geoRead", null));
    }
}
