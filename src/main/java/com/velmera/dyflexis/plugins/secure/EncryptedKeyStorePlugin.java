/*
 * Lets the web layer of a Capacitor app save and read string values by key in the private
 * SharedPreferences file "dyflexisApp". Each value passes through EncryptionUtils.encrypt before
 * it is written and through EncryptionUtils.decrypt after it is read. The preferences field is
 * assigned only in load, so set and get rely on Capacitor having loaded the plugin first.
 */
package com.velmera.dyflexis.plugins.secure;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EncryptedKeyStore")
public class EncryptedKeyStorePlugin extends Plugin {
    private SharedPreferences sharedPreferences;

    @Override
    public void load() {
        super.load();

        sharedPreferences = getContext().getSharedPreferences("dyflexisApp", Context.MODE_PRIVATE);
    }

    @PluginMethod()
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        // A missing key or value throws before anything is written, so call.resolve is skipped.
        if (key == null || value == null) {
            throw new RuntimeException();
        }

        String encryptedValue = EncryptionUtils.encrypt(getContext(), value);
        sharedPreferences.edit().putString(key, encryptedValue).apply();
        call.resolve();
    }

    @PluginMethod()
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            throw new RuntimeException();
        }

        // An unknown key yields null here, and that null goes straight to decrypt.
        String encryptedValue = sharedPreferences.getString(key, null);
        String decryptedValue = EncryptionUtils.decrypt(getContext(), encryptedValue);

        JSObject ret = new JSObject();
        // A null decrypt result reaches JavaScript as an empty string, never as null.
        ret.put("value", decryptedValue != null ? decryptedValue : "");
        call.resolve(ret);
    }
}
