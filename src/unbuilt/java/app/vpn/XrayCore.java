/*
 * Holds the process-wide state of one Xray core running inside an Android VpnService, and drives
 * it through JSON calls to LibXray.invoke. start validates a profile, unpacks the geodata assets
 * once, and rewrites the profile so its only inbound is a tun device. On the first start it also
 * builds the VPN interface and the core's DNS before running the core; later starts reuse that
 * tunnel and swap configurations. stop tears down the core and tunnel and resets the shared
 * fields. invokeCore turns a failed call into a categorised CoreException, and parseHistory
 * filters traffic samples.
 */
package app.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.BuilderCompat;
import platform.ControllerImpl;

public final class XrayCore {
	public static final XrayCore instance = new XrayCore();

	public static final ExecutorService probeExecutor = Executors.newSingleThreadExecutor();
	public static final ExecutorService coreExecutor = Executors.newSingleThreadExecutor();
	public static final ArrayList<u1.a_2> cancellables = new ArrayList<>();
	public static final ExecutorService controlExecutor = Executors.newSingleThreadExecutor();
	/**
	 * ProbeRoutesTask reads this to skip a probe whose generation is no longer current.
	 */
	public static final AtomicLong generation = new AtomicLong();
	/**
	 * Background tasks post their results through this handler so callbacks run on the main
	 * looper.
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	public static final ControllerImpl controllers = new ControllerImpl(17);

	public static CountDownLatch probeLatch;
	public static boolean running;
	/**
	 * The VpnService that owns the tunnel; stop ignores calls made with any other instance.
	 */
	public static volatile VpnService service;
	public static boolean jniRegistered;
	public static ParcelFileDescriptor tunnel;
	/**
	 * The JSON last started in the core, or null when nothing runs. start compares a new config
	 * with it to skip a restart that would change nothing.
	 */
	public static String activeConfig;
	public static File geoDir;
	/**
	 * Deduplicated DNS IPs of the active profile. A reconfiguration must keep the same list,
	 * because the tunnel and core DNS are not rebuilt.
	 */
	public static List activeDnsServers = EmptyList.INSTANCE;

	/**
	 * Set before each step of start (profile, geodata, jni, vpn-builder, go-dns, android-tun,
	 * core-start), so it shows how far the last start got.
	 */
	public static String stage = "idle";

	public final void start(VpnService service, String serverConfig, RunCheck validate) throws PackageManager.NameNotFoundException, CoreException, IOException, JSONException  {
		Intrinsics.checkNotNullParameter(service, "service");
		Intrinsics.checkNotNullParameter(serverConfig, "profile");

		stage = ("profile");
		JSONObject serverConfigJson = new JSONObject(serverConfig);
		// A missing or empty outbounds array, or a missing routing object, rejects the profile
		// before any state is touched.
		if(
			!(serverConfigJson.getJSONArray("outbounds").length() > 0) ||
			!(serverConfigJson.has("routing"))
		) throw new IllegalArgumentException("Failed requirement.");

		JSONObject dns = serverConfigJson.getJSONObject("dns");
		JSONArray servers = dns.getJSONArray("servers");
		List<String> dnsList = new ArrayList<>();
		for (int i : RangesKt.until(0, servers.length())) {
			Object entry = servers.opt(i);
			String candidate = entry instanceof String ? (String) entry : null;
			if(candidate != null) dnsList.add(candidate);
		}

		// only plain IP addresses are usable as DNS servers for the tunnel
		List<String> ips = new ArrayList<>();
		for (String ip : dnsList) {
			if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
				ips.add(ip);
			}
		}
		// The LinkedHashSet removes duplicates while keeping order, so [A, B, A] becomes [A, B].
		// An empty result rejects the profile.
		List<String> trustedDns = CollectionsKt.toList(new LinkedHashSet<>(ips));
		if(trustedDns.isEmpty()) throw new IllegalArgumentException("Failed requirement.");

