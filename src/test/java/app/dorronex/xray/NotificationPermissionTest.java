/*
 * Checks how the notify channel reports and asks for the notification permission.
 * requestPermission keeps its reply open while the permission screen is up and answers it with the
 * user's choice. A second request in the meantime fails as busy, and a request when the permission
 * is already granted answers at once without a screen. openSettings opens the app's notification
 * settings screen, or fails with code settings when nothing can handle the intent.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.flutter.plugin.common.FlutterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** "permission", "requestPermission" and "openSettings" on the notify channel (API 35). */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestPermissionOpensTheScreenAndAnswersTheGrant() {
        Host host = new Host();
        // Before any request the state is undetermined, which is distinct from denied.
        assertEquals("undetermined", host.call("notify", "permission", null));
        Host.Reply reply = host.await(host.send("notify", "requestPermission", null), 2000);
        assertEquals("permission screen android.permission.POST_NOTIFICATIONS", host.waitingOn());
        host.answerPermission("POST_NOTIFICATIONS", true);
        assertEquals("granted", host.await(reply, 2000).value);
        assertEquals("granted", host.call("notify", "permission", null));
    }

    @Test
    public void deniedAfterAskingBusyWhileOpenAndAllowedAtOnce() {
        Host host = new Host();
        Host.Reply reply = host.await(host.send("notify", "requestPermission", null), 2000);
        // While the first request's screen is open, another request is refused with code busy, and
        // the first one is left untouched.
        assertEquals("busy", ((FlutterException) host.call("notify", "requestPermission", null)).code);
        host.answerPermission("POST_NOTIFICATIONS", false);
        assertEquals("denied", host.await(reply, 2000).value);
        // After a refusal, permission reports denied rather than undetermined.
        assertEquals("denied", host.call("notify", "permission", null));

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // When the permission is already granted, the request answers immediately and opens no
        // screen.
        assertEquals("granted", host.call("notify", "requestPermission", null));
        assertNull(host.waitingOn());
    }

    @Test
    public void openSettingsOpensTheAppsNotificationSettings() {
        Host host = new Host();
        assertNull(host.call("notify", "openSettings", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        // The package is passed in the APP_PACKAGE extra so the settings screen opens for this
        // app.
        assertEquals(app.getPackageName(), started.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // No activity resolves the intent: startActivity throws.
        shadowOf(app).checkActivities(true);
        // The failed start comes back as a FlutterException with code settings.
        assertEquals("settings", ((FlutterException) host.call("notify", "openSettings", null)).code);
    }
}
