package app.dorronex.xray;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Patterns;

import app.dorronex.lite.R;

import bridge.ControllerHandle;
import bridge.VpnBuilderCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kotlin.Unit;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayVpnController {
    public static final XrayVpnController INSTANCE = new XrayVpnController();
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService dnsExecutor = Executors.newSingleThreadExecutor();
    public static final ArrayList stopCallbacks = new ArrayList();
    public static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    public static final AtomicLong sequence = new AtomicLong();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ControllerHandle controller = new ControllerHandle(17);
    public static volatile VpnService vpnService;
    public static List lastServers = kotlin.collections.EmptyList.INSTANCE;
    public static boolean running;
    public static boolean controllersRegistered;
    public static String state = "idle";
    public static File assetDir;
    public static ParcelFileDescriptor tunDescriptor;
    public static String activeConfig;
    public static String activeProfileKey;
    public static CountDownLatch startLatch;

    public static void runStopCallbacks() {
        running = false;
        List callbacks = kotlin.collections.CollectionsKt.toList(stopCallbacks);
        stopCallbacks.clear();
        Iterator it = callbacks.iterator();
        while (it.hasNext()) {
            ((kotlin.jvm.functions.Function0) it.next()).invoke();
        }
    }

    public static Map sanitizeStats(JSONObject value) throws JSONException {
        long nativeTime = value.optLong("nativeTime", 0L);
        if (nativeTime <= 0) {
            return kotlin.collections.MapsKt.emptyMap();
        }
        kotlin.text.Regex tagPattern = new kotlin.text.Regex("^[A-Za-z0-9_.-]{1,100}$");

        Map map = new LinkedHashMap(kotlin.collections.MapsKt.mapCapacity(1));
        kotlin.collections.MapsKt.putAll(map, new kotlin.Pair[]{new kotlin.Pair("nativeTime", Long.valueOf(nativeTime))});

        JSONObject lastRx = value.optJSONObject("lastRx");
        if (lastRx != null) {
            boolean lastRxFits = lastRx.length() <= 256;

            if (!lastRxFits) {
                lastRx = null;
            }
            if (lastRx != null) {

                Iterator keys = lastRx.keys();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");

                kotlin.sequences.Sequence keySequence = kotlin.sequences.SequencesKt.asSequence(keys);

                kotlin.sequences.Sequence valid = kotlin.sequences.SequencesKt.filter(keySequence, new KeyRangeCheck(tagPattern, lastRx, nativeTime));

                Map rx = new LinkedHashMap();
                Iterator it = valid.iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    rx.put(key, lastRx.getLong((String) key));
                }
                map.put("lastRx", rx);
            }
        }

        JSONArray hourly = value.optJSONArray("hourly");
        if (hourly != null) {

            boolean hourlyFits = hourly.length() <= 2048;

            if (!hourlyFits) hourly = null;

            if (hourly != null) {
                ArrayList arrayList = new ArrayList();
                Iterator it2 = kotlin.ranges.RangesKt.until(0, hourly.length()).iterator();
                while (it2.hasNext()) {
                    JSONObject jsonObject = hourly.optJSONObject(((kotlin.collections.IntIterator) it2).nextInt());

                    Map linkedHashMap;
                    if (jsonObject != null) {
                        String tag = jsonObject.optString("tag", "");
                        kotlin.jvm.internal.Intrinsics.checkNotNull(tag);
                        if (tag.length() > 0 && !tagPattern.matches(tag)) {
                            linkedHashMap = null;
                        } else {
                            long hour = jsonObject.optLong("hour", -1L);
                            long rx2 = jsonObject.optLong("rx", -1L);
                            long tx = jsonObject.optLong("tx", -1L);
                            if (hour < 0 || rx2 < 0 || tx < 0) {
                                linkedHashMap = null;
                            } else {
                                linkedHashMap = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("tag", tag), new kotlin.Pair("hour", Long.valueOf(hour)), new kotlin.Pair("rx", Long.valueOf(rx2)), new kotlin.Pair("tx", Long.valueOf(tx))});
                            }
                        }
                    } else {
                        linkedHashMap = null;
                    }

                    Map item = linkedHashMap;
                    if (item != null) {
                        arrayList.add(item);
                    }
                }
                map.put("hourly", arrayList);
            }
        }

        Set allowedPhases = kotlin.collections.SetsKt.setOf(new String[]{"tunnel_started", "route_selected", "first_data", "route_switched"});
        JSONArray events = value.optJSONArray("routeEvents");
        if (events != null) {
            boolean eventsFits = events.length() <= 128;
            if (!eventsFits) events = null;
            if (events != null) {
                ArrayList arrayList2 = new ArrayList();
                Iterator it3 = kotlin.ranges.RangesKt.until(0, events.length()).iterator();
                while (it3.hasNext()) {
                    JSONObject raw = events.optJSONObject(((kotlin.collections.IntIterator) it3).nextInt());

                    Map filtered;
                    if (raw != null) {
                        String phase = raw.optString("phase");
                        if (!allowedPhases.contains(phase)) {
                            filtered = null;
                        } else {
                            long seq = raw.optLong("seq", -1L);
                            long at = raw.optLong("at", -1L);
                            if (seq <= 0 || at < 0) {
                                filtered = null;
                            } else {
                                Map map2 = new LinkedHashMap(kotlin.collections.MapsKt.mapCapacity(3));
                                kotlin.collections.MapsKt.putAll(map2, new kotlin.Pair[]{new kotlin.Pair("phase", phase), new kotlin.Pair("at", Long.valueOf(at)), new kotlin.Pair("seq", Long.valueOf(seq))});
                                String tag2 = raw.optString("tag", "");
                                kotlin.jvm.internal.Intrinsics.checkNotNull(tag2);
                                if (tagPattern.matches(tag2)) {
                                    map2.put("tag", tag2);
                                }

                                filtered = map2;
                            }
                        }
                    } else {
                        filtered = null;
                    }

                    Map item2 = filtered;
                    if (item2 != null) {
                        arrayList2.add(item2);
                    }
                }
                map.put("routeEvents", arrayList2);
            }
        }

        return map;
    }

    public static JSONObject invokeXray(String method, String config) throws CategoryException, JSONException {
        JSONObject version = new JSONObject().put("apiVersion", 3);

        JSONObject request = version.put("method", method);
        if (config != null) {
            request.put("payload", new JSONObject().put("xrayJson", config));
        }

        String invoke = LibXray.invoke(version.toString());

        JSONObject response = new JSONObject(invoke);
        if (!response.getBoolean("success")) {
            String optString = response.optString("error");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            String str = optString.toLowerCase(Locale.ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "toLowerCase(...)");

            // Map the native error text to a short failure category
            String category;
            if (!str.contains("file descriptor")) {
                if (!str.contains("operation not permitted") && !str.contains("permission denied")) {
                    if (!str.contains("geosite") && !str.contains("geoip")) {
                        category = !str.contains("tun") ? str.contains("address already in use") ? "address-in-use" : "core" : "tun";
                    } else {
                        category = "geodata";
                    }
                } else {
                    category = "permission";
                }
            } else {
                category = "descriptor";
            }
            throw new CategoryException((String) (method + "-" + category));
        }
        return response.optJSONObject("data");
    }

    public static String profileKey(JSONObject profile) {
        String hashPattern;
        JSONObject rvpn = profile.optJSONObject("meta");

        if (rvpn != null) {

            String runtime = rvpn.optString("rvpnRuntime");

            Pattern hashPattern2 = Pattern.compile("^[0-9a-f]{24}$");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hashPattern2, "compile(...)");
            kotlin.jvm.internal.Intrinsics.checkNotNull(runtime);
            boolean runtimeHashMatches = hashPattern2.matcher(runtime).matches();
            if (runtimeHashMatches) {
                String routeRevision;
                String empty = "";
                if (rvpn.optBoolean("rvpnLoadQuality")) {
                    routeRevision = "load:" + rvpn.optString("rvpnRouteRevision");
                } else {
                    routeRevision = empty;
                }

                Object load = rvpn.opt("rvpnLoadHints");
                if (load != null) {
                    hashPattern = load.toString();
                } else {
                    hashPattern = null;
                }
                if (hashPattern == null) {
                    hashPattern = empty;
                }
                Object probe = rvpn.opt("rvpnLoadProbeHints");
                String probeHints = null;
                if (probe != null) {
                    probeHints = probe.toString();
                }
                String str6 = probeHints != null ? probeHints : empty;

                return String.join("\u0000", kotlin.collections.ArraysKt.asList(new String[]{runtime, routeRevision, hashPattern, str6}));
            }

        }
        return null;
    }

    public static List parseTrafficSamples(JSONArray server) {
        if (server != null) {
            boolean serverStatsFits = server.length() <= 61;
            if (!serverStatsFits) {
                return kotlin.collections.EmptyList.INSTANCE;
            }
            ArrayList arrayList = new ArrayList();
            Iterator it = kotlin.ranges.RangesKt.until(0, server.length()).iterator();
            while (it.hasNext()) {
                JSONObject jsonObject = server.optJSONObject(((kotlin.collections.IntIterator) it).nextInt());

                Map map;
                if (jsonObject != null) {
                    Map map2 = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("atMs", Long.valueOf(jsonObject.optLong("atMs", -1L))), new kotlin.Pair("rxBytes", Long.valueOf(jsonObject.optLong("rxBytes", -1L))), new kotlin.Pair("txBytes", Long.valueOf(jsonObject.optLong("txBytes", -1L)))});
                    Collection values = map2.values();
                    boolean valid = true;

                    if (values != null && !values.isEmpty()) {
                        Iterator it2 = values.iterator();
                        while (it2.hasNext()) {
                            long value = ((Number) it2.next()).longValue();
                            if (value < 0) {
                                valid = false;
                                break;
                            }
                        }
                    }

                    if (!valid) {
                        map2 = null;
                    }
                    map = map2;
                } else {
                    map = null;
                }

                Map obj = map;
                if (obj != null) {
                    arrayList.add(obj);
                }
            }
            return arrayList;
        }
        return kotlin.collections.EmptyList.INSTANCE;
    }

    public final void stop(VpnService service) throws CategoryException, IOException, JSONException {
        List finalServers = kotlin.collections.EmptyList.INSTANCE;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "service");
        if (vpnService != service) {
            return;
        }
        try {
            invokeXray("stopXray", null);
        } finally {
            try {
                ParcelFileDescriptor parcelFileDescriptor = tunDescriptor;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } finally {
                tunDescriptor = null;
                activeConfig = null;
                lastServers = finalServers;
                activeProfileKey = null;
                vpnService = null;
                LibXray.resetDNS();
            }
        }
    }

    public final void start(VpnService service, String profile, SessionCheck isCurrent) throws PackageManager.NameNotFoundException, CategoryException, IOException, JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "service");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(profile, "profile");
        state = "profile";
        JSONObject json = new JSONObject(profile);
        String routerProfileKey = profileKey(json);
        JSONArray outbounds = json.getJSONArray("outbounds");
        if (outbounds.length() <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!json.has("routing")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONArray dnsServerArray = json.getJSONObject("dns").getJSONArray("servers");
        ArrayList arrayList = new ArrayList();
        Iterator it = kotlin.ranges.RangesKt.until(0, dnsServerArray.length()).iterator();
        while (it.hasNext()) {
            Object entry = dnsServerArray.opt(((kotlin.collections.IntIterator) it).nextInt());
            String str = entry instanceof String ? (String) entry : null;
            if (str != null) {
                arrayList.add(str);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            if (Patterns.IP_ADDRESS.matcher((String) next).matches()) {
                arrayList2.add(next);
            }
        }
        List dnsServers = kotlin.collections.CollectionsKt.toList(new LinkedHashSet(arrayList2));
        if (dnsServers.isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        state = "geodata";
        File file = assetDir;
        if (file == null) {
            File path = new File(service.getNoBackupFilesDir(), "xray");

            PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);

            File dir = new File(path, String.valueOf(packageInfo.lastUpdateTime));

            boolean dirReady = (dir.isDirectory() || dir.mkdirs()) ? true : false;

            if (!dirReady) {
                throw new IllegalStateException("Check failed.");
            }
            for (String asset : (List<String>) kotlin.collections.ArraysKt.asList(new String[]{"geoip.dat", "geosite.dat"})) {
                File output = new File(dir, asset);
                if (!output.isFile() || output.length() <= 0) {
                    File temp = new File(dir, asset + ".tmp");
                    InputStream input = service.getAssets().open("xray/" + asset);

                    Throwable th = null;

                    try {
                        FileOutputStream output2 = new FileOutputStream(temp);
                        Throwable outputError = null;
                        try {
                            byte[] buffer = new byte[8192];
                            int read = input.read(buffer);
                            long written = 0;
                            while (read >= 0) {
                                output2.write(buffer, 0, read);
                                written += (long) read;
                                read = input.read(buffer);
                            }
                            boolean writtenOk = written > 0;
                            if (!writtenOk) {
                                throw new IllegalStateException("Check failed.");
                            }
                            Unit unit = Unit.INSTANCE;
                        } catch (Throwable th2) {
                            outputError = th2;
                            throw th2;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(output2, outputError);
                        }
                    } catch (Throwable th3) {
                        th = th3;
                        throw th3;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(input, th);
                    }
                    if (!temp.renameTo(output)) {
                        throw new IllegalStateException("Check failed.");
                    }
                }
            }

            // Remove asset directories left over from earlier app versions
            File[] childrenFiles = path.listFiles();
            if (childrenFiles != null) {
                ArrayList stale = new ArrayList();
                for (File child : childrenFiles) {
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(child, dir)) {
                        String name = child.getName();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getName(...)");

                        if (kotlin.text.StringsKt.toLongOrNull(name) != null) {
                            stale.add(child);
                        }
                    }
                }
                Iterator it3 = stale.iterator();
                while (it3.hasNext()) {
                    File next2 = (File) it3.next();
                    kotlin.jvm.internal.Intrinsics.checkNotNull(next2);
                    kotlin.io.FileWalkDirection direction = kotlin.io.FileWalkDirection.BOTTOM_UP;

                    kotlin.io.FileTreeWalk walk = kotlin.io.FilesKt.walkBottomUp(next2);

                    boolean result = true;
                    Iterator it4 = walk.iterator();

                    while (it4.hasNext()) {
                        File element = (File) it4.next();
                        if (!element.delete() && element.exists()) {
                            result = false;
                        }
                    }

                }
            }
            assetDir = dir;
            file = dir;
        }

        JSONObject templateInbound = json.getJSONArray("inbounds").optJSONObject(0);
        JSONObject sniffing = null;
        if (templateInbound != null) {
            sniffing = templateInbound.optJSONObject("sniffing");
        }

        JSONObject tunInbound = (JSONObject) new JSONObject().put("tag", "tun").put("protocol", "tun").put("port", 0).put("settings", new JSONObject().put("name", "rvpn0").put("mtu", 1500));
        if (sniffing != null) {
            tunInbound.put("sniffing", sniffing);
        }

        json.put("inbounds", new JSONArray().put(tunInbound));

        JSONObject routing = json.getJSONObject("routing");

        JSONArray templateRules = routing.optJSONArray("rules");

        if (templateRules == null) {
            templateRules = new JSONArray();
        }

        // DNS queries sent to the tunnel's resolver address go to the system DNS outbound first
        JSONArray dnsRules = new JSONArray().put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("tun")).put("ip", new JSONArray().put("10.67.0.2").put("fd60:4:7276::2")).put("port", "53").put("outboundTag", "rvpn-system-dns"));

        int ruleCount = templateRules.length();
        for (int i2 = 0; i2 < ruleCount; i2++) {
            dnsRules.put(templateRules.get(i2));
        }
        json.getJSONObject("routing").put("rules", dnsRules);

        json.getJSONArray("outbounds").put(new JSONObject().put("tag", "rvpn-system-dns").put("protocol", "dns").put("settings", new JSONObject()));
        json.put("log", new JSONObject().put("loglevel", "none"));

        boolean z = (Boolean) isCurrent.invoke();
        if (!z) {
            throw new IllegalStateException("Check failed.");
        }
        String previousConfig = activeConfig;
        if (previousConfig == null) {
            vpnService = service;
        } else {
            if (vpnService != service || !kotlin.jvm.internal.Intrinsics.areEqual(lastServers, dnsServers)) {
                throw new IllegalStateException("Check failed.");
            }
        }
        boolean unchanged = false;
        boolean renewed = false;
        try {
            state = "jni";
            if (!controllersRegistered) {
                ControllerHandle handle = controller;
                LibXray.registerDialerController(handle);
                LibXray.registerListenerController(handle);
                controllersRegistered = true;
            }
            if (previousConfig == null) {
                state = "vpn-builder";
                VpnService.Builder builder = service.new Builder().setSession(service.getString(R.string.app_name)).setMtu(1500).addAddress("10.67.0.1", 30).addAddress("fd60:4:7276::1", 126).addRoute("0.0.0.0", 0).addRoute("::", 0).addDisallowedApplication(service.getPackageName());
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(builder, "addDisallowedApplication(...)");
                builder.addDnsServer("10.67.0.2").addDnsServer("fd60:4:7276::2");
                if (Build.VERSION.SDK_INT >= 29) {
                    VpnBuilderCompat.applyApi29(builder);
                }
                String dnsAddress = ((String) dnsServers.get(0)).indexOf(':') >= 0 ? "[" + dnsServers.get(0) + "]:53" : dnsServers.get(0) + ":53";
                state = "go-dns";
                LibXray.setDNS(controller, dnsAddress);
                state = "android-tun";
                ParcelFileDescriptor established = builder.establish();
                if (established == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                tunDescriptor = established;
            }
            ParcelFileDescriptor parcelFileDescriptor = tunDescriptor;
            if (parcelFileDescriptor == null) {
                throw new IllegalStateException("Required value was null.");
            }
            String routerRuntime = String.valueOf(parcelFileDescriptor.getFd());

            json.put("env", new JSONObject().put("xray.tun.fd", routerRuntime).put("xray.location.asset", file.getAbsolutePath()));
            String value = json.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "toString(...)");
            boolean z2 = (Boolean) isCurrent.invoke();
            if (!z2) {
                throw new IllegalStateException("Check failed.");
            }
            if (value.equals(previousConfig)) {
                unchanged = true;
            } else {
                if (routerProfileKey != null && routerProfileKey.equals(activeProfileKey)) {
                    JSONObject renewResult = invokeXray("renewProfile", value);

                    if (renewResult != null && renewResult.optBoolean("reused")) {
                        activeConfig = value;
                        renewed = true;
                    }
                }
                if (!renewed) {
                    state = "core-start";
                    activeConfig = null;
                    activeProfileKey = null;
                    if (previousConfig != null) {
                        invokeXray("stopXray", null);
                    }
                    try {
                        invokeXray("runXray", value);
                        activeConfig = value;
                        lastServers = dnsServers;
                        activeProfileKey = routerProfileKey;
                    } catch (Exception error) {
                        // Restore the previous configuration if this session is still current
                        if (previousConfig != null && ((Boolean) isCurrent.invoke()).booleanValue()) {
                            invokeXray("runXray", previousConfig);
                            activeConfig = previousConfig;
                            activeProfileKey = profileKey(new JSONObject(previousConfig));
                        }
                        throw error;
                    }
                }
            }
        } catch (Throwable error2) {
            if (activeConfig == null || !((Boolean) isCurrent.invoke()).booleanValue()) {
                stop(service);
            }
            throw error2;
        }
        if (unchanged) {
            if (activeConfig == null || !((Boolean) isCurrent.invoke()).booleanValue()) {
                stop(service);
            }
            return;
        }
        if (!((Boolean) isCurrent.invoke()).booleanValue()) {
            stop(service);
        }
    }
}
