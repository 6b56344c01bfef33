package com.evvemex.sdk.pays;

import java.util.UUID;

/**
 * The id this installation registers with the API.
 */
interface EmlDevices {

    String getDeviceId();

    /**
     * Makes a random id on first use and keeps it in the preferences, so it stays the same across
     * runs.
     */
    class DefaultEmlDevices implements EmlDevices {
        private final PaysPreferences preferences;

        DefaultEmlDevices(PaysPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public synchronized String getDeviceId() {
            String deviceId = preferences.getDeviceId();
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                preferences.setDeviceId(deviceId);
            }
            return deviceId;
        }
    }
}
