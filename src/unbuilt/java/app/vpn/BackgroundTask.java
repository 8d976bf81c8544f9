/*
 * Runs one of two background jobs, chosen by kind. Kind 0 asks the Xray core for connection
 * statistics through LibXray.invoke. It flattens the JSON reply into maps of totals, history, load
 * events and per-route byte counts, then posts them with notifyId to the CoreCallback held in arg,
 * using the main-thread handler. Any other kind treats arg as a Context and, when a token is
 * stored in private preferences, POSTs an "opened" acknowledgement for notifyId to the configured
 * API.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
	final public long notifyId;
	final public Object arg;

	/**
	 * 0 selects the statistics query and every other value selects the acknowledgement; the type
	 * arg must have follows from that choice.
	 */
	final public int kind;

	public BackgroundTask(int kind, long notifyId, Object arg) {
		this.kind = kind;
		this.arg = arg;
		this.notifyId = notifyId;
	}

	@Override
	public final void run() {
		final long id = notifyId;
		final Object arg = this.arg;

		switch(kind) {
			case 0: {
				// stays null when the core gives no data or any field is missing
				Map stats = null;
				try {
					String methodName = "connectionStats";
					String response = new JSONObject().put("apiVersion", 3).put("method", methodName).toString();
					response = LibXray.invoke(response);
					JSONObject responseData = new JSONObject(response).optJSONObject("data");
					if (responseData != null) {
						JSONArray routes = responseData.getJSONArray("routes");
						List loadEvents = LoadEventsKt.parseLoadEvents(responseData.optJSONArray("loadEvents"));
						ArrayList<Map> routesTxRx = new ArrayList();
						for (int i : RangesKt.until(0, routes.length())) {
							JSONObject rj = routes.getJSONObject(i);
							Map o = MapsKt.mapOf(
								new Pair("tag", rj.getString("tag")),
								new Pair("tech", rj.getString("tech")),
								new Pair("rxBytes", rj.getLong("rxBytes")),
								new Pair("txBytes", rj.getLong("txBytes"))
							);
							routesTxRx.add(o);
						}
						// sampledMs defaults to -1 and routeRevision to an empty string. history
						// is empty when it is absent or has more than 61 entries.
						stats = MapsKt.mapOf(
							new Pair("loadEvents", loadEvents),
							new Pair("sampledMs", responseData.optLong("sampledMs", -1)),
							new Pair("history", XrayCore.parseHistory(responseData.optJSONArray("history"))),
							new Pair("routeRevision", responseData.optString("routeRevision", "")),
							new Pair("rxBytes", responseData.getLong("rxBytes")),
							new Pair("txBytes", responseData.getLong("txBytes")),
							new Pair("epoch", responseData.getString("epoch")),
							new Pair("routes", routesTxRx)
						);
					}
				}
				catch(Exception | LinkageError ex) {}
				// The post comes after the catch, so a failed query still reaches the callback,
				// with null stats.
				XrayCore.mainHandler.post(new PostResult(
					(CoreCallback) arg,
					id, stats
				));
				break;
			}
			default: {
				Context context = (Context) arg;
				// the acknowledgement is best effort, failures are ignored
				try {
					SharedPreferences notifyStore = context.getSharedPreferences("rvpn_notify_v1", context.MODE_PRIVATE);
					String token = notifyStore.getString("token", null);
					if (token != null) {
						String api = notifyStore.getString("api", null);
						// Without a stored api base URL the built-in default is used, and
						// /notifications/poll/ack is appended either way.
						if (api == null) {
							api = "https://api.service.example/v1";
						}
						// The body lists the single notifyId under ids.
						HttpKt.send(
							context,
							"POST",
							api + "/notifications/poll/ack",
							token,
							new JSONObject().put("ids", new JSONArray().put(id)).put("event", "opened").toString()
						);
					}
				}
				catch(Throwable ex) {
				}
			}
		}
	}
}