		stage = ("geodata");
		// Geodata is prepared once per process, and later starts reuse the cached directory.
		File geoDir = XrayCore.geoDir;
		if(geoDir == null) {
			File assetsDir = new File(service.getNoBackupFilesDir(), "xray");
			// The directory is keyed by the package's lastUpdateTime, so an app update gets a
			// fresh copy of the assets.
			geoDir = new File(assetsDir, String.valueOf(service.getPackageManager().getPackageInfo(service.getPackageName(), 0).lastUpdateTime));
			if(!geoDir.isDirectory() && !geoDir.mkdirs()) throw new IllegalStateException("Check failed.");
			for (String fromAssets : ArraysKt.asList(new String[]{"geoip.dat", "geosite.dat"})) {
				File toFile = new File(geoDir, fromAssets);
				if(toFile.isFile() && toFile.length() > 0) continue;
				// Because the copy goes into a .tmp file that is then renamed, an interrupted copy
				// never appears under the final name. An asset of zero bytes fails the check.
				File tmpFile = new File(geoDir, fromAssets + ".tmp");
				try (InputStream i = service.getAssets().open("xray/" + fromAssets)) {
					try (FileOutputStream o = new FileOutputStream(tmpFile)) {
						byte[] buf = new byte[8192];
						long total = 0;
						int c = i.read(buf);
						while (c >= 0) {
							o.write(buf, 0, c);
							total += c;
							c = i.read(buf);
						}
						if(total <= 0) throw new IllegalStateException("Check failed.");
					}
				}
				if(!tmpFile.renameTo(toFile)) throw new IllegalStateException("Check failed.");
			}
			// remove the geodata directories of other app versions
			File[] fileArray = assetsDir.listFiles();
			if (fileArray != null) {
				ArrayList<File> delete = new ArrayList<>();
				for (File file : fileArray) {
					// Deleted entries are those other than the current directory whose name makes
					// z1.k_2.r return non-null. Each is walked bottom-up, so files go before their
					// directories.
					if(!Intrinsics.areEqual(file, geoDir)) {
						String name = file.getName();
						if(z1.k_2.r(name) != null) delete.add(file);
					}
				}
				for (File dir : delete) {
					boolean deleted = true;
					Iterator<File> walk = FilesKt.walkBottomUp(dir).iterator();
					while (walk.hasNext()) {
						File mark = walk.next();
						deleted = (mark.delete() || !mark.exists()) && deleted;
					}
				}
			}
			// Cached only after the copy and cleanup finish, so a failure repeats the whole step
			// on the next start.
			XrayCore.geoDir = geoDir;
		}

		// The inbounds are replaced by one tun inbound that keeps only the first inbound's
		// sniffing block. A missing inbounds array throws.
		JSONArray inbounds = serverConfigJson.getJSONArray("inbounds");
		JSONObject inbounds0 = inbounds.optJSONObject(0);
		JSONObject sniffing = null;
		if(inbounds0 != null) {
			sniffing = inbounds0.optJSONObject("sniffing");
		}
		JSONObject settings = new JSONObject().put("name", "rvpn0").put("mtu", 1500);
		JSONObject inboundTunnel = new JSONObject().put("tag", "tun").put("protocol", "tun").put("port", 0).put("settings", settings);
		if(sniffing != null) inboundTunnel.put("sniffing", sniffing);
		serverConfigJson.put("inbounds", new JSONArray().put(inboundTunnel));
		JSONObject routing = serverConfigJson.getJSONObject("routing");
		JSONArray rules = routing.optJSONArray("rules");
		if(rules == null) rules = new JSONArray();
		// DNS queries to the tunnel's DNS address go to the system DNS outbound first
		JSONObject defaultDnsRule = new JSONObject()
		    .put("type", "field")
		    .put("inboundTag", new JSONArray().put("tun"))
		    .put("ip", new JSONArray().put("10.67.0.2").put("fd60:4:7276::2"))
			.put("port", "53")
			.put("outboundTag", "rvpn-system-dns");
		JSONArray ruleList = new JSONArray().put(defaultDnsRule);
		for (int i : RangesKt.until(0, rules.length())) {
			ruleList.put(rules.get(i));
		}

		routing.put("rules", ruleList);
		// Adds the outbound that the prepended DNS rule points to.
		serverConfigJson.getJSONArray("outbounds").put(new JSONObject().put("tag", "rvpn-system-dns").put("protocol", "dns").put("settings", new JSONObject()));
		serverConfigJson.put("log", new JSONObject().put("loglevel", "none"));

