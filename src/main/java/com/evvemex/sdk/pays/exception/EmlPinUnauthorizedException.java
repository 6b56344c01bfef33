package com.evvemex.sdk.pays.exception;

/**
 * The API refused the PIN operation because the session has expired.
 */
public class EmlPinUnauthorizedException extends RuntimeException {

    public EmlPinUnauthorizedException(String message) {
        super(message);
    }
}
