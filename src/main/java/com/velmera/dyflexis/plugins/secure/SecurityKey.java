/*
 * Turns strings into URL-safe Base64 AES-GCM ciphertext and back with one SecretKey. encrypt
 * writes the cipher-chosen IV in front of the ciphertext and its tag, and decrypt takes the first
 * 12 bytes back as that IV, so decrypt only reads what encrypt produced. A null input and each
 * caught cryptographic error give null.
 */
package com.velmera.dyflexis.plugins.secure;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

class SecurityKey {
    private static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
    private final SecretKey secretKey;

    SecurityKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    String encrypt(String token) {
        if (token == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, cipher.getParameters());
            byte[] encryptedToken = cipher.doFinal(token.getBytes());
            byte[] iv = cipher.getIV();
            // Example: a 12-byte IV and a 5-byte token, which GCM turns into 5 bytes plus a
            // 16-byte tag, fill a 33-byte array.
            byte[] encryptedTokenWithIv = new byte[encryptedToken.length + iv.length];
            System.arraycopy(iv, 0, encryptedTokenWithIv, 0, iv.length);
            System.arraycopy(encryptedToken, 0, encryptedTokenWithIv, iv.length, encryptedToken.length);
            return Base64.encodeToString(encryptedTokenWithIv, Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    String decrypt(String encryptedToken) {
        if (encryptedToken == null) {
            return null;
        }
        try {
            byte[] decodedTokenWithIv = Base64.decode(encryptedToken, Base64.URL_SAFE);
            Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            // The 12-byte IV and 128-bit tag length used here must match what encrypt wrote.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, decodedTokenWithIv, 0, 12));
            // A wrong key or altered bytes fail the tag check, which is caught and returns null.
            byte[] decrypted = cipher.doFinal(decodedTokenWithIv, 12, decodedTokenWithIv.length - 12);
            return new String(decrypted);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
