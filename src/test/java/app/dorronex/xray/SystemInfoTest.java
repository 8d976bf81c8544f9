/*
 * Checks three vpn channel calls that read or act on the device. systemLanguageCode gives the
 * device language. isTelevision is true when the UI mode is television or the leanback feature is
 * present. connectionHaptic performs a confirm or reject haptic on the activity's decor view.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.view.HapticFeedbackConstants;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    @Test
    public void systemLanguageCodeIsTheDeviceLanguage() {
        // The qualifiers are set before Host is made, so the channel sees the ru locale.
        RuntimeEnvironment.setQualifiers("+ru");
        Host host = new Host();
        assertEquals("ru", host.call("vpn", "systemLanguageCode", null));
    }

    @Test
    public void isTelevisionByUiModeOrLeanback() {
        Host host = new Host();
        assertEquals(false, host.call("vpn", "isTelevision", null));
        UiModeManager ui = host.activity.getSystemService(UiModeManager.class);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, host.call("vpn", "isTelevision", null));
        // The UI mode goes back to normal so that the next true can only come from the leanback
        // feature.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(host.activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
        assertEquals(true, host.call("vpn", "isTelevision", null));
    }

    @Test
    public void connectionHapticConfirmsOrRejects() {
        Host host = new Host();
        View decor = host.activity.getWindow().getDecorView();
        // "connected" gives CONFIRM and "disconnected" gives REJECT.
        assertNull(host.call("vpn", "connectionHaptic", "connected"));
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(decor).lastHapticFeedbackPerformed());
        assertNull(host.call("vpn", "connectionHaptic", "disconnected"));
        assertEquals(HapticFeedbackConstants.REJECT, shadowOf(decor).lastHapticFeedbackPerformed());
    }
}
