package com.velmera.dyflexis.plugins.secure;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Encrypts and decrypts values with the key that EncryptionKeyGenerator keeps in the Android
 * Keystore. Both return null for null input or when the key or cipher fails.
 */
class EncryptionUtils {

    static String encrypt(Context context, String value) {
        SecurityKey securityKey = value != null ? loadSecurityKey() : null;
        return securityKey != null ? securityKey.encrypt(value) : null;
    }

    static String decrypt(Context context, String encryptedValue) {
        SecurityKey securityKey = encryptedValue != null ? loadSecurityKey() : null;
        return securityKey != null ? securityKey.decrypt(encryptedValue) : null;
    }

    private static SecurityKey loadSecurityKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(EncryptionKeyGenerator.ANDROID_KEY_STORE);
            keyStore.load(null);
            return EncryptionKeyGenerator.generateSecretKey(keyStore);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
