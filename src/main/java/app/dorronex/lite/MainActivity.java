/*
 * Hosts the Flutter UI and connects it to native code. configureFlutterEngine binds three method
 * channels to MethodCallDispatcher kinds 0, 1 and 2, and publishes the vpn channel so that native
 * code can call Dart. The public pending fields hold channel results that wait on a screen or a
 * permission dialog. onActivityResult and onRequestPermissionsResult take each of those results,
 * clear its field and answer it once. Both the launch intent and later intents pass through
 * handleIntent, which hands quick-tile tokens on and acknowledges notification taps off the main
 * thread.
 */
package app.dorronex.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;

import app.dorronex.xray.GeoPermission;
import app.dorronex.xray.MethodCallDispatcher;
import app.dorronex.xray.NotificationHelper;
import app.dorronex.xray.PermissionRequest;
import app.dorronex.xray.PhotoLoadRunnable;
import app.dorronex.xray.QuickTileHelper;
import app.dorronex.xray.StatsTask;
import app.dorronex.xray.VpnControl;

import callbacks.ChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import picker.PhotoPicker;

/**
 * The launcher Activity. Registers the photo, notify and vpn channels, answers the consent,
 * photo and permission screens it opened, and reads quick-tile and notification-tap intents.
 */
public final class MainActivity extends FlutterActivity {

    public static int sessionId;
    public static int stable;

    /**
     * Created in onCreate and null until then; request 607 reads its pendingResult.
     */
    public PhotoPicker photoPicker;
    /**
     * Waits for the result of request 605 and is cleared before it is answered.
     */
    public ChannelHandler pendingNotifyResult;
    /**
     * Waits for the result of request 606 and is cleared before it is answered.
     */
    public ChannelHandler pendingGeoResult;
    /**
     * The connect that waits on the VPN consent screen (request 604); null once that screen has
     * answered or the connect was cancelled.
     */
    public PermissionRequest pendingConnect;
    public boolean awaitingVpnPermission;

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        // Each channel gets its own dispatcher kind (0 photo, 1 notify, 2 vpn), and all of them
        // share this activity, which holds their pending results.
        new MethodChannel(messenger, "app.dorronex.plus/photo").setMethodCallHandler(new MethodCallDispatcher(this, 0));
        new MethodChannel(messenger, "app.dorronex.plus/notify").setMethodCallHandler(new MethodCallDispatcher(this, 1));
        MethodChannel vpn = new MethodChannel(messenger, "app.dorronex.plus/vpn");
        vpn.setMethodCallHandler(new MethodCallDispatcher(this, 2));
        // Stored statically so other components can call into Dart; a later configure replaces it
        // with that engine's channel.
        AutoVpnService.sessionListener = vpn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before handleIntent and before any result arrives, because request 607
        // dereferences it without a null check.
        photoPicker = new PhotoPicker(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, so later reads of it see the extras
        // that handleIntent removes.
        setIntent(intent);
        handleIntent(intent);
    }

    // A notification tap keeps its URL for "takeLaunchTap" and is acknowledged once: the extras
    // are removed, so a redelivered intent does not ack again.
    private void handleIntent(Intent intent) {
        // Every intent goes to the quick-connect check first, whether or not it carries a
        // notification id.
        QuickTileHelper.handleQuickConnectIntent(intent);
        if (intent.hasExtra("rvpn_notification_id")) {
            long id = intent.getLongExtra("rvpn_notification_id", 0L);
            NotificationHelper.apiUrl = intent.getStringExtra("rvpn_notification_url");
            intent.removeExtra("rvpn_notification_id");
            intent.removeExtra("rvpn_notification_url");
            // The acknowledgement runs as StatsTask kind 1 on the single notification executor,
            // with the application context so the activity is not held.
            NotificationHelper.executor.execute(new StatsTask(1, id, getApplicationContext()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 604:
                // The request is taken and both fields are cleared before anything is answered, so
                // a later stop finds nothing left to cancel.
                PermissionRequest request = pendingConnect;
                pendingConnect = null;
                awaitingVpnPermission = false;
                // "stop" may have cancelled and answered the request while the screen was open.
                if (request == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    // The result is passed on to VpnControl.start, which stores it with the
                    // profile for the service to answer later.
                    VpnControl.start(this, request.profile, request.expiry, request.result);
                } else {
                    request.result.error("permission", "Android не разрешил VPN", null);
                }
                return;
            case 607:
                // On a good pick, the result and the uri go to PhotoLoadRunnable on its own
                // thread. A cancelled pick or a missing uri clears the field and answers null.
                ChannelHandler pending = (ChannelHandler) photoPicker.pendingResult;
                Uri uri = data != null ? data.getData() : null;
                if (resultCode == RESULT_OK && uri != null) {
                    new Thread(new PhotoLoadRunnable(photoPicker, uri, pending), "rvpn-photo").start();
                } else {
                    photoPicker.pendingResult = null;
                    pending.success(null);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The status is read back through the status methods rather than from grantResults, so the
        // answer matches what later calls report.
        if (requestCode == 605) {
            ChannelHandler pending = pendingNotifyResult;
            pendingNotifyResult = null;
            pending.success(notificationPermissionStatus());
        } else if (requestCode == 606) {
            ChannelHandler pending = pendingGeoResult;
            pendingGeoResult = null;
            pending.success(geoPermissionStatus());
        }
    }

    // The asked flags tell a refusal from a permission never asked for.
    public final String notificationPermissionStatus() {
        if (NotificationHelper.areNotificationsAllowed(this)) {
            return "granted";
        }
        // The flag lives in this activity's own preferences. For example, notifications off and
        // the flag true give "denied"; the flag never set gives "undetermined".
        return getPreferences(0).getBoolean("asked_vpn_notifications", false) ? "denied" : "undetermined";
    }

    public final String geoPermissionStatus() {
        if (GeoPermission.isGranted(this)) {
            return "granted";
        }
        // Works the same way with the "asked_geo" flag: not granted and never asked gives
        // "undetermined".
        return getPreferences(0).getBoolean("asked_geo", false) ? "denied" : "undetermined";
    }

    public final void playConnectionHaptic(String phase) {
        // Any phase other than "connected", null included, plays REJECT.
        getWindow().getDecorView().performHapticFeedback("connected".equals(phase)
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.REJECT);
    }

    public final void bringToFront() {
        // REORDER_TO_FRONT moves an existing instance of this activity to the top of its task
        // instead of starting a second one.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
}
