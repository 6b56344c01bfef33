package com.evvemex.sdk.common.exception;

/**
 * A non-2xx reply of the API. The description and retry flag may be adjusted by the caller before
 * the error is shown.
 */
public class EmlApiException extends RuntimeException {
    private final int statusCode;
    private final String errorCode;
    private String description;
    private boolean offerRetry;

    public EmlApiException(int statusCode, String description, String errorCode) {
        super(description);
        this.statusCode = statusCode;
        this.description = description;
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isUnauthorized() {
        return statusCode == 401;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The code of the reply's first failure, or the HTTP status code when it names none.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public boolean isOfferRetry() {
        return offerRetry;
    }

    public void setOfferRetry(boolean offerRetry) {
        this.offerRetry = offerRetry;
    }

    @Override
    public String getMessage() {
        return description;
    }
}
