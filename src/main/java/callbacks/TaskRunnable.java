/*
 * Runs one deferred action per kind against a single target. The actions are replaying
 * notImplemented on a wrapped result, prefetching a font manager, emitting lifecycle events,
 * cancelling probes in the Xray core, disconnecting an HTTPS connection, refreshing a tile, or
 * calling e(false). Kind 0 is posted by ChannelHandler, so the replay happens on that handler's
 * thread.
 */
package callbacks;

import android.os.Handler;

import androidx.lifecycle.f_2;
import androidx.lifecycle.n_2;
import androidx.lifecycle.r_2;

import app.dorronex.lite.QuickVpnTile;

import app.dorronex.xray.InitTask;
import app.dorronex.xray.XrayVpnController;

import io.flutter.plugin.platform.j_2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import libXray.LibXray;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class TaskRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public TaskRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ChannelHandler) this.target).notImplemented();
                break;
            case 1:
                ((U0.c_2) this.target).b.e.prefetchDefaultFontManager();
                break;
            case 2:
                r_2 owner = (r_2) this.target;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // When owner.h is zero, i is set and ON_PAUSE is dispatched through owner.l;
                // ON_STOP follows only when owner.g is also zero and i is set, after which j is
                // set.
                int resumedCount = owner.h;
                n_2 registry = owner.l;
                if (resumedCount == 0) {
                    owner.i = true;
                    registry.c(f_2.ON_PAUSE);
                }
                int startedCount = owner.g;
                if (startedCount == 0 && owner.i) {
                    registry.c(f_2.ON_STOP);
                    owner.j = true;
                }
                break;
            case 3:
                Handler handler = XrayVpnController.mainHandler;
                try {
                    String request = new JSONObject().put("apiVersion", 3).put("method", "cancelProbes").toString();
                    Intrinsics.checkNotNullExpressionValue(request, "toString(...)");
                    // Keep asking the core to cancel probes until the latch is released.
                    while (true) {
                        CountDownLatch countDownLatch = (CountDownLatch) this.target;
                        // A null latch, or one already at zero, ends the loop without calling the
                        // core.
                        if (countDownLatch != null && countDownLatch.getCount() != 0) {
                            boolean cancelled = false;
                            try {
                                cancelled = new JSONObject(LibXray.invoke(request)).optBoolean("success");
                            } catch (RuntimeException | LinkageError unused) {
                            }
                            if (cancelled) {
                                // After a successful cancel the latch is awaited for 40 ms: a
                                // timeout retries the cancel and a release ends the loop. If the
                                // cancel fails, the thread waits for the release without retrying.
                                if (!countDownLatch.await(40L, TimeUnit.MILLISECONDS)) {
                                    continue;
                                }
                            } else {
                                countDownLatch.await();
                            }
                        }
                        break;
                    }
                } catch (Throwable th) {
                    // InitTask is posted to the main handler on both exit paths, so it follows
                    // even an interrupted wait.
                    handler.post(new InitTask());
                    throw rethrowUnchecked(th);
                }
                handler.post(new InitTask());
                break;
            case 4:
                ((HttpsURLConnection) this.target).disconnect();
                break;
            case 5:
                ((QuickVpnTile) this.target).refreshTile();
                break;
            case 6:
                ((j_2) this.target).e(false);
                break;
            default:
                ((Z0.g_2) this.target).getClass();
                break;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable, including an InterruptedException
        // from await, propagates unchanged; the RuntimeException return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}
