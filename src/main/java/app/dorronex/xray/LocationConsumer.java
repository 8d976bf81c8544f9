/*
 * Hands one location back to a waiting thread: accept stores it in the shared holder, then
 * releases the latch.
 */
package app.dorronex.xray;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final CountDownLatch latch;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;

    public LocationConsumer(kotlin.jvm.internal.Ref.ObjectRef holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final void accept(Object obj) {
        this.holder.element = (Location) obj;
        // Counting down only after the store makes the location visible to whoever returns from
        // await.
        this.latch.countDown();
    }
}
