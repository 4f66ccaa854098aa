/*
 * Wraps Android's LocationManager for the location plugin: permission checks, the master location
 * switch, the two settings pages and two ways to get a fix. getLastLocation reads only cached
 * fixes and never waits. requestLocationUpdates waits for one live fix and reports exactly one
 * outcome to its callback: a fix, a timeout or a permission error. Every method shares the Context
 * and LocationManager taken at construction, and nothing else is kept between calls.
 */
package com.velmera.dyflexis.plugins.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.capacitorjs.plugins.geolocation.LocationResultCallback;

/**
 * Positions, permission states and settings pages through Android's own LocationManager.
 */
public class DfsLocation {

    private final Context context;

    private final LocationManager locationManager;

    public DfsLocation(Context context) {
        this.context = context;
        // Resolved once here; every later call goes through this same manager.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public boolean checkFineLocation() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean checkCoarseLocation() {
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        // Only an exact PERMISSION_GRANTED counts; any other result reads as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void openSettingsPage() {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void openAppSettingsPage() {
        // Builds a "package:<this app's name>" URI, so the settings screen opens on this app's own
        // details page.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    /**
     * Returns the freshest last known fix of any provider that is at most maximumAge ms old, or
     * null when there is none.
     */
    public Location getLastLocation(int maximumAge) {
        Location lastLocation = null;
        // Scans every provider the manager knows, whether or not it is enabled; providers with no
        // cached fix are skipped.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            // Both times come from the elapsed-realtime clock, so wall-clock changes cannot skew
            // the age.
            long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            // The long multiply turns milliseconds into nanoseconds without int overflow. With
            // maximumAge 1000, a fix 5000 ms old has an age of 5,000,000,000 ns, which exceeds
            // 1,000,000,000, so it is dropped. Among fixes that pass, a strictly newer one
            // replaces the current pick, so on a tie the first provider scanned wins.
            if (age <= maximumAge * 1000000L
                    && (lastLocation == null || location.getElapsedRealtimeNanos() > lastLocation.getElapsedRealtimeNanos())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    /**
     * Hands one fresh fix, from GPS for high accuracy or else from the network, to the callback,
     * or an error when none comes within timeout ms.
     */
    public void requestLocationUpdates(boolean highAccuracy, int timeout, LocationResultCallback resultCallback) {
        String provider = highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The timeout and the fixes both run on the main looper, so the two can never race each
        // other.
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stops updates and drops the pending timeout before answering, so the callback
                // gets this one success and no later error.
                locationManager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                resultCallback.success(location);
            }
        };
        // The timeout is posted before the request is made, so a request that throws can still
        // cancel it below.
        handler.postDelayed(() -> {
            locationManager.removeUpdates(listener);
            resultCallback.error("location unavailable");
        }, timeout);
        try {
            // A minimum time and distance of 0 let the very first fix through.
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Cancels the already posted timeout; without this, the callback would also get a
            // second error after timeout ms.
            handler.removeCallbacksAndMessages(null);
            resultCallback.error(e.getMessage());
        }
    }
}
