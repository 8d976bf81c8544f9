// Stands in for the device's tun (VpnService.Builder): Robolectric throws on the String address,
// route and DNS forms (no InetAddress.parseNumericAddress), on addDisallowedApplication (no package
// service binder) and establish() gives null. Not part of the app.
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The String forms go to the real InetAddress forms; apps are checked with the PackageManager;
 * establish() hands out a real descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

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

    // Called by addAllowedApplication/addDisallowedApplication, which keep their own logic.
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    // Robolectric's createPipe is one temporary file opened twice (no OS pipe): end 1 reads and
    // writes, and stays open when end 0 is closed.
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[0].close();
        return pipe[1];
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
