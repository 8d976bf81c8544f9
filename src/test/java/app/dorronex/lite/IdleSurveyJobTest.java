/*
 * Drives the idle network-quality survey job end to end. Each test starts an ApiServer on a free
 * port and points the "rvpn.api.base" system property at it. It then enables the survey over the
 * vpn channel, runs pending jobs through Host, and inspects the bodies the server received and the
 * survey's SharedPreferences. The property is JVM-wide state, so every test that sets it clears it
 * and stops the server in finally. The survey works on its own thread, so results are read only
 * after that thread has been joined.
 */
package app.dorronex.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.flutter.plugin.common.FlutterException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;
import stubs.Host;

/** The idle network-quality survey: scheduled from the vpn channel, run by the host against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdleSurveyJobTest {

    private static final String TICKET = "abcdefghijklmnopqrstuvwxyz012_-9";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ApiServer api;

    private void start(String... hosts) throws Exception {
        // Port 0 lets the OS pick a free port. The stopping test swaps the property after start()
        // and the job still uses the new value, so the base URL is read when the job runs, not
        // when the survey is enabled.
        api = new ApiServer(0);
        System.setProperty("rvpn.api.base", api.baseUrl());
        api.ticket = TICKET;
        nodes(hosts);
        host = new Host();
        // Enabling answers null on success; schedulerRefusalAnswersError shows the failure answer.
        assertNull(host.call("vpn", "enableIdleSurvey", null));
    }

    private void stop() {
        System.clearProperty("rvpn.api.base");
        api.stop();
    }

    private void nodes(String... hosts) throws Exception {
        JSONArray nodes = new JSONArray();
        for (String h : hosts) {
            // The node id is the host up to its first dot, so "n1.alpha.example" gives "n1". A
            // host without a dot makes indexOf return -1, and substring then throws.
            nodes.put(new JSONObject().put("id", h.substring(0, h.indexOf('.'))).put("host", h));
        }
        api.nodes = nodes;
    }

    // Runs the pending jobs and waits for the survey's thread; the finished job is then destroyed.
    private void runSurvey() throws Exception {
        host.runJobs();
        awaitSurvey();
    }

    private void awaitSurvey() throws Exception {
        // Joins every thread named "rvpn-idle-quality" for at most 30 s each. With none running,
        // the loop does nothing and the method goes straight on.
        for (Thread t : new ArrayList<>(Thread.getAllStackTraces().keySet())) {
            if (t.getName().equals("rvpn-idle-quality")) {
                t.join(30_000);
            }
        }
        host.startServices();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The "last" key in this file holds when the survey last
        // ran, which the six-hour checks below depend on.
        return app.getSharedPreferences("rvpn_idle_quality_v1", 0);
    }

    private List<String> probed() throws Exception {
        List<String> nodes = new ArrayList<>();
        // Takes one entry per posted body, from its first sample only, in the order the bodies
        // were posted.
        for (JSONObject body : api.samples) {
            nodes.add(body.getJSONArray("samples").getJSONObject(0).getString("node"));
        }
        return nodes;
    }

    @Test
    public void enabledSurveyPostsOneSampleForFirstNode() throws Exception {
        start("n1.alpha.example", "n2.beta.example");
        try {
            // The job must repeat every six hours (6 × 3,600,000 ms = 21,600,000 ms) and persist
            // across reboots.
            JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(604033);
            assertTrue(job.isPeriodic() && job.isPersisted());
            assertEquals(6 * 3600_000L, job.getIntervalMillis());
            runSurvey();
            assertEquals(1, api.samples.size());
            JSONObject body = api.samples.get(0);
            assertEquals(TICKET, body.getString("ticket"));
            assertEquals(1, body.getJSONArray("samples").length());
            JSONObject sample = body.getJSONArray("samples").getJSONObject(0);
            // A run probes only one node, the first in the catalog, and over "https".
            assertEquals("n1", sample.getString("node"));
            assertEquals("https", sample.getString("tech"));
            // The expected digest cannot be produced by the stand-in.
            assertFalse(sample.getBoolean("ok"));
        } finally {
            stop();
        }
    }

    @Test
    public void sixHourIntervalAndRoundRobin() throws Exception {
        // Names outside stubs/hosts: their samples fail at once and are still posted.
        start("n4.alpha.example", "n5.beta.example");
        try {
            runSurvey();
            // The second run comes right after the first, inside the six-hour window, so it posts
            // nothing and only "n4" is recorded.
            runSurvey();
            assertEquals(List.of("n4"), probed());
            // Backdating "last" by exactly six hours lets the next run through, and that run moves
            // the cursor on to "n5".
            prefs().edit().putLong("last", System.currentTimeMillis() - 6 * 3600_000L).commit();
            runSurvey();
            // A stored time in the future does not hold the survey back; the cursor wraps.
            prefs().edit().putLong("last", System.currentTimeMillis() + 3600_000L).commit();
            runSurvey();
            assertEquals(List.of("n4", "n5", "n4"), probed());
        } finally {
            stop();
        }
    }

    @Test
    public void badCatalogPostsNothing() throws Exception {
        // With no hosts, start() serves an empty node list; each run below sets its own catalog
        // first.
        start();
        try {
            nodes("n1.alpha.example");
            // A ticket holding '+' and '/', characters TICKET lacks, makes the run post nothing.
            api.ticket = "abcdefghijklmnopqrstuvwxyz01+/89";
            runSurvey();
            api.ticket = TICKET;
            // With the valid ticket back, a node under a different domain also yields no post.
            nodes("n1.gamma.example");
            prefs().edit().remove("last").commit();
            runSurvey();
            // Clearing "last" keeps the interval from blocking the second run, and the fresh value
            // proves that run went past the point where "last" is stored.
            assertTrue(prefs().getLong("last", 0) > 0);
            assertTrue(api.samples.isEmpty());
        } finally {
            stop();
        }
    }

    @Test
    public void vpnOrUnvalidatedNetworkFetchesNothing() throws Exception {
        start("n1.alpha.example");
        try {
            // Behind a VPN the run must skip its work.
            host.network("vpn");
            runSurvey();
            host.network("wifi");
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // Wifi with internet but without NET_CAPABILITY_VALIDATED is the second network the
            // run must skip.
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            runSurvey();
            // "last" is stored before the catalog is fetched.
            assertFalse(prefs().contains("last"));
            assertTrue(api.samples.isEmpty());
        } finally {
            stop();
        }
    }

    @Test
    public void stoppingTheJobCancelsItsRequest() throws Exception {
        // A loopback socket that accepts a connection but never answers. A backlog of 1 and a 20 s
        // accept timeout keep the wait bounded.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            start();
            // Set after start() to replace the ApiServer's address, so the survey's catalog
            // request reaches the silent socket.
            System.setProperty("rvpn.api.base", "https://localhost:" + silent.getLocalPort());
            silent.setSoTimeout(20_000);
            try {
                host.runJobs();
                // The catalog request is connected and waits for the handshake's answer (read timeout 5 s).
                try (Socket ignored = silent.accept()) {
                    // Reads the running job out of Host's private service map, then stops it with
                    // the parameters it was started with.
                    IdleSurveyJob job = (IdleSurveyJob) ReflectionHelpers.<Map<Class<?>, ServiceController<?>>>getField(
                            host, "services").get(IdleSurveyJob.class).get();
                    job.onStopJob(ReflectionHelpers.getField(job, "runningParams"));
                    awaitSurvey();
                }
                // The first "RvpnAuto" log carries the request's failure. Any failure other than a
                // read timeout shows the stop ended the request, not the 5 s timer. If nothing was
                // logged, get(0) throws and the test fails.
                Throwable failure = ShadowLog.getLogsForTag("RvpnAuto").get(0).throwable;
                assertFalse(failure instanceof SocketTimeoutException);
            } finally {
                stop();
            }
        }
    }

    @Test
    public void schedulerRefusalAnswersError() {
        host = new Host();
        // Robolectric's scheduler refuses this job id, and the refusal reaches the caller as a
        // FlutterException with code "scheduler".
        shadowOf(app.getSystemService(JobScheduler.class)).failOnJob(604033);
        assertEquals("scheduler", ((FlutterException) host.call("vpn", "enableIdleSurvey", null)).code);
    }
}
