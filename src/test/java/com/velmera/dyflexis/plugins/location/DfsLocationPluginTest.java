/*
 * Drives the DfsLocation plugin through the bridge against Robolectric's shadow LocationManager.
 * Each test sets cached fixes, permissions or the location switch, then reads the answer the
 * WebView got. Together they cover cached and live fixes, mock rejection, the timeout, permission
 * reporting and the two settings pages.
 */
package com.velmera.dyflexis.plugins.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.velmera.dyflexis.BridgeTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

public class DfsLocationPluginTest extends BridgeTest {

    private ShadowLocationManager locationManager;

    @Before
    public void enableLocation() {
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Backdates the fix by ageMillis on the elapsed-realtime clock that getLastLocation compares
     * against. The longitude is fixed at 5.1, so tests tell fixes apart by latitude.
     */
    private static Location fix(double latitude, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(5.1);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        return location;
    }

    private static void assertCoords(JSONObject answer, double latitude) throws JSONException {
        JSONObject coords = answer.getJSONObject("data").getJSONObject("coords");
        // A delta of 0 works because the double reaches JSON and comes back unchanged.
        assertEquals(latitude, coords.getDouble("latitude"), 0);
        assertEquals(5.1, coords.getDouble("longitude"), 0);
    }

    @Test
    public void getCurrentPositionResolvesTheCachedFix() throws JSONException {
        // An age-0 fix with no maximumAge option is answered straight from the cache, in one round
        // of idle().
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.1, 0));
        assertCoords(call("DfsLocation", "getCurrentPosition", "{}"), 52.1);
    }

    @Test
    public void aFixOlderThanMaximumAgeWaitsForAFreshOne() throws JSONException {
        // The fix is 5000 ms old against a maximumAge of 1000 ms, so the cache is skipped and the
        // call waits for a live fix, giving no answer yet.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.1, 5000));
        String callbackId = post("DfsLocation", "getCurrentPosition", "{'maximumAge':1000}");
        assertNull(answer(callbackId));

        // Delivers to the listener that the waiting request registered; idle() then runs the
        // callback that sends the answer.
        locationManager.simulateLocation(fix(53.2, 0));
        idle();
        assertCoords(answer(callbackId), 53.2);
    }

    @Test
    public void aMockFixIsRejected() throws JSONException {
        Location mock = fix(52.1, 0);
        // A mock fix that is otherwise fresh must be rejected with the
        // MockLocationDetectedException message.
        mock.setMock(true);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, mock);
        JSONObject answer = call("DfsLocation", "getCurrentPosition", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Location comes from a mock provider", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void noFreshFixWithinTheDefaultTimeoutIsRejected() throws JSONException {
        String callbackId = post("DfsLocation", "getCurrentPosition", "{}");
        // No fix is ever given, so only the timer can answer. Nothing comes at 9999 ms, and the
        // error comes at exactly 10000 ms, which pins the default timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertNull(answer(callbackId));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("location unavailable", answer(callbackId).getJSONObject("error").getString("message"));
    }

    @Test
    public void getCurrentLocationPermissionReportsFineAndCoarseApart() throws JSONException {
        // Only coarse is granted, so "location" (fine) must read denied while "coarseLocation"
        // reads granted.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        JSONObject data = call("DfsLocation", "getCurrentLocationPermission", "{}").getJSONObject("data");
        assertEquals("denied", data.getString("location"));
        assertEquals("granted", data.getString("coarseLocation"));

        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        data = call("DfsLocation", "getCurrentLocationPermission", "{}").getJSONObject("data");
        assertEquals("granted", data.getString("location"));
    }

    @Test
    public void getCurrentLocationPermissionRejectsWhenLocationIsOff() throws JSONException {
        // With the switch off, the call is rejected with the LocationServiceDisabledException
        // message instead of reporting permissions.
        locationManager.setLocationEnabled(false);
        JSONObject answer = call("DfsLocation", "getCurrentLocationPermission", "{}");
        assertEquals("Location services are disabled", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void openSettingsPageOpensTheLocationSettings() {
        post("DfsLocation", "openSettingsPage", "{}");
        // getNextStartedActivity returns the intent the plugin started, without launching
        // anything.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openAppSettingsPageOpensThisAppsSettings() {
        post("DfsLocation", "openAppSettingsPage", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // Checks the full "package:" URI that DfsLocation builds from the package name.
        assertEquals("package:com.velmera.dyflexis", intent.getDataString());
    }
}
