/*
 * Adds nothing to DeviceIdModel; the body holds only the given device id.
 */
package com.evvemex.sdk.pays.model;

public class DeviceIdRequestModel extends DeviceIdModel {

    public DeviceIdRequestModel(String deviceId) {
        super(deviceId);
    }
}
