/*
 * Holds shared core plumbing: a single-thread executor that runs tasks one at a time in order, a
 * main-looper Handler, and a volatile state value.
 */
package app.dorronex.xray;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CoreServiceHolder {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile int state;
}
