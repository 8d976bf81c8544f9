/*
 * Watches connectivity changes and tells the Xray core about the physical network under any VPN.
 * Every callback funnels into reportPhysicalNetwork, which asks
 * QuickTileHelper.describeActiveNetwork for the network behind the VPN and reduces the result to a
 * small JSON snapshot of kind, identity and generation. Two remembered snapshots split the work.
 * lastSnapshot decides when the listener fires. appliedSnapshot decides when the core is sent a
 * physicalNetwork request, and it advances only after the core reports success.
 */
package app.dorronex.xray;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Map;

import libXray.LibXray;

import org.json.JSONObject;

public final class NetworkStateMonitor extends ConnectivityManager.NetworkCallback {
    public final Context context;
    public final ConnectivityManager connectivityManager;
    public final ServiceSupplier listener;
    /**
     * The most recent snapshot seen. It starts null, so the first report always counts as a
     * change.
     */
    public String lastSnapshot;
    /**
     * The last snapshot the core accepted. It starts empty, and a snapshot's JSON text is never
     * empty, so the first report is always sent; a failed send leaves it unchanged, so the next
     * callback retries.
     */
    public String appliedSnapshot = "";
    public boolean registered;

    public NetworkStateMonitor(Context context, ServiceSupplier listener) {
        this.context = context;
        this.listener = listener;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
    }

    /**
     * Synchronized because the system can deliver the four callbacks below back to back, and both
     * snapshot fields are read and written here.
     */
    public final synchronized void reportPhysicalNetwork() {
        try {
            boolean allowed = true;
            Object describeResult;
            try {
                describeResult = QuickTileHelper.INSTANCE.describeActiveNetwork(this.context, true);
            } catch (Throwable th) {
                describeResult = th;
            }
            Map map = (Map) (describeResult instanceof Throwable ? null : describeResult);
            // Not allowed when the description threw (map is null), is offline, or does not carry
            // vpn exactly FALSE. buildFallbackInfo's map has online FALSE, so it always ends up
            // here.
            if ((map != null ? !kotlin.jvm.internal.Intrinsics.areEqual(map.get("online"), Boolean.TRUE) : true) || !kotlin.jvm.internal.Intrinsics.areEqual(map.get("vpn"), Boolean.FALSE)) {
                allowed = false;
            }
            // When not allowed, the snapshot is fixed at kind "other" with empty identity and
            // generation, so every offline moment produces the same snapshot and is sent to the
            // core only once.
            JSONObject kindJson = new JSONObject()
                    .put("kind", allowed ? map != null ? map.get("transport") : null : "other")
                    .put("identity", allowed ? map != null ? map.get("identity") : null : "");
            JSONObject snapshotJson = kindJson.put("generation", allowed ? map != null ? map.get("generation") : null : "");
            String snapshot = snapshotJson.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(snapshot, "toString(...)");
            // The listener fires only on a change into an allowed state. Offline snapshots still
            // replace lastSnapshot, so going offline and back onto the same network fires the
            // listener again.
            if (!snapshot.equals(this.lastSnapshot)) {
                this.lastSnapshot = snapshot;
                if (allowed) {
                    this.listener.invoke();
                }
            }
            if (snapshot.equals(this.appliedSnapshot)) {
                return;
            }
            // Errors from the core or from parsing its reply are swallowed; appliedSnapshot stays
            // behind, which makes the next callback resend.
            try {
                JSONObject request = new JSONObject().put("apiVersion", 3).put("method", "physicalNetwork").put("payload", snapshotJson);
                if (new JSONObject(LibXray.invoke(request.toString())).optBoolean("success")) {
                    this.appliedSnapshot = snapshot;
                }
            } catch (Throwable th2) {
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The network passed in is ignored; each callback re-reads the whole picture, and the snapshot
     * comparison drops repeats.
     */
    @Override
    public final void onAvailable(Network network) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
        reportPhysicalNetwork();
    }

    @Override
    public final void onLost(Network network) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
        reportPhysicalNetwork();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
        reportPhysicalNetwork();
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
        reportPhysicalNetwork();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
