/*
 * Background job with two modes. Mode 0 asks LibXray for connection statistics and builds one map
 * from the sanitized stats, a set of fixed fields and a per-route list. It posts a
 * ResultDeliveryTask to the main handler, with null instead if any parsing or native step fails.
 * Any other mode treats payload as a Context and, if a notification token is stored in
 * preferences, sends a POST that acknowledges sessionId as an opened notification id. Payload
 * changes meaning with mode: callers must pass a ServiceResultHandler for mode 0 and a Context
 * otherwise.
 */
package app.dorronex.xray;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;

import kotlin.ranges.RangesKt;

import kotlin.Pair;

public final class StatsTask implements Runnable {

    public final int mode;
    public final long sessionId;
    public final Object payload;

    public StatsTask(int mode, long sessionId, Object payload) {
        this.mode = mode;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        long sessionId = this.sessionId;
        Object payload = this.payload;
        switch (mode) {
            case 0:
                // Stays null when the response has no data or any step throws, and
                // ResultDeliveryTask then passes null on.
                LinkedHashMap result = null;
                try {
                    JSONObject root = new JSONObject()
                            .put("apiVersion", 3)
                            .put("method", "connectionStats");
                    JSONObject response = new JSONObject(LibXray.invoke(root.toString()));
                    Object dataObj = response.optJSONObject("data");
                    if (dataObj != null) {
                        JSONObject data = (JSONObject) dataObj;
                        // The routes array is required; if it is missing, getJSONArray throws and
                        // the whole result is discarded.
                        JSONArray routes = data.getJSONArray("routes");
                        Map stats = XrayVpnController.sanitizeStats(data);
                        IntRange indices = RangesKt.until(0, routes.length());
                        // Capacity is taken from the route index range, which yields one map per
                        // route.
                        ArrayList routeStats = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                        for (Iterator it = indices.iterator(); it.hasNext(); ) {
                            int index = ((IntIterator) it).nextInt();
                            JSONObject item = routes.getJSONObject(index);
                            routeStats.add(MapsKt.mapOf(
                                    new Pair("tag", item.getString("tag")),
                                    new Pair("tech", item.getString("tech")),
                                    new Pair("rxBytes", item.getLong("rxBytes")),
                                    new Pair("txBytes", item.getLong("txBytes"))
                            ));
                        }
                        // Starts from the sanitizeStats output. The fixed keys below overwrite any
                        // entries with the same names.
                        LinkedHashMap<String, Object> extra = new LinkedHashMap<>(stats);
                        // If they are absent, sampledMs falls back to -1 and routeRevision to an
                        // empty string. The rxBytes, txBytes and epoch fields are required and
                        // throw if missing.
                        extra.putAll(MapsKt.mapOf(
                                new Pair("loadEvents", LoadEventParser.parse(data.optJSONArray("loadEvents"))),
                                new Pair("sampledMs", Long.valueOf(data.optLong("sampledMs", -1))),
                                new Pair("history", XrayVpnController.parseTrafficSamples(data.optJSONArray("history"))),
                                new Pair("routeRevision", data.optString("routeRevision", "")),
                                new Pair("rxBytes", data.getLong("rxBytes")),
                                new Pair("txBytes", data.getLong("txBytes")),
                                new Pair("epoch", data.getString("epoch")),
                                new Pair("routes", routeStats)
                        ));
                        result = extra;
                    }
                }
                catch (Exception ignored) {
                }
                catch (LinkageError ignored) {
                }
                // Posted even after a failure, so the caller always gets an answer, either null or
                // a map.
                XrayVpnController.mainHandler.post(new ResultDeliveryTask(
                        (ServiceResultHandler) payload,
                        sessionId,
                        result
                ));
                return;
            default:
                // In this mode sessionId is sent as the single notification id in the ids array.
                Context context = (Context) payload;
                try {
                    Intrinsics.checkNotNull(context);
                    SharedPreferences prefs = context.getSharedPreferences("rvpn_notify_v1", 0);
                    String token = prefs.getString("token", null);
                    if (token != null) {
                        // Without a stored api value, a built-in default base address is used, and
                        // the acknowledgement path is appended to it.
                        String api = prefs.getString("api", null);
                        NotificationHelper.sendApiRequest(context, "POST", (api == null ? "https://api.vpn-service.example/v1" : api).concat("/notifications/poll/ack"), token,
                                new JSONObject()
                                        .put("ids", new JSONArray().put(sessionId))
                                        .put("event", "opened")
                                        .toString());
                    }
                } catch (Throwable ignored) {
                    // a failed acknowledgement is ignored
                }
                return;
        }
    }
}
