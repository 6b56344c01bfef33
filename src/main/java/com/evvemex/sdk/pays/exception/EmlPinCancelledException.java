package com.evvemex.sdk.pays.exception;

/**
 * The user left the PIN screen before the operation finished.
 */
public class EmlPinCancelledException extends RuntimeException {

    public EmlPinCancelledException(String message) {
        super(message);
    }
}
