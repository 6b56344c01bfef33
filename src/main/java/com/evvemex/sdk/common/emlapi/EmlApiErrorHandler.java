/*
 * Checks Retrofit replies that arrive as values rather than as errors. A caller hands each
 * Response to handleResponseError, which returns for 2xx and otherwise builds the exception in
 * parseError and throws it. The session is cleared before the throw, so later calls see it logged
 * out even if the caller catches the error.
 */
package com.evvemex.sdk.common.emlapi;

import com.evvemex.merchantoffers.sdk.exception.Failure;
import com.evvemex.merchantoffers.sdk.exception.MoServiceError;
import com.evvemex.sdk.common.exception.EmlApiException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Turns a non-2xx reply into EmlApiException, preferring the status, message and first failure
 * code from the JSON error body. An unauthorized reply also ends the session.
 */
public final class EmlApiErrorHandler {
    private final Gson gson;
    private final EmlApiSession session;

    private EmlApiErrorHandler(Gson gson, EmlApiSession session) {
        this.gson = gson;
        this.session = session;
    }

    public static EmlApiErrorHandler build(Gson gson, EmlApiSession session) {
        return new EmlApiErrorHandler(gson, session);
    }

    /**
     * Returns on 2xx; otherwise always throws.
     */
    public <T> void handleResponseError(Response<T> response) {
        if (response.isSuccessful()) {
            return;
        }

        EmlApiException error = parseError(response);

        // The test uses the parsed status, so a body StatusCode of 401 clears the session on any
        // HTTP code, while a non-zero other StatusCode on a 401 reply does not.
        if (error.isUnauthorized()) {
            session.clear();
        }

        throw error;
    }

    private <T> EmlApiException parseError(Response<T> response) {
        // Used whenever the body gives no code of its own, e.g. a 404 reply gives "404".
        final String fallbackCode = String.valueOf(response.code());
        final ResponseBody errorBody = response.errorBody();
        try {
            final MoServiceError body = errorBody == null ? null : gson.fromJson(errorBody.string(), MoServiceError.class);
            if (body == null) {
                return new EmlApiException(response.code(), response.message(), fallbackCode);
            }
            // A StatusCode of 0 counts as absent: a body with 0 on a 503 reply gives 503.
            final int statusCode = body.getStatusCode() != 0 ? body.getStatusCode() : response.code();
            final List<Failure> failures = body.getFailures();
            // Only the first failure is read. Failures [{Code: null}] on a 500 reply give the
            // error code "500".
            final String errorCode = failures != null && !failures.isEmpty() && failures.get(0).getCode() != null
                    ? failures.get(0).getCode()
                    : fallbackCode;
            return new EmlApiException(statusCode, body.getMessage(), errorCode);
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // Reading or parsing problems give the same fallback as an absent body, so parseError
            // returns rather than throws for them.
            return new EmlApiException(response.code(), response.message(), fallbackCode);
        }
    }
}
