/*
 * Request body holding one integer reason code, fixed at construction.
 */
package com.evvemex.sdk.pays.model;

public class DeactivateRequestModel {
    private final int reason;

    public DeactivateRequestModel(int reason) {
        this.reason = reason;
    }
}
