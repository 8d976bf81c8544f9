// Stands in for a device network's name lookups (android.net.Network): Robolectric has no
// InetAddress.getAllByNameOnNet, so lookups and Network.openConnection throw. Not part of the app.
package stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** Looks names up through the JVM's resolver (and so -Djdk.net.hosts.file). */
@Implements(Network.class)
public class ShadowJvmNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
