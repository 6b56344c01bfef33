/*
 * Reply carrying the operation id that PinOperationRequestModel also carries.
 */
package com.evvemex.sdk.pays.model;

public class PinInitiateResponseModel {
    private String operationId;

    public String getOperationId() {
        return operationId;
    }
}
