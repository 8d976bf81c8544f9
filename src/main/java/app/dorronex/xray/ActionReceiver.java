/*
 * A broadcast receiver with two behaviours chosen by mode. Mode 0 asks an AutoVpnService to handle
 * expiry, and every other mode closes a WebViewActivity when a "close action" broadcast arrives.
 * The target is cast to the type its mode needs, so a receiver built with the wrong pairing fails
 * with ClassCastException when it fires.
 */
package app.dorronex.xray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import app.dorronex.lite.AutoVpnService;

import io.flutter.plugins.urllauncher.WebViewActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActionReceiver extends BroadcastReceiver {

    /**
     * Picks the branch in onReceive: 0 is the expiry path and any other value is the close path.
     */
    public final int mode;
    public final ContextWrapper target;

    public ActionReceiver(ContextWrapper target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ContextWrapper target = this.target;
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // A clock change always triggers the expiry check. Any other broadcast does so
                // only while VpnControl.isExpired() returns true.
                if (!"android.intent.action.TIME_SET".equals(intent.getAction())) {
                    if (!VpnControl.isExpired()) {
                        return;
                    }
                }
                ((AutoVpnService) target).handleExpiry();
                return;
            default:
                // Broadcasts with any other action are ignored in this mode.
                if ("close action".equals(intent.getAction())) ((WebViewActivity) target).finish();
                return;
        }
    }
}
