/*
 * Exercises the notify channel against ApiServer over HTTPS. Storing a token schedules a periodic
 * NotifyJob, and each poll shows only the notifications whose ids are past the kept cursor. show,
 * taps, the support badge and clear act on the notification manager and the rvpn_notify_v1
 * preferences. Each test calls start to make a fresh server on a free port and a Host with
 * notification permission granted, and stops the server in finally. drain is called before titles
 * or acks are read, because polls and acks run on NotificationHelper.executor.
 */
package app.dorronex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.service.notification.StatusBarNotification;

import app.dorronex.lite.NotifyJob;

import io.flutter.plugin.common.FlutterException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.Host;

/** The notify channel against the API stand-in: token, polls, show, tap, badge, clear. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ApiServer api;

    private void start() throws Exception {
        api = new ApiServer(0);
        host = new Host();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    private Map<String, Object> token(String apiBase) {
        // The map is copied into a HashMap so "api" can be added afterwards; Map.of would refuse a
        // null apiBase.
        Map<String, Object> args = new HashMap<>(Map.of("token", "t1", "account", 7));
        args.put("api", apiBase);
        return args;
    }

    private Object setToken() {
        // The server's https base plus /v1, the prefix under which ApiServer serves the poll and
        // ack paths.
        return host.call("notify", "setToken", token("https://127.0.0.1:" + api.port() + "/v1"));
    }

    private void add(long id, String title) throws Exception {
        api.add(new JSONObject().put("id", id).put("title", title).put("body", "b").put("url", "https://example.org/" + id));
    }

    // Waits for the polls and acks queued so far (one thread runs them in order).
    private static void drain() throws Exception {
        // get gives up after 20 s instead of hanging the test if a poll stalls.
        NotificationHelper.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Only notifications tagged rvpn_notification are counted, so other notifications such as the
     * badge are left out. A TreeSet makes the comparison independent of order.
     */
    private Set<String> titles() {
        Set<String> titles = new TreeSet<>();
        for (StatusBarNotification n : host.notifications()) {
            if ("rvpn_notification".equals(n.getTag())) {
                titles.add(n.getNotification().extras.getString(Notification.EXTRA_TITLE));
            }
        }
        return titles;
    }

    /**
     * Returns the notification with id 604034, used as the badge, or null once it has been
     * cancelled.
     */
    private Notification badge() {
        return host.notifications().stream().filter(n -> n.getId() == 604034).findFirst()
                .map(StatusBarNotification::getNotification).orElse(null);
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void setTokenSchedulesJobAndPollsShowOnlyNewer() throws Exception {
        start();
        try {
            add(1, "A");
            add(2, "B");
            assertNull(setToken());
            // Exactly one pending job, periodic and persisted, every 900 000 ms (15 minutes).
            JobInfo job = scheduler().getAllPendingJobs().get(0);
            assertEquals(1, scheduler().getAllPendingJobs().size());
            assertEquals(NotifyJob.jobId, job.getId());
            assertTrue(job.isPeriodic() && job.isPersisted());
            assertEquals(900_000L, job.getIntervalMillis());
            // The first poll sends no cursor, so ApiServer returns ids 1 and 2 and the next cursor
            // "2".
            drain();
            assertEquals(Set.of("A", "B"), titles());
            assertEquals(7, host.call("notify", "tokenAccount", null));

            // cancelAll clears what is shown, so C alone afterwards proves the kept cursor stopped
            // A and B from being shown again.
            manager().cancelAll();
            add(3, "C");
            assertNull(host.call("notify", "pollNow", null));
            drain();
            assertEquals(Set.of("C"), titles());

            add(4, "D");
            // The scheduled job polls as well, adding D past cursor 3.
            host.runJobs();
            drain();
            assertEquals(Set.of("C", "D"), titles());
        } finally {
            api.stop();
        }
    }

    @Test
    public void setTokenRefusalsPlainApiAndCursorReset() throws Exception {
        start();
        try {
            // A missing token, a blank token and a missing account are each refused with code
            // token. None of them stores an account or schedules a job.
            for (Map<String, Object> bad : new Map[] {Map.of("account", 7), Map.of("token", " ", "account", 7),
                    Map.of("token", "t1")}) {
                assertEquals("token", ((FlutterException) host.call("notify", "setToken", bad)).code);
            }
            assertNull(host.call("notify", "tokenAccount", null));
            assertTrue(scheduler().getAllPendingJobs().isEmpty());

            // The plain http base is not kept; the preferences hold a fixed https base instead.
            assertNull(host.call("notify", "setToken", token("http://127.0.0.1:" + api.port() + "/v1")));
            assertEquals("https://api.service.example/v1", app.getSharedPreferences("rvpn_notify_v1", 0).getString("api", null));

            // A token stored again drops the cursor: the next poll starts from scratch.
            add(1, "A");
            setToken();
            drain();
            manager().cancelAll();
            // Stored a second time, the token drops the cursor, so after cancelAll the next poll
            // shows A again.
            setToken();
            drain();
            assertEquals(Set.of("A"), titles());
        } finally {
            api.stop();
        }
    }

    @Test
    public void showAndItsRefusals() throws Exception {
        start();
        try {
            // show with an id, a title and a body posts a notification carrying them as title and
            // text.
            assertNull(host.call("notify", "show", Map.of("id", 5, "title", "Hi", "body", "Text")));
            Notification n = host.notifications().get(0).getNotification();
            assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));

            manager().cancelAll();
            // Id 0, a blank title and a missing notification permission are each refused silently:
            // the answer is null and nothing is shown.
            assertNull(host.call("notify", "show", Map.of("id", 0, "title", "Hi")));
            assertNull(host.call("notify", "show", Map.of("id", 6, "title", " ")));
            shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
            assertNull(host.call("notify", "show", Map.of("id", 7, "title", "Hi")));
            assertTrue(host.notifications().isEmpty());
        } finally {
            api.stop();
        }
    }

    @Test
    public void tapHandsUrlOnceAndAcksOpened() throws Exception {
        start();
        try {
            setToken();
            drain();
            host.call("notify", "show", Map.of("id", 5, "title", "Hi", "body", "Text", "url", "https://example.org/x"));
            // The tap's url is handed to takeLaunchTap once; a second take gives null. The tap
            // also queues an opened ack for id 5, which is posted under token t1.
            host.tapNotification(5, null);
            assertEquals("https://example.org/x", host.call("notify", "takeLaunchTap", null));
            assertNull(host.call("notify", "takeLaunchTap", null));
            drain();
            assertEquals(1, api.acks.size());
            assertEquals("t1", api.acks.get(0).getString("token"));
            assertEquals("{\"ids\":[5],\"event\":\"opened\"}", api.acks.get(0).getJSONObject("body").toString());
        } finally {
            api.stop();
        }
    }

    @Test
    public void supportBadgeForOwnAccountOnly() throws Exception {
        start();
        try {
            setToken();
            // The count is applied only for account 7, the account stored with the token; account
            // 8 leaves it at 3, and a count of 0 removes the badge.
            assertNull(host.call("notify", "supportBadge", Map.of("account", 7, "count", 3)));
            assertEquals(3, badge().number);
            assertNull(host.call("notify", "supportBadge", Map.of("account", 8, "count", 5)));
            assertEquals(3, badge().number);
            host.call("notify", "supportBadge", Map.of("account", 7, "count", 0));
            assertNull(badge());
        } finally {
            api.stop();
        }
    }

    @Test
    public void clearForgetsTokenCancelsJobAndBadge() throws Exception {
        start();
        try {
            add(1, "A");
            setToken();
            drain();
            host.call("notify", "supportBadge", Map.of("account", 7, "count", 3));
            // clear empties the rvpn_notify_v1 preferences, cancels NotifyJob and the badge, and
            // forgets the account.
            assertNull(host.call("notify", "clear", null));
            assertTrue(app.getSharedPreferences("rvpn_notify_v1", 0).getAll().isEmpty());
            assertNull(scheduler().getPendingJob(NotifyJob.jobId));
            assertNull(badge());
            assertNull(host.call("notify", "tokenAccount", null));
        } finally {
            api.stop();
        }
    }
}
