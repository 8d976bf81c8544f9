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
        assertEquals(Host.NOT_IMPLEMENTED, host.call("notify", "noSuchMethod", null));
        assertEquals(Host.NOT_IMPLEMENTED, host.call("photo", "noSuchMethod", null));
    }
}
