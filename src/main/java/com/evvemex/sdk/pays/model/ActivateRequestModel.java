/*
 * Request body holding one activation code, fixed at construction and with no getter.
 */
package com.evvemex.sdk.pays.model;

public class ActivateRequestModel {
    private final String activationCode;

    public ActivateRequestModel(String activationCode) {
        this.activationCode = activationCode;
    }
}
