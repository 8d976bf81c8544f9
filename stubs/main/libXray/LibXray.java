// Stand-in for the Xray core library libXray (Go, gomobile), not available here: answers the
// JSON calls from real state (the running config, a real bound inbound port for a service, timed
// TCP connects for probes). It carries no traffic, so its byte counters stay 0.
package libXray;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    private static final Set<String> OUTBOUNDS = Set.of("freedom", "blackhole", "dns", "vless", "vmess",
            "trojan", "shadowsocks", "socks", "http", "wireguard");
    private static final Set<String> INBOUNDS = Set.of("socks", "http", "mixed", "dokodemo-door");
    private static final Set<Probe> probes = new HashSet<>();
    private static String config;
    private static String epoch;
    private static ServerSocket service;
    private static String network;
    private static DialerController dnsController;
    private static String dnsServer;
    private static DialerController dialer;
    private static ListenerController listener;

    /** A probeRoutes call in flight; cancelProbes closes its sockets. */
    private static final class Probe {
        boolean cancelled;
        final List<Socket> sockets = new ArrayList<>();
    }

    public static String invoke(String json) {
        try {
            JSONObject request = new JSONObject(json);
            JSONObject payload = request.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            String method = request.optString("method");
            JSONObject data = switch (method) {
                case "probeRoutes" -> probeRoutes(payload);
                case "cancelProbes" -> cancelProbes();
                default -> call(method, payload);
            };
            return "{\"success\":true" + (data == null ? "" : ",\"data\":" + data) + "}";
        } catch (Exception e) {
            String error = e.getMessage() == null ? e.toString() : e.getMessage();
            return "{\"success\":false,\"error\":" + JSONObject.quote(error) + "}";
        }
    }

    private static synchronized JSONObject call(String method, JSONObject payload) throws Exception {
        switch (method) {
            case "runXray":
                // Only stores the checked config and a start-time epoch; no core starts, so
                // nothing listens or dials until startService or probeRoutes.
                config = check(payload.getString("xrayJson")).toString();
                epoch = String.valueOf(System.currentTimeMillis());
                return null;
            case "stopXray":
                config = null;
                epoch = null;
                return null;
            case "renewProfile":
                if (config == null) throw new IllegalStateException("not running");
                config = check(payload.getString("xrayJson")).toString();
                // Reports reused as a fixed true and only swaps the stored config.
                return new JSONObject().put("reused", true);
            case "connectionStats":
                return stats();
            case "startService":
                startService(check(payload.getString("xrayJson")));
                return null;
            case "stopService":
                closeService();
                return null;
            case "physicalNetwork":
                // Only keeps the payload as text for lastPhysicalNetwork.
                network = payload.toString();
                return null;
            default:
                throw new IllegalArgumentException("unknown method");
        }
    }

    /** Parses a config and refuses outbounds whose protocol is missing or unknown. */
    private static JSONObject check(String xrayJson) throws JSONException {
        // Only outbound protocol names are checked, against a fixed list without Xray's loopback
        // outbound; inbounds, routing and outbound settings pass unchecked.
        JSONObject parsed = new JSONObject(xrayJson);
        JSONArray outbounds = parsed.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            String protocol = outbounds.getJSONObject(i).optString("protocol");
            if (protocol.isEmpty()) throw new IllegalArgumentException("outbound without protocol");
            if (!OUTBOUNDS.contains(protocol)) throw new IllegalArgumentException("unknown protocol " + protocol);
        }
        return parsed;
    }

    private static JSONObject stats() throws JSONException {
        if (config == null) throw new IllegalStateException("not running");
        JSONObject parsed = new JSONObject(config);
        JSONArray routes = new JSONArray();
        long rx = 0, tx = 0;
        JSONArray outbounds = parsed.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            long routeRx = 0, routeTx = 0; // no traffic passes through the stand-in
            routes.put(new JSONObject().put("tag", outbound.optString("tag")).put("tech", outbound.getString("protocol"))
                    .put("rxBytes", routeRx).put("txBytes", routeTx));
            rx += routeRx;
            tx += routeTx;
        }
        JSONObject meta = parsed.optJSONObject("meta");
        long now = System.currentTimeMillis();
        // History and loadEvents are always empty, and routeRevision is only echoed from the
        // config's meta block.
        return new JSONObject().put("routes", routes).put("rxBytes", rx).put("txBytes", tx).put("epoch", epoch)
                .put("sampledMs", now).put("nativeTime", now)
                .put("routeRevision", meta == null ? "" : meta.optString("rvpnRouteRevision"))
                .put("history", new JSONArray()).put("loadEvents", new JSONArray());
    }

    private static void startService(JSONObject parsed) throws IOException, JSONException {
        JSONArray inbounds = parsed.optJSONArray("inbounds");
        JSONObject inbound = inbounds == null ? null : inbounds.optJSONObject(0);
        if (inbound == null || !inbound.has("port") || !INBOUNDS.contains(inbound.optString("protocol"))) {
            throw new IllegalArgumentException("unsupported inbound");
        }
        closeService();
        // Binds only the first inbound and never accepts on it, so clients can connect but get no
        // proxy service, where Xray serves each configured inbound.
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port")));
        } catch (IOException e) {
            socket.close();
            throw e instanceof BindException ? new BindException("address already in use") : e;
        }
        service = socket;
    }

    private static void closeService() throws IOException {
        if (service != null) service.close();
        service = null;
    }

    private static JSONObject probeRoutes(JSONObject payload) throws JSONException {
        JSONObject parsed = new JSONObject(payload.getString("xrayJson"));
        JSONArray tags = payload.getJSONArray("tags");
        Probe probe = new Probe();
        synchronized (probes) {
            probes.add(probe);
        }
        JSONArray results = new JSONArray();
        try {
            for (int i = 0; i < tags.length(); i++) {
                results.put(probeOne(probe, parsed, tags.getString(i)));
            }
        } finally {
            synchronized (probes) {
                probes.remove(probe);
            }
        }
        if (probe.cancelled) throw new IllegalStateException("cancelled");
        return new JSONObject().put("results", results);
    }

    /** Times a TCP connect to the server of the outbound tagged {@code tag}. */
    private static JSONObject probeOne(Probe probe, JSONObject parsed, String tag) throws JSONException {
        JSONObject server = server(parsed, tag);
        long start = System.nanoTime();
        boolean ok = false;
        if (server != null) {
            Socket socket = new Socket();
            synchronized (probes) {
                if (probe.cancelled) close(socket);
                else probe.sockets.add(socket);
            }
            try (socket) {
                // Measures only the plain TCP connect to the outbound's first server, with no
                // proxy handshake or data transfer.
                socket.connect(new InetSocketAddress(server.optString("address"), server.optInt("port")), 3000);
                ok = true;
            } catch (IOException | IllegalArgumentException e) {
                // unreachable, refused, cancelled or no usable address
            }
        }
        // Country, bytes and transferMs are fixed at empty or 0.
        return new JSONObject().put("tag", tag).put("ok", ok).put("country", "")
                .put("ms", (System.nanoTime() - start) / 1_000_000).put("bytes", 0).put("transferMs", 0)
                .put("sampledAt", System.currentTimeMillis());
    }

    private static JSONObject server(JSONObject parsed, String tag) {
        JSONArray outbounds = parsed.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !tag.equals(outbound.optString("tag"))) continue;
            JSONObject settings = outbound.optJSONObject("settings");
            if (settings == null) return null;
            for (String list : new String[]{"vnext", "servers"}) {
                JSONArray servers = settings.optJSONArray(list);
                if (servers != null && servers.optJSONObject(0) != null) return servers.optJSONObject(0);
            }
            return settings.has("address") ? settings : null;
        }
        return null;
    }

    private static JSONObject cancelProbes() {
        synchronized (probes) {
            for (Probe probe : probes) {
                probe.cancelled = true;
                probe.sockets.forEach(LibXray::close);
            }
        }
        return null;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dnsController = controller;
        dnsServer = server;
    }

    public static synchronized void resetDNS() {
        dnsController = null;
        dnsServer = null;
    }

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void registerListenerController(ListenerController controller) {
        listener = controller;
    }

    public static synchronized String runningConfig() {
        return config;
    }

    public static synchronized InetSocketAddress serviceAddress() {
        return service == null ? null : (InetSocketAddress) service.getLocalSocketAddress();
    }

    public static synchronized String lastPhysicalNetwork() {
        return network;
    }

    public static synchronized String dnsServer() {
        return dnsServer;
    }

    public static synchronized DialerController dnsController() {
        return dnsController;
    }

    public static synchronized DialerController dialerController() {
        return dialer;
    }

    public static synchronized ListenerController listenerController() {
        return listener;
    }
}
