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
    public static List lastServers = l1.p_2.g;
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
        List callbacks = l1.h_2.o0(stopCallbacks);
        stopCallbacks.clear();
        Iterator it = callbacks.iterator();
        while (it.hasNext()) {
            ((u1.a_2) it.next()).b();
        }
    }

    public static Map sanitizeStats(JSONObject value) throws JSONException {
        long nativeTime = value.optLong("nativeTime", 0L);
        if (nativeTime <= 0) {
            return l1.q_2.g;
        }
        z1.d_2 tagPattern = new z1.d_2("^[A-Za-z0-9_.-]{1,100}$");

        Map map = new LinkedHashMap(l1.s_2.V(1));
        l1.s_2.X(map, new k1.b_2[]{new k1.b_2("nativeTime", Long.valueOf(nativeTime))});

        JSONObject lastRx = value.optJSONObject("lastRx");
        if (lastRx != null) {
            boolean lastRxFits = lastRx.length() <= 256;

            if (!lastRxFits) {
                lastRx = null;
            }
            if (lastRx != null) {

                Iterator keys = lastRx.keys();
                v1.g_2.d(keys, "keys(...)");

                y1.b_2 keySequence = y1.c_2.i(keys);

                s1.g_2 valid = new s1.g_2(keySequence, new KeyRangeCheck(tagPattern, lastRx, nativeTime));

                Map rx = new LinkedHashMap();
                s1.e_2 it = new s1.e_2(valid, (byte) 0);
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
                Iterator it2 = t1.a_2.h(0, hourly.length()).iterator();
                while (((w1.b_2) it2).i) {
                    JSONObject jsonObject = hourly.optJSONObject(((w1.b_2) it2).a());

                    Map linkedHashMap;
                    if (jsonObject != null) {
                        String tag = jsonObject.optString("tag", "");
                        v1.g_2.b(tag);
                        if (tag.length() > 0 && !tagPattern.a(tag)) {
                            linkedHashMap = null;
                        } else {
                            long hour = jsonObject.optLong("hour", -1L);
                            long rx2 = jsonObject.optLong("rx", -1L);
                            long tx = jsonObject.optLong("tx", -1L);
                            if (hour < 0 || rx2 < 0 || tx < 0) {
                                linkedHashMap = null;
                            } else {
                                linkedHashMap = l1.s_2.W(new k1.b_2[]{new k1.b_2("tag", tag), new k1.b_2("hour", Long.valueOf(hour)), new k1.b_2("rx", Long.valueOf(rx2)), new k1.b_2("tx", Long.valueOf(tx))});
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

        Set allowedPhases = android.support.v4.media.session.a_2.V(new String[]{"tunnel_started", "route_selected", "first_data", "route_switched"});
        JSONArray events = value.optJSONArray("routeEvents");
        if (events != null) {
            boolean eventsFits = events.length() <= 128;
            if (!eventsFits) events = null;
            if (events != null) {
                ArrayList arrayList2 = new ArrayList();
                Iterator it3 = t1.a_2.h(0, events.length()).iterator();
                while (((w1.b_2) it3).i) {
                    JSONObject raw = events.optJSONObject(((w1.b_2) it3).a());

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
                                Map map2 = new LinkedHashMap(l1.s_2.V(3));
                                l1.s_2.X(map2, new k1.b_2[]{new k1.b_2("phase", phase), new k1.b_2("at", Long.valueOf(at)), new k1.b_2("seq", Long.valueOf(seq))});
                                String tag2 = raw.optString("tag", "");
                                v1.g_2.b(tag2);
                                if (tagPattern.a(tag2)) {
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
            v1.g_2.d(optString, "optString(...)");
            String str = optString.toLowerCase(Locale.ROOT);
            v1.g_2.d(str, "toLowerCase(...)");

            // Map the native error text to a short failure category
            String category;
            if (!z1.k_2.i(str, "file descriptor")) {
                if (!z1.k_2.i(str, "operation not permitted") && !z1.k_2.i(str, "permission denied")) {
                    if (!z1.k_2.i(str, "geosite") && !z1.k_2.i(str, "geoip")) {
                        category = !z1.k_2.i(str, "tun") ? z1.k_2.i(str, "address already in use") ? "address-in-use" : "core" : "tun";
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
            v1.g_2.d(hashPattern2, "compile(...)");
            v1.g_2.b(runtime);
            boolean runtimeHashMatches = hashPattern2.matcher(runtime).matches();
            if (runtimeHashMatches) {
                String routeRevision;
                String empty = "";
                if (rvpn.optBoolean("rvpnLoadQuality")) {
                    routeRevision = K0.b_2.k("load:", rvpn.optString("rvpnRouteRevision"));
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

                return l1.h_2.k0(l1.i_2.h0(new String[]{runtime, routeRevision, hashPattern, str6}), "\u0000", null, null, null, 62);
            }

        }
        return null;
    }

    public static List parseTrafficSamples(JSONArray server) {
        if (server != null) {
            boolean serverStatsFits = server.length() <= 61;
            if (!serverStatsFits) {
                return l1.p_2.g;
            }
            ArrayList arrayList = new ArrayList();
            Iterator it = t1.a_2.h(0, server.length()).iterator();
            while (((w1.b_2) it).i) {
                JSONObject jsonObject = server.optJSONObject(((w1.b_2) it).a());

                Map map;
                if (jsonObject != null) {
                    Map map2 = l1.s_2.W(new k1.b_2[]{new k1.b_2("atMs", Long.valueOf(jsonObject.optLong("atMs", -1L))), new k1.b_2("rxBytes", Long.valueOf(jsonObject.optLong("rxBytes", -1L))), new k1.b_2("txBytes", Long.valueOf(jsonObject.optLong("txBytes", -1L)))});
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
        return l1.p_2.g;
    }

    public final void stop(VpnService service) throws CategoryException, IOException, JSONException {
        List finalServers = l1.p_2.g;
        v1.g_2.e(service, "service");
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
        v1.g_2.e(service, "service");
        v1.g_2.e(profile, "profile");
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
        Iterator it = t1.a_2.h(0, dnsServerArray.length()).iterator();
        while (((w1.b_2) it).i) {
            Object entry = dnsServerArray.opt(((w1.b_2) it).a());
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
        List dnsServers = l1.h_2.o0(new LinkedHashSet(arrayList2));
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
            for (String asset : (List<String>) l1.i_2.h0(new String[]{"geoip.dat", "geosite.dat"})) {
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
                            android.support.v4.media.session.a_2.f(output2, outputError);
                        }
                    } catch (Throwable th3) {
                        th = th3;
                        throw th3;
                    } finally {
                        android.support.v4.media.session.a_2.f(input, th);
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
                    if (!v1.g_2.a(child, dir)) {
                        String name = child.getName();
                        v1.g_2.d(name, "getName(...)");

                        if (z1.k_2.r(name) != null) {
                            stale.add(child);
                        }
                    }
                }
                Iterator it3 = stale.iterator();
                while (it3.hasNext()) {
                    File next2 = (File) it3.next();
                    v1.g_2.b(next2);
                    s1.h_2 direction = s1.h_2.BOTTOM_UP;

                    s1.g_2 walk = new s1.g_2(next2);

                    boolean result = true;
                    s1.e_2 it4 = new s1.e_2(walk);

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

        boolean z = (Boolean) isCurrent.b();
        if (!z) {
            throw new IllegalStateException("Check failed.");
        }
        String previousConfig = activeConfig;
        if (previousConfig == null) {
            vpnService = service;
        } else {
            if (vpnService != service || !v1.g_2.a(lastServers, dnsServers)) {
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
                v1.g_2.d(builder, "addDisallowedApplication(...)");
                builder.addDnsServer("10.67.0.2").addDnsServer("fd60:4:7276::2");
                if (Build.VERSION.SDK_INT >= 29) {
                    VpnBuilderCompat.applyApi29(builder);
                }
                String dnsAddress = z1.k_2.l((CharSequence) dnsServers.get(0), ':', 2) >= 0 ? "[" + dnsServers.get(0) + "]:53" : dnsServers.get(0) + ":53";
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
            v1.g_2.d(value, "toString(...)");
            boolean z2 = (Boolean) isCurrent.b();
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
                        if (previousConfig != null && ((Boolean) isCurrent.b()).booleanValue()) {
                            invokeXray("runXray", previousConfig);
                            activeConfig = previousConfig;
                            activeProfileKey = profileKey(new JSONObject(previousConfig));
                        }
                        throw error;
                    }
                }
            }
        } catch (Throwable error2) {
            if (activeConfig == null || !((Boolean) isCurrent.b()).booleanValue()) {
                stop(service);
            }
            throw error2;
        }
        if (unchanged) {
            if (activeConfig == null || !((Boolean) isCurrent.b()).booleanValue()) {
                stop(service);
            }
            return;
        }
        if (!((Boolean) isCurrent.b()).booleanValue()) {
            stop(service);
        }
    }
}
