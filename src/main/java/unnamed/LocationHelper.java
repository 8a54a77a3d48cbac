/*
 * Gets one location for an activity through the Android LocationManager, first asking for
 * permission when neither fine nor coarse location is granted. requestLocation prefers the newest
 * cached location from the enabled providers. Failing that, it listens once on the network or GPS
 * provider, while a main-thread timer delivers null if nothing comes in time. The listener and the
 * timer each cancel the other before calling back.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** The phone's location from the system LocationManager. */
public class LocationHelper {
    /** MainActivity.onRequestPermissionsResult handles the answer under this code. */
    public static final int REQUEST_CODE = 0x0FF00100;
    /** How long a fresh fix is waited for before null is delivered. */
    private static final long UPDATE_TIMEOUT_MS = 30000;

    public interface LocationCallback {
        /** Called on the main thread; location is null when none could be had. */
        void onLocation(Location location);
    }

    /**
     * Without the location permission this asks for it (REQUEST_CODE) and delivers nothing; the
     * screen's permission answer starts over. Otherwise it delivers the newest last known
     * location, or else waits for one update from an enabled provider.
     */
    @SuppressLint("MissingPermission")
    public static void requestLocation(Activity activity, final LocationCallback callback) {
        // Either permission is enough; when both are missing, this request ends here and its
        // callback is never called.
        if (!hasPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
            return;
        }
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers, and among their cached locations the
        // greatest getTime wins: one timed 2000 beats one timed 1000, whatever the provider.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            callback.onLocation(best);
            return;
        }
        // Network is tried before GPS; with neither enabled, the callback gets null at once.
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            callback.onLocation(null);
            return;
        }
        // A new handler for each call, so clearing all of its callbacks below cancels only this
        // call's timeout.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Cancelling the timer first keeps a later null from following the real location.
                handler.removeCallbacksAndMessages(null);
                manager.removeUpdates(this);
                callback.onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Zero minimum time and distance ask for the first update as soon as the provider has one,
        // delivered on the main looper.
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stopping updates here keeps a late location from calling back after null has
                // already been delivered.
                manager.removeUpdates(listener);
                callback.onLocation(null);
            }
        }, UPDATE_TIMEOUT_MS);
    }

    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
