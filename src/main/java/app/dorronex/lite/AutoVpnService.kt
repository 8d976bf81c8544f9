/*
 * Runs an Android VPN service in auto mode: a START intent puts it in the foreground and, if a
 * connection is waiting in the companion, checks the active network against the profile's lease
 * before handing a VpnStartTask to the shared IO executor. Companion fields hold state shared with
 * outside callers: the pending connection, waiting results, stop token, expiry time and current
 * instance. resetState clears that state when the current instance is destroyed. Expiry is
 * enforced both by an AlarmManager alarm, which re-enters onStartCommand with the EXPIRY action,
 * and by a handler callback. scheduleCheck bumps checkCount so that scheduleRetry drops retries
 * from older checks and backs off from 2 to 60 seconds.
 */
package app.dorronex.lite

import tasks.IndexedRunnable

import locale.LocaleHelper

import io.flutter.plugin.common.MethodChannel

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper

import app.dorronex.xray.ActionReceiver
import app.dorronex.xray.NetworkStateMonitor
import app.dorronex.xray.QuickTileHelper
import app.dorronex.xray.ServiceActionTask
import app.dorronex.xray.ServiceSupplier
import app.dorronex.xray.VpnControl
import app.dorronex.xray.VpnStartTask
import app.dorronex.xray.XrayVpnController

import org.json.JSONObject

class AutoVpnService : VpnService() {
    /**
     * Set only by stopVpn and never cleared; once true it blocks checks, retries and expiry
     * alarms, and makes START stop the service instead of connecting.
     */
    @JvmField var stopping = false
    /**
     * When non-null, scheduleCheck stops the VPN as soon as the active network no longer fits this
     * lease.
     */
    @JvmField var lease: String? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Cast to NetworkStateMonitor on each use; onCreate registers it as the default-network
     * callback and records whether that worked.
     */
    val networkMonitor = lazy(ServiceSupplier(this, 1))
    /**
     * Generation counter: each scheduleCheck increments it, and scheduleRetry acts only when its
     * token still equals it.
     */
    @JvmField var checkCount: Long = 0L
    /**
     * Reset to 2000 by scheduleCheck and doubled per retry: 2000, 4000, 8000, 16000, 32000, then
     * capped at 60000.
     */
    var retryDelay: Long = 2000L
    var receiverRegistered = false
    val checkRunnable = ServiceActionTask(this, 4)
    val expiryRunnable = ServiceActionTask(this, 5)
    val timeoutRunnable = IndexedRunnable(5, this)
    val screenReceiver = ActionReceiver(this, 0)

    companion object {
        // Consumed by startConnection; each failure path answers its result with an error and sets
        // this to null.
        @JvmField var pendingConnection: app.dorronex.xray.StartResult? = null
        @JvmField val pendingResults = ArrayList<MethodChannel.Result>()
        // Incremented in onDestroy; startConnection captures it and passes it to VpnStartTask.
        @JvmField @Volatile var stopToken = 0L
        // Expiry as epoch seconds, with 0 meaning none; scheduleExpiryAlarm multiplies it by 1000
        // for an RTC_WAKEUP alarm.
        @JvmField @Volatile var expirySeconds = 0L
        @JvmField var instance: AutoVpnService? = null
        @JvmField var sessionListener: MethodChannel? = null

        // "disconnected" suppresses the expiry alarm and makes an EXPIRY intent stop the service.
        @JvmField var connectionState: String = "disconnected"

        @JvmStatic fun resetState() {
            instance = null
            VpnControl.setState("disconnected")
            expirySeconds = 0L
            // The waiting caller gets "cancelled" before the reference is dropped, so it is never
            // left unanswered.
            pendingConnection?.result?.error("cancelled", "Подключение остановлено", null)
            pendingConnection = null
            pendingResults.forEach { it.success(null) }
            pendingResults.clear()
        }

        // Retries with a doubling delay, capped at one minute.
        @JvmStatic fun scheduleRetry(service: AutoVpnService, token: Long) {
            // Ignored if this service was replaced, is stopping, or a newer scheduleCheck has run
            // since the token was taken.
            if (instance != service || service.stopping || token != service.checkCount) return
            service.handler.removeCallbacks(service.checkRunnable)
            service.handler.postDelayed(service.checkRunnable, service.retryDelay)
            // Doubled after posting, so the delay just used is the old value.
            service.retryDelay = (service.retryDelay * 2).coerceAtMost(60_000L)
        }
    }

