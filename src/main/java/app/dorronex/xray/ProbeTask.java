/*
 * Background job that asks LibXray to probe routes for a config and a list of tags, then reports
 * at most two results through the main handler. It builds an apiVersion 3 request and refuses to
 * call the native side if XrayVpnController.sequence has moved past the captured sessionId. Each
 * returned entry whose tag was requested becomes a map. Any exception or linkage error leaves the
 * empty list as the result. The latch is counted down in every case before a mode-1 VpnStartTask
 * is posted, and that task delivers the value only if the sequence still matches.
 */
package app.dorronex.xray;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.IntIterator;

import kotlin.ranges.RangesKt;

import kotlin.Pair;

public final class ProbeTask implements Runnable {

    public final String xrayJson;
    public final List tags;
    public final boolean independent;
    public final long sessionId;
    public final CountDownLatch latch;
    public final ServiceResultHandler callback;

    public ProbeTask(
            String xrayJson,
            List tags,
            boolean independent,
            long sessionId,
            CountDownLatch latch,
            ServiceResultHandler callback) {
        this.xrayJson = xrayJson;
        this.tags = tags;
        this.independent = independent;
        this.sessionId = sessionId;
        this.latch = latch;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Stays the empty list unless a successful response is parsed all the way through.
        Object result = EmptyList.INSTANCE;
        try {
            JSONObject payload = new JSONObject()
                    .put("xrayJson", xrayJson)
                    .put("tags", new JSONArray(tags))
                    .put("independent", independent);
            JSONObject root = new JSONObject()
                    .put("apiVersion", 3)
                    .put("method", "probeRoutes")
                    .put("payload", payload);
            // A stale session throws before the native call, and the catch below turns this into
            // the empty result.
            if (sessionId != XrayVpnController.sequence.get()) {
                throw new IllegalStateException("Check failed.");
            }
            JSONObject response = new JSONObject(LibXray.invoke(root.toString()));
            JSONArray results = null;
            Object dataObj = response.optJSONObject("data");
            if (dataObj != null) {
                JSONObject data = (JSONObject) dataObj;
                results = data.optJSONArray("results");
            }
            // Both a true success flag and a results array are needed, or the result stays empty.
            // If a required field such as ms is missing from one entry, getLong throws and the
            // whole probe reports empty, not just that entry.
            if (response.optBoolean("success") && results != null) {
                List probes = new ArrayList();
                // at most the first two results are reported
                for (Iterator it = RangesKt.until(0, Math.min(
                        2,
                        results.length()
                )).iterator(); it.hasNext(); ) {
                    int index = ((IntIterator) it).nextInt();
                    Map probe = null;
                    JSONObject raw = results.optJSONObject(index);
                    if (raw != null) {
                        String tag = raw.getString("tag");
                        // Entries with a tag that was not requested are dropped, so fewer than two
                        // maps can come back.
                        if (tags.contains(tag)) {
                            probe = MapsKt.mapOf(
                                    new Pair("tag", tag),
                                    new Pair("ok", raw.getBoolean("ok")),
                                    new Pair("country", raw.optString("country", "")),
                                    new Pair("ms", raw.getLong("ms")),
                                    new Pair("bytes", raw.getInt("bytes")),
                                    new Pair("transferMs", raw.getLong("transferMs")),
                                    new Pair("sampledAt", raw.getLong("sampledAt"))
                            );
                        }
                    }
                    if (probe != null) probes.add(probe);
                }
                result = probes;
            }
        } catch (Exception | LinkageError ignored) {
            // a failed probe reports the empty result
        } finally {
            // Counted down even on failure, so a thread waiting on the latch is released.
            latch.countDown();
        }
        // VpnStartTask mode 1 clears XrayVpnController.startLatch if it still holds this latch. It
        // then passes result to the callback, or an empty list if the sequence changed in the
        // meantime.
        XrayVpnController.mainHandler.post(new VpnStartTask(latch, callback, sessionId, result, 1));
    }
}
