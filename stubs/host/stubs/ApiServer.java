// Stands in for the app's HTTPS API (a server of the app's maker): notification poll and ack, the
// idle survey's catalog and samples, and the survey nodes' sample (on 127.0.0.1:443). Not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what is posted and serves what it was given. Its SSLContext is made here, so construct it
 * inside the Robolectric sandbox (after Conscrypt is installed), never in @BeforeClass.
 */
public final class ApiServer {

    /** Acknowledgements received: {"token": T, "body": the posted JSON}. */
    public final List<JSONObject> acks = new CopyOnWriteArrayList<>();
    /** Survey sample bodies received. */
    public final List<JSONObject> samples = new CopyOnWriteArrayList<>();
    /** The catalog's nodes, [{"id","host"}]. */
    public volatile JSONArray nodes = new JSONArray();
    /** When set, the catalog serves this ticket instead of a fresh random one. */
    public volatile String ticket;

    private final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    private final List<HttpsServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Listens on 127.0.0.1:port (0: any free port) and on 127.0.0.1:443 for the nodes. */
    public ApiServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-api.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        for (int p : port == 443 ? new int[] {443} : new int[] {port, 443}) {
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", p), 0);
            } catch (BindException e) {
                // Without the rights for port 443 the node samples fail, as an unreachable node would.
                System.out.println("API stand-in: 127.0.0.1:" + p + " not available (" + e.getMessage() + ")");
                continue;
            }
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    /** "https://localhost:PORT"; the notification API base is this plus "/v1". */
    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** Adds a notification {"id", "title", "body", "url", "action"} for the next polls. */
    public void add(JSONObject notification) {
        notifications.add(notification);
    }

    public void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                System.out.println("API POST " + path + " " + body);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") && auth.length() > 7 ? auth.substring(7) : null;
            switch (exchange.getRequestMethod() + " " + path) {
                case "GET /v1/notifications/poll" -> {
                    if (token == null) {
                        exchange.sendResponseHeaders(401, -1);
                        return;
                    }
                    String cursor = query(exchange, "cursor");
                    long after = cursor == null ? Long.MIN_VALUE : Long.parseLong(cursor);
                    JSONArray out = new JSONArray();
                    long newest = after;
                    for (JSONObject n : notifications) {
                        if (n.getLong("id") > after) {
                            out.put(n);
                            newest = Math.max(newest, n.getLong("id"));
                        }
                    }
                    Object next = out.length() > 0 ? String.valueOf(newest) : cursor;
                    send(exchange, 200, new JSONObject().put("cursor", next == null ? JSONObject.NULL : next)
                            .put("notifications", out).toString().getBytes(StandardCharsets.UTF_8));
                }
                case "POST /v1/notifications/poll/ack" -> {
                    if (token == null) {
                        exchange.sendResponseHeaders(401, -1);
                        return;
                    }
                    acks.add(new JSONObject().put("token", token).put("body", new JSONObject(body)));
                    exchange.sendResponseHeaders(204, -1);
                }
                case "GET /v1/auto/quality/catalog" -> {
                    byte[] fresh = new byte[24];
                    random.nextBytes(fresh);
                    String t = ticket != null ? ticket : Base64.getUrlEncoder().withoutPadding().encodeToString(fresh);
                    send(exchange, 200, new JSONObject().put("ticket", t).put("nodes", nodes).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                case "POST /v1/auto/quality/samples" -> {
                    samples.add(new JSONObject(body));
                    exchange.sendResponseHeaders(204, -1);
                }
                case "GET /.well-known/rvpn-quality-v1" -> send(exchange, 200, new byte[32 * 1024]);
                default -> exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String query(HttpExchange exchange, String key) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
