package app.dorronex.xray;

import android.content.Context;

import app.dorronex.lite.QuickVpnTile;

import kotlin.Unit;

/**
 * Toggles the QuickVpnTile stored in h. Any other object there makes the cast throw
 * ClassCastException.
 */
public final class QuickTileAction extends v1.f_2 implements u1.a_2 {
    public QuickTileAction(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object b() {
        QuickVpnTile quickVpnTile = (QuickVpnTile) this.h;
        Context context = QuickVpnTile.appContext;
        quickVpnTile.toggle();
        return Unit.INSTANCE;
    }
}
