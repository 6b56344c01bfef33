/*
 * Reply to a PIN check carrying one phone number, null if the reply had none.
 */
package com.evvemex.sdk.pays.model;

public class PinCheckResponseModel {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
