package com.evvemex.sdk.pays.model;

/**
 * Sent only inside an encrypted PinOperationRequestModel.
 */
public class OtpModel {
    private final String otp;

    public OtpModel(String otp) {
        this.otp = otp;
    }
}
