package app.dorronex.xray;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Ref;

/**
 * Coarse location: the permission check and one location read, done on executor and answered
 * through handler (main thread).
 */
public final class GeoPermission {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isGranted(Context context) {
        return context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A current fix from the first enabled provider (API 30+, waited for up to 5 s), else the first
     * last known location in the order network, gps, passive (a disabled provider has none).
     */
    public static Location lastKnownLocation(Context context) throws InterruptedException {
        LocationManager manager = context.getSystemService(LocationManager.class);
        String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};
        if (Build.VERSION.SDK_INT >= 30) {
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    Ref.ObjectRef<Location> holder = new Ref.ObjectRef<>();
                    CountDownLatch latch = new CountDownLatch(1);
                    // A direct executor: GeoPermission.executor is the thread waiting here.
                    manager.getCurrentLocation(provider, null, Runnable::run, new LocationConsumer(holder, latch));
                    if (latch.await(5, TimeUnit.SECONDS) && holder.element != null) {
                        return holder.element;
                    }
                    break;
                }
            }
        }
        for (String provider : providers) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
