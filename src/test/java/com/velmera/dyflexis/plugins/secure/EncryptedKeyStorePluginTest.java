/*
 * Exercises the EncryptedKeyStore plugin over the bridge, with a JCA provider installed in place
 * of the device keystore. The tests check that stored values are not plaintext, that unreadable or
 * absent values come back as an empty string, that no key is produced when the keystore cannot
 * create one, and that set without a value fails on the plugin thread.
 */
package com.velmera.dyflexis.plugins.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import com.velmera.dyflexis.BridgeTest;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public class EncryptedKeyStorePluginTest extends BridgeTest {

    private SharedPreferences preferences;

    @Before
    public void installKeystore() {
        // Installed before each call so that KeyStore.getInstance("AndroidKeyStore") resolves;
        // adding it again when it is already installed has no effect.
        Security.addProvider(new AndroidKeyStoreProvider());
        // The preferences file the plugin writes its encrypted values to.
        preferences = activity.getSharedPreferences("dyflexisApp", Context.MODE_PRIVATE);
    }

    private String get(String key) throws JSONException {
        return call("EncryptedKeyStore", "get", "{'key':'" + key + "'}").getJSONObject("data").getString("value");
    }

    @Test
    public void setStoresEncryptedAndGetDecrypts() throws JSONException {
        assertNotNull(call("EncryptedKeyStore", "set", "{'key':'token','value':'s3cret'}"));
        String stored = preferences.getString("token", null);
        assertNotNull(stored);
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", get("token"));
    }

    @Test
    public void getGivesEmptyForAnAbsentOrUndecryptableValue() throws JSONException {
        assertEquals("", get("absent"));
        // Forty bytes that encrypt never produced cannot be decrypted, so get gives "" instead of
        // an error.
        preferences.edit().putString("token", Base64.encodeToString(new byte[40], Base64.URL_SAFE)).commit();
        assertEquals("", get("token"));
    }

    @Test
    public void noKeyWhenItCanNeitherBeCreatedNorLoaded() throws Exception {
        // With the provider gone and a PKCS12 store that has no such key, the key can be neither
        // created nor loaded, so generateSecretKey returns null.
        Security.removeProvider(EncryptionKeyGenerator.ANDROID_KEY_STORE);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null);
        assertNull(EncryptionKeyGenerator.generateSecretKey(keyStore));
    }

    @Test
    public void setWithoutAValueThrows() throws InterruptedException {
        List<Throwable> failures = new ArrayList<>();
        Thread pluginThread = pluginLooper().getThread();
        // The failure is thrown on the plugin thread, not the test thread, so it is caught there.
        // An uncaught exception ends that thread, which lets join return well before 5 s.
        pluginThread.setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        send("EncryptedKeyStore", "set", "{'key':'token'}");
        pluginThread.join(5000);
        // The RuntimeException sits two causes deep, and nothing may have been stored.
        assertEquals(RuntimeException.class, failures.get(0).getCause().getCause().getClass());
        assertFalse(preferences.contains("token"));
    }
}
