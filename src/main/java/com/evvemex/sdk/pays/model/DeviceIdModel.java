package com.evvemex.sdk.pays.model;

/**
 * Body naming this installation's device id.
 */
public class DeviceIdModel {
    private final String deviceId;

    public DeviceIdModel(String deviceId) {
        this.deviceId = deviceId;
    }
}
