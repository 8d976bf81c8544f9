package app.dorronex.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.dorronex.xray.ForwardingCallback;
import app.dorronex.xray.QuickTileAction;
import app.dorronex.xray.VpnControl;

import callbacks.TaskRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.util.UUID;

import locale.LocaleHelper;

/**
 * The quick-settings tile. Shows the VPN state; a click asks the Dart side first, when it is
 * there, and otherwise stops the VPN or opens MainActivity with a one-time quick-connect token.
 */
public final class QuickVpnTile extends TileService {

    public static Context appContext;
    /** "connecting" or "disconnecting" while the Dart side reports one, else null. */
    public static String transitionState;
    public static String pendingConnectToken;
    /** elapsedRealtime until which "takeQuickConnect" answers true. */
    public static long quickConnectDeadline;

    @Override
    public void onStartListening() {
        super.onStartListening();
        appContext = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(5, this));
    }

    public final void refreshTile() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        String state = AutoVpnService.connectionState;
        tile.setState("connected".equals(state) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= 29) {
            String phase = transitionState != null ? transitionState : state;
            tile.setSubtitle("connecting".equals(phase)
                    ? LocaleHelper.localize(this, "Подключение…", "Connecting…", "正在连接…")
                    : "disconnecting".equals(phase)
                    ? LocaleHelper.localize(this, "Отключение…", "Disconnecting…", "正在断开…")
                    : null);
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        appContext = getApplicationContext();
        MethodChannel listener = AutoVpnService.sessionListener;
        // Only an answer of true from the Dart side keeps the tile from toggling by itself.
        if (listener != null) {
            listener.invokeMethod("quickTileClick", null, new ForwardingCallback(1,
                    new QuickTileAction(0, this, QuickVpnTile.class, "toggle", "toggle()V", 0)));
        } else {
            toggle();
        }
    }

    // The token is handed back by MainActivity through QuickTileHelper.handleQuickConnectIntent.
    @SuppressWarnings("deprecation")
    public final void toggle() {
        if (!"disconnected".equals(AutoVpnService.connectionState)) {
            VpnControl.stop(null);
            return;
        }
        pendingConnectToken = UUID.randomUUID().toString();
        startActivityAndCollapse(new Intent(this, MainActivity.class)
                .putExtra("rvpn_quick_connect", pendingConnectToken)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
