/*
 * Hosts the Capacitor web bridge. It registers two custom plugins before the bridge starts and
 * locks the web view's zoom on start and resume. It also turns location requests that arrive over
 * the default EventBus into Android permission dialogs. While started, it listens for
 * LocationNeededEvent and asks for fine location only if that permission is denied. When a result
 * with request code 100 comes back, it posts InteractedWithLocationEvent so the location plugin
 * can read the new state.
 */
package com.velmera.dyflexis;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;
import com.velmera.dyflexis.plugins.location.DfsLocationPlugin;
import com.velmera.dyflexis.plugins.location.events.InteractedWithLocationEvent;
import com.velmera.dyflexis.plugins.location.events.LocationNeededEvent;
import com.velmera.dyflexis.plugins.secure.EncryptedKeyStorePlugin;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BridgeActivity {

    /**
     * Tags the fine-location request so onRequestPermissionsResult can recognise its answer;
     * results with any other code only reach the superclass.
     */
    private static final int FINE_LOCATION_PERMISSION_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registers the custom plugins before the bridge is created
        this.registerPlugin(DfsLocationPlugin.class);
        this.registerPlugin(EncryptedKeyStorePlugin.class);

        // Initializes the Bridge
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so a LocationNeededEvent posted while the
        // activity is stopped reaches no handler here and shows no dialog.
        EventBus.getDefault().register(this);
        ignoreAndroidZoom();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on resume as well as on start; the settings come from the bridge's web
        // view, which exists only after super.onCreate has built the bridge.
        ignoreAndroidZoom();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the web view at a fixed text size and disables zooming, so double taps
     * don't zoom the page in and out.
     */
    private void ignoreAndroidZoom() {
        WebSettings webSettings = this.bridge.getWebView().getSettings();
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(false);
    }

    public void checkPermission(String permission, int requestCode) {
        // The dialog is requested only when the permission is denied; if it is already granted
        // nothing is asked, and no InteractedWithLocationEvent follows.
        if (checkSelfPermission(permission)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{permission},
                    requestCode);
        }
    }

    // This function will be called
    // when the user accepts or denies permissions.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);

        // Posted whatever the user chose, and also when the dialog is cancelled with empty
        // results; subscribers read the current permission state themselves.
        if (requestCode == FINE_LOCATION_PERMISSION_CODE) {
            EventBus.getDefault().post(new InteractedWithLocationEvent());
        }
    }

    /**
     * MAIN thread mode runs the permission request on the UI thread, even when the event is posted
     * from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationNeededEventHandler(LocationNeededEvent event) {
        checkPermission(ACCESS_FINE_LOCATION, FINE_LOCATION_PERMISSION_CODE);
    }
}
