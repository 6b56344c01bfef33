package com.evvemex.sdk.common.emlapi;

import com.evvemex.merchantoffers.sdk.MoInterceptor;
import com.evvemex.sdk.common.EmlLocales;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The Pays face of MoInterceptor, which adds the key, language and authorization headers to every
 * request, so a token set later applies to all following calls.
 */
public final class EmlApiInterceptor implements Interceptor {
    private final MoInterceptor interceptor;

    private EmlApiInterceptor(MoInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public static EmlApiInterceptor build(String subscriptionKey, EmlLocales locales, boolean debug) {
        return new EmlApiInterceptor(new MoInterceptor(subscriptionKey, locales, null, debug));
    }

    public void setToken(String token) {
        interceptor.setToken(token);
    }

    public boolean hasToken() {
        return interceptor.getToken() != null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return interceptor.intercept(chain);
    }
}
