/*
 * Body that starts a PIN operation; it holds only the device id.
 */
package com.evvemex.sdk.pays.model;

public class PinInitiateRequestModel extends DeviceIdModel {

    public PinInitiateRequestModel(String deviceId) {
        super(deviceId);
    }
}
