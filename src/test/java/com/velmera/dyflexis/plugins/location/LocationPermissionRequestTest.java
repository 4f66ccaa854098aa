/*
 * Covers the permission request round trip. The plugin asks MainActivity to request fine location
 * with code 100. The result then goes both to a "locationPermissionEvent" listener and to the
 * pending requestPermissions call. No request is made when fine location is already granted, and
 * results with any other code send no event.
 */
package com.velmera.dyflexis.plugins.location;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.velmera.dyflexis.BridgeTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LocationPermissionRequestTest extends BridgeTest {

    private static final String[] FINE = {ACCESS_FINE_LOCATION};

    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    /**
     * Returns the listener's callback id, under which later events arrive.
     */
    private String addListener() {
        return post("DfsLocation", "addListener", "{'eventName':'locationPermissionEvent'}");
    }

    @Test
    public void requestPermissionsAsksThroughMainActivityAndSendsTheOutcome() throws JSONException {
        String listener = addListener();
        String requested = post("DfsLocation", "requestPermissions", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(FINE, request.requestedPermissions);

        // Calling onRequestPermissionsResult directly does not change Robolectric's permission
        // state, so the grant is made first for the plugin to read it back.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(100, FINE, GRANTED);
        // Runs only the first main-thread task, so the event is the last script evaluated;
        // answer() sees only that last script, and idle() afterwards lets the call's own answer
        // replace it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        JSONObject data = answer(listener).getJSONObject("data");
        assertEquals("granted", data.getString("location"));
        assertEquals("denied", data.getString("coarseLocation"));
        idle();
        assertEquals("granted", answer(requested).getJSONObject("data").getString("location"));
    }

    @Test
    public void noRequestWhenFineLocationIsGranted() throws JSONException {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        JSONObject data = call("DfsLocation", "requestPermissions", "{}").getJSONObject("data");
        // Already granted means no system request is made, yet the call still resolves with the
        // permission state.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("granted", data.getString("location"));
    }

    @Test
    public void anotherRequestCodeSendsNoEvent() throws JSONException {
        String listener = addListener();
        // Any code other than 100 must be ignored, so the listener never gets an event.
        activity.onRequestPermissionsResult(7, FINE, GRANTED);
        idle();
        assertNull(answer(listener));
    }
}
