/*
 * Checks that the activity answers on its vpn, notify and photo channels. Known calls get replies,
 * unknown ones get NOT_IMPLEMENTED, and a photo pick leaves Host waiting on the picker.
 */
package app.dorronex.lite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void registersChannelsAndAnswersStatus() {
        Host host = new Host();
        assertEquals("disconnected", host.call("vpn", "status", null));
        assertEquals(Host.NOT_IMPLEMENTED, host.call("vpn", "noSuchMethod", null));
        assertEquals("undetermined", host.call("notify", "permission", null));
        host.await(host.send("photo", "pick", null), 2000);
        assertEquals("photo picker", host.waitingOn());
    }
}
