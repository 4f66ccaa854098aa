/*
 * Checks that MainActivity registers both plugins and keeps the WebView at 100% text zoom with
 * zoom turned off.
 */
package com.velmera.dyflexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebSettings;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startRegistersBothPluginsAndKeepsZoomOff() {
        assertNotNull(activity.getBridge().getPlugin("DfsLocation"));
        assertNotNull(activity.getBridge().getPlugin("EncryptedKeyStore"));
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.supportZoom());

        // Changing both settings and then pausing and resuming shows that they are applied again
        // on resume, not only once at start.
        settings.setTextZoom(150);
        settings.setSupportZoom(true);
        controller.pause().resume();
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.supportZoom());
    }
}
