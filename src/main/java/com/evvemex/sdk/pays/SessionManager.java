/*
 * Keeps the API session in the shared EmlApiInterceptor: logged in means the interceptor holds a
 * token, and clearing drops the token and evicts the HTTP cache.
 */
package com.evvemex.sdk.pays;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.emlapi.EmlApiInterceptor;
import com.evvemex.sdk.common.emlapi.EmlApiSession;

import java.io.IOException;

import okhttp3.Cache;

class SessionManager implements EmlApiSession {
    private final EmlApiInterceptor interceptor;
    private final Cache cache;
    private final EmlLogger logger;

    SessionManager(EmlApiInterceptor interceptor, Cache cache, EmlLogger logger) {
        this.interceptor = interceptor;
        this.cache = cache;
        this.logger = logger;
    }

    @Override
    public void clear() {
        interceptor.setToken(null);

        try {
            // A failed eviction is only logged; the token is already cleared by then.
            cache.evictAll();
        } catch (IOException e) {
            logger.e("Error flushing cache", e);
        }

        logger.d("Authorization token cleared");
    }

    @Override
    public boolean isLoggedIn() {
        return interceptor.hasToken();
    }

    @Override
    public void setSession(String token) {
        interceptor.setToken(token);
        logger.d("Authorization token set");
    }
}
