// Stand-in for androidx.lifecycle's Lifecycle.Event (only the events TaskRunnable sends).
package androidx.lifecycle;

public enum f_2 {
    ON_PAUSE,
    ON_STOP
}
