/*
 * Describes the device's current network as a map and keeps the quick-settings tile in step.
 * describeActiveNetwork starts from the active network, or, with resolveUnderlying, from the
 * single physical network behind a VPN. From it the method derives a transport name, a SHA-256
 * identity over transport, interface, key, gateways and masked addresses, and a separate container
 * identity. Any step that finds nothing usable returns buildFallbackInfo's offline map instead.
 * With resolveUnderlying, both paths advance the shared static containerGeneration counter. The
 * static tile helpers update QuickVpnTile's transition state and quick-connect token and ask the
 * system to refresh the tile.
 */
package app.dorronex.xray;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.telephony.TelephonyManager;

import app.dorronex.lite.QuickVpnTile;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class QuickTileHelper {

    public static final QuickTileHelper INSTANCE = new QuickTileHelper();

    /**
     * The containerKey from the previous resolveUnderlying call, or "" after a fallback. It starts
     * null, so the first such call always bumps containerGeneration.
     */
    public static String lastIdentity;
    /**
     * Counts changes of lastIdentity. A caller can notice that the network container moved even
     * when it missed the intermediate map.
     */
    public static long containerGeneration;

    /**
     * Any exception, including a null ConnectivityManager or a missing SHA-256 provider, is
     * rethrown unchecked at the end. NetworkStateMonitor catches it and treats the result as
     * offline.
     */
    public synchronized Map describeActiveNetwork(Context context, boolean resolveUnderlying) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network active = cm.getActiveNetwork();
            if (active == null) {
                return buildFallbackInfo(resolveUnderlying);
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(active);
            if (capabilities == null) {
                return buildFallbackInfo(resolveUnderlying);
            }
            // Behind a VPN, use the only usable physical network that shares one of the VPN's transports.
            if (resolveUnderlying && capabilities.hasTransport(4)) {
                // Candidate transports are checked in the order wifi, cellular, ethernet, and kept
                // only if the VPN itself declares them. If the VPN declares none, the list stays
                // empty and no transport filter applies.
                Iterable orderedTransportPreference = kotlin.collections.ArraysKt.asList(new Integer[]{1, 0, 3});
                ArrayList<Object> activeTransports = new ArrayList<>();
                for (Object transport : orderedTransportPreference) {
                    if (capabilities.hasTransport(((Number) transport).intValue())) {
                        activeTransports.add(transport);
                    }
                }
                Network[] allNetworks = cm.getAllNetworks();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
                ArrayList<Network> orderedPhysicalNetworks = new ArrayList<>();
                for (Network network : allNetworks) {
                    NetworkCapabilities capabilities2 = cm.getNetworkCapabilities(network);
                    // Inside this branch resolveUnderlying is true, so capability 12 is always the
                    // one tested here, together with 15.
                    if (capabilities2 != null && capabilities2.hasCapability(resolveUnderlying ? 12 : 16) && capabilities2.hasCapability(15)) {
                        if (!activeTransports.isEmpty()) {
                            boolean matches = false;
                            for (Object transport : activeTransports) {
                                if (capabilities2.hasTransport(((Number) transport).intValue())) {
                                    matches = true;
                                    break;
                                }
                            }
                            if (!matches) {
                                continue;
                            }
                        }
                        orderedPhysicalNetworks.add(network);
                    }
                }
                // Exactly one candidate is required. For example, a VPN declaring only wifi, with
                // wifi and cellular both up, leaves one match and uses wifi. A VPN declaring both
                // leaves two matches and falls back to the offline map.
                active = orderedPhysicalNetworks.size() == 1 ? orderedPhysicalNetworks.get(0) : null;
                if (active == null) {
                    return buildFallbackInfo(resolveUnderlying);
                }
            }
            NetworkCapabilities capabilities3 = cm.getNetworkCapabilities(active);
            if (capabilities3 == null) {
                return buildFallbackInfo(resolveUnderlying);
            }
            LinkProperties linkProperties = cm.getLinkProperties(active);
            if (linkProperties == null) {
                return buildFallbackInfo(resolveUnderlying);
            }
            // Wifi wins over cellular, and cellular wins over ethernet, when a network reports
            // several transports.
            String transport = capabilities3.hasTransport(1) ? "wifi" : capabilities3.hasTransport(0) ? "cellular" : capabilities3.hasTransport(3) ? "ethernet" : "other";
            // The network handle changes whenever the system brings up a new network object, even
            // on the same access point.
            String generation = String.valueOf(active.getNetworkHandle());
            String networkKey;
            // The wifi key is the saved network id from WifiInfo, which needs API 29 or higher. A
            // negative id, missing info or an older API gives "". On older APIs a wifi network
            // drops through to the final else and also gets "".
            if (Build.VERSION.SDK_INT >= 29 && transport.equals("wifi")) {
                TransportInfo transportInfo = capabilities3.getTransportInfo();
                WifiInfo wifiInfo = transportInfo instanceof WifiInfo ? (WifiInfo) transportInfo : null;
                networkKey = null;
                if (wifiInfo != null) {
                    int networkId = wifiInfo.getNetworkId();
                    if (networkId >= 0) {
                        networkKey = Integer.toString(networkId);
                    }
                }
                if (networkKey == null) {
                    networkKey = "";
                }
            } else if (transport.equals("cellular")) {
                Object operatorResult;
                try {
                    TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                    String networkOperator = tm != null ? tm.getNetworkOperator() : null;
                    operatorResult = networkOperator == null ? "" : networkOperator;
                } catch (Throwable th) {
                    operatorResult = th;
                }
                networkKey = (String) (operatorResult instanceof Throwable ? "" : operatorResult);
            } else {
                networkKey = "";
            }
            List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(linkAddresses, "getLinkAddresses(...)");
            ArrayList<String> addressList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(linkAddresses, 10));
            for (LinkAddress linkAddress : linkAddresses) {
                byte[] addressBytes = linkAddress.getAddress().getAddress();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(addressBytes, "getAddress(...)");
                ArrayList<String> octets = new ArrayList<>(addressBytes.length);
                int length = addressBytes.length;
                int index = 0;
                int octet = 0;
                while (index < length) {
                    // Keep only the prefix bits of each byte.
                    Object[] formatArgs = new Object[]{(addressBytes[index] & (255 << (8 - kotlin.ranges.RangesKt.coerceIn(linkAddress.getPrefixLength() - octet * 8, 0, 8)))) & 0xff};
                    // The trailing & 0xff strips the sign extension of the byte, so negative bytes
                    // still print as two digits.
                    octets.add(String.format("%02x", Arrays.copyOf(formatArgs, 1)));
                    index++;
                    octet++;
                }
                addressList.add(String.join("", octets) + "/" + linkAddress.getPrefixLength());
            }
            // Sorting makes the joined string independent of the order in which the system lists
            // addresses; gateways below are sorted the same way.
            String addresses = String.join(",", kotlin.collections.CollectionsKt.sorted(addressList));
            List<RouteInfo> routes = linkProperties.getRoutes();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(routes, "getRoutes(...)");
            ArrayList<RouteInfo> defaultRoutes = new ArrayList<>();
            // Only default routes with a gateway contribute. A network with none yields an empty
            // gateways string.
            for (RouteInfo route : routes) {
                if (route.isDefaultRoute()) {
                    defaultRoutes.add(route);
                }
            }
            ArrayList<String> gatewayList = new ArrayList<>();
            for (RouteInfo routeInfo : defaultRoutes) {
                InetAddress gateway = routeInfo.getGateway();
                String hostAddress = gateway != null ? gateway.getHostAddress() : null;
                if (hostAddress != null) {
                    gatewayList.add(hostAddress);
                }
            }
            String gateways = String.join(",", kotlin.collections.CollectionsKt.sorted(gatewayList));
            String interfaceName = linkProperties.getInterfaceName();
            // Fields are joined with "|" in a fixed order. With resolveUnderlying, a wifi network
            // with no saved id uses the network handle in place of the empty key, so different
            // unsaved networks do not collide.
            String fingerprintSource = String.join("|", kotlin.collections.ArraysKt.asList(new String[]{transport, interfaceName == null ? "" : interfaceName,
                    resolveUnderlying && transport.equals("wifi") && networkKey.length() == 0 ? generation : networkKey, gateways, addresses}));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(fingerprintSource.getBytes(kotlin.text.Charsets.UTF_8));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            // Each of the 32 digest bytes becomes two hex digits, giving a 64-character identity.
            // The limit of -1 means nothing is truncated.
            String identity = kotlin.collections.CollectionsKt.joinToString(kotlin.collections.ArraysKt.asList(digest), "", "", "", -1, "...", (kotlin.jvm.functions.Function1) value -> String.format("%02x", value));
            String containerSource;
            // The container source prefers the most stable key. Wifi and cellular use transport
            // plus key, for example "wifi|7". Ethernet uses transport, interface and gateways.
            // Otherwise, with resolveUnderlying and a known transport, the source uses the boot
            // count plus the network handle.
            if (kotlin.collections.ArraysKt.asList(new String[]{"cellular", "wifi"}).contains(transport) && networkKey.length() > 0) {
                containerSource = transport + "|" + networkKey;
            } else if (transport.equals("ethernet") && gateways.length() > 0) {
                containerSource = transport + "|" + linkProperties.getInterfaceName() + "|" + gateways;
            } else if (resolveUnderlying && !transport.equals("other")) {
                Object bootResult;
                try {
                    bootResult = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
                } catch (Throwable th) {
                    bootResult = th;
                }
                Integer noBootCount = -1;
                // A missing boot_count setting (-1) or a read error leaves the source empty rather
                // than half-built.
                int bootCount = ((Number) (bootResult instanceof Throwable ? noBootCount : bootResult)).intValue();
                if (bootCount >= 0) {
                    containerSource = transport + "|boot=" + bootCount + "|link=" + generation;
                } else {
                    containerSource = "";
                }
            } else {
                containerSource = "";
            }
            // An empty source becomes null, so no hash is taken and containerIdentity ends up "".
            if (containerSource.length() <= 0) {
                containerSource = null;
            }
            String containerHash = null;
            if (containerSource != null) {
                byte[] digest2 = MessageDigest.getInstance("SHA-256").digest(containerSource.getBytes(kotlin.text.Charsets.UTF_8));
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(digest2, "digest(...)");
                containerHash = kotlin.collections.CollectionsKt.joinToString(kotlin.collections.ArraysKt.asList(digest2), "", "", "", -1, "...", (kotlin.jvm.functions.Function1) value -> String.format("%02x", value));
            }
            String containerIdentity = containerHash == null ? "" : containerHash;
            // With resolveUnderlying this tests capability 12, otherwise capability 16.
            boolean online = capabilities3.hasCapability(resolveUnderlying ? 12 : 16);
            String countryName;
            if (transport.equals("cellular")) {
                Object countryResult;
                try {
                    TelephonyManager tm2 = context.getSystemService(TelephonyManager.class);
                    String networkCountryIso = tm2 != null ? tm2.getNetworkCountryIso() : null;
                    countryResult = networkCountryIso == null ? "" : networkCountryIso;
                } catch (Throwable th2) {
                    countryResult = th2;
                }
                countryName = (String) (countryResult instanceof Throwable ? "" : countryResult);
            } else {
                countryName = "";
            }
            // An offline network gives an empty containerKey, the same value buildFallbackInfo
            // stores, so switching between them does not bump the counter.
            String containerKey = online ? transport + "/" + generation + "/" + containerIdentity : "";
            // Only resolveUnderlying calls move the counter. A change of transport, network handle
            // or container identity all count, for example reconnecting to the same wifi under a
            // new handle.
            if (resolveUnderlying && !kotlin.jvm.internal.Intrinsics.areEqual(lastIdentity, containerKey)) {
                lastIdentity = containerKey;
                containerGeneration = containerGeneration + 1;
            }
            kotlin.Pair[] pairArr = new kotlin.Pair[8];
            pairArr[0] = new kotlin.Pair("transport", transport);
            pairArr[1] = new kotlin.Pair("identity", identity);
            pairArr[2] = new kotlin.Pair("generation", generation);
            pairArr[3] = new kotlin.Pair("country", countryName);
            pairArr[4] = new kotlin.Pair("containerIdentity", containerIdentity);
            pairArr[5] = new kotlin.Pair("containerGeneration", Long.valueOf(containerGeneration));
            // Read from the network this map describes. With resolveUnderlying that is the physical
            // one behind the VPN, so it is false there, as NetworkStateMonitor requires.
            pairArr[6] = new kotlin.Pair("vpn", Boolean.valueOf(capabilities3.hasTransport(4)));
            pairArr[7] = new kotlin.Pair("online", Boolean.valueOf(online));
            return kotlin.collections.MapsKt.mapOf(pairArr);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void setTileState(String state) {
        // Only "connecting" and "disconnecting" are kept; any other value, for example
        // "connected", is stored as null.
        if (state == null || (!state.equals("connecting") && !state.equals("disconnecting"))) {
            state = null;
        }
        // The tile is refreshed only when the stored value actually changes.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(QuickVpnTile.transitionState, state)) {
            QuickVpnTile.transitionState = state;
            requestTileRefresh();
        }
    }

    public static void requestTileRefresh() {
        Context context = QuickVpnTile.appContext;
        if (context != null) {
            try {
                // Does nothing until QuickVpnTile.appContext is set. Any failure of the request is
                // ignored.
                TileService.requestListeningState(context, new ComponentName(context, QuickVpnTile.class));
            } catch (Throwable th) {
            }
        }
    }

    public static void handleQuickConnectIntent(Intent intent) {
        // The extra is removed whether or not it matches, so a redelivered intent cannot apply it
        // twice.
        String token = intent.getStringExtra("rvpn_quick_connect");
        if (token != null) {
            intent.removeExtra("rvpn_quick_connect");
            if (token.equals(QuickVpnTile.pendingConnectToken)) {
                QuickVpnTile.pendingConnectToken = null;
                // A matching token is consumed once and opens a window ending 30000 ms later on
                // the elapsedRealtime clock.
                QuickVpnTile.quickConnectDeadline = SystemClock.elapsedRealtime() + 30000;
            }
        }
    }

    /**
     * Returns only online, vpn, transport and containerGeneration. There are no identity or
     * generation keys, so readers of those keys get null.
     */
    public static final Map buildFallbackInfo(boolean resolveUnderlying) {
        Boolean offline = Boolean.FALSE;
        kotlin.Pair[] pairArr = new kotlin.Pair[4];
        pairArr[0] = new kotlin.Pair("online", offline);
        pairArr[1] = new kotlin.Pair("vpn", offline);
        pairArr[2] = new kotlin.Pair("transport", "other");
        // With resolveUnderlying, the first fallback after a described network records "" and
        // bumps the counter once; repeated fallbacks leave it alone.
        if (resolveUnderlying && !kotlin.jvm.internal.Intrinsics.areEqual(lastIdentity, "")) {
            lastIdentity = "";
            containerGeneration = containerGeneration + 1;
        }
        pairArr[3] = new kotlin.Pair("containerGeneration", Long.valueOf(containerGeneration));
        return kotlin.collections.MapsKt.mapOf(pairArr);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