    /**
     * Every action shares request code 0, but PendingIntent matching compares actions, so EXPIRY
     * and STOP stay distinct and cancel finds the alarm's intent.
     */
    fun actionIntent(action: String) = PendingIntent.getService(
        this, 0,
        Intent(this, AutoVpnService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun cancelExpiryAlarm() {
        handler.removeCallbacks(expiryRunnable)
        (getSystemService(ALARM_SERVICE) as AlarmManager)
            .cancel(actionIntent("app.dorronex.plus.EXPIRY"))
    }

    /**
     * A fired alarm that is not yet expired reschedules itself from the current expirySeconds.
     */
    fun handleExpiry() {
        if (VpnControl.isExpired()) {
            VpnControl.stop(null)
        } else {
            scheduleExpiryAlarm()
        }
    }

    fun startConnection() {
        val connection = pendingConnection ?: return
        // Captured before the network check and passed to the start task.
        val token = stopToken
        // Malformed JSON, a missing "meta" object or an empty lease all give null, which
        // isNetworkAllowed treats as no requirement.
        val profileNetwork = runCatching {
            JSONObject(connection.profile)
                .optJSONObject("meta")
                ?.optString("rvpnMobileLease")
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        // If the network doesn't fit, the caller gets the error and the pending connection is
        // cleared before VpnControl.stop runs.
        if (!isNetworkAllowed(profileNetwork)) {
            connection.result.error("network", "Мобильная сеть изменилась", null)
            pendingConnection = null
            VpnControl.stop(null)
            return
        }
        // The expiry alarm is armed before the start task is handed to the IO executor.
        scheduleExpiryAlarm()
        val task = VpnStartTask(this, connection, token, profileNetwork, 0)
        XrayVpnController.ioExecutor.execute(task)
    }

    // A lease needs a cellular network; a "domestic" lease also needs the country to be RU or unknown.
    fun isNetworkAllowed(required: String?): Boolean {
        if (required == null) return true
        val status = QuickTileHelper.INSTANCE.describeActiveNetwork(this, true)
        // A missing or non-string country becomes "", counted as unknown. Example: lease
        // "domestic" on cellular with country "de" fails, while "ru" passes because the comparison
        // ignores case.
        val country = status["country"] as? String ?: ""
        return status["transport"] == "cellular" && (
            required != "domestic" ||
            country.isEmpty() ||
            country.equals("RU", true)
        )
    }

    fun scheduleCheck() {
        if (instance != this || stopping) return
        val requiredLease = lease
        if (requiredLease != null && !isNetworkAllowed(requiredLease)) {
            VpnControl.stop(null)
            return
        }
        // Each call starts a new generation with a fresh backoff, and the check runs after 750 ms.
        // Removing the queued callback first collapses repeated triggers into one.
        checkCount += 1L
        retryDelay = 2000L
        handler.removeCallbacks(checkRunnable)
        handler.postDelayed(checkRunnable, 750L)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that scheduleCheck and scheduleRetry accept this service.
        instance = this
        val filter = IntentFilter().also {
            it.addAction(Intent.ACTION_TIME_CHANGED)
            it.addAction(Intent.ACTION_SCREEN_ON)
        }
        // From API 33 the export flag is required; here it keeps the receiver closed to other
        // apps.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED) else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(screenReceiver, filter)
        }
        receiverRegistered = true
        val monitor = networkMonitor.value as NetworkStateMonitor
        // If registration fails, this is recorded as false so onDestroy skips unregistering.
        monitor.registered =
            runCatching { monitor.connectivityManager.registerDefaultNetworkCallback(monitor) }.isSuccess
        monitor.reportPhysicalNetwork()
        // Removed in onDestroy, so it only fires if the service lives 20 seconds.
        handler.postDelayed(timeoutRunnable, 20_000L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeoutRunnable)
        handler.removeCallbacks(checkRunnable)
        val monitor = networkMonitor.value as NetworkStateMonitor
        if (monitor.registered) {
            runCatching { monitor.connectivityManager.unregisterNetworkCallback(monitor) }
        }
        monitor.registered = false
        if (receiverRegistered) unregisterReceiver(screenReceiver)
        // Only the current instance clears shared state, so an older instance cannot wipe a newer
        // one's.
        if (instance == this) {
            stopToken += 1L
            cancelExpiryAlarm()
            XrayVpnController.ioExecutor.execute(ServiceActionTask(this, 3))
            resetState()
        }
        super.onDestroy()
    }

    override fun onRevoke() {
        // Work is posted to the main-looper handler instead of running inside the callback.
        handler.post(ServiceActionTask(this, 0))
    }

    fun buildNotification(): Notification {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from API 26; creating one with an existing id only updates
        // its name.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val appName = getString(R.string.app_name)
            val channelName = LocaleHelper.localize(
                this,
                "Подключение $appName",
                "$appName connection",
                "$appName 连接"
            )
            notificationManager.createNotificationChannel(
                NotificationChannel("rvpn_vpn", channelName, NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, "rvpn_vpn")
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // Request code 1 keeps this activity intent apart from the service intents, which use 0.
        val open = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return builder.setSmallIcon(R.drawable.ic_stat_rvpn)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(
                LocaleHelper.localize(
                    this,
                    "Авто-режим",
                    "Auto mode",
                    "自动模式"
                )
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(
                android.R.drawable.ic_delete,
                LocaleHelper.localize(
                    this,
                    "Отключить",
                    "Disconnect",
                    "断开"
                ),
                actionIntent("app.dorronex.plus.STOP")
            )
            .build()
    }

    fun scheduleExpiryAlarm() {
        // Cancelling first makes each call replace any earlier alarm instead of adding one.
        cancelExpiryAlarm()
        if (expirySeconds == 0L || stopping ||
            connectionState == "disconnected") return
        // Example: 1_700_000_000 seconds becomes 1_700_000_000_000 ms.
        val at = expirySeconds * 1000
        (getSystemService(ALARM_SERVICE) as AlarmManager)
            .setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                at,
                actionIntent("app.dorronex.plus.EXPIRY")
            )
        val delay = at - System.currentTimeMillis()
        // A time already past gives a delay of 0, so the check runs at once.
        handler.postDelayed(expiryRunnable, if (delay >= 0L) delay else 0L)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "app.dorronex.plus.START" -> try {
                startForeground(604, buildNotification())
                if (pendingConnection == null || stopping) stopVpn() else startConnection()
            } catch (e: RuntimeException) {
                pendingConnection?.result?.error(
                    "foreground",
                    "Android не разрешил запуск VPN",
                    null
                )
                pendingConnection = null
                stopVpn()
            }
            "app.dorronex.plus.EXPIRY" ->
                if (connectionState == "disconnected") stopVpn() else handleExpiry()
            else -> VpnControl.stop(null)
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    fun stopVpn() {
        // Repeat calls do nothing, so the stop work is queued only once.
        if (stopping) return
        stopping = true
        VpnControl.setState("disconnecting")
        cancelExpiryAlarm()
        XrayVpnController.ioExecutor.execute(ServiceActionTask(this, 6))
    }
}
