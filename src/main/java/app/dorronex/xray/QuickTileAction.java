package app.dorronex.xray;

import android.content.Context;

import app.dorronex.lite.QuickVpnTile;

import kotlin.Unit;

/**
 * Toggles the QuickVpnTile stored in receiver. Any other object there makes the cast throw
 * ClassCastException.
 */
public final class QuickTileAction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public QuickTileAction(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        QuickVpnTile quickVpnTile = (QuickVpnTile) this.receiver;
        Context context = QuickVpnTile.appContext;
        quickVpnTile.toggle();
        return Unit.INSTANCE;
    }
}