		// validate is checked again before each state-changing step, and a false result aborts
		// with IllegalStateException.
		if(!(boolean) validate.check()) throw new IllegalStateException("Check failed.");
		String currentConfig = XrayCore.activeConfig;
		// A core is already running, so its tunnel and core DNS are reused. Only the same
		// VpnService with the same DNS list may reconfigure it.
		if(currentConfig != null) {
			if(!(XrayCore.service == service) ||
				!Intrinsics.areEqual(XrayCore.activeDnsServers, trustedDns)) {
				throw new IllegalStateException("Check failed.");
			}
		}
		else {
			// Set before the try, so that stop(service) in the finally block passes stop's
			// identity check and can tear down a half-built tunnel.
			XrayCore.service = service;
		}

		boolean closing = true;
		try {
			stage = ("jni");
			if(!jniRegistered) {
				ControllerImpl controllers = XrayCore.controllers;
				LibXray.registerDialerController(controllers);
				LibXray.registerListenerController(controllers);
				XrayCore.jniRegistered = true;
			}
			if(currentConfig == null) {
		        stage = ("vpn-builder");
		        // The interface owns the /30 and /126 ranges that contain the DNS addresses
		        // captured by the routing rule. It routes all IPv4 and IPv6 traffic and excludes
		        // this app, so the core's own connections bypass the tunnel.
		        VpnService.Builder builder = service.new Builder()
		            .setSession(service.getString(R.string.app_name))
		            .setMtu(1500)
		            .addAddress("10.67.0.1", 30)
		            .addAddress("fd60:4:7276::1", 126)
		            .addRoute("0.0.0.0", 0)
		            .addRoute("::", 0)
	            	.addDisallowedApplication(service.getPackageName());
		        Intrinsics.checkNotNullExpressionValue(builder, "addDisallowedApplication(...)");
				builder.addDnsServer("10.67.0.2").addDnsServer("fd60:4:7276::2");
				if(Build.VERSION.SDK_INT >= 29) {
					BuilderCompat.configure(builder);
				}

				// an address containing ':' is bracketed before the port
				String domainDns = z1.k_2.l((CharSequence)trustedDns.get(0), ':', 2) >= 0 ? "["+ trustedDns.get(0) +"]:53": trustedDns.get(0)+":53";
				stage = ("go-dns");
				LibXray.setDNS(XrayCore.controllers, domainDns);
				stage = ("android-tun");
				ParcelFileDescriptor it = builder.establish();
				if(it == null) throw new IllegalStateException("Required value was null.");
				XrayCore.tunnel = it;
			}
			// On a reconfiguration the tunnel from the first start is reused. Its fd reaches the
			// core through env, along with the geodata path.
			ParcelFileDescriptor tunnel = XrayCore.tunnel;
			if(tunnel == null) throw new IllegalStateException("Required value was null.");
			int tunnelFd = tunnel.getFd();

		    JSONObject env = new JSONObject()
		    .put("xray.tun.fd", String.valueOf(tunnelFd))
		    .put("xray.location.asset", geoDir.getAbsolutePath());
			serverConfigJson.put("env", env);
		  	String newConfig = serverConfigJson.toString();
			if(!(boolean) validate.check()) throw new IllegalStateException("Check failed.");
			if(newConfig.equals(currentConfig)) {
				// the core already runs this configuration
				closing = false;
				if(activeConfig == null || !(boolean) validate.check()) stop(service);
		        return;
			}
		    stage = ("core-start");
			// activeConfig is cleared before the old core stops. If neither the new config nor the
			// fallback starts, it stays null and the finally block stops the service.
			XrayCore.activeConfig = null;
			if(currentConfig != null) invokeCore("stopXray", null);
		    try {
				invokeCore("runXray", newConfig);
		    	XrayCore.activeConfig = newConfig;
				XrayCore.activeDnsServers = trustedDns;
		    }
		    catch(Exception ex) {
				// fall back to the previous configuration while it is still wanted
		    	if(currentConfig != null && (boolean) validate.check()) {
					invokeCore("runXray", currentConfig);
		    		XrayCore.activeConfig = currentConfig;
		    	}
		    	// The failure is rethrown even after a successful fallback, so the caller still
		    	// sees it.
		    	throw ex;
		    }

			// Reaching this line marks success, and the finally block then leaves the running core
			// alone.
			closing = false;
		}
		finally {
			if(closing) {
				if(activeConfig == null || !(boolean) validate.check()) stop(service);
			}
		}
		// If a validate check fails after a successful start, the service is still stopped.
		if(!(boolean) validate.check()) stop(service);
	}

	/**
	 * Does nothing unless service is the instance that started the tunnel. The nested finally
	 * blocks close the tunnel and reset the shared fields and core DNS even when stopXray or close
	 * throws, and the first exception still propagates.
	 */
	public final void stop(VpnService service) throws CoreException, IOException, JSONException  {
		List dns = EmptyList.INSTANCE;
		Intrinsics.checkNotNullParameter(service, "service");

		if(XrayCore.service != service) return;

		try {
			invokeCore("stopXray", null);
		}
		finally {
			try {
				ParcelFileDescriptor tunnel = XrayCore.tunnel;
				if(tunnel != null) {
					tunnel.close();
				}
			}
			finally {
				XrayCore.tunnel = null;
				XrayCore.activeConfig = null;
				XrayCore.activeDnsServers = dns;
				XrayCore.service = null;
				LibXray.resetDNS();
			}
		}
	}

	/**
	 * The list is copied and emptied before b is called on each entry, so the loop never iterates
	 * the live list.
	 */
	public static final void stopAll() {
		running = false;
		List<u1.a_2> pending = CollectionsKt.toList(cancellables);
		cancellables.clear();
		for (u1.a_2 it : pending) {
			it.b();
		}
	}

	/**
	 * Sends apiVersion 3 and the method to the core, adding payload.xrayJson when config is
	 * non-null. It returns normally only when the reply's success is true.
	 */
	public static final void invokeCore(String method, String config) throws CoreException, JSONException  {
		String payloadJson = new JSONObject().put("apiVersion", 3).put("method", method).toString();
		if(config != null) {
			payloadJson = new JSONObject(payloadJson).put("payload", new JSONObject().put("xrayJson", config)).toString();
		}
		JSONObject parsed = new JSONObject(LibXray.invoke(payloadJson));
		if(parsed.getBoolean("success")) return;
		String lowerCase = parsed.optString("error");
		Intrinsics.checkNotNullExpressionValue(lowerCase, "optString(...)");
		String lowerCase2 = lowerCase.toLowerCase(Locale.ROOT);
		Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
		String str = lowerCase2;
		// classify the core's error message into a failure category
		Object obj = "tun";
		if(StringsKt.contains(str, "file descriptor", false)) {
			obj = "descriptor";
		}
		else {
			if(!(StringsKt.contains(str, "operation not permitted", false) || StringsKt.contains(str, "permission denied", false))) {
				if(StringsKt.contains(str, "geosite", false) || StringsKt.contains(str, "geoip", false)) {
					obj = "geodata";
				}
				else {
					if(!StringsKt.contains(str, "tun", false)) {
						obj = StringsKt.contains(str, "address already in use", false) ? "address-in-use" : "core";
					}
				}
			}
			else {
				obj = "permission";
			}
		}
		throw new CoreException(method + "-" + obj);
	}

	/**
	 * Null input or more than 61 entries gives an empty list, and entries that are not objects are
	 * skipped. For example, {atMs: 1000, rxBytes: 5} has no txBytes, which defaults to -1, so that
	 * sample is dropped.
	 */
	public static List parseHistory(JSONArray result) {
		if (result == null || result.length() > 61) {
			return EmptyList.INSTANCE;
		}
		List<Map> samples = new ArrayList<>();
		for (int index : RangesKt.until(0, result.length())) {
			JSONObject json = result.optJSONObject(index);
			if (json == null) continue;
			Map sample = MapsKt.mapOf(
				new Pair("atMs", json.optLong("atMs", -1L)),
				new Pair("rxBytes", json.optLong("rxBytes", -1L)),
				new Pair("txBytes", json.optLong("txBytes", -1L))
			);
			// samples with a missing or negative value are dropped
			boolean valid = true;
			for (Object value : sample.values()) {
				if (((Number) value).longValue() < 0L) {
					valid = false;
					break;
				}
			}
			if (valid) samples.add(sample);
		}
		return samples;
	}
}
