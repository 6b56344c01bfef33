package com.evvemex.sdk.pays.model;

/**
 * Sent only inside an encrypted PinOperationRequestModel.
 */
public class PinOtpModel {
    private final String pin;
    private final String otp;

    public PinOtpModel(String pin, String otp) {
        this.pin = pin;
        this.otp = otp;
    }
}
