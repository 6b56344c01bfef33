/*
 * Reply holding one PIN string; getPin returns null if none was set.
 */
package com.evvemex.sdk.pays.model;

public class PinResponseModel {
    private String pin;

    public String getPin() {
        return pin;
    }
}
