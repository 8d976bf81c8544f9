/*
 * Routes Flutter method-channel calls to native Android work, and the kind field decides which
 * group of method names an instance answers: 0 serves image picking, 1 serves notification token,
 * badge, permission and display calls, and any other value serves VPN start and stop, tunnel,
 * probe, location, locale, device and network queries. Most branches answer the result at once.
 * Others park it in a pending slot on the activity or picker until a system dialog returns, or
 * hand it to a handler object run on a background executor. Shared state lives in static fields of
 * the VPN service, controller, tile and helper classes, so call order across channels matters: a
 * start that needs consent sets pendingConnect, which status, updateExpiry and stop then read.
 * Every branch casts the result to ChannelHandler, so any other MethodChannel.Result
 * implementation fails with ClassCastException.
 */
package app.dorronex.xray;

import android.app.Activity;
import android.app.LocaleManager;
import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.LocaleList;
import android.os.SystemClock;

import app.dorronex.lite.AutoVpnService;
import app.dorronex.lite.MainActivity;
import app.dorronex.lite.NotifyJob;
import app.dorronex.lite.QuickVpnTile;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import callbacks.ChannelHandler;
import callbacks.ResultTask;
import callbacks.TaskRunnable;
import picker.PhotoPicker;
import locale.LocaleHelper;

