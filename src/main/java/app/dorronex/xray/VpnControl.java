package app.dorronex.xray;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.dorronex.lite.AutoVpnService;
import app.dorronex.lite.NotifyJob;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's VPN state helpers: set the state, check the expiry, start and stop AutoVpnService,
 * and cancel the notification job.
 */
public final class VpnControl {

    public static void setState(String state) {
        AutoVpnService.connectionState = state;
        QuickTileHelper.requestTileRefresh();
    }

    /** True once the subscription has expired; expirySeconds is epoch seconds, 0 means none. */
    public static boolean isExpired() {
        long expiry = AutoVpnService.expirySeconds;
        return expiry > 0 && System.currentTimeMillis() / 1000 >= expiry;
    }

    /** Stops the VPN. result is answered once the service is gone, at once when none runs. */
    public static void stop(MethodChannel.Result result) {
        AutoVpnService service = AutoVpnService.instance;
        if (service == null) {
            if (result != null) {
                result.success(null);
            }
            return;
        }
        if (result != null) {
            AutoVpnService.pendingResults.add(result);
        }
        service.stopVpn();
    }

    public static void start(Activity activity, String profile, long expiresAt, MethodChannel.Result result) {
        AutoVpnService.pendingConnection = new StartResult(result, profile);
        AutoVpnService.expirySeconds = expiresAt;
        setState("connecting");
        activity.startForegroundService(new Intent(activity, AutoVpnService.class).setAction("app.dorronex.plus.START"));
    }

    public static void cancelNotifyJob(Context context) {
        context.getSystemService(JobScheduler.class).cancel(NotifyJob.jobId);
    }
}
