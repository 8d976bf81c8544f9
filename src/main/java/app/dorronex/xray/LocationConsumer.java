package app.dorronex.xray;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final CountDownLatch latch;
    public final v1.n_2 holder;

    public LocationConsumer(v1.n_2 holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final void accept(Object obj) {
        // Store before counting down so a thread released from the latch sees this location.
        this.holder.g = (Location) obj;
        this.latch.countDown();
    }
}