public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {

    /**
     * Selects the method set in onMethodCall: 0 for the picker, 1 for notifications, any other
     * value for the remaining calls. A name not in the chosen set, or a null method name, answers
     * notImplemented.
     */
    public final int kind;
    /**
     * Host activity whose fields hold the parked permission, consent and connect results used by
     * the branches below.
     */
    public final MainActivity activity;

    public MethodCallDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        int sessionId = MainActivity.sessionId;

        String method;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(call, "call");
                // Only "pick" is served here. Any other name, including a null method, reaches
                // notImplemented.
                if (Intrinsics.areEqual(call.method, "pick")) {
                    PhotoPicker picker = this.activity.photoPicker;
                    picker.getClass();
                    // A non-null pendingResult means an earlier pick is still waiting, so the
                    // second caller gets picker_busy and the first caller keeps its slot.
                    if (((ChannelHandler) picker.pendingResult) != null) {
                        ((ChannelHandler) result).error("picker_busy", null, null);
                    } else {
                        ChannelHandler pending = (ChannelHandler) result;
                        // The result is parked before any launch and stays in the slot after a
                        // successful launch. The failure path below clears it again, so a later
                        // pick is not refused as busy.
                        picker.pendingResult = pending;
                        Activity host = (MainActivity) picker.activity;
                        try {
                            // On API 33 and above the system photo picker action is tried first,
                            // using request code 607 like the fallback.
                            if (Build.VERSION.SDK_INT >= 33) {
                                try {
                                    Intent pickImages = new Intent("android.provider.action.PICK_IMAGES")
                                            .setType("image/*");
                                    host.startActivityForResult(pickImages, 607);
                                    // This break leaves the whole switch, so the document-picker
                                    // fallback is skipped once the photo picker has launched.
                                    break;
                                } catch (ActivityNotFoundException e) {
                                    // no system photo picker, fall back to the document picker
                                }
                            }
                            // Reached below API 33, or when no activity handles PICK_IMAGES. The
                            // OPENABLE category limits the chooser to documents that can be opened
                            // as streams.
                            Intent openDocument = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory(
                                    "android.intent.category.OPENABLE").setType("image/*");
                            Intrinsics.checkNotNullExpressionValue(openDocument, "setType(...)");
                            host.startActivityForResult(openDocument, 607);
                        } catch (RuntimeException e2) {
                            // Any other runtime failure from either launch frees the slot and
                            // answers picker_unavailable through the handler that was parked.
                            picker.pendingResult = null;
                            pending.error("picker_unavailable", null, null);
                        }
                    }
                } else {
                    ((ChannelHandler) result).notImplemented();
                }
                break;

            case 1:
                int sessionId2 = MainActivity.sessionId;
                Intrinsics.checkNotNullParameter(call, "call");
                method = call.method;
                if (method != null) {
                    switch (method) {
                        case "supportBadge":
                            MainActivity badgeActivity = this.activity;
                            Long account = NotificationHelper.getAccountId(badgeActivity);
                            Number account2 = (Number) call.argument("account");
                            // The badge changes only when the account from Dart matches the stored
                            // account id. If neither is set, both sides are null and areEqual
                            // treats them as equal, so the badge is still updated. Example: stored
                            // 42 and argument 42 updates the badge; stored 42 and argument 7
                            // changes nothing but still succeeds.
                            if (Intrinsics.areEqual(account, account2 != null ? Long.valueOf(account2.longValue()) : null)) {
                                Number count = (Number) call.argument("count");
                                // A missing count passes 0, which clears the badge.
                                NotificationHelper.updateSupportBadge(badgeActivity, count != null ? count.intValue() : 0);
                            }
                            ((ChannelHandler) result).success(null);
                            break;

                        case "permission":
                            ((ChannelHandler) result).success(this.activity.notificationPermissionStatus());
                            break;

                        case "pollNow":
                            // The reply carries no poll outcome; success(null) is sent right after
                            // the poll is queued.
                            NotificationHelper.enqueuePoll(this.activity);
                            ((ChannelHandler) result).success(null);
                            break;

                        case "takeLaunchTap":
                            // Read-then-clear makes the launch tap one-shot: the first call
                            // returns the stored value and later calls get null until apiUrl is
                            // set again.
                            String url = NotificationHelper.apiUrl;
                            ((ChannelHandler) result).success(url);
                            NotificationHelper.apiUrl = null;
                            break;

                        case "openSettings":
                            MainActivity settingsActivity = this.activity;
                            // API 26 and above opens the app's own notification settings page
                            // keyed by package name. Older versions open the general app details
                            // screen, built from a package: URI.
                            Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent(
                                    "android.settings.APP_NOTIFICATION_SETTINGS").putExtra(
                                    "android.provider.extra.APP_PACKAGE", settingsActivity.getPackageName()) : new Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package", settingsActivity.getPackageName(), null));
                            Intrinsics.checkNotNull(intent);
                            // A failed launch answers with the settings error, and the break skips
                            // the success below, so the result is answered only once.
                            try {
                                settingsActivity.startActivity(intent);
                            } catch (Throwable th) {
                                ((ChannelHandler) result).error("settings",
                                        "Не удалось открыть настройки", null);
                                break;
                            }
                            ((ChannelHandler) result).success(null);
                            break;

                        case "clear":
                            Intrinsics.checkNotNullParameter(this.activity, "context");
                            MainActivity context = this.activity;
                            // Resets the badge first, then wipes every key in the rvpn_notify_v1
                            // preferences, including the token, account, api and cursor that
                            // setToken writes, and finally cancels the periodic job.
                            NotificationHelper.updateSupportBadge(context, 0);
                            context.getSharedPreferences("rvpn_notify_v1", 0).edit().clear().apply();
                            int clearJobId = NotifyJob.jobId;
                            VpnControl.cancelNotifyJob(this.activity);
                            ((ChannelHandler) result).success(null);
                            break;

                        case "requestPermission":
                            // Below API 33, or when notifications are already allowed, control
                            // falls through to the success after this block, so the current status
                            // is returned without a dialog.
                            if (Build.VERSION.SDK_INT >= 33) {
                                this.activity.getClass();
                                if (!NotificationHelper.areNotificationsAllowed(this.activity)) {
                                    // Only one notification permission dialog may be open at a
                                    // time. A second request gets busy while pendingNotifyResult
                                    // is set.
                                    if (this.activity.pendingNotifyResult != null) {
                                        ((ChannelHandler) result).error("busy",
                                                "Запрос разрешения уже открыт", null);
                                    } else {
                                        // The asked flag is saved in the activity's private
                                        // preferences before the dialog opens, so it is recorded
                                        // even if the request then throws.
                                        this.activity.getPreferences(0).edit().putBoolean(
                                                "asked_vpn_notifications", true).apply();
                                        ChannelHandler pending = (ChannelHandler) result;
                                        this.activity.pendingNotifyResult = pending;
                                        try {
                                            // Request code 605 tags this permission request. The
                                            // parked handler stays unanswered until the slot is
                                            // used or freed.
                                            this.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 605);
                                        } catch (Throwable th2) {
                                            // The slot is freed and the current status is returned
                                            // instead of leaving the call open.
                                            this.activity.pendingNotifyResult = null;
                                            pending.success(this.activity.notificationPermissionStatus());
                                        }

                                    }
                                    // Ends the case after a busy error or a launched dialog, so
                                    // the status success below runs only on the no-dialog path.
                                    break;
                                }
                            }
                            ((ChannelHandler) result).success(this.activity.notificationPermissionStatus());
                            break;

                        case "setToken":
                            String token = (String) call.argument("token");
                            Number accountNumber = (Number) call.argument("account");
                            Long tokenAccount = accountNumber != null ? accountNumber.longValue() : null;
                            // A blank or missing token, or a missing account, is rejected before
                            // anything is written or any job is touched.
                            if (token == null || StringsKt.isBlank(token) || tokenAccount == null) {
                                ((ChannelHandler) result).error("token",
                                        "Нет токена уведомлений", null);
                            } else {
                                long accountId = tokenAccount;
                                String api = (String) call.argument("api");
                                Intrinsics.checkNotNullParameter(this.activity, "context");
                                MainActivity tokenContext = this.activity;
                                // Token and account go into one editor, which is applied only
                                // once, after the api base has been chosen.
                                SharedPreferences.Editor editor = tokenContext.getSharedPreferences(
                                        "rvpn_notify_v1", 0).edit().putString("token", token).putLong(
                                        "account", accountId);
                                String apiBase = "https://api.service.example/v1";
                                if (api != null) {
                                    if (!api.startsWith("https://")) {
                                        api = null;
                                    }
                                    if (api != null) {
                                        apiBase = api;
                                    }
                                }
                                // The saved cursor is removed every time a token is set, so no
                                // cursor from the previous token remains.
                                editor.putString("api", apiBase).remove("cursor").apply();
                                int tokenJobId = NotifyJob.jobId;
                                JobScheduler scheduler = tokenContext.getSystemService(JobScheduler.class);
                                List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
                                Intrinsics.checkNotNullExpressionValue(allPendingJobs, "getAllPendingJobs(...)");
                                boolean alreadyScheduled = false;
                                // The job counts as scheduled only if a pending job has
                                // NotifyJob.jobId and is persisted. A non-persisted job with the
                                // same id is replaced, because JobScheduler swaps jobs that share
                                // an id.
                                if (!allPendingJobs.isEmpty()) {
                                    Iterator<JobInfo> iterator = allPendingJobs.iterator();
                                    while (iterator.hasNext()) {
                                        JobInfo next = iterator.next();
                                        if (next.getId() == NotifyJob.jobId && next.isPersisted()) {
                                            alreadyScheduled = true;
                                            break;
                                        }
                                    }
                                }
                                if (!alreadyScheduled) {
                                    // Builds a job that repeats every 900000 ms (15 minutes), runs
                                    // on any network and is kept across reboots. Scheduling
                                    // failures are swallowed, so the token stays saved and the
                                    // call still succeeds.
                                    try {
                                        JobInfo build = new JobInfo.Builder(NotifyJob.jobId, new ComponentName(
                                                tokenContext, NotifyJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                                .setPersisted(true).setPeriodic(900000L).build();
                                        scheduler.schedule(build);
                                    } catch (Throwable th3) {
                                    }
                                }
                                // A poll is queued right away, whether or not a job was found or
                                // scheduled.
                                NotificationHelper.enqueuePoll(this.activity);
                                ((ChannelHandler) result).success(null);
                            }
                            break;

                        case "tokenAccount":
                            Long accountId = NotificationHelper.getAccountId(this.activity);
                            ((ChannelHandler) result).success(accountId);
                            break;

                        case "show":
                            Number id = (Number) call.argument("id");
                            long longValue = id != null ? id.longValue() : 0L;
                            String t = (String) call.argument("title");
                            String body = (String) call.argument("body");
                            // A notification is shown only for a positive id, a non-blank title
                            // and allowed notifications; otherwise the call still succeeds
                            // silently. Example: a missing id becomes 0 and is skipped. A null
                            // body becomes an empty string, while action and url pass through as
                            // given and may be null.
                            if (longValue > 0 && t != null && !StringsKt.isBlank(t) && NotificationHelper.areNotificationsAllowed(this.activity)) {
                                NotificationHelper.showNotification(this.activity, longValue, t,
                                        body != null ? body : "", (String) call.argument("action"),
                                        (String) call.argument("url"),
                                        0);
                            }
                            ((ChannelHandler) result).success(null);
                            break;

                        default:
                            ((ChannelHandler) result).notImplemented();
                            break;
                    }
                } else {
                    ((ChannelHandler) result).notImplemented();
                }
                break;

            default:
                Intrinsics.checkNotNullParameter(call, "call");
                method = call.method;
                if (method != null) {
                    switch (method) {
                        case "status":
                            // A parked pendingConnect reports "connecting" ahead of the service's
                            // own state, covering the time while the consent dialog is open.
                            String status = this.activity.pendingConnect != null ? "connecting" : AutoVpnService.connectionState;
                            ((ChannelHandler) result).success(status);
                            break;

                        case "start":
                            String profile = (String) call.argument("profile");
                            Number expiresAtNumber = (Number) call.argument("expiresAt");
                            // A missing expiresAt becomes 0, which passes the range check below.
                            long expiresAt = expiresAtNumber != null ? expiresAtNumber.longValue() : 0L;
                            boolean onlyIfConnected = Intrinsics.areEqual(call.argument("onlyIfConnected"), Boolean.TRUE);
                            // expiresAt must lie in 0..9223372036854775, which is Long.MAX_VALUE
                            // divided by 1000 and rounded down, so the value times 1000 still fits
                            // in a long. A blank or missing profile is rejected as well.
                            if (profile == null || StringsKt.isBlank(profile) ||
                                    0 > expiresAt || expiresAt >= 9223372036854776L) {
                                ((ChannelHandler) result).error("profile",
                                        "Некорректный профиль Авто", null);
                            } else {
                                // With onlyIfConnected the call succeeds with null and does
                                // nothing unless the state is exactly "connected". Otherwise,
                                // while an earlier consent dialog is still open, the start gets
                                // busy instead of replacing pendingConnect.
                                if (onlyIfConnected &&
                                        !Intrinsics.areEqual(AutoVpnService.connectionState, "connected")) {
                                    ((ChannelHandler) result).success(null);
                                } else if (this.activity.awaitingVpnPermission) {
                                    ((ChannelHandler) result).error("busy",
                                            "Ожидание разрешения Android", null);
                                } else {
                                    try {
                                        // VpnService.prepare returns null when consent has already
                                        // been given. The tunnel then starts right away and
                                        // VpnControl.start receives the result to answer itself.
                                        // When consent is needed, an onlyIfConnected call never
                                        // opens the dialog and succeeds with null.
                                        Intent prepare = VpnService.prepare(this.activity);
                                        if (prepare == null) {
                                            AutoVpnService startService = AutoVpnService.instance;
                                            VpnControl.start(this.activity, profile, expiresAt, result);
                                            // The activity is brought forward only for starts
                                            // without onlyIfConnected, and only while it already
                                            // has window focus.
                                            if (!onlyIfConnected && this.activity.hasWindowFocus()) {
                                                this.activity.bringToFront();
                                            }
                                        } else if (onlyIfConnected) {
                                            ((ChannelHandler) result).success(null);
                                        } else {
                                            // Profile, expiry and result are parked and
                                            // awaitingVpnPermission is set before consent launches
                                            // with request code 604. This way status and the busy
                                            // check see the pending start at once.
                                            this.activity.pendingConnect = new PermissionRequest(
                                                    profile, expiresAt, result);
                                            this.activity.awaitingVpnPermission = true;
                                            this.activity.startActivityForResult(prepare, 604);
                                        }
                                    } catch (RuntimeException e3) {
                                        // Both flags are cleared on failure, so later starts are
                                        // not refused as busy.
                                        this.activity.pendingConnect = null;
                                        this.activity.awaitingVpnPermission = false;
                                        ((ChannelHandler) result).error("permission",
                                                "Не удалось запросить разрешение Android", null);
                                    }
                                }
                            }
                            break;

                        case "updateExpiry":
                            Number expiryNumber = (Number) call.argument("expiresAt");
                            // Unlike start, a missing expiresAt is rejected here. The accepted
                            // range is the same 0..9223372036854775.
                            Long checkInterval = expiryNumber != null ? expiryNumber.longValue() : null;
                            if (checkInterval == null || 0 > checkInterval ||
                                    checkInterval > 9223372036854775L) {
                                ((ChannelHandler) result).error("expiry",
                                        "Некорректный срок подписки", null);
                            } else {
                                PermissionRequest pendingConnect = this.activity.pendingConnect;
                                // A parked start is rebuilt with the new expiry, keeping its
                                // profile and result, so the pending connection carries the newer
                                // value.
                                if (pendingConnect != null) {
                                    this.activity.pendingConnect = new PermissionRequest(
                                            pendingConnect.profile, checkInterval.longValue(),
                                            pendingConnect.result);
                                } else {
                                    this.activity.pendingConnect = null;
                                }
                                AutoVpnService service = AutoVpnService.instance;
                                // The service expiry changes only while the state is neither
                                // disconnected nor disconnecting. handleExpiry runs only when a
                                // service instance exists; without one, only the static
                                // expirySeconds is updated.
                                if (!Intrinsics.areEqual(AutoVpnService.connectionState, "disconnected") &&
                                        !Intrinsics.areEqual(AutoVpnService.connectionState, "disconnecting")) {
                                    AutoVpnService.expirySeconds = checkInterval.longValue();
                                    AutoVpnService service2 = AutoVpnService.instance;
                                    if (service2 != null) {
                                        service2.handleExpiry();
                                    }
                                }
                                ((ChannelHandler) result).success(null);
                            }
                            break;

                        case "stop":
                            // A parked start is failed with cancelled before the slot is cleared,
                            // so its caller is answered rather than left waiting.
                            if (this.activity.pendingConnect != null) {
                                this.activity.pendingConnect.result.error("cancelled",
                                        "Подключение отменено", null);
                            }
                            this.activity.pendingConnect = null;
                            AutoVpnService autoVpnService = AutoVpnService.instance;
                            // VpnControl.stop receives this call's result and answers it.
                            VpnControl.stop((ChannelHandler) result);
                            break;

                        case "systemLanguageCode":
                            Intrinsics.checkNotNullParameter(this.activity, "context");
                            LocaleManager lm;
                            LocaleList systemLocales = null;
                            // From API 33, LocaleManager gives the device locales even when the
                            // app has its own per-app locale. Older versions, or a missing
                            // manager, read the system Resources configuration instead of the
                            // app's.
                            if (Build.VERSION.SDK_INT >= 33 &&
                                    (lm = this.activity.getSystemService(LocaleManager.class)) != null) {
                                systemLocales = lm.getSystemLocales();
                            }
                            LocaleList locales = systemLocales != null ? systemLocales : Resources.getSystem().getConfiguration().
                                    getLocales();
                            // Only the first locale's language is returned, and an empty code
                            // falls back to "en". Example: a list starting with pt-BR yields "pt".
                            Locale locale = locales.get(0);
                            String language = locale != null ? locale.getLanguage() : null;
                            String systemLanguageCode = language != null ? language : "";
                            if (systemLanguageCode.length() == 0) {
                                systemLanguageCode = "en";
                            }

                            ((ChannelHandler) result).success(systemLanguageCode);
                            break;

                        case "isTelevision":
                            UiModeManager uiModeManager = this.activity.getSystemService(UiModeManager.class);
                            // Mode type 4 is UI_MODE_TYPE_TELEVISION. The leanback feature is a
                            // second, independent signal, and either one makes the answer true.
                            boolean isTv = (uiModeManager != null && uiModeManager.getCurrentModeType() == 4) ||
                                    this.activity.getPackageManager().hasSystemFeature("android.software.leanback");
                            ((ChannelHandler) result).success(isTv);
                            break;

                        case "quickPhase":
                            Context appContext = QuickVpnTile.appContext;
                            Object arg = call.arguments;
                            // A non-string argument, null included, reaches the tile helper as
                            // null.
                            QuickTileHelper.setTileState(arg instanceof String ? (String) arg : null);
                            ((ChannelHandler) result).success(null);
                            break;

                        case "takeQuickConnect":
                            // True only while the tile's deadline lies ahead of elapsedRealtime,
                            // and the deadline is then reset to 0, so each request is consumed
                            // once. Example: deadline 5000 with clock 4000 gives true, and a
                            // repeat call gives false.
                            boolean hasPending = QuickVpnTile.quickConnectDeadline > SystemClock.elapsedRealtime();
                            QuickVpnTile.quickConnectDeadline = 0L;
                            ((ChannelHandler) result).success(hasPending);
                            break;

                        case "enableIdleSurvey":
                            // A RuntimeException from scheduling becomes a scheduler error instead
                            // of escaping the channel call.
                            try {
                                LocaleHelper.scheduleIdleSurvey(this.activity);
                                ((ChannelHandler) result).success(null);
                            } catch (RuntimeException e2) {
                                ((ChannelHandler) result).error("scheduler",
                                        "Android отложил фоновую проверку", null);
                            }
                            break;

                        case "serviceTunnelStart":
                            ExecutorService startExecutor = CoreServiceHolder.executor;
                            String config = (String) call.argument("config");
                            ServiceResultHandler startHandler = new ServiceResultHandler((ChannelHandler) result, 1);
                            // The config must have 1 to 524288 characters. Out-of-range input is
                            // answered at once, on the calling thread, by invoking the handler
                            // with "config". Valid input is started on CoreServiceHolder's
                            // executor with the same handler.
                            if (config == null || config.length() == 0 ||
                                    config.length() > 524288) {
                                startHandler.invoke("config");
                            } else {
                                CoreServiceHolder.executor.execute(new ServiceStarter(config, startHandler));
                            }
                            break;

                        case "serviceTunnelStop":
                            ServiceStopHandler tunnelStopHandler = new ServiceStopHandler((ChannelHandler) result, 1);
                            // The stop task is submitted to the same executor that
                            // serviceTunnelStart uses, and the handler answers the call.
                            CoreServiceHolder.executor.execute(new ServiceStopper(tunnelStopHandler, 0));
                            break;

                        case "serviceTunnelActive":
                            ExecutorService activeExecutor = CoreServiceHolder.executor;
                            Number port = (Number) call.argument("port");
                            int i = port != null ? port.intValue() : 0;
                            // Only ports 1024 to 65535 are stored; anything else, a missing port
                            // included, stores 0. Example: 80 stores 0, while 10808 is stored as
                            // is.
                            CoreServiceHolder.state = 1024 <= i && i < 65536 ? i : 0;
                            ((ChannelHandler) result).success(null);
                            break;

                        case "connectionHaptic":
                            // Any failure while playing the haptic is swallowed, and the call
                            // always succeeds.
                            try {
                                Object hapticArg = call.arguments;
                                this.activity.playConnectionHaptic(hapticArg instanceof String ? (String) hapticArg : null);
                            } catch (Throwable th4) {
                            }
                            ((ChannelHandler) result).success(null);
                            break;

                        case "containerNetworkContext":
                            // Same description call as networkContext, but with the flag set to
                            // true.
                            Map containerContext = QuickTileHelper.INSTANCE.describeActiveNetwork(this.activity, true);
                            ((ChannelHandler) result).success(containerContext);
                            break;

                        case "probeRoutes":
                            XrayVpnController probeController = XrayVpnController.INSTANCE;
                            String profile2 = (String) call.argument("profile");
                            List tags = (List) call.argument("tags");
                            boolean independent = Intrinsics.areEqual(call.argument("independent"), Boolean.TRUE);
                            ServiceResultHandler probeHandler = new ServiceResultHandler((ChannelHandler) result, 0);
                            // The current sequence is read before validation and handed to the
                            // probe task. cancelProbes increments this same counter.
                            long sequence = XrayVpnController.sequence.get();
                            // Limits: a profile of 1 to 8388608 characters and one or two tags,
                            // each a non-blank String of at most 256 characters. Example: tags
                            // ["a","b","c"] fail on the count alone.
                            boolean limits = profile2 != null && profile2.length() != 0 &&
                                    profile2.length() <= 8388608 &&
                                    tags != null && !tags.isEmpty() && tags.size() <= 2;
                            if (limits && !tags.isEmpty()) {
                                for (Object tag : tags) {
                                    if (!(tag instanceof String) || StringsKt.isBlank((CharSequence) tag) ||
                                            ((String) tag).length() > 256) {
                                        limits = false;
                                        break;
                                    }
                                }
                            }
                            // Invalid input, a running controller or an outstanding probe latch
                            // all answer with an empty list rather than an error.
                            if (!limits || XrayVpnController.running || XrayVpnController.startLatch != null) {
                                probeHandler.invoke(kotlin.collections.EmptyList.INSTANCE);
                            } else {
                                // The latch is published in startLatch before the task is
                                // submitted. A second probeRoutes arriving while it stays set
                                // therefore gets an empty list.
                                CountDownLatch latch = new CountDownLatch(1);
                                XrayVpnController.startLatch = latch;
                                XrayVpnController.dnsExecutor.execute(new ProbeTask(profile2, tags, independent, sequence,
                                        latch, probeHandler));
                            }
                            break;

                        case "cancelProbes":
                            ServiceStopHandler cancelHandler = new ServiceStopHandler((ChannelHandler) result, 0);
                            // The increment comes first, so the sequence number any in-flight
                            // probe captured no longer matches the current one.
                            XrayVpnController.sequence.incrementAndGet();
                            CountDownLatch runningLatch = XrayVpnController.startLatch;
                            // While a probe is outstanding or running is set, the handler waits in
                            // stopCallbacks. Only the first such cancel sets running and submits
                            // the task with the current latch; later cancels just add their
                            // handlers.
                            if (runningLatch != null || XrayVpnController.running) {
                                XrayVpnController.stopCallbacks.add(cancelHandler);
                                if (!XrayVpnController.running) {
                                    XrayVpnController.running = true;
                                    XrayVpnController.callbackExecutor.execute(new TaskRunnable(3, runningLatch));
                                }
                            } else {
                                // With nothing in flight, the cancel is answered immediately.
                                cancelHandler.invoke();
                            }
                            break;

                        case "networkContext":
                            Map networkContext = QuickTileHelper.INSTANCE.describeActiveNetwork(this.activity, false);
                            ((ChannelHandler) result).success(networkContext);
                            break;

                        case "geoPermission":
                            ((ChannelHandler) result).success(this.activity.geoPermissionStatus());
                            break;

                        case "requestGeo":
                            this.activity.getClass();
                            // An already granted permission answers "granted" without a dialog and
                            // without setting asked_geo. A second request while pendingGeoResult
                            // is set gets busy.
                            if (GeoPermission.isGranted(this.activity)) {
                                ((ChannelHandler) result).success("granted");
                            } else if (this.activity.pendingGeoResult != null) {
                                ((ChannelHandler) result).error("busy",
                                        "Запрос разрешения уже открыт", null);
                            } else {
                                // asked_geo is saved before the dialog opens. The request asks for
                                // coarse location only, under request code 606.
                                this.activity.getPreferences(0).edit().putBoolean("asked_geo", true).apply();
                                ChannelHandler pending3 = (ChannelHandler) result;
                                this.activity.pendingGeoResult = pending3;
                                try {
                                    this.activity.requestPermissions(
                                            new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 606);
                                } catch (Throwable th5) {
                                    // The slot is freed and the current status is returned.
                                    this.activity.pendingGeoResult = null;
                                    pending3.success(this.activity.geoPermissionStatus());
                                }

                            }
                            break;

                        case "geoRead":
                            ExecutorService geoExecutor = GeoPermission.executor;
                            ServiceResultHandler geoHandler = new ServiceResultHandler((ChannelHandler) result, 2);
                            Intrinsics.checkNotNullParameter(this.activity, "context");
                            // Reading needs the grant; without it the handler gets null at once.
                            // The task receives the application context, which is not tied to the
                            // activity's lifecycle.
                            if (GeoPermission.isGranted(this.activity)) {
                                Context applicationContext = this.activity.getApplicationContext();
                                GeoPermission.executor.execute(new ResultTask(1, applicationContext, geoHandler));
                            } else {
                                geoHandler.invoke(null);
                            }
                            break;

                        case "connectionStats":
                            XrayVpnController statsController = XrayVpnController.INSTANCE;
                            ServiceResultHandler statsHandler = new ServiceResultHandler((ChannelHandler) result, 3);
                            // Stats are gathered only while the state is exactly "connected",
                            // using the stopToken captured at dispatch together with the handler.
                            // In any other state the handler gets null.
                            if (Intrinsics.areEqual(AutoVpnService.connectionState, "connected")) {
                                ExecutorService statsExecutor = XrayVpnController.ioExecutor;
                                long stopToken = AutoVpnService.stopToken;
                                statsExecutor.execute(new StatsTask(0, stopToken, statsHandler));
                            } else {
                                statsHandler.invoke(null);
                            }
                            break;

                        default:
                            ((ChannelHandler) result).notImplemented();
                            break;
                    }
                } else {
                    ((ChannelHandler) result).notImplemented();
                }
                break;

        }
    }

}
