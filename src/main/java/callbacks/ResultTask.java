/*
 * Runs one of several deferred actions chosen by kind, with target and argument cast to the types
 * that kind expects. Kind 0 delivers a success to the result wrapped by a ChannelHandler. Kind 1
 * gathers network and location details and hands them back as a kind 2 task. Kind 3 polls
 * notifications for a scheduled job, and any other kind passes a Typeface to its target.
 */
package callbacks;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.telephony.TelephonyManager;

import app.dorronex.lite.NotifyJob;

import app.dorronex.xray.GeoPermission;
import app.dorronex.xray.NotificationHelper;
import app.dorronex.xray.QuickTileHelper;
import app.dorronex.xray.ServiceResultHandler;

import java.util.Map;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

public final class ResultTask implements Runnable {

    public final int kind;

    public final Object target;

    public final Object argument;

    public ResultTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ChannelHandler) ((ChannelHandler) this.target).sink).success(this.argument);
                return;
            case 1:
                Context context = (Context) this.target;
                ServiceResultHandler serviceResultHandler = (ServiceResultHandler) this.argument;
                Map info = null;
                // Any exception here leaves info null, and the callback is still posted, so it
                // receives null rather than never running.
                try {
                    Intrinsics.checkNotNull(context);
                    // Only a String transport is kept; a missing or non-string value falls back to
                    // "other".
                    Object obj = QuickTileHelper.INSTANCE.describeActiveNetwork(context, true).get("transport");
                    if (!(obj instanceof String)) {
                        obj = null;
                    }
                    String str = (String) obj;
                    if (str == null) {
                        str = "other";
                    }
                    String operator = "";
                    // The operator code is read only on cellular links; a thrown error or a
                    // missing TelephonyManager leaves it empty.
                    if (str.equals("cellular")) {
                        Object operatorResult;
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TelephonyManager.class);
                            String networkOperator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
                            operatorResult = networkOperator == null ? "" : networkOperator;
                        } catch (Throwable th) {
                            operatorResult = th;
                        }
                        if (!(operatorResult instanceof Throwable)) {
                            operator = (String) operatorResult;
                        }
                    }
                    Location location = GeoPermission.lastKnownLocation(context);
                    // Latitude and longitude stay null when there is no last known location, so
                    // the map always holds the four keys lat, lon, operator and transport.
                    info = MapsKt.mapOf(new Pair("lat", location != null ? Double.valueOf(location.getLatitude()) : null), new Pair("lon", location != null ? Double.valueOf(location.getLongitude()) : null), new Pair("operator", operator), new Pair("transport", str));
                } catch (Exception unused) {
                }
                // The result goes through GeoPermission.handler as kind 2, so invoke runs on
                // that handler's thread.
                GeoPermission.handler.post(new ResultTask(2, serviceResultHandler, info));
                return;
            case 2:
                ((ServiceResultHandler) this.target).invoke(this.argument);
                return;
            case 3:
                NotifyJob notifyJob = (NotifyJob) this.target;
                JobParameters jobParameters = (JobParameters) this.argument;
                try {
                    Context appContext = notifyJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    NotificationHelper.pollNotifications(appContext);
                } catch (Exception ignored) {
                } finally {
                    // jobFinished runs in finally, so the job is released even if polling throws;
                    // false asks the scheduler not to reschedule it.
                    notifyJob.jobFinished(jobParameters, false);
                }
                return;
            default:
                ((Z0.g_2) this.target).b((Typeface) this.argument);
                return;
        }
    }
}
