package com.evvemex.sdk.pays.model;

/**
 * An encrypted PIN operation. data is the JSON payload under AES with the hex iv; secret is that
 * AES key under the RSA public key, which travels as publicKey. All binary values are hex.
 */
public class PinOperationRequestModel {
    private final String operationId;
    private final String deviceId;
    private final String data;
    private final String publicKey;
    private final String secret;
    private final String hashAlgorithm;
    private final String iv;

    public PinOperationRequestModel(String operationId, String deviceId, String data, String publicKey,
                                    String secret, String hashAlgorithm, String iv) {
        this.operationId = operationId;
        this.deviceId = deviceId;
        this.data = data;
        this.publicKey = publicKey;
        this.secret = secret;
        this.hashAlgorithm = hashAlgorithm;
        this.iv = iv;
    }
}
