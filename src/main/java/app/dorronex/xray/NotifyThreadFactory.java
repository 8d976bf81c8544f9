/*
 * Names every thread it creates rvpn-notify; other thread settings are inherited from the thread
 * that calls newThread.
 */
package app.dorronex.xray;

import java.util.concurrent.ThreadFactory;

public final class NotifyThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "rvpn-notify");
    }
}
