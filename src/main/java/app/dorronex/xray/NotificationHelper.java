/*
 * Fetches and shows notifications from the app's HTTPS API and keeps a support badge. enqueuePoll
 * queues pollNotifications on the single notify executor. That method reads the token, the API
 * base and the cursor from "rvpn_notify_v1", calls sendApiRequest, passes each returned item to
 * showNotification and then stores the next cursor. Every notification is built through builder,
 * which first creates or renames the one channel. Tap intents carry the notification id and url
 * back to MainActivity.
 */
package app.dorronex.xray;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.dorronex.lite.MainActivity;
import app.dorronex.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import locale.LocaleHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications from the app's API. The token, account, API base and poll cursor live in the
 * "rvpn_notify_v1" preferences; a poll shows what the API hands out, and the support badge is one
 * notification with a fixed id.
 */
public final class NotificationHelper {

    /** The URL of the notification that launched the app, handed to Dart once by "takeLaunchTap". */
    public static String apiUrl;
    /**
     * A single thread: queued tasks run one at a time, in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NotifyThreadFactory());

    static final String CHANNEL_ID = "rvpn_notify";
    static final String TAG = "rvpn_notification";
    /**
     * A fixed id and no tag, so each badge update replaces the previous badge, apart from the API
     * notifications that are posted under TAG.
     */
    static final int BADGE_ID = 604034;

    public static Long getAccountId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rvpn_notify_v1", 0);
        // Returns null when no account is stored, because getLong alone would return 0 for a
        // missing key.
        return prefs.contains("account") ? prefs.getLong("account", 0L) : null;
    }

    public static void updateSupportBadge(Context context, int count) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A zero or negative count removes the badge instead of posting it.
        if (count <= 0) {
            manager.cancel(BADGE_ID);
            return;
        }
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setOnlyAlertOnce means a repost with a new count updates the badge silently after the
        // first alert.
        Notification notification = builder(context)
                .setSmallIcon(R.drawable.ic_stat_rvpn)
                .setContentTitle(LocaleHelper.localize(context, "Поддержка", "Support", "客服"))
                .setContentText(LocaleHelper.localize(context, "Новых сообщений: ", "New messages: ", "新消息：") + count)
                .setNumber(count)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, BADGE_ID, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(BADGE_ID, notification);
    }

    public static void enqueuePoll(Context context) {
        Context appContext = context.getApplicationContext();
        // The task captures only the application context. Any exception is swallowed, so a failed
        // poll leaves the cursor unchanged.
        executor.execute(() -> {
            try {
                pollNotifications(appContext);
            } catch (Exception ignored) {
                // the next poll tries again
            }
        });
    }

    public static void pollNotifications(Context context) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("rvpn_notify_v1", 0);
        String token = prefs.getString("token", null);
        // Without a stored token nothing is requested.
        if (token == null) {
            return;
        }
        String cursor = prefs.getString("cursor", null);
        String url = prefs.getString("api", "https://api.service.example/v1") + "/notifications/poll"
                + (cursor == null ? "" : "?cursor=" + URLEncoder.encode(cursor, "UTF-8"));
        JSONObject response = new JSONObject(sendApiRequest(context, "GET", url, token, null));
        JSONArray items = response.optJSONArray("notifications");
        // Items are shown only when notifications are allowed. Otherwise they are dropped.
        if (items != null && areNotificationsAllowed(context)) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getJSONObject and getLong throw on a malformed item, which ends the poll before
                // the cursor is saved; title, body, action and url may be null.
                showNotification(context, item.getLong("id"), text(item, "title"), text(item, "body"),
                        text(item, "action"), text(item, "url"), 0);
            }
        }
        // The cursor moves on even when nothing could be shown, so old items are not shown later.
        String next = text(response, "cursor");
        if (next != null) {
            prefs.edit().putString("cursor", next).apply();
        }
    }

    private static String text(JSONObject object, String key) {
        // isNull is true for both a missing key and JSON null, so both give null; any other value
        // comes back as its string form.
        return object.isNull(key) ? null : object.optString(key);
    }

    /** Sends one API request with the bearer token and returns the body ("" for 204). */
    public static String sendApiRequest(Context context, String method, String url, String token, String body)
            throws IOException {
        // The cast requires an https URL.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds to connect and ten seconds for each read; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // A non-null body turns on output and is sent as UTF-8 JSON before the response is
            // read; polls pass null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx throws without reading the body; for example, 401 becomes
            // IOException "HTTP 401".
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            if (code == 204) {
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on every path, including the thrown ones.
            connection.disconnect();
        }
    }

    public static boolean areNotificationsAllowed(Context context) {
        // Both the app-level switch and, on API 33 and later, the POST_NOTIFICATIONS runtime grant
        // must hold. Below 33 only the switch counts.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows one API notification; a tap opens MainActivity with its id and url. flags are added to
     * the notification's flags (0: none). action is not shown.
     */
    public static void showNotification(Context context, long id, String title, String body, String action,
                                        String url, int flags) {
        // The action keeps these taps apart from other PendingIntents to MainActivity, whose extras
        // FLAG_UPDATE_CURRENT would otherwise overwrite.
        Intent tap = new Intent(context, MainActivity.class)
                .setAction("app.dorronex.plus.NOTIFICATION")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("rvpn_notification_id", id)
                .putExtra("rvpn_notification_url", url);
        // Long.hashCode(id) folds the 64-bit id into one int, used both as the PendingIntent
        // request code and as the notification id under TAG, so reposting the same id replaces its
        // notification; for example, id 7 gives 7.
        Notification notification = builder(context)
                .setSmallIcon(R.drawable.ic_stat_rvpn)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, Long.hashCode(id), tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // OR keeps the flags that build() set, such as FLAG_AUTO_CANCEL from setAutoCancel.
        notification.flags |= flags;
        context.getSystemService(NotificationManager.class).notify(TAG, Long.hashCode(id), notification);
    }

    private static Notification.Builder builder(Context context) {
        // Creating an existing channel only refreshes its name, e.g. after a language change.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, LocaleHelper.localize(context, "Уведомления", "Notifications", "通知"),
                NotificationManager.IMPORTANCE_DEFAULT));
        // Every notification built here uses that single channel.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
