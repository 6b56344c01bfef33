package com.evvemex.sdk.common.emlapi;

import com.evvemex.sdk.common.EmlLocales;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the key, language and authorization headers. Runs for every request, so a token set later
 * applies to all following calls.
 */
public final class EmlApiInterceptor implements Interceptor {
    private final String subscriptionKey;
    private final EmlLocales locales;
    private final boolean debug;
    private volatile String token;

    private EmlApiInterceptor(String subscriptionKey, EmlLocales locales, boolean debug) {
        this.subscriptionKey = subscriptionKey;
        this.locales = locales;
        this.debug = debug;
    }

    public static EmlApiInterceptor build(String subscriptionKey, EmlLocales locales, boolean debug) {
        return new EmlApiInterceptor(subscriptionKey, locales, debug);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean hasToken() {
        return token != null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final String currentToken = token;
        Request.Builder newRequest = chain.request()
                .newBuilder()
                .addHeader("EML-API-Key", subscriptionKey)
                .addHeader("Accept-Language", locales.getUserLanguageTag())
                .addHeader("Content-Language", locales.getAppLanguageTag());

        if (currentToken != null) {
            newRequest.addHeader("Authorization", "Bearer " + currentToken);
        }

        // Content-Type is added only for non-GET requests, which carry a JSON body.
        if (!"GET".equals(chain.request().method())) {
            newRequest.addHeader("Content-Type", "application/json");
        }

        if (debug) {
            newRequest.addHeader("Ocp-Apim-Trace", "true");
        }

        return chain.proceed(newRequest.build());
    }
}
