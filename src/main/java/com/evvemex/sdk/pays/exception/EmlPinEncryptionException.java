package com.evvemex.sdk.pays.exception;

/**
 * The PIN request could not be encrypted on this device.
 */
public class EmlPinEncryptionException extends RuntimeException {

    public EmlPinEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
