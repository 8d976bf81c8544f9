// Stands in for the device's tun (VpnService.Builder): Robolectric throws on the String address,
// route and DNS forms (no InetAddress.parseNumericAddress) and establish() gives null. Not part of the app.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The String forms go to the real InetAddress forms; establish() hands out one end of a pipe, whose
 * other end stays open as long as the handed-out end is referenced.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final Map<ParcelFileDescriptor, ParcelFileDescriptor> PEERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(literal(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(literal(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(literal(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        PEERS.put(pipe[0], pipe[1]);
        return pipe[0];
    }

    // The callers pass literals, which the JVM parses without a lookup.
    private static InetAddress literal(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
