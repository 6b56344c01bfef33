/*
 * Persists the device id across app restarts. DefaultPaysPreferences stores it under one key in a
 * private SharedPreferences file.
 */
package com.evvemex.sdk.pays;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps across runs.
 */
interface PaysPreferences {

    String getDeviceId();

    void setDeviceId(String deviceId);

    class DefaultPaysPreferences implements PaysPreferences {
        private static final String KEY_DEVICE_ID = "deviceId";

        private final SharedPreferences preferences;

        DefaultPaysPreferences(Context context) {
            this.preferences = context.getSharedPreferences("com.evvemex.sdk.pays", Context.MODE_PRIVATE);
        }

        @Override
        public String getDeviceId() {
            // Null until setDeviceId has stored a value.
            return preferences.getString(KEY_DEVICE_ID, null);
        }

        @Override
        public void setDeviceId(String deviceId) {
            // apply() updates the in-memory map at once and writes to disk in the background, so a
            // following getDeviceId already sees the new id.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
    }
}
