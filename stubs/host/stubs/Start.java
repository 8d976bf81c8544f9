// Stand-in for the Dart side, typed at a terminal: the start. Runs MainActivity under Robolectric with
// Android's part (Host) and the API stand-in (ApiServer); not part of the app.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;

import io.flutter.plugin.common.FlutterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reads lines from stdin: "CHANNEL METHOD [JSON]" is a call from the Dart side, "!..." asks for
 * Android's part (see HELP). Prints replies ("-> ..."), app -> Dart calls ("<- ...") and what the
 * host did. Ends at the end of stdin or on "!quit".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String EOF = new String("eof");
    private static final String HELP = """
            CHANNEL METHOD [JSON]  a call from the Dart side; CHANNEL is photo, notify or vpn (vpn status);
                                   $API stands for the API stand-in's base URL ("api":"$API/v1")
            !services              run the services the app started, destroy the ones that stopped
            !jobs                  run the scheduled jobs on the active network
            !alarms                fire the due alarms
            !tile [state]          click the quick-settings tile (state: only show it)
            !consent ok|cancel     answer the VPN consent screen
            !permission NAME grant|deny   answer the permission screen (NAME e.g. POST_NOTIFICATIONS)
            !network KINDS         wifi, cellular, none, or a list such as vpn,wifi (the first is active)
            !notifications         list the posted notifications
            !tap ID [ACTION]       tap a notification, or its action (e.g. Disconnect)
            !pick [FILE]           answer the photo picker with FILE (none: cancel)
            !answer JSON|error|none|notimplemented   how the Dart side answers the app's calls
            !locale ru|en|zh  !tv on|off  !location LAT LON   device settings
            !api notify JSON       give the API stand-in a notification {"id","title","body","url","action"}
            !api nodes JSON        set its survey nodes [{"id","host"}]; !api ticket [T]: a fixed ticket
            !wait [MS]             let the app run (1000 ms)
            !help  !quit""";

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(0);
        System.setProperty("rvpn.api.base", api.baseUrl());
        Host host = new Host();
        host.out = System.out;
        host.realTime = true;
        System.out.println("API stand-in: " + api.baseUrl() + "  (the setToken \"api\": " + api.baseUrl() + "/v1)");
        System.out.println("!help lists the commands");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // stdin closed: the end
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        Map<Host.Reply, String> waiting = new LinkedHashMap<>();
        for (String line; (line = lines.poll(50, TimeUnit.MILLISECONDS)) != EOF; ) {
            flush(host, waiting);
            if (line == null || line.isBlank()) {
                continue;
            }
            line = line.trim().replace("$API", api.baseUrl());
            if (line.equals("!quit")) {
                break;
            }
            if (echo) {
                System.out.println("> " + line);
            }
            try {
                if (line.startsWith("!")) {
                    host(host, api, line, waiting);
                    String on = host.waitingOn();
                    if (on != null) {
                        System.out.println("   the app waits on: " + on);
                    }
                } else {
                    call(host, line, waiting);
                }
            } catch (RuntimeException | JSONException e) {
                System.out.println("-> failed: " + e.getMessage());
            }
        }
        api.stop();
    }

    private static void call(Host host, String line, Map<Host.Reply, String> waiting) {
        String[] parts = line.split("\\s+", 3);
        if (parts.length < 2) {
            System.out.println("-> CHANNEL METHOD [JSON]; !help lists the rest");
            return;
        }
        Host.Reply r = host.await(host.send(parts[0], parts[1], parts.length > 2 ? Host.parse(parts[2]) : null), 10_000);
        if (r.done) {
            System.out.println("-> " + show(r.value));
        } else {
            waiting.put(r, parts[0] + " " + parts[1]);
            String on = host.waitingOn();
            System.out.println("-> waiting" + (on != null ? " on: " + on : ""));
        }
    }

    // Replies that came after their call was left waiting.
    private static void flush(Host host, Map<Host.Reply, String> waiting) {
        host.idle();
        waiting.entrySet().removeIf(e -> {
            if (e.getKey().done) {
                System.out.println("-> " + e.getValue() + ": " + show(e.getKey().value));
            }
            return e.getKey().done;
        });
    }

    private static String show(Object value) {
        if (value == Host.NOT_IMPLEMENTED) {
            return "not implemented";
        }
        if (value instanceof FlutterException e) {
            return "error " + e.code + ": " + e.getMessage();
        }
        // Image bytes: their size and what they decode to.
        if (value instanceof List<?> list && list.size() > 64 && list.stream().allMatch(Integer.class::isInstance)) {
            byte[] bytes = new byte[list.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ((Integer) list.get(i)).byteValue();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            return "<" + bytes.length + " bytes, " + bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight + ">";
        }
        return Host.json(value);
    }

    private static void host(Host host, ApiServer api, String line, Map<Host.Reply, String> waiting) throws JSONException {
        String[] w = line.substring(1).trim().split("\\s+");
        String a = w.length > 1 ? w[1] : "";
        String rest = line.substring(1).trim().substring(w[0].length()).trim();
        switch (w[0]) {
            case "services" -> host.startServices();
            case "jobs" -> host.runJobs();
            case "alarms" -> host.fireAlarms();
            case "tile" -> {
                if (!a.equals("state")) {
                    host.clickTile();
                }
                Tile tile = host.tileState();
                System.out.println("   tile " + (tile == null ? "none" : new String[] {"unavailable", "inactive", "active"}[tile.getState()]
                        + (tile.getSubtitle() != null ? ", " + tile.getSubtitle() : "")));
            }
            case "consent" -> host.answerConsent(a.equals("ok"));
            case "permission" -> host.answerPermission(a, w.length > 2 && w[2].equals("grant"));
            case "network" -> host.network(a);
            case "notifications" -> {
                for (StatusBarNotification posted : host.notifications()) {
                    Notification n = posted.getNotification();
                    StringBuilder b = new StringBuilder("   " + posted.getId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    if (n.number > 0) {
                        b.append(" (").append(n.number).append(')');
                    }
                    for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                        b.append(" [").append(n.actions[i].title).append(']');
                    }
                    System.out.println(b);
                }
            }
            case "tap" -> host.tapNotification(Integer.parseInt(a), w.length > 2 ? rest.substring(a.length()).trim() : null);
            case "pick" -> host.pickPhoto(rest.isEmpty() ? null : new File(rest));
            case "answer" -> host.dartAnswer = switch (rest) {
                case "none" -> Host.NO_ANSWER;
                case "error" -> new FlutterException("error", "Dart side error", null);
                case "", "notimplemented" -> Host.NOT_IMPLEMENTED;
                default -> Host.parse(rest);
            };
            case "locale" -> RuntimeEnvironment.setQualifiers("+" + a);
            case "tv" -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class)).setCurrentModeType(
                    a.equals("on") ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
            case "location" -> {
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(Double.parseDouble(a));
                location.setLongitude(Double.parseDouble(w[2]));
                location.setAccuracy(1000);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
                shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                shadowOf(manager).simulateLocation(location);
            }
            case "wait" -> {
                long end = System.nanoTime() + (a.isEmpty() ? 1000 : Long.parseLong(a)) * 1_000_000L;
                while (System.nanoTime() < end) {
                    flush(host, waiting);
                    LockSupport.parkNanos(10_000_000L);
                }
            }
            case "api" -> {
                String json = rest.substring(a.length()).trim();
                switch (a) {
                    case "notify" -> api.add(new JSONObject(json));
                    case "nodes" -> api.nodes = new JSONArray(json);
                    case "ticket" -> api.ticket = json.isEmpty() ? null : json;
                    default -> System.out.println("   !api notify JSON | nodes JSON | ticket [T]");
                }
            }
            case "help" -> System.out.println(HELP);
            default -> System.out.println("   unknown; !help lists the commands");
        }
    }
}
