/*
 * Returns the app's AES key, kept under the alias KEY_ALIAS in the passed key store and wrapped in
 * a SecurityKey, creating it inside AndroidKeyStore the first time it is asked for. The KeyStore
 * must already be loaded, and every caught error is printed and ends in a null result.
 */
package com.velmera.dyflexis.plugins.secure;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.KeyGenerator;

public class EncryptionKeyGenerator {
    public static final String KEY_ALIAS = "KEY_ALIAS";
    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    static SecurityKey generateSecretKey(KeyStore keyStore) {
        try {
            // The key is generated only when the alias is absent, because generating under an
            // existing alias would replace the key and leave earlier ciphertexts unreadable.
            if(!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                // Randomized encryption stops callers from choosing the IV, so SecurityKey.encrypt
                // lets the cipher pick one.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build();

                keyGenerator.init(keyGenParameterSpec);
                return new SecurityKey(keyGenerator.generateKey());
            }
       } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Reached when the alias already exists or generation failed; a missing entry gives null.
        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            return secretKeyEntry != null ? new SecurityKey(secretKeyEntry.getSecretKey()) : null;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        return null;
    }
}
