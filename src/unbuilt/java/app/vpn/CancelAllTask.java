/*
 * Runnable that hands off to XrayCore.stopAll, clearing running and invoking each cancellable.
 */
package app.vpn;

public final class CancelAllTask implements Runnable{
	@Override
	public final void run() {
		XrayCore.stopAll();
	}
}
