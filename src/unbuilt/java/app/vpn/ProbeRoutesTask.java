/*
 * Asks the Xray core to probe the given outbound tags against xrayJson, and delivers up to two
 * result maps to a CoreCallback on the main thread. The core call is skipped when
 * XrayCore.generation no longer equals this task's generation. That case, and any other failure,
 * leaves the result as an empty list. The latch passed in is counted down in a finally block
 * before the result is posted, so a waiter on it is released whether or not the probe succeeded.
 */
package app.vpn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

import callbacks.ProbeCallback;

public final class ProbeRoutesTask implements Runnable {
	public final CoreCallback callback;
	/**
	 * Compared with XrayCore.generation just before the core call. A mismatch throws inside the
	 * try, so the empty result is still posted.
	 */
	public final long generation;
	public final List tags;
	public final CountDownLatch latch;
	public final boolean independent;
	public final String xrayJson;

	public ProbeRoutesTask(String xrayJson, List tags, boolean independent, long generation, CountDownLatch latch, CoreCallback callback) {
		this.xrayJson = xrayJson;
		this.tags = tags;
		this.independent = independent;
		this.generation = generation;
		this.latch = latch;
		this.callback = callback;
	}


	@Override
	public final void run() {
		String xrayJson = this.xrayJson;
		List tags = this.tags;
		boolean independent = this.independent;
		long generation = this.generation;
		CountDownLatch latch = this.latch;
		List result = EmptyList.INSTANCE;
		try {
			JSONObject payload = new JSONObject()
				.put("xrayJson", xrayJson)
				.put("tags", new JSONArray(tags))
				.put("independent", independent);
			String input = new JSONObject()
				.put("apiVersion", 3)
				.put("method", "probeRoutes")
				.put("payload", payload)
				.toString();
			// a newer probe generation makes this one obsolete
			if(generation != XrayCore.generation.get()) throw new IllegalStateException("Check failed.");
			String response = LibXray.invoke(input);
			JSONObject envelope = new JSONObject(response);
			JSONObject data = envelope.optJSONObject("data");
			JSONArray results = data != null ? data.optJSONArray("results") : null;
			if (envelope.optBoolean("success") && results != null) {
				List<Map> converted = new ArrayList();
				// Only the first two entries of results are read. For example, five results yield
				// at most two maps, and fewer when an entry is not an object or carries a tag that
				// was not requested.
				for (int i : RangesKt.until(0, Math.min(2, results.length()))) {
					JSONObject json = results.optJSONObject(i);
					Map model = null;
					if (json != null) {
						// tag, ok, ms, bytes, transferMs and sampledAt are required, while country
						// defaults to an empty string. A missing required field throws, which
						// discards every converted entry so the empty list is posted.
						String tag = json.getString("tag");
						if (tags.contains(tag)) {
							model = MapsKt.mapOf(
								new Pair("tag", tag),
								new Pair("ok", json.getBoolean("ok")),
								new Pair("country", json.optString("country", "")),
								new Pair("ms", json.getLong("ms")),
								new Pair("bytes", json.getInt("bytes")),
								new Pair("transferMs", json.getLong("transferMs")),
								new Pair("sampledAt", json.getLong("sampledAt"))
							);
						}
					}
					if (model != null) converted.add(model);
				}
				result = converted;
			}
		} catch (Exception | LinkageError ex) {
		} finally {
			latch.countDown();
		}
		XrayCore.mainHandler.post(new ProbeCallback(latch, callback, generation, result, 2));
	}
}
