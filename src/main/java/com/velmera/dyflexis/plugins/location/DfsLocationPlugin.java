/*
 * Exposes location to JavaScript as the "DfsLocation" Capacitor plugin and hands device work to a
 * DfsLocation created in load. A position request resolves with a cached location allowed by
 * maximumAge when one exists; otherwise it asks for a high-accuracy update within a timeout.
 * Either way, a result from a mock provider is rejected. A permission request is passed to the
 * host activity as a LocationNeededEvent. The answer comes back as an InteractedWithLocationEvent,
 * which notifies listeners and resolves the stored call.
 */
package com.velmera.dyflexis.plugins.location;

import android.Manifest;
import android.location.Location;

import com.capacitorjs.plugins.geolocation.LocationResultCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.velmera.dyflexis.plugins.location.events.InteractedWithLocationEvent;
import com.velmera.dyflexis.plugins.location.events.LocationNeededEvent;
import com.velmera.dyflexis.plugins.location.exceptions.LocationServiceDisabledException;
import com.velmera.dyflexis.plugins.location.exceptions.MockLocationDetectedException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@CapacitorPlugin(
        name = "DfsLocation",
        permissions = {
                @Permission(
                        alias = DfsLocationPlugin.LOCATION,
                        strings = {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                ),
                @Permission(
                        alias = DfsLocationPlugin.COARSE_LOCATION,
                        strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
                )
        }

)
public class DfsLocationPlugin extends Plugin {

    // Serves as a permission alias in the annotation and as a key in the permission result JSON.
    static final String COARSE_LOCATION = "coarseLocation";

    static final String LOCATION = "location";

    // Passed as the accuracy flag on every requestLocationUpdates call in this class.
    static final boolean HIGH_ACCURACY = true;

    private DfsLocation implementation;

    // Holds at most one pending requestPermissions call; a later request replaces it, and only the
    // stored call is resolved.
    private PluginCall permissionCall;

    @Override
    public void handleOnStart() {
        // Subscribed only between start and stop, so InteractedWithLocationEvent posts outside
        // that window are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void handleOnStop() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void load() {
        // implementation stays null until load runs, and every plugin method dereferences it.
        this.implementation = new DfsLocation(getContext());
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        getPosition(call);
    }

    @PluginMethod
    public void getCurrentLocationPermission(PluginCall call) {
        // Checked before permissions, so with location services off the call rejects with the
        // exception's message even when permissions are granted.
        if (!implementation.isLocationEnabled()) {
            call.reject(new LocationServiceDisabledException().getMessage());
            return;
        }
        call.resolve(getCurrentLocationPermissionInternal());
    }

    private JSObject getCurrentLocationPermissionInternal() {
        boolean fineLocation = implementation.checkFineLocation();
        boolean coarseLocation = implementation.checkCoarseLocation();

        JSObject permissionsResultJSON = new JSObject();
        // Fine and coarse are checked separately, so a coarse-only grant gives
        // {"location":"denied","coarseLocation":"granted"}.
        permissionsResultJSON.put(LOCATION, fineLocation ? "granted" : "denied");
        permissionsResultJSON.put(COARSE_LOCATION, coarseLocation ? "granted" : "denied");
        return permissionsResultJSON;
    }

    @PluginMethod
    public void openSettingsPage(PluginCall call) {
        implementation.openSettingsPage();
        call.resolve();
    }

    @PluginMethod
    public void openAppSettingsPage(PluginCall call) {
        implementation.openAppSettingsPage();
        call.resolve();
    }

    @PermissionCallback
    private void completeCurrentPosition(PluginCall call) {
        // Reads only timeout (default 10000) and always asks for a fresh update, unlike
        // getPosition, which first tries a cached location.
        int timeout = call.getInt("timeout", 10000);
        implementation.requestLocationUpdates(DfsLocationPlugin.HIGH_ACCURACY, timeout, new LocationResultCallback() {
            @Override
            public void success(Location androidLocation) {
                preprocessAndroidLocation(call, androidLocation);
            }

            @Override
            public void error(String message) {
                call.reject(message);
            }
        });
    }

    private void getPosition(PluginCall call) {
        // Both values default when absent: maximumAge to 0 and timeout to 10000; they go to the
        // implementation unchanged.
        int maximumAge = call.getInt("maximumAge", 0);
        int timeout = call.getInt("timeout", 10000);
        Location lastLocation = implementation.getLastLocation(maximumAge);
        // A non-null cached location resolves at once without an update request; null falls
        // through to a fresh request bounded by timeout.
        if (lastLocation != null) {
            preprocessAndroidLocation(call, lastLocation);
            return;
        }
        implementation.requestLocationUpdates(DfsLocationPlugin.HIGH_ACCURACY, timeout, new LocationResultCallback() {
            @Override
            public void success(Location androidLocation) {
                preprocessAndroidLocation(call, androidLocation);
            }

            @Override
            public void error(String message) {
                call.reject(message);
            }
        });
    }

    private void preprocessAndroidLocation(PluginCall call, Location mostAccurateCurrentLocation) {
        // Applies to both cached and fresh locations; the rejection text is the exception's
        // message.
        if (mostAccurateCurrentLocation.isFromMockProvider()) {
            call.reject(new MockLocationDetectedException().getMessage());
            return;
        }
        call.resolve(getJSObjectForLocation(mostAccurateCurrentLocation));
    }

    private JSObject getJSObjectForLocation(Location location) {
        // The result has the shape {"coords":{"latitude":..,"longitude":..}}; no other Location
        // fields are copied.
        JSObject ret = new JSObject();
        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        ret.put("coords", coords);
        return ret;
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // The request goes through MainActivity over the event bus. JavaScript receives the
        // outcome as a "locationPermissionEvent" listener event and as the call's result. When
        // fine location is already granted, no dialog appears and the call resolves at once.
        if (implementation.checkFineLocation()) {
            call.resolve(getCurrentLocationPermissionInternal());
            return;
        }
        // Stored before the event is posted, so the answering handler can find the call to
        // resolve.
        permissionCall = call;
        EventBus.getDefault().post(new LocationNeededEvent());
    }

    @Subscribe
    public void onInteractedWithLocationEventHandler(InteractedWithLocationEvent event) {
        JSObject permissionsResultJSON = getCurrentLocationPermissionInternal();
        this.notifyListeners("locationPermissionEvent", permissionsResultJSON);
        // Listeners are told on every answer, even with no pending call; clearing the field
        // afterwards stops a later event from resolving the same call again.
        if (permissionCall != null) {
            permissionCall.resolve(permissionsResultJSON);
            permissionCall = null;
        }
    }
}
